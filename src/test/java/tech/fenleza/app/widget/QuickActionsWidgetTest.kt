package tech.fenleza.app.widget

import android.appwidget.AppWidgetManager
import android.os.Bundle
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceNode
import androidx.glance.action.Clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.layout.Size
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.R
import wp.i_2

@RunWith(RobolectricTestRunner::class)
class QuickActionsWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    private fun render(width: Int, height: Int): List<GlanceNode> {
        val id = shadowOf(manager).createWidget(QuickActionsWidgetReceiver::class.java, android.R.layout.simple_list_item_1)
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        }
        manager.updateAppWidgetOptions(id, options)
        QuickActionsWidgetReceiver().onUpdate(context, manager, intArrayOf(id))
        fun flatten(node: GlanceNode): List<GlanceNode> = listOf(node) + node.children.flatMap(::flatten)
        return flatten(GlanceAppWidget.rendered.getValue(id))
    }

    /**
     * single() fails the test if the node has no click action or more than one.
     */
    private fun GlanceNode.click() = modifier.elements.filterIsInstance<Clickable>().single().action

    /** The clicked intent's target and its size token, action and index. */
    private fun clicked(node: GlanceNode): List<Any?> {
        node.click().run(context)
        val intent = shadowOf(context).nextStartedActivity
        // The index extra reads 0 when absent, as it is for a click on the whole card.
        return listOf(intent.component?.className, intent.getStringExtra("widget_size"), intent.getStringExtra("quick_action"), intent.getIntExtra("quick_action_index", 0))
    }

    /**
     * Circles keep tree order, so a position in this list matches the position of the action in
     * the widget.
     */
    private fun circles(nodes: List<GlanceNode>) = nodes.filter { it.kind == "Box" && it.modifier.elements.any { e -> e is Clickable } }

    @Test
    fun wideWidgetShowsEveryActionWithMediumToken() {
        val nodes = render(300, 150)
        assertEquals(listOf("Run a task now"), nodes.filter { it.kind == "Text" }.map { it.text })
        val circles = circles(nodes)
        assertEquals(QuickAction.entries.map { it.glanceIconResId() }, circles.map { it.children.single().provider?.resId })
        // At 300 by 150 the token is "medium". The second circle is GALLERY, sent with the 1-based
        // index 2.
        assertEquals(listOf(i_2::class.java.name, "medium", "GALLERY", 2), clicked(circles[1]))
    }

    @Test
    fun narrowWidgetIsASquareCardWithTheFirstTwoStoredActions() {
        // Widget ids start at 1 in each test.
        runBlocking { updateAppWidgetState(context, GlanceId(1)) { it[QuickAction.PREFS_KEY] = "VOICE,FILES,CAMERA" } }
        // At 150 by 200 only the first two stored actions appear, in stored order, and CAMERA is
        // left out.
        val nodes = render(150, 200)
        val card = nodes.single { it.kind == "Column" }
        assertEquals(Size(150.dp, 150.dp), card.modifier.elements.filterIsInstance<Size>().single())
        assertEquals(listOf(context.getString(R.string.widget_run_a_task)), nodes.filter { it.kind == "Text" }.map { it.text })
        val circles = circles(nodes)
        assertEquals(listOf("Voice", "Files"), circles.map { it.children.single().text })
        assertEquals(listOf(i_2::class.java.name, "small", "FILES", 2), clicked(circles[1]))
        // A click on the card carries the size token but no action and no index.
        assertEquals(listOf(i_2::class.java.name, "small", null, 0), clicked(card))
    }
}
