/* Stand-in for Glance's per-widget Preferences state, kept in memory for each widget id. */
package androidx.glance.appwidget.state

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.glance.GlanceId
import java.util.concurrent.ConcurrentHashMap

private val states = ConcurrentHashMap<GlanceId, MutablePreferences>()

fun appWidgetState(glanceId: GlanceId): Preferences = states[glanceId]?.toPreferences() ?: mutablePreferencesOf()

suspend fun updateAppWidgetState(
    context: Context,
    glanceId: GlanceId,
    updateState: suspend (MutablePreferences) -> Unit,
) {
    // The context argument is ignored in this stub, while Glance uses it to reach the widget's
    // stored state.
    val prefs = appWidgetState(glanceId).toMutablePreferences()
    updateState(prefs)
    states[glanceId] = prefs
}
