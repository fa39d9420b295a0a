package com.zenletor.hack

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.collection.ArrayMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.util.Collections
import java.util.Date
import unnamed.Logger

class PushNotificationsService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        saveAndSendToken(token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        try {
            // A missing or non-object "item" field throws here and is caught below, so the message
            // is dropped.
            val obj = JsonParser.parseString(msg.data["item"]).asJsonObject

            val itemId = getNullable(obj, "id")?.asString ?: return
            // The "date" string doubles as the cache file name, so two items with the same date
            // overwrite one file.
            val itemFileName = getNullable(obj, "date")?.asString ?: return

            val pushNotification = HackerNewsItem(itemId).apply {
                title = getNullable(obj, "parentText")?.asString
                parentPostId = getNullable(obj, "parentparent")?.asString
                parentId = getNullable(obj, "parent")?.asString
                author = getNullable(obj, "by")?.asString
                commentTextUnformatted = getNullable(obj, "text")?.asString
                // A missing date becomes 0, which formats as the epoch rather than failing.
                age = dateFormatter.format(Date(getNullable(obj, "date")?.asLong ?: 0L))
                hackerNewsItemType = HackerNewsItemType.HackerNewsItemTypeThread
            }

            //  Let's push item to file
            //  Path to file-cache directory. We will save all notifications in there
            val notificationsPath = notificationsPath(applicationContext)
            //  Create Java File object
            val notificationsPathFile = File(notificationsPath)
            //  Proceed only if the directory exists or could be created
            if (notificationsPathFile.exists() || notificationsPathFile.mkdirs()) {
                //  Now, write to file
                val itemFilePathForWrite = notificationsPathFile.path + File.separator + itemFileName
                // An existing file with this name is truncated and replaced.
                val fileOutputStream = FileOutputStream(itemFilePathForWrite)
                val outputStream = ObjectOutputStream(fileOutputStream)
                // The item's gson() form is what gets serialized, not the item object itself.
                outputStream.writeObject(pushNotification.gson())
                outputStream.flush()
                outputStream.close()

                // When notificationFiles returns null, pruning, the broadcast and the system
                // notification are all skipped, though the file was written.
                notificationFiles(applicationContext)?.apply {
                    //  Let's purge files if there's too many of those, keeping the first 100
                    for (i in 100 until size) {
                        get(i).delete()
                    }

                    //  Let's try to send out broadcast. This will work in case if app is 'active'
                    LocalBroadcastManager.getInstance(this@PushNotificationsService).sendBroadcast(Intent("notificationBroadcast"))

                    //  Display push notification in Android
                    showPushNotification(applicationContext,
                            "On: ${pushNotification.title}",
                            "Reply by ${pushNotification.author}:\n${pushNotification.commentTextUnformatted}",
                            pushNotification.parentId ?: itemId)
                }
            }
        } catch (exception: Exception) {
            // Any parse, I/O or display failure ends up here, so a bad message never crashes the
            // service.
            exception.printStackTrace()
            println("#### Error in notification: $exception")
        }
    }

    companion object {

        //  Simulate push notification
        fun simulateFakeNotification(context: Context) {
            println("#### simulateFakeNotification!!!")
            // Sample payload shaped like a real "item" message; every ID points to the same post.
            Pair("item", "{\"id\":\"48885801\",\"onId\":\"48885801\",\"parent\":\"48885801\",\"parentparent\":\"48885801\",\"date\":\"1627969911926\",\"parentText\":\"My Parent Text\",\"text\":\"My reply text\",\"by\":\"myUserName\"}")
                    .let {
                        //  Construct data from single pair item with our expected key and values.
                        Collections.singletonMap(it.first, it.second).let {
                            val bundle = Bundle()
                            val data = ArrayMap<String, String?>(0)
                            val from: String? = "fake_sender_id@fcm.googleapis.com"

                            // from is a non-empty constant, so the else branch never runs.
                            if (!TextUtils.isEmpty(from)) {
                                bundle.putString("google.to", from)
                                bundle.putString("google.message_id", "test_message_id")

                                for ((key, value) in it.entries) {
                                    data[key] = value
                                }

                                val resultData = Bundle()

                                for ((key, value) in data.entries) {
                                    resultData.putString(key, value)
                                }

                                // Routing keys are merged after the data keys, so they win on a
                                // clash.
                                resultData.putAll(bundle)

                                // This removes from bundle only after its contents were copied, so
                                // resultData is unchanged.
                                bundle.remove("from")

                                val message = RemoteMessage(resultData)

                                // The service is created by hand rather than by the system, so it
                                // needs a base context attached before onMessageReceived can use
                                // applicationContext.
                                PushNotificationsService().run {
                                    attachBaseContext(context.applicationContext)
                                    onMessageReceived(message)
                                }
                            } else {
                                Logger.fail("Invalid to: $from")
                            }
                        }
                    }
        }
    }
}
