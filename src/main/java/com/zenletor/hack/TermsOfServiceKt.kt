/*
 * Shows the user content policy alert. Its AGREE action saves agreedToTermsOfService as true with
 * a synchronous commit, and that action is the only place this code writes the flag.
 */
package com.zenletor.hack

fun termsOfServiceAlert(fragment: GodFragment)
{
	presentAlert(fragment, {_ ->
		preferences.edit().apply {
			putBoolean("agreedToTermsOfService", true)
			commit()
		}
	},

	title = "User content policy",
	message = "Before using this app, you must agree that if you post content, it must follow Hacker News guidelines:\n\nhttps://news.ycombinator.com/newsguidelines.html\n\nIf you find objectionable content, please use \"Flag\" and \"Block User\" buttons in the long press menu of the content to report and block such content. This is a requirement for this app to be available on app store.",
	okTitle = "AGREE",
	cancellable = true,
	showCancelButton = false)
}
