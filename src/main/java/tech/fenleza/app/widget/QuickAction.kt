/*
 * The quick actions the widget can show, each with its icon and label. The widget's Preferences
 * state keeps the chosen ones, in order, as comma-separated names; without that entry all are
 * shown.
 */
package tech.fenleza.app.widget

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import resources.R

enum class QuickAction {
    CAMERA,
    GALLERY,
    FILES,
    VOICE,
    ;

    fun glanceIconResId(): Int = when (this) {
        CAMERA -> R.drawable.ic_quick_action_camera
        GALLERY -> R.drawable.ic_quick_action_gallery
        FILES -> R.drawable.ic_quick_action_files
        VOICE -> R.drawable.ic_quick_action_voice
    }

    fun glanceLabelResId(): Int = when (this) {
        CAMERA -> R.string.quick_action_camera
        GALLERY -> R.string.quick_action_gallery
        FILES -> R.string.quick_action_files
        VOICE -> R.string.quick_action_voice
    }

    companion object {
        val PREFS_KEY = stringPreferencesKey("quick_actions")

        fun fromPrefs(prefs: Preferences): List<QuickAction> {
            val stored = prefs[PREFS_KEY] ?: return entries
            return stored.split(',').mapNotNull { name -> entries.firstOrNull { it.name == name.trim() } }
        }
    }
}
