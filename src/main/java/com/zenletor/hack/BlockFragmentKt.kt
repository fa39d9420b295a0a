/*
 * Stores the block list in preferences as a JSON array of strings and keeps blockRegex in step
 * with it. doBlock adds a new entry at the front, saves it and rebuilds the regex. Then it either
 * inserts the row into an open BlockAdapter or, from other screens, shows a toast, posts a removal
 * notification and leaves a user page.
 */
@file:JvmName("BlockFragmentKt")

package com.zenletor.hack

import java.util.ArrayList
import java.util.regex.Pattern
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Reads a fresh copy on each call; when the key is missing, the default is the JSON of the
 * still-empty list, so the result is empty.
 */
fun blockList(): ArrayList<String> = arrayListOf<String>().apply {
    preferences.getString(
        "blockList",
        Gson().toJson(this)
    )?.let {
        addAll(Gson().fromJson<Collection<String>>(it, object : TypeToken<Collection<String>>() {}.type))
    }
}

// Case-insensitive alternation of all quoted block list entries
lateinit var blockRegex: Regex

fun blockListRegexStuff() {
    // Example: the entries a.b and Bob give \Qa.b\E|\QBob\E, so the dot matches only a dot and BOB
    // matches too.
    blockRegex = blockList().joinToString("|") { Pattern.quote(it) }.toRegex(RegexOption.IGNORE_CASE)
}

fun doBlock(username: String?, fragment: GodFragment) {
    // Blank names and names already present are ignored, and this check is case-sensitive even
    // though the matching is not.
    if (!username.isNullOrBlank() && !blockList().contains(username)) {
        blockList().let {
            // New entries go to index 0 so the stored order matches the row inserted at position 0
            // below; commit writes before the regex is rebuilt.
            it.add(0, username)
            preferences.edit().apply {
                putString("blockList", Gson().toJson(it))
                commit()
            }
            blockListRegexStuff()
            if (fragment is BlockFragment) {
                ((fragment.whichAdapter().adapters).firstOrNull { it is BlockAdapter } as? BlockAdapter)?.let { blockAdapter ->
                    blockAdapter.listToUse.add(0, username)
                    blockAdapter.notifyItemInserted(0)
                }
            } else {
                "Blocked: $username".toast()
                postNotification("notify_remove_item_with_username", username)
                if (fragment is UserFragment) {
                    fragment.parentActivity?.onBackPressed()
                }
            }
        }
    }
}

/**
 * Only asks for confirmation; the block happens in proceedAction.
 */
fun blockAlert(username: String, fragment: GodFragment) {
    presentAlert(
        fragment,
        proceedAction = { doBlock(username, fragment) },
        title = "Block user?",
        subtitle = "Are you sure you want to block user \"$username\"?\n\nBlocks & filters can be edited later on in app's settings page.",
        proceedText = "BLOCK"
    )
}
