/*
 * Sets up process-wide state when the app starts. It stores the application context in the
 * companion, installs a Picasso singleton that shares its memory cache through picassoCache, and
 * opens the preferences file. It then builds the light and dark colour tables and restores the
 * view history from JSON. Last, it registers an in-process broadcast receiver that recounts
 * notifications after a burst of broadcasts has settled. appContext is assigned before anything
 * else because every later step reads it.
 */
package com.zenletor.hack

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MyApplication: Application() {
	/**
	 * Builds two colour tables: index 0 becomes lightThemeColors and index 1 becomes
	 * darkThemeColors. Every inner list starts with two "#rrggbb" strings, and the loop below
	 * grows it in place to three. Each call builds fresh lists, so calling it again does not
	 * append a fourth value.
	 */
	fun colorsInit(){
		// Each entry holds two shades; a blend of both is appended as the third value
		val arrayIndexToColorCodesList = mutableListOf<MutableList<MutableList<String>>>(
			mutableListOf(
				mutableListOf("#008577", "#008577"),
				mutableListOf("#141414", "#000000"),
				mutableListOf("#f2eed3", "#f2eed3"),
				mutableListOf("#80FF00", "#80FF00"),
				mutableListOf("#00ff94", "#00ff94"),
				mutableListOf("#00fd8e", "#00fd8e"),
				mutableListOf("#ffd46e", "#ffd46e"),
				mutableListOf("#ffd60a", "#ffd60a"),
				mutableListOf("#ffc84e", "#ffc84e"),
				mutableListOf("#ffbf4d", "#ffbf4d"),
				mutableListOf("#ffbb22", "#ffbb22"),
				mutableListOf("#fbbc04", "#fbbc04"),
				mutableListOf("#64d2ff", "#64d2ff"),
				mutableListOf("#00dbc4", "#00dbc4"),
				mutableListOf("#03DAC6", "#03DAC6"),
				mutableListOf("#00dfd7", "#00c7e0"),
				mutableListOf("#d4bb74", "#d4bb74"),
				mutableListOf("#15cce1", "#15cce1"),
				mutableListOf("#71e2c8", "#05ac9a"),
				mutableListOf("#00dfd7", "#00acea"),
				mutableListOf("#30c6ec", "#30c6ec"),
				mutableListOf("#ff9f0a", "#ff9f0a"),
				mutableListOf("#ffaf3f", "#f68933"),
				mutableListOf("#f5a13e", "#f5a13e"),
				mutableListOf("#63d9be", "#05ac9a"),
				mutableListOf("#efb600", "#e78604"),
				mutableListOf("#b0b0b0", "#b0b0b0"),
				mutableListOf("#00bebd", "#00bebd"),
				mutableListOf("#00bbd3", "#00bbd3"),
				mutableListOf("#0dc089", "#0dc089"),
				mutableListOf("#3cced6", "#0099c3"),
				mutableListOf("#f9826c", "#f9826c"),
				mutableListOf("#63cb42", "#379d0f"),
				mutableListOf("#ff5e6a", "#e0bb62"),
				mutableListOf("#00cbff", "#007aff"),
				mutableListOf("#00cf63", "#00cf63"),
				mutableListOf("#00a5d0", "#64b9bb"),
				mutableListOf("#19a3fd", "#19a3fd"),
				mutableListOf("#c8834f", "#c8834f"),
				mutableListOf("#4faaf0", "#0079e1"),
				mutableListOf("#FF5722", "#FF5722"),
				mutableListOf("#fb4a4e", "#fb4a4e"),
				mutableListOf("#FF655B", "#FD297B"),
				mutableListOf("#9d9c94", "#7e7a69"),
				mutableListOf("#01875f", "#01875f"),
				mutableListOf("#909bb0", "#6e788e"),
				mutableListOf("#ff453a", "#ff453a"),
				mutableListOf("#f34b7d", "#f34b7d"),
				mutableListOf("#ff375f", "#ff375f"),
				mutableListOf("#ab71ff", "#ab71ff"),
				mutableListOf("#bf5af2", "#bf5af2"),
				mutableListOf("#f168ab", "#d1277e"),
				mutableListOf("#EF4E08", "#EF4E08"),
				mutableListOf("#0a84ff", "#0a84ff"),
				mutableListOf("#fd2e55", "#fd2e55"),
				mutableListOf("#ef6b3c", "#db2c00"),
				mutableListOf("#ff6600", "#ff6600"),
				mutableListOf("#6a7179", "#6a7179"),
				mutableListOf("#f72644", "#c30026"),
				mutableListOf("#515fcc", "#9172a5"),
				mutableListOf("#5e5ce6", "#5e5ce6"),
				mutableListOf("#787b7f", "#55575b"),
				mutableListOf("#b44cd9", "#8208ac"),
				mutableListOf("#2d76de", "#0046b9"),
				mutableListOf("#7c3aed", "#7c3aed"),
				mutableListOf("#ce0028", "#ce0028"),
				mutableListOf("#7953e4", "#4c21b7"),
				mutableListOf("#5f01d2", "#5f01d2"),
				mutableListOf("#173F66", "#173F66"),
				mutableListOf("#464646", "#272727"),
				mutableListOf("#4f321c", "#4f321c"),
				mutableListOf("#430297", "#430297"),
				mutableListOf("#24185b", "#24185b"),
				mutableListOf("#ea4c89", "#ea4c89"),
				mutableListOf("#edb4b1", "#edb4b1"),
				mutableListOf("#01bcd6", "#01bcd6"),
				mutableListOf("#ace8f2", "#ace8f2"),
				mutableListOf("#feb5ee", "#feb5ee"),
				mutableListOf("#006b4e", "#006b4e"),
				mutableListOf("#67788a", "#67788a"),
				mutableListOf("#EB002B", "#EB002B"),
				mutableListOf("#008577", "#008577"),
				mutableListOf("#5d1049", "#5D1049"),
				mutableListOf("#ff335f", "#ff335f"),
				mutableListOf("#00f5b2", "#00f5b2"),
				mutableListOf("#00dee1", "#00dee1"),
				mutableListOf("#1cbbff", "#1cbbff"),
				mutableListOf("#b9df92", "#b9df92"),
				mutableListOf("#88f6e5", "#88f6e5"),
				mutableListOf("#e73827", "#e73827"),
			),
			mutableListOf(
				mutableListOf("#40d8c4", "#40d8c4"),
				mutableListOf("#f8f8f8", "#FFFFFF"),
				mutableListOf("#f2eed3", "#f2eed3"),
				mutableListOf("#80FF00", "#80FF00"),
				mutableListOf("#00ff94", "#00ff94"),
				mutableListOf("#00fd8e", "#00fd8e"),
				mutableListOf("#ffd46e", "#ffd46e"),
				mutableListOf("#ffd60a", "#ffd60a"),
				mutableListOf("#ffc84e", "#ffc84e"),
				mutableListOf("#ffbf4d", "#ffbf4d"),
				mutableListOf("#ffbb22", "#ffbb22"),
				mutableListOf("#fbbc04", "#fbbc04"),
				mutableListOf("#64d2ff", "#64d2ff"),
				mutableListOf("#00dbc4", "#00dbc4"),
				mutableListOf("#03DAC6", "#03DAC6"),
				mutableListOf("#00dfd7", "#00c7e0"),
				mutableListOf("#d4bb74", "#d4bb74"),
				mutableListOf("#15cce1", "#15cce1"),
				mutableListOf("#71e2c8", "#05ac9a"),
				mutableListOf("#00dfd7", "#00acea"),
				mutableListOf("#30c6ec", "#30c6ec"),
				mutableListOf("#ff9f0a", "#ff9f0a"),
				mutableListOf("#ffaf3f", "#f68933"),
				mutableListOf("#f5a13e", "#f5a13e"),
				mutableListOf("#63d9be", "#05ac9a"),
				mutableListOf("#efb600", "#e78604"),
				mutableListOf("#b0b0b0", "#b0b0b0"),
				mutableListOf("#00bebd", "#00bebd"),
				mutableListOf("#00bbd3", "#00bbd3"),
				mutableListOf("#0dc089", "#0dc089"),
				mutableListOf("#3cced6", "#0099c3"),
				mutableListOf("#f9826c", "#f9826c"),
				mutableListOf("#63cb42", "#379d0f"),
				mutableListOf("#ff5e6a", "#e0bb62"),
				mutableListOf("#00cbff", "#007aff"),
				mutableListOf("#1db954", "#1db954"),
				mutableListOf("#00a5d0", "#64b9bb"),
				mutableListOf("#19a3fd", "#19a3fd"),
				mutableListOf("#c8834f", "#c8834f"),
				mutableListOf("#4faaf0", "#0079e1"),
				mutableListOf("#FF5722", "#FF5722"),
				mutableListOf("#fa5559", "#fa5559"),
				mutableListOf("#FF655B", "#FD297B"),
				mutableListOf("#9d9c94", "#7e7a69"),
				mutableListOf("#00a173", "#00a173"),
				mutableListOf("#909bb0", "#6e788e"),
				mutableListOf("#ff453a", "#ff453a"),
				mutableListOf("#f34b7d", "#f34b7d"),
				mutableListOf("#ff375f", "#ff375f"),
				mutableListOf("#ab71ff", "#ab71ff"),
				mutableListOf("#bf5af2", "#bf5af2"),
				mutableListOf("#f168ab", "#d1277e"),
				mutableListOf("#EF4E08", "#EF4E08"),
				mutableListOf("#0a84ff", "#0a84ff"),
				mutableListOf("#fd2e55", "#fd2e55"),
				mutableListOf("#ef6b3c", "#db2c00"),
				mutableListOf("#ff6600", "#ff6600"),
				mutableListOf("#7a7a7a", "#7a7a7a"),
				mutableListOf("#f72644", "#c30026"),
				mutableListOf("#515fcc", "#9172a5"),
				mutableListOf("#5e5ce6", "#5e5ce6"),
				mutableListOf("#787b7f", "#55575b"),
				mutableListOf("#b44cd9", "#8208ac"),
				mutableListOf("#2d76de", "#0046b9"),
				mutableListOf("#7c3aed", "#7c3aed"),
				mutableListOf("#ce0028", "#ce0028"),
				mutableListOf("#7953e4", "#4c21b7"),
				mutableListOf("#5f01d2", "#5f01d2"),
				mutableListOf("#173F66", "#173F66"),
				mutableListOf("#464646", "#272727"),
				mutableListOf("#4f321c", "#4f321c"),
				mutableListOf("#430297", "#430297"),
				mutableListOf("#24185b", "#24185b"),
				mutableListOf("#ea4c89", "#ea4c89"),
				mutableListOf("#edb4b1", "#edb4b1"),
				mutableListOf("#01bcd6", "#01bcd6"),
				mutableListOf("#ace8f2", "#ace8f2"),
				mutableListOf("#feb5ee", "#feb5ee"),
				mutableListOf("#006b4e", "#006b4e"),
				mutableListOf("#67788a", "#67788a"),
				mutableListOf("#EB002B", "#EB002B"),
				mutableListOf("#7dcec7", "#7dcec7"),
				mutableListOf("#963489", "#963489"),
				mutableListOf("#ff335f", "#ff335f"),
				mutableListOf("#00f5b2", "#00f5b2"),
				mutableListOf("#00dee1", "#00dee1"),
				mutableListOf("#1cbbff", "#1cbbff"),
				mutableListOf("#b9df92", "#b9df92"),
				mutableListOf("#88f6e5", "#88f6e5"),
				mutableListOf("#e73827", "#e73827"),
			)
		)
		// blendARGB with ratio 0.40f computes each channel as first*0.6 + second*0.4, truncated to
		// an int. For "#141414" and "#000000", the 0x14 (20) channel gives about 12 (0x0c) and the
		// 0x00 channel gives 0.
		for (x in 0..1) {
			var y = 0
			val currentArrayIndexToColorCodesList = arrayIndexToColorCodesList[x]
			// Indexes by hand over the current table, one row per pass. Color.parseColor throws
			// IllegalArgumentException on a string it cannot read, so every entry must stay in
			// "#rrggbb" form.
			while (currentArrayIndexToColorCodesList.size > y) {
				val t = currentArrayIndexToColorCodesList[y]
				t.add(ColorUtils.blendARGB(
					Color.parseColor(t[0]),
					Color.parseColor(t[1]),
					0.40f).asHexString())
				y += 1
			}
			// The mutable list itself is stored, exposed as a read-only List<List<String>>, so
			// callers see the three-value rows.
			if (x == 0) {
				lightThemeColors = currentArrayIndexToColorCodesList
			} else {
				darkThemeColors = currentArrayIndexToColorCodesList
			}
		}
	}

	/**
	 * These are lateinit, so reading any of them before onCreate has assigned it throws
	 * UninitializedPropertyAccessException.
	 */
	companion object {
		lateinit var appContext: Context
		lateinit var lightThemeColors: List<List<String>>
		lateinit var darkThemeColors: List<List<String>>
	}

	override fun onCreate() {
		super.onCreate()
		// Must come first: the Picasso setup, resource lookups, preferences and the broadcast
		// receiver below all go through appContext.
		appContext = applicationContext
		// Set up the Picasso singleton with a memory cache shared through picassoCache
		try {
			// appContext is a non-null lateinit, so the !! never throws here.
			val context = appContext!!.applicationContext
			// Picasso's LruCache(Context) sizes itself from the device's available memory. Keeping
			// it in picassoCache lets other code reach the same cache that Picasso fills.
			val cache = LruCache(appContext)
			picassoCache = cache
			// No executor is passed: the build() below makes Picasso's default one, PicassoExecutorService.
			// This is a fixed pool of three threads with no keep-alive, fed by a priority queue,
			// so queued image requests are taken in priority order rather than arrival order.
			// The request transformer sends the app's outside hosts to `hack.server` when it is set.
			val picasso = Picasso.Builder(context).memoryCache(cache).requestTransformer { request ->
				request.uri?.let { request.buildUpon().setUri(Uri.parse(serverRewrite(it.toString()))).build() } ?: request
			}.build()
			// If an instance already exists, setSingletonInstance throws IllegalStateException. The
			// catch below logs it and leaves the existing instance in place, so startup carries on.
			Picasso.setSingletonInstance(picasso)
		} catch (e: IllegalStateException) {
			// On Android, println writes to System.out, which ends up in the log.
			println("Picasso instance was already set. Cannot set it after Picasso.with(Context) was already in used: $e")
		}
		// getDimension returns the resource already converted to pixels, as a Float.
		indentMargin = appContext.resources.getDimension(R.dimen.sidepaddingforhnitemshorizontal)
		val cornerRadius = appContext.resources.getDimension(R.dimen.cornerradius)
		// The transformations are built once here and reused. The tinted favicon variant differs
		// only by the true flag, and the profile one uses the default arguments.
		faviconTransformation = RoundedTransformation(cornerRadius)
		faviconTransformationWithTint = RoundedTransformation(cornerRadius, true)
		userProfileTransformation = RoundedTransformation()

		// packageName + "_preferences" is the name Android's PreferenceManager uses for default
		// shared preferences, so values written there are read here. MODE_PRIVATE keeps the file
		// to this app.
		preferences = appContext.getSharedPreferences(appContext.packageName + "_preferences", MODE_PRIVATE)
		colorsInit()

		checkIfCookieWasCaught()
		loadEndpoints()
		// If the key is missing, the default "[]" is returned, so fromJson yields an empty list
		// instead of leaving viewHistory unset.
		val storedViewHistory =
			preferences!!.getString("viewHistory", Gson().toJson(arrayListOf<String>()))
		if (storedViewHistory != null) {
			// The anonymous TypeToken subclass keeps the ArrayList<String> type argument at
			// runtime, so Gson builds a list of strings.
			viewHistory = Gson().fromJson(storedViewHistory,
				object :
					TypeToken<ArrayList<String>>() {}.type)
		}
		blockListRegexStuff()

		// The count is read only when hnusername is set and the notificationsForReplies setting is
		// on. Otherwise notificationsCount keeps whatever value it already had.
		if (hnusername != null) {
			if (setting("notificationsForReplies")) {
				notificationsCount = numberOfNotificationFiles(appContext!!)
			}
		}

		// The receiver below captures and reassigns this local, so it holds the pending refresh
		// across broadcasts.
		var notificationRefreshJob : Job? = null

		// LocalBroadcastManager delivers only within this process, so only intents sent through it
		// with the action "notificationBroadcast" reach the receiver.
		val bm = LocalBroadcastManager.getInstance(this)

		// The receiver is registered on the application object and is not unregistered in this
		// code, so it stays active for the life of the process.
		bm.registerReceiver(
			object : BroadcastReceiver() {
				override fun onReceive(
					context: Context,
					intent: Intent
				) {
						// Restart the pending refresh so only the last broadcast within 2 s recounts
						notificationRefreshJob?.cancel()
						// Each broadcast starts a new coroutine on the main thread in a scope not
						// tied to any lifecycle. For example, broadcasts at 0 s and 1.5 s: the
						// first job is cancelled during its delay, and the recount runs once, at
						// 3.5 s.
						notificationRefreshJob = CoroutineScope(Dispatchers.Main).launch {
							delay(2_000)
							notificationsCount = numberOfNotificationFiles(appContext)
							// Posted only after notificationsCount is updated, so whatever
							// responds to "notify_update_notifications" reads the new count.
							postNotification("notify_update_notifications")
						}
				}
			}, IntentFilter("notificationBroadcast")
		)

		// Called last, after preferences, the colour tables and the view history are in place.
		cacheReviewPrompt()
	}
}
