/*
 * Builds a settings screen from two SettingsAdapter sections in the fragment's shared list and, on
 * Android 13 and later, sets up the notification permission request. A notification observer named
 * "check_notifications_permissions" starts that request. A grant calls enableNotifications, while
 * a refusal shows an alert that can open the app's page in system settings. The launcher is
 * registered inside onCreateForChild, so it exists only after that runs and only on those Android
 * versions.
 */
package com.zenletor.hack

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class SettingsFragment: GodFragment() {

	override fun onCreateForChild() {
		backButtonText.text = "Settings"

		recyclerView.setVerticalScrollBarEnabled(false)

		whichAdapter().addAdapter(SettingsAdapter(0, this))

		whichAdapter().addAdapter(SettingsAdapter(1, this))

		// Keeping as many cached views as there are rows means rows scrolled off screen are kept
		// rather than recycled.
		recyclerView.setItemViewCacheSize(whichAdapter().getItemCount())

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// RequestPermission asks for a single runtime permission
			notificationPermissionLauncher = parentActivity?.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
					isGranted ->
				if(isGranted)
				{
					enableNotifications()
				}
				else
				{
					presentAlert(this, { _ ->
						val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						// The "package:" scheme points the details screen at this app.
						val uri = Uri.parse("package:" + MyApplication.appContext.packageName);
						intent.data = uri
						startActivity(intent);
					},

						title = "Notification Permission",
						message = "Notification permission is required for the app to notify you of replies, Please allow notification permission in settings.",
						okTitle = "Open Settings")
				}
			}

			addNotificationObserver("check_notifications_permissions") {
				notificationPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS, null)
			}
		}
	}

	/**
	 * Stays null below Android 13 or when parentActivity is null, and then the launch call does
	 * nothing.
	 */
	private var notificationPermissionLauncher: ActivityResultLauncher<String>? = null

}
