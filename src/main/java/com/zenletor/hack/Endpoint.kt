package com.zenletor.hack

/**
 * A list the app can open: its title and icon, its path on HN (or "history", "notifications",
 * "chronological"), whether it shows on the endpoint list and what it is about. Stored with Gson.
 */
class Endpoint(val title: String, val image: Int, var path: String, var enabled: Boolean, val description: String? = null)
