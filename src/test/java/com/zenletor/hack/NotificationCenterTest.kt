/*
 * Checks the notification center's observer rules using an observer whose id is a plain string.
 * Registrations are kept per notification name and reach every observer of that name, and removing
 * an observer drops it from each name. The shared map is cleared after every test.
 */
package com.zenletor.hack

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationCenterTest {
    private class Observer(private var uuid: String) : NotificationInterface {
        override fun getUniqueUUID() = uuid
        override fun setUniqueUUID(uuid: String) { this.uuid = uuid }
    }

    @After
    fun clear() = notificationCenterObjects.clear()

    @Test
    fun observerRules() {
        val first = Observer("a")
        val second = Observer("b")
        val got = mutableListOf<String>()
        first.addNotificationObserver("notify_theme") { got.add("first old $it") }
        // A second block from the same observer for the same name replaces the first, so "first
        // old" never appears.
        first.addNotificationObserver("notify_theme") { got.add("first $it") }
        second.addNotificationObserver("notify_theme") { got.add("second $it") }
        second.addNotificationObserver("notify_other") { got.add("other $it") }

        postNotification("notify_theme", 1)
        postNotification("nobody_listens", 2)
        // Sorted because the order across observers isn't checked.
        assertEquals(listOf("first 1", "second 1"), got.sorted())

        second.removeAllNotificationObservers()
        got.clear()
        postNotification("notify_theme", 3)
        postNotification("notify_other", 4)
        assertEquals(listOf("first 3"), got)
        // Once its only observer is removed, the name's key is dropped as well.
        assertFalse(notificationCenterObjects.containsKey("notify_other"))
    }
}
