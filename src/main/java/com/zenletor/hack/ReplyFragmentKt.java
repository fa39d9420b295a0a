package com.zenletor.hack;

import com.google.gson.Gson;

public final class ReplyFragmentKt {
    /**
     * Serializes the enum value to JSON with Gson.
     */
    public static final String gson(ReplyType replyType) {
        return new Gson().toJson(replyType);
    }
}
