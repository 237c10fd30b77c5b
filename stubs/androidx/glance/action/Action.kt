/*
 * Stand-in for Glance's actions: an action runs when its element is clicked; here a test or host
 * runs it with a context.
 */
package androidx.glance.action

import android.content.Context
import androidx.glance.GlanceModifier

interface Action {
    fun run(context: Context)
}

data class Clickable(val action: Action) : GlanceModifier.Element

fun GlanceModifier.clickable(onClick: Action) = then(Clickable(onClick))
