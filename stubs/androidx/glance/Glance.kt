/*
 * Stand-in for Glance (androidx.glance, served by no registry here). Its renderer is not rebuilt:
 * content runs as plain functions that add nodes to an inspectable tree, with the context, size
 * and state of the widget being rendered. This file holds the core: ids, modifiers, images, the
 * composition locals and the tree.
 */
package androidx.glance

import android.content.Context
import androidx.compose.ui.unit.DpSize

data class GlanceId(val appWidgetId: Int)

open class GlanceModifier(val elements: List<Element>) {
    interface Element

    fun then(element: Element) = GlanceModifier(elements + element)

    companion object : GlanceModifier(emptyList())
}

data class Background(val provider: ImageProvider) : GlanceModifier.Element

fun GlanceModifier.background(provider: ImageProvider) = then(Background(provider))

data class ImageProvider(val resId: Int)

fun Image(provider: ImageProvider, contentDescription: String?, modifier: GlanceModifier = GlanceModifier) =
    GlanceComposition.emit(GlanceNode("Image", modifier, provider = provider, text = contentDescription))

object LocalContext {
    val current: Context get() = GlanceComposition.session.context
}

object LocalSize {
    val current: DpSize get() = GlanceComposition.session.size
}

@Suppress("UNCHECKED_CAST")
fun <T> currentState(): T = GlanceComposition.session.state as T

/** One laid-out element: its kind (Box, Column, Row, Spacer, Image, Text), modifier and content. */
class GlanceNode(
    val kind: String,
    val modifier: GlanceModifier,
    val alignment: Any? = null,
    val text: String? = null,
    val provider: ImageProvider? = null,
    val style: Any? = null,
) {
    val children = mutableListOf<GlanceNode>()
}

/** Holds the widget being rendered on this thread and the node that content is added to. */
object GlanceComposition {
    class Session(val context: Context, val size: DpSize, val state: Any?) {
        val root = GlanceNode("Root", GlanceModifier)
        val parents = ArrayDeque(listOf(root))
    }

    private val current = ThreadLocal<Session?>()

    val session: Session get() = current.get() ?: error("No Glance content is being rendered")

    fun render(context: Context, size: DpSize, state: Any?, block: () -> Unit): GlanceNode {
        val session = Session(context, size, state)
        current.set(session)
        try {
            block()
        } finally {
            current.remove()
        }
        return session.root
    }

    fun emit(node: GlanceNode, content: () -> Unit = {}) {
        val parents = session.parents
        parents.last().children.add(node)
        parents.addLast(node)
        try {
            content()
        } finally {
            parents.removeLast()
        }
    }
}
