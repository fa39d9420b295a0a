package com.zenletor.hack

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import java.lang.ref.WeakReference
import unnamed.c0
import unnamed.ds
import unnamed.es
import unnamed.fs
import unnamed.gs
import unnamed.jz0
import unnamed.tw
import unnamed.v4
import unnamed.z

class GodActivity : v4() {
    lateinit var fragment : GodFragment
    var mSwipeBackLayout2: SwipeBackLayout2? = null
    enum class Orientation {Down, Right, Up, Left}

    /**
     * Back goes first to the web view's history, then to the swipe-back layout, and otherwise
     * sends the task to the background instead of finishing.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (fragment.webView?.backButtonRemovesActivity == false &&
                fragment.webView?.canGoBack() == true) fragment.webView?.goBack()
            else if (mSwipeBackLayout2 != null) mSwipeBackLayout2!!.goBackToPreviousActivity()
            else moveTaskToBack(true)
        }
    }

    // Lets the content draw behind the status and navigation bars
    private fun edgeToEdgeStuff(){
        val statusBarDetector = tw.g
        val statusBarColorMode     = jz0(0, statusBarDetector)
        val navigationBarDetector = tw.h
        val navigationBarColorMode = jz0(1, navigationBarDetector)

        val decorView = window.decorView
        // Only the status bar result is used; the navigation bar detector is still invoked but its
        // result is replaced by false.
        val statusBarIsDark = statusBarDetector.invoke(decorView.resources) as Boolean
        navigationBarDetector.invoke(decorView.resources)
        val navigationBarIsDark = false

        // The edge-to-edge helper is chosen by API level: 29 and up, 26 to 28, or older.
        val edgeToEdge: gs = if (Build.VERSION.SDK_INT >= 29) fs()
            else if (Build.VERSION.SDK_INT >= 26) es()
            else ds()
        edgeToEdge.a(
            statusBarColorMode,
            navigationBarColorMode,
            window,
            decorView,
            statusBarIsDark,
            navigationBarIsDark
        )
    }

    fun fullscreen() {
        edgeToEdgeStuff()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

        window?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                insetsController?.apply {
                    c0.r(this)

                    // A nearly transparent colour, alpha 1 of 255, is used instead of fully
                    // transparent when the opaque-bar setting is off.
                    navigationBarColor = if (setting("makeBottomNavigationBarOpaqueForBetterVisibility"))
                        theme("background") else Color.parseColor("#01000000")

                    statusBarColor = Color.TRANSPARENT

                    // The drawn navigation bar backing is hidden only on API 30 and up.
                    fragment.navBarDrawing?.visibility = View.GONE
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                z.s(attributes)
            }

            // Dark mode leaves out the light-bar flags, so the bar icons stay light; the light
            // navigation bar flag needs API 26, so older versions set only the light status bar.
            window.decorView.systemUiVisibility = if (isDarkMode()) {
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

        // If the view has no window insets yet, the previous safe area is kept and layout still
        // runs.
        window?.decorView?.rootWindowInsets?.apply {
            fragment.safeArea = SafeArea(
                top = systemWindowInsetTop,
                right = systemWindowInsetRight,
                bottom = systemWindowInsetBottom,
                left = systemWindowInsetLeft
            )
        }
        fragment.layout()
    }

    /**
     * Insets are only available once attached, so the safe area is computed here and not in
     * onCreate.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        safeAreaAndTheme()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The theme follows the system only when that setting is on and no manual theme override
        // is active.
        if (setting("useSystemDarkModeSetting") &&
            (!setting("longPressToolbarToSwitchThemes") || overriddenTheme == -1)
        ) {
            themeAboutToChange(fragment)
            fragment.themeWasChanged()
        }
    }

    override fun onCreate(inState: Bundle?) {
        // Runs before super.onCreate so the window flags are in place before the content is set
        // up.
        edgeToEdgeStuff()
        super.onCreate(inState)

        // After recreation, the fragment restored by the manager is found by the tag saved in
        // onSaveInstanceState, so a second copy is not added.
        val original = supportFragmentManager.findFragmentByTag(inState?.getString("fragment_uniqueUUID")) as? GodFragment
        val result = original ?: try {
            val clazz = Class.forName("$packageName.${intent.getStringExtra("fragmentType")}")
            clazz.newInstance()
        } catch (exception: ClassNotFoundException) {
            val clazz = Class.forName("$packageName.MasterFragment")
            clazz.newInstance()
        } as GodFragment
        if (original == null) {
            supportFragmentManager.beginTransaction().apply {
                add(android.R.id.content, result, result.uniqueUUID)
                disallowAddToBackStack()
                commit()
            }
        }

        fragment = result

        // Every fragment except MasterFragment gets swipe-to-go-back.
        if (fragment !is MasterFragment) {
            mSwipeBackLayout2 = SwipeBackLayout2(this)
            mSwipeBackLayout2?.attachToActivity(this@GodActivity)
        }

        onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // While interaction is disabled, touches are consumed here and never reach the views.
        return if (!fragment.userInteractionEnabled) true else super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // A weak reference lets the fragment be collected after this activity goes away.
        frontMostFragmentWeak = WeakReference(fragment)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("fragment_uniqueUUID", fragment.uniqueUUID)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        clearCache()
    }

    override fun finish() {
        fragment.searchBar.removeFocusAndHideKeyboard()
        super.finish()
    }
}
