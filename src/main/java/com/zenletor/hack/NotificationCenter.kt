/*
 * Holds a global registry of callbacks per notification name: observers register under their
 * uniqueUUID, postNotification calls each listener for a name, and removal clears an observer from
 * every name.
 */
package com.zenletor.hack

/**
 * Sets compare entries by uniqueUUID only, so an observer holds one listener per name.
 */
var notificationCenterObjects = HashMap<String,MutableSet<NotificationObject>>()

fun NotificationInterface.addNotificationObserver(name: String, listener: (Any?)->Unit) {
    val notificationObject = NotificationObject(uniqueUUID,listener)
    notificationCenterObjects[name]?.let {
        // Replace any earlier observer registered by the same object
        it.removeAll { observer ->
            observer.uniqueUUID == notificationObject.uniqueUUID
        }
        it.add(notificationObject)
    }?: let {
        notificationCenterObjects[name] = mutableSetOf(notificationObject)
    }
}

fun postNotification(name: String, args: Any? = null) {
    notificationCenterObjects[name]?.forEach {
        it.listener(args)
    }
}

fun NotificationInterface.removeAllNotificationObservers() {
    // Emptied names are removed after the loop, as removing keys mid-iteration throws
    // ConcurrentModificationException.
    val namesToRemove = mutableListOf<String>()
    notificationCenterObjects.keys.forEach { name ->
        notificationCenterObjects[name]?.removeAll {
            it.uniqueUUID == this.uniqueUUID
        }
        if (notificationCenterObjects[name]?.isEmpty() == true) {
            namesToRemove.add(name)
        }
    }
    namesToRemove.forEach {
        notificationCenterObjects.remove(it)
    }
}
