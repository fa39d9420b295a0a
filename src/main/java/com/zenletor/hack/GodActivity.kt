/*
 * Hosts one GodFragment per activity and handles the window around it: edge-to-edge drawing,
 * system bar colours and insets, fullscreen flags, theme changes and back navigation. onCreate
 * either reuses the fragment restored under the tag saved in onSaveInstanceState or builds one by
 * class name from the intent. Once attached to the window, the insets are read into the fragment's
 * safe area and the fragment is laid out. Back presses go first to the fragment's web view, then
 * to the swipe-back layout, then send the task to the background.
 */
package com.zenletor.hack

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.lang.ref.WeakReference

class GodActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; the callbacks below read it, so none of them may run before then.
     */
    lateinit var fragment : GodFragment
    /**
     * Only created for fragments other than MasterFragment; the back handler uses it when
     * non-null.
     */
    var mSwipeBackLayout2: SwipeBackLayout2? = null
    enum class Orientation {Down, Right, Up, Left}

    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // A null web view makes both comparisons false, so control falls through; without a
            // swipe-back layout the task moves to the background instead of finishing.
            if (fragment.webView?.backButtonRemovesActivity == false &&
                fragment.webView?.canGoBack() == true) fragment.webView?.goBack()
            else if (mSwipeBackLayout2 != null) mSwipeBackLayout2!!.goBackToPreviousActivity()
            else moveTaskToBack(true)
        }
    }

    // Lets the content draw behind the status and navigation bars
    private fun edgeToEdgeStuff(){
        // A transparent status bar; the navigation bar gets the default light or dark scrim where
        // the system does not keep its contrast itself.
        val navigationBarLightScrim = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)
        val navigationBarDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

        val decorView = window.decorView
        // Only the status bar follows the system's night mode; the navigation bar is taken as
        // light.
        val statusBarIsDark = (decorView.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val navigationBarIsDark = false

        // The edge-to-edge set-up depends on the API level: 29 and up, 26 to 28, or older.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Color.TRANSPARENT
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) navigationBarLightScrim
            else navigationBarDarkScrim
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = true
        }
        WindowInsetsControllerCompat(window, decorView).run {
            // A light status bar appearance, with dark icons, is used whenever the system is not
            // in night mode.
            isAppearanceLightStatusBars = !statusBarIsDark
            // Below API 26 the navigation bar appearance is not set, and the dark scrim chosen
            // above backs the bar instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) isAppearanceLightNavigationBars = !navigationBarIsDark
        }
    }

    fun fullscreen() {
        edgeToEdgeStuff()

        // Lets the screen turn to any orientation the sensor and the user's settings allow.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

        window?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insetsController?.apply {
                    // From API 30, hidden bars come back briefly when the user swipes from the
                    // screen edge.
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

                    // The setting chooses between the theme's background colour and a fixed colour
                    // for the navigation bar.
                    navigationBarColor = if (setting("makeBottomNavigationBarOpaqueForBetterVisibility"))
                        theme("background") else Color.parseColor("#01000000")

                    statusBarColor = Color.TRANSPARENT

                    // The fragment's navigation bar drawing is hidden only inside this API 30 and
                    // up block.
                    fragment.navBarDrawing?.visibility = View.GONE
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28, content may extend into a display cutout along the short edges.
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }

            // The layout flags are always set; the light status bar flag only in day mode, plus
            // the light navigation bar flag from API 26, where that flag exists.
            window.decorView.systemUiVisibility = if (isDarkMode) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                else
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    private fun safeAreaAndTheme() {
        edgeToEdgeStuff()

        // rootWindowInsets is null before the view is attached; then safeArea keeps its old value,
        // but layout still runs.
        window?.decorView?.rootWindowInsets?.apply {
            fragment.safeArea = SafeArea(
                topSafearea = systemWindowInsetTop,
                rightSafeArea = systemWindowInsetRight,
                bottomSafearea = systemWindowInsetBottom,
                leftSafeArea = systemWindowInsetLeft
            )
        }
        fragment.layout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        safeAreaAndTheme()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The theme follows a configuration change only when the system dark mode setting is used
        // and, with long-press theme switching on, only while overriddenTheme is -1.
        if (setting("useSystemDarkModeSetting") &&
            (!setting("longPressToolbarToSwitchThemes") || overriddenTheme == -1)
        ) {
            themeAboutToChange(fragment)
            fragment.themeWasChanged()
        }
    }

    override fun onCreate(inState: Bundle?) {
        // Runs before super.onCreate, so the window is set up before the fragment's views are
        // attached.
        edgeToEdgeStuff()
        super.onCreate(inState)

        // After recreation the fragment is found by its saved tag, so the restored instance is
        // reused.
        val original = supportFragmentManager.findFragmentByTag(inState?.getString("fragment_uniqueUUID")) as? GodFragment
        val result = original ?: try {
            // The intent's "fragmentType" extra names a class in this package; an unknown name
            // throws ClassNotFoundException and MasterFragment is built instead.
            val clazz = Class.forName("$packageName.${intent.getStringExtra("fragmentType")}")
            clazz.newInstance()
        } catch (exception: ClassNotFoundException) {
            val clazz = Class.forName("$packageName.MasterFragment")
            clazz.newInstance()
        } as GodFragment
        // Only a newly built fragment is added; a restored one is already in the manager and
        // adding it again would duplicate it.
        if (original == null) {
            supportFragmentManager.beginTransaction().apply {
                add(android.R.id.content, result, result.uniqueUUID)
                disallowAddToBackStack()
                commit()
            }
        }

        fragment = result

        // MasterFragment gets no swipe-back layout, so back on it moves the task to the
        // background.
        if (fragment !is MasterFragment) {
            mSwipeBackLayout2 = SwipeBackLayout2(this)
            mSwipeBackLayout2?.attachToActivity(this@GodActivity)
        }

        onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true consumes every touch without dispatching it while interaction is
        // disabled.
        return if (!fragment.userInteractionEnabled) true else super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // Each resume marks this fragment as front-most; the weak reference does not keep it alive
        // after the activity is gone.
        frontMostFragmentWeak = WeakReference(fragment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("fragment_uniqueUUID", fragment.uniqueUUID)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Every trim level, whatever its value, clears the cache.
        clearCache()
    }

    override fun finish() {
        // Search focus is dropped and the keyboard hidden before the activity closes.
        fragment.searchBar.removeFocusAndHideKeyboard()
        super.finish()
    }
}
