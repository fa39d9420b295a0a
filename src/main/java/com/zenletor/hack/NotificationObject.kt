package com.zenletor.hack

data class NotificationObject(val uniqueUUID:String, val listener: (Any?)->Unit){
    /**
     * Equality and hash use only uniqueUUID, so a set keeps one listener per observer.
     */
    override fun equals(test: Any?): Boolean {
        return if(test is NotificationObject){
            uniqueUUID == test.uniqueUUID
        }else{
            false
        }
    }

    override fun hashCode(): Int {
        return uniqueUUID.hashCode()
    }
}
