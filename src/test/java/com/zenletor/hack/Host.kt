package com.zenletor.hack

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/**
 * The host's part for the app's tests and the start: the stand-in server with the app pointed at it,
 * activities started as Android would start them, and the main looper run while the network answers.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        // Set only after the server is up, and before any activity starts, so the app finds the
        // server's URL.
        System.setProperty("hack.server", server.url())
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so that a later test never sees this test's stopped server.
        System.clearProperty("hack.server")
    }

    /** Starts GodActivity as the launcher does, or with the given intent. */
    fun launch(intent: Intent? = null): GodActivity =
        (if (intent == null) Robolectric.buildActivity(GodActivity::class.java)
        else Robolectric.buildActivity(GodActivity::class.java, intent)).setup().get()

    /** Starts the activity the app asked for last, as Android would. */
    fun launchNext(): GodActivity {
        // Robolectric removes the intent from its queue as it hands it out. A second call gives
        // the start after this one, or null.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: throw AssertionError("the app started no activity")
        return launch(next)
    }

    /** Starts the first screen, then the endpoint that it opens, and waits for its list. */
    fun launchFirstList(): GodActivity {
        val master = launch()
        // Waits for the first screen to show rows before taking the start it made.
        idleUntil { rows(master).isNotEmpty() }
        val detail = launchNext()
        idleUntil { rows(detail).size > 3 }
        return detail
    }

    companion object {
        /** Runs the main looper until the condition holds, letting the network threads answer. */
        fun idleUntil(seconds: Int = 20, condition: () -> Boolean): Boolean {
            // A wall-clock deadline: the default of 20 gives 20 000 ms.
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                // Callbacks that network threads post to the main looper only run when it is idled
                // here.
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return true
                // Gives the network threads time to answer between rounds.
                Thread.sleep(20)
            }
            // One last idle and check after the deadline, so an answer posted during the final
            // sleep still counts. On timeout it returns false rather than throwing.
            shadowOf(Looper.getMainLooper()).idle()
            return condition()
        }

        fun list(activity: GodActivity): RecyclerView = activity.findViewById(R.id.myRecyclerView)

        /** The text of each row the activity's list shows. */
        fun rows(activity: GodActivity): List<String> {
            // A screen without the list gives no rows rather than throwing.
            val list = activity.findViewById<RecyclerView>(R.id.myRecyclerView) ?: return emptyList()
            // Only children laid out now are read, not the whole adapter. Blank rows are dropped,
            // so indexes count non-blank rows only.
            return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" · ") }.filter { it.isNotBlank() }
        }

        fun texts(view: View): List<String> = when {
            // A hidden or gone view hides its whole subtree, whatever its children's visibility.
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun screenshot(view: View, file: File) {
            // createBitmap throws on a zero width or height, which a view that was never laid out
            // has.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG ignores the quality value; use closes the stream even if compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
