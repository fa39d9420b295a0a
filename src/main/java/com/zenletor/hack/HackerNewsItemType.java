package com.zenletor.hack;

import java.util.List;
import kotlin.collections.ArraysKt;

/**
 * The kinds of Hacker News item the app distinguishes.
 */
public enum HackerNewsItemType {

    HackerNewsItemTypeLink, // Links
    HackerNewsItemTypeSelfPost, // Self Post
    HackerNewsItemTypeComment, // Comment
    HackerNewsItemTypeThread; // Thread

    private static final List<HackerNewsItemType> $ENTRIES = ArraysKt.asList(values());

    public static List<HackerNewsItemType> getEntries() {
        return $ENTRIES;
    }
}
