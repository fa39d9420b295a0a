/*
 * Helpers for settings rows and the boolean flags they store. The font and font-size rows first
 * check pro status and show a buy alert if it is missing. The font row opens an action sheet in
 * which every choice goes through one shared listener, and that listener saves the font under a
 * key read from the button's tag. setting reads a boolean from preferences, defaulting to true for
 * the listed keys and false for any other key.
 */
@file:JvmName("SettingsFragmentKt")

package com.zenletor.hack

import android.graphics.Color
import android.widget.Button

/**
 * The fragment argument is ignored; this clears all notifications before calling
 * notificationsStuff.
 */
val notificationSwitchHandler = { _: GodFragment ->
	removeAllNotifications(true)
	notificationsStuff()
}

private val fontSelectedListener = SafeClickListener({
	val button = (it as? Button) ?: return@SafeClickListener
	val key = (button.tag as? String) ?: return@SafeClickListener
	preferences.edit().apply {
		// Key and value are both lowercased and stripped of spaces, so a tag "Title Font" with
		// text "Open Sans" stores "titlefont" = "opensans".
		putString(key.lowercase().replace(" ", ""), button.text.toString().lowercase().replace(" ", ""))
		// commit writes synchronously, so the value is saved before the listener returns.
		commit()
	}
})

val red = Color.parseColor("#ce0028")

fun getFontClickableSetting(title: String): ClickableSetting {
	return ClickableSetting(title) {
		if(!checkIfPro())
		{
			buyProAlert(it)
			return@ClickableSetting
		}

		// A title containing "Subtitle" selects the comments wording, and any other title selects
		// story titles.
		val message = "Sets the font for ${if(title.contains("Subtitle")) "comments and metadata" else "story titles"}."

		val list = listOf("Android Default", "Open Sans", "Source Sans Pro", "Nunito", "Ubuntu", "Montserrat", "Lora", "Merriweather", "Glacial Indifference", "Manrope")
		presentActionSheet(it, null, title, message, list.map {
			// Every action shares one listener, which reads the key from the button itself.
			Action(it, listener = fontSelectedListener)
		})
	}
}

fun getFontSizeClickableSetting(title: String = "Font sizing & spacing"): ClickableSetting {
	return ClickableSetting(title) {
		if(!checkIfPro())
		{
			buyProAlert(it)
			return@ClickableSetting
		}

		presentActionSheet(it, null, title, "Drag the sliders to change font sizes. You are awesome.")
	}
}

// Callers also write "key".setting()
@JvmName("settingOf")
fun String.setting(): Boolean = setting(this)

fun setting(key: String): Boolean
{
	// The default applies only when the key was never stored: an unset "swipeToGoBack" reads true,
	// while an unset unknown key reads false.
	return preferences.getBoolean(key, when(key) {
		"showTimeIconInComment", "linkOnRightSideInStoryList", "showFavicons", "webViewDarkModeMatchesAppTheme",
			"showStoryNumber", "showPageNumber", "markStoriesAsRead", "markStoriesAndLinksIndependently",
			"swipeToGoBack", "swipeToGoBackOnReplyPage",
			"reduceAttentionForFlagged", "highlightNewUser", "coloredCommentIndentation", "showLinkInStoryList",
			"linkOnRightSideInCommentsPage", "showLinkInCommentsPage", "useSystemDarkModeSetting", "toolbarMatchesBG",
			"hideToolbarOnScroll", "hideToolbarOnScrollInStory", "longPressToolbarToSwitchThemes", "showInfoButtonOnEndpointList",
			"hapticFeedbackOnActions", "hapticFeedbackOnInAppOptions"
		 -> true
		"hidePostOnLongSwipe" -> true
		"swipeLeftActions" -> true
		else -> false
	})
}
