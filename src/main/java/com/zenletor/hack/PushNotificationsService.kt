/*
 * Receives reply push messages from Firebase, stores each one as a file in a Notifications folder
 * under the app's files directory, and shows it as an Android notification whose tap opens
 * PushNotificationClickHandlerActivity. File names come from the message's date field. Unread
 * files have bare names and read ones carry the .read suffix, and the read, remove and count
 * helpers work by renaming, deleting and listing those files while keeping notificationsCount in
 * step. Token and on/off state reach the notification server as form-encoded Volley POSTs added to
 * actionRequestsQueue. notificationsStuff chooses between enabling, which creates the channel and
 * fetches a token, and disabling.
 */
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
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging

class PushNotificationsService : FirebaseMessagingService() {

    /**
     * Firebase calls this when the registration token is issued or replaced; the new token is
     * stored and, when reply notifications are on, reported to the server.
     */
    override fun onNewToken(token: String) {
        saveAndSendToken(token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        try {
            // The whole payload is the JSON string under the data key "item"; a missing key or
            // non-object JSON throws into the catch below, so the message is dropped with only a
            // log line.
            val obj = JsonParser.parseString(msg.data["item"]).asJsonObject

            // Both id and date are required: id names the item and the date string becomes the
            // file name, so a message lacking either is ignored without writing or showing
            // anything.
            val itemId = obj.getNullable("id")?.asString ?: return
            val itemFileName = obj.getNullable("date")?.asString ?: return

            val pushNotification = HackerNewsItem(itemId).apply {
                title = obj.getNullable("parentText")?.asString
                parentPostId = obj.getNullable("parentparent")?.asString
                parentId = obj.getNullable("parent")?.asString
                author = obj.getNullable("by")?.asString
                commentTextUnformatted = obj.getNullable("text")?.asString
                // The same date field is read again as a number for the displayed age; a
                // non-numeric date throws here and drops the whole message.
                age = dateFormatter.format(Date(obj.getNullable("date")?.asLong ?: 0L))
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
                // Example: a date of "1000" writes Notifications/1000, and a later message with
                // the same date overwrites that file rather than adding one.
                val fileOutputStream = FileOutputStream(itemFilePathForWrite)
                val outputStream = ObjectOutputStream(fileOutputStream)
                outputStream.writeObject(pushNotification.gson())
                outputStream.flush()
                outputStream.close()

                // The listing is sorted by name descending and includes read files, so the purge
                // deletes everything from index 100 on; with 103 files the three lowest names go.
                // The broadcast and the notification only happen when the listing succeeds.
                notificationFiles(applicationContext)?.apply {
                    //  Let's purge files if there's too many of those, keeping the first 100
                    for (i in maxNotificationFiles until size) {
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
            exception.printStackTrace()
            println("#### Error in notification: $exception")
        }
    }

    companion object {

        //  Simulate push notification
        fun simulateFakeNotification(context: Context) {
            println("#### simulateFakeNotification!!!")
            // The JSON carries every field onMessageReceived reads, with parent equal to id, so a
            // tap on the resulting notification opens that same item; its fixed date means each
            // simulation overwrites the same file.
            Pair("item", "{\"id\":\"48885801\",\"onId\":\"48885801\",\"parent\":\"48885801\",\"parentparent\":\"48885801\",\"date\":\"1627969911926\",\"parentText\":\"My Parent Text\",\"text\":\"My reply text\",\"by\":\"myUserName\"}")
                    .let {
                        //  Construct data from single pair item with our expected key and values.
                        Collections.singletonMap(it.first, it.second).let {
                            val bundle = Bundle()
                            val data = ArrayMap<String, String?>(0)
                            val from: String? = "fake_sender_id@fcm.googleapis.com"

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

                                // resultData ends up holding the data entries plus the two
                                // google.* keys, and msg.data["item"] in onMessageReceived reads
                                // the JSON back out of the RemoteMessage built from it.
                                resultData.putAll(bundle)

                                bundle.remove("from")

                                val message = RemoteMessage(resultData)

                                // A bare service instance has no Context until attachBaseContext,
                                // so without this call applicationContext inside onMessageReceived
                                // would not be usable.
                                PushNotificationsService().run {
                                    attachBaseContext(context.applicationContext)
                                    onMessageReceived(message)
                                }
                            } else {
                                throw IllegalArgumentException("Invalid to: $from")
                            }
                        }
                    }
        }
    }
}

/**
 * Every endpoint URL is this base with a path appended directly, such as status, notify or
 * enablenotifications, so the base must keep its trailing slash.
 */
const val notificationServer = "https://notifications.example/"

/**
 * Notification channels exist only from Android O, so older versions get an empty id and the
 * string resource is read only on O and later; enableNotifications and showPushNotification both
 * use this id, so the channel created and the one posted to match.
 */
fun notificationChannelID() =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ""
    else MyApplication.appContext.resources.getString(R.string.default_notification_channel_id)

internal fun saveAndSendToken(token: String) {
    val editor = preferences.edit()
    editor.putString("notificationsToken", token)
    // commit writes synchronously, so the token is stored before sendNotificationStatus reads it
    // back from preferences. The server hears of it only while reply notifications are on.
    editor.commit()
    if (setting("notificationsForReplies")) sendNotificationStatus(true)
}

/**
 * From Android 13 the notification permission may need asking, so this only posts the
 * check_notifications_permissions event and leaves enabling to its handler; older versions enable
 * at once.
 */
fun checkIfNotificationPermissionCheckNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        postNotification("check_notifications_permissions")
    } else {
        enableNotifications()
    }
}

/**
 * Creating a channel whose id already exists does not add a second one, so repeated calls keep a
 * single channel.
 */
fun enableNotifications() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val mNotificationManager = MyApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            notificationChannelID(),
            "Default",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.setShowBadge(true)
        mNotificationManager.createNotificationChannel(channel)
    }

    // The token arrives asynchronously; saveAndSendToken posts it to the server only if reply
    // notifications are on.
    FirebaseMessaging.getInstance().token.addOnCompleteListener {
        if (it.isSuccessful) {
            val token = it.result
            if (token != null) saveAndSendToken(token)
        } else {
            println("Fetching FCM registration token failed: ${it.exception}")
        }
    }
}

