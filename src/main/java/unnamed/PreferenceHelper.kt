/*
 * Keeps the reading speed (default 1.0) and the speaker id (default 0, key sid) in private shared
 * preferences, saved asynchronously.
 */
package unnamed

import android.content.Context

class PreferenceHelper(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var speed: Float
        get() = prefs.getFloat("speed", 1.0f)
        set(value) = prefs.edit().putFloat("speed", value).apply()

    var speakerId: Int
        get() = prefs.getInt("sid", 0)
        set(value) = prefs.edit().putInt("sid", value).apply()
}
