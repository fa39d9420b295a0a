package com.zenletor.hack;

import unnamed.JsonSerializer;

public final class ReplyFragmentKt {
    /**
     * Serializes the enum value to JSON with JsonSerializer.
     */
    public static final String gson(ReplyType replyType) {
        return new JsonSerializer().toJson(replyType);
    }
}
