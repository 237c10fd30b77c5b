/* Stand-in for Glance's layouts and layout modifiers, added to the rendered tree as nodes and elements. */
package androidx.glance.layout

import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceComposition
import androidx.glance.GlanceModifier
import androidx.glance.GlanceNode

/**
 * This stub has only part of Glance's alignments; Glance also offers Start, End and Bottom, and
 * corner constants such as TopStart.
 */
data class Alignment(val horizontal: Horizontal, val vertical: Vertical) {
    enum class Horizontal { CenterHorizontally }

    enum class Vertical { Top, CenterVertically }

    companion object {
        val Center = Alignment(Horizontal.CenterHorizontally, Vertical.CenterVertically)
    }
}

data class FillMax(val width: Boolean, val height: Boolean) : GlanceModifier.Element

data class Size(val width: Dp?, val height: Dp?) : GlanceModifier.Element

data class Padding(val start: Dp, val top: Dp, val end: Dp, val bottom: Dp) : GlanceModifier.Element

object Weight : GlanceModifier.Element

fun GlanceModifier.fillMaxSize() = then(FillMax(width = true, height = true))

fun GlanceModifier.fillMaxWidth() = then(FillMax(width = true, height = false))

fun GlanceModifier.size(size: Dp) = then(Size(size, size))

fun GlanceModifier.size(width: Dp, height: Dp) = then(Size(width, height))

fun GlanceModifier.width(width: Dp) = then(Size(width, null))

fun GlanceModifier.height(height: Dp) = then(Size(null, height))

fun GlanceModifier.padding(all: Dp) = then(Padding(all, all, all, all))

fun GlanceModifier.padding(start: Dp = Dp(0f), top: Dp = Dp(0f), end: Dp = Dp(0f), bottom: Dp = Dp(0f)) =
    then(Padding(start, top, end, bottom))

interface RowScope {
    fun GlanceModifier.defaultWeight() = then(Weight)
}

/**
 * contentAlignment has no default here, unlike Glance's Box.
 */
fun Box(modifier: GlanceModifier = GlanceModifier, contentAlignment: Alignment, content: () -> Unit) =
    GlanceComposition.emit(GlanceNode("Box", modifier, contentAlignment), content)

/**
 * Glance's Column also takes a horizontalAlignment and gives both alignments defaults.
 */
fun Column(modifier: GlanceModifier = GlanceModifier, verticalAlignment: Alignment.Vertical, content: () -> Unit) =
    GlanceComposition.emit(GlanceNode("Column", modifier, verticalAlignment), content)

fun Row(
    modifier: GlanceModifier = GlanceModifier,
    verticalAlignment: Alignment.Vertical = Alignment.Vertical.Top,
    content: RowScope.() -> Unit,
) = GlanceComposition.emit(GlanceNode("Row", modifier, verticalAlignment)) { object : RowScope {}.content() }

fun Spacer(modifier: GlanceModifier = GlanceModifier) = GlanceComposition.emit(GlanceNode("Spacer", modifier))
