/* Stand-in for Glance's Text and TextStyle, added to the rendered tree as a node. */
package androidx.glance.text

import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceComposition
import androidx.glance.GlanceModifier
import androidx.glance.GlanceNode
import androidx.glance.unit.ColorProvider

data class TextStyle(val color: ColorProvider? = null, val fontSize: TextUnit? = null)

fun Text(text: String, modifier: GlanceModifier = GlanceModifier, style: TextStyle? = null, maxLines: Int = Int.MAX_VALUE) =
    GlanceComposition.emit(GlanceNode("Text", modifier, text = text, style = style))
