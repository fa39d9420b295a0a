/*
 * Requires implementers to expose and replace a unique identifier string.
 */
package com.zenletor.hack;

public interface NotificationInterface {
    public String getUniqueUUID();

    public void setUniqueUUID(String uuid);
}
