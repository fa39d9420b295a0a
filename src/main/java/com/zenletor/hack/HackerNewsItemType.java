/*
 * Four kinds of item, each with its own comment, plus an entries list built once from values().
 */
package com.zenletor.hack;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HackerNewsItemType {

    HackerNewsItemTypeLink, // Links
    HackerNewsItemTypeSelfPost, // Self Post
    HackerNewsItemTypeComment, // Comment
    HackerNewsItemTypeThread; // Thread

    private static final EnumEntries<HackerNewsItemType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<HackerNewsItemType> getEntries() {
        return $ENTRIES;
    }
}