/**
 * Only the server is told; the stored token, the channel and saved notification files stay as they
 * are.
 */
fun disableNotifications() {
    sendNotificationStatus(false)
}

/**
 * Sends nothing unless the user is pro, a username is known and a token is stored; each missing
 * piece ends the call silently. Enable and disable differ only in the endpoint path.
 */
fun sendNotificationStatus(enable: Boolean) {
    if (checkIfPro()) {
        val username = hnusername
        if (username != null) {
            val token = preferences.getString("notificationsToken", null)
            if (token != null) {
                val queryBuilder: Uri.Builder = Uri.Builder()
                queryBuilder.appendQueryParameter("repliesto", username)
                queryBuilder.appendQueryParameter("notificationtoken", "android:$token")
                // Example: username user1 and token abc give
                // repliesto=user1&notificationtoken=android%3Aabc, with the colon percent-encoded.
                val query = queryBuilder.build().encodedQuery
                if (query != null) {
                    val url = notificationServer + (if (enable) "notify" else "unnotify")
                    val queryInBytes = query.toByteArray()
                    val request = object : StringRequest(Request.Method.POST,
                        url,
                        Response.Listener<String> { },
                        Response.ErrorListener {
                            println("That didn't work: " + it)
                        }
                    ) {
                        // The encoded query is returned here as the POST body rather than being
                        // added to the URL.
                        override fun getBody(): ByteArray {
                            return queryInBytes
                        }

                        @Throws(AuthFailureError::class)
                        override fun getHeaders(): MutableMap<String, String> {
                            return headerToSend(this.url)
                        }
                    }
                    actionRequestsQueue.add(request)
                }
            }
        }
    }
}

/**
 * Counts only unread files, those without the .read suffix; a missing folder makes listFiles null
 * and the count 0.
 */
fun numberOfNotificationFiles(context: Context): Int {
    return File(notificationsPath(context)).listFiles()?.filter {
        !it.name.endsWith(readNotificationFileExtension)
    }?.count() ?: 0
}

// Sorted by file name, descending
fun notificationFiles(context: Context): List<File>? {
    // Returns null when the folder cannot be listed, for example after
    // removeAllNotifications(true) deleted it, until the next message recreates it.
    return File(notificationsPath(context)).listFiles()?.sortedByDescending { it.name }
}

/**
 * An item whose path already ends with .read is skipped, so marking it twice does not lower the
 * count twice.
 */
fun markNotificationAsRead(item: HackerNewsItem) {
    val path = item.notificationFilePath
    if (path != null) {
        if (!path.endsWith(readNotificationFileExtension)) {
            val itemFile = File(path)
            val newFileName = "$path$readNotificationFileExtension"
            val renamedFile = File(newFileName)
            // The item's path and the unread count change only when the rename works; a failed
            // rename leaves everything as it was.
            if (itemFile.renameTo(renamedFile)) {
                item.notificationFilePath = newFileName

                notificationsCount--
                postNotification("notify_update_notifications", false)
            }
        }
    }
}

/**
 * Rename results are not checked; the count is set to 0 whatever happens to individual files.
 */
fun markAllNotificationAsRead() {
    File(notificationsPath(MyApplication.appContext)).listFiles()?.forEach {
        if (!it.name.endsWith(readNotificationFileExtension)) {
            it.renameTo(File("${it.path}$readNotificationFileExtension"))
        }
    }

    notificationsCount = 0
    postNotification("notify_update_notifications")
}

/**
 * A failed status request resets this to 0, while a reply that cannot be parsed or lacks
 * lastFetchAt leaves the earlier value.
 */
