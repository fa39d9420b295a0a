/*
 * Pairs a listener with its owner's uniqueUUID; equality and hash use only the UUID, ignoring the
 * listener.
 */
package com.zenletor.hack

data class NotificationObject(val uniqueUUID:String, val listener: (Any?)->Unit){
    override fun equals(other: Any?): Boolean {
        return if(other is NotificationObject){
            uniqueUUID == other.uniqueUUID
        }else{
            false
        }
    }

    override fun hashCode(): Int {
        return uniqueUUID.hashCode()
    }
}
