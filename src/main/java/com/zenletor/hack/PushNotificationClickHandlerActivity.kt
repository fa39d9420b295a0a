package com.zenletor.hack

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Entry point for taps on a push notification; it always finishes itself, either after handing the
 * link to a running GodFragment or after starting GodActivity.
 */
class PushNotificationClickHandlerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //  Make sure this isn't the same as launch from Android main screen
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action != null && intent.action == Intent.ACTION_MAIN) {
            finish()
            return
        }

        //  OK, let's see what item we should try to open
        var tryToOpenLink = intent.getStringExtra(Intent.EXTRA_TEXT)

        // EXTRA_TEXT wins; the notification item ID is used only when no text link was passed.
        if (tryToOpenLink == null) {
            val itemId = intent.getStringExtra("notificationItemID")
            if (itemId != null) {
                tryToOpenLink = itemId.toPostLink()
            }
        }

        //  Try to use existing front-most GodFragment if available
        val existingApp = frontMostFragmentWeak?.get()

        // A live front-most GodFragment takes the link directly, so no new GodActivity is started.
        if (existingApp != null && !isFinishing) {
            handleLink(tryToOpenLink, existingApp)
        } else {
            //  No active GodFragment, so we'll create new
            //  fresh activity for this

            val intent = Intent(applicationContext, GodActivity::class.java).apply {
                // CLEAR_TOP with NEW_TASK reuses or restarts GodActivity at the top of a task,
                // since this may start from a non-activity context.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                //  Send link along if href is available
                if (tryToOpenLink != null) {
                    putExtra("handleLink", tryToOpenLink)
                }
            }

            startActivity(intent)

            //  Make it instant without ANY transition animations
            overridePendingTransition(0, 0)
        }

        //  Always finish immediately after this
        finish()
    }
}