var lastFetchAt: Long? = 0
fun notificationServerStatusStuff() {
    val url = "${notificationServer}status"
    val request = object : StringRequest(Request.Method.GET,
        url,
        Response.Listener<String> {
            try {
                val fetchedAt = JsonParser.parseString(it).asJsonObject.getNullable("lastFetchAt")
                if (fetchedAt != null) lastFetchAt = fetchedAt.asLong
            } catch (e: Exception) {
                println("Can't parse notificationServerStatusStuff JSON: $e")
            }
        },
        Response.ErrorListener {
            println("notificationServerStatusStuff That didn't work: " + it)
            lastFetchAt = 0
        }
    ) {
        @Throws(AuthFailureError::class)
        override fun getHeaders(): MutableMap<String, String> {
            return headerToSend(this.url)
        }
    }

    // Each attempt waits at most 5000 ms, with Volley's default retry count and backoff
    // multiplier.
    request.retryPolicy = DefaultRetryPolicy(
        5 * 1000,
        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    )
    actionRequestsQueue.add(request)
}

/**
 * Both events are posted only after the file is really deleted; a failed delete changes nothing.
 */
fun removeNotification(item: HackerNewsItem) {
    val path = item.notificationFilePath
    if (path != null) {
        if (File(path).delete()) {
            // The count drops only when the delete succeeds, and only for an unread file.
            if (!path.endsWith(readNotificationFileExtension)) notificationsCount--
            postNotification("notify_update_notifications", false)
            postNotification("notify_remove_item_with_id", item.hackerNewsItemId)
        }
    }
}

fun removeAllNotifications(deleteRead: Boolean) {
    // With deleteRead true the whole folder, read and unread files alike, is deleted; with false
    // no file is touched, yet the unread count is still set to 0.
    if (deleteRead) File(notificationsPath(MyApplication.appContext)).deleteRecursively()

    notificationsCount = 0
    postNotification("notify_update_notifications")
}

/**
 * Unlike sendNotificationStatus, this sends itemid=<id> with no pro, username or token check.
 */
fun itemNotificationsEnableDisable(itemID: String, enable: Boolean) {
    val queryBuilder: Uri.Builder = Uri.Builder()
    queryBuilder.appendQueryParameter("itemid", itemID)
    val query = queryBuilder.build().encodedQuery
    if (query != null) {
        val path = if (enable) "enablenotifications" else "disablenotifications"
        val url = notificationServer + path
        val queryInBytes = query.toByteArray()
        val request = object : StringRequest(Request.Method.POST,
            url,
            Response.Listener<String> { },
            Response.ErrorListener {
                println("That didn't work: " + it)
            }
        ) {
            override fun getBody(): ByteArray {
                return queryInBytes
            }

            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                return headerToSend(this.url)
            }
        }

        actionRequestsQueue.add(request)
    }
}

/**
 * The folder sits in the app's private files directory; onMessageReceived creates it with mkdirs
 * when missing.
 */
internal fun notificationsPath(context: Context): String {
    return "${context.filesDir}${File.separator}Notifications"
}

fun showPushNotification(context: Context, title: String, body: String, itemId: String) {

    // The millisecond clock truncated to Int serves as notification id, PendingIntent request code
    // and intent action, so each call gets its own notification slot and PendingIntent instead of
    // updating an earlier one.
    val id = System.currentTimeMillis().toInt()

    val pendingIntent: PendingIntent
    val intent = Intent(context, PushNotificationClickHandlerActivity::class.java)
    intent.putExtra("notificationItemID", itemId)
    // PendingIntent matching ignores extras, so the distinct action keeps intents that differ only
    // in notificationItemID apart.
    intent.action = id.toString()
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

    pendingIntent = PendingIntent.getActivity(context, id, intent,
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
    )

    val mBuilder = NotificationCompat.Builder(context, notificationChannelID())

    mBuilder.setSmallIcon(R.drawable.notificationicon2)
    mBuilder.setContentTitle(title)
    mBuilder.setContentText(body)
    mBuilder.setTicker("HACK Reply Notification")
    mBuilder.setDefaults(Notification.DEFAULT_ALL)
    mBuilder.setAutoCancel(true)
    mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
    mBuilder.setContentIntent(pendingIntent)
    mBuilder.setNumber(12)


    // The builder is fully set up first, but without POST_NOTIFICATIONS granted the function
    // returns here and nothing is shown.
    if (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return
    }

    val manager = NotificationManagerCompat.from(context)
    manager.notify(id, mBuilder.build())
}

/**
 * Enabling needs a known username, the notificationsForReplies setting and Google Play services;
 * otherwise the server is asked to stop, which itself sends nothing without pro status, a username
 * and a stored token.
 */
internal fun notificationsStuff() {
    if (hnusername != null &&
        setting("notificationsForReplies") &&
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MyApplication.appContext) == ConnectionResult.SUCCESS
    ) {
        checkIfNotificationPermissionCheckNeeded()
    } else {
        disableNotifications()
    }
}

/**
 * onMessageReceived keeps this many files, read and unread together, after each new message.
 */
const val maxNotificationFiles: Int = 100
/**
 * In-memory unread total; the read and remove helpers lower it or set it to 0, then post
 * notify_update_notifications.
 */
var notificationsCount: Int = 0
/**
 * Marks a stored notification as read; a file name either ends with it or lacks it entirely.
 */
const val readNotificationFileExtension = ".read"
