package com.zenletor.hack;

import java.util.List;
import kotlin.collections.ArraysKt;

/**
 * The kinds of reply or edit actions.
 */
public enum ReplyType {
    ReplyTypeLink,
    ReplyTypeText,
    ReplyTypeReply,
    ReplyTypeEdit;

    /**
     * Caches the entries list once for getEntries().
     */
    private static final List<ReplyType> $ENTRIES = ArraysKt.asList(values());

    public static List<ReplyType> getEntries() {
        return $ENTRIES;
    }

    // Kotlin callers write ReplyType.X.gson()
    public final String gson() {
        return ReplyFragmentKt.gson(this);
    }
}
