package com.zenletor.hack

import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the stand-in server, the app pointed at it, GodActivity started; waits until the first
 * list has loaded, prints what the screens show and writes target/screen.png.
 * `mvn -q test -Dtest=Start`
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : Host() {
    @Test
    fun start() {
        val master = launch()
        idleUntil { rows(master).isNotEmpty() }
        println("First screen: " + rows(master).joinToString(" | "))
        val detail = launchNext()
        // More than three rows, so the printout and the screenshot show a loaded list rather than
        // a spinner.
        idleUntil { rows(detail).size > 3 }
        println("Opened ${detail.intent.getStringExtra("fragmentType")}:")
        rows(detail).forEach { println("  $it") }
        // Real pixels need the NATIVE graphics mode set on the class; legacy Robolectric drawing
        // leaves the image blank.
        screenshot(detail.window.decorView, File("target/screen.png"))
        println("Screenshot: target/screen.png")
    }
}
