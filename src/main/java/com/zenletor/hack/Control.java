/*
 * Two-value enum, BREAK and CONTINUE, with an entries list built once from values().
 */
package com.zenletor.hack;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Control {
    BREAK,
    CONTINUE;

    private static final EnumEntries<Control> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<Control> getEntries() {
        return $ENTRIES;
    }
}
