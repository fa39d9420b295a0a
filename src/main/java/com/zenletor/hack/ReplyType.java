/*
 * Lists four reply kinds. getEntries returns a list built once from values(), and gson turns a
 * value into its JSON form through ReplyFragmentKt.
 */
package com.zenletor.hack;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReplyType {
    ReplyTypeLink,
    ReplyTypeText,
    ReplyTypeReply,
    ReplyTypeEdit;

    private static final EnumEntries<ReplyType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ReplyType> getEntries() {
        return $ENTRIES;
    }

    // Kotlin callers write ReplyType.X.gson()
    public final String gson() {
        return ReplyFragmentKt.gson(this);
    }
}
