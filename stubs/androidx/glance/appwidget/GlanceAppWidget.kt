/*
 * Stand-in for Glance's app widget and its receiver. The receiver renders each placed widget at
 * the size its options give (SizeMode.Exact) with that widget's state, and keeps the resulting
 * tree in GlanceAppWidget.rendered; nothing draws it.
 */
package androidx.glance.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceComposition
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceNode
import androidx.glance.appwidget.state.appWidgetState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

sealed interface SizeMode {
    object Exact : SizeMode
}

abstract class GlanceAppWidget {
    open val sizeMode: SizeMode = SizeMode.Exact

    abstract suspend fun provideGlance(context: Context, id: GlanceId)

    companion object {
        /** The last tree rendered for each app widget id. */
        val rendered = ConcurrentHashMap<Int, GlanceNode>()
    }
}

/**
 * Unlike Glance, where provideContent never returns, this runs the content once and returns.
 */
suspend fun GlanceAppWidget.provideContent(content: () -> Unit) = content()

data class CornerRadius(val radius: Dp) : GlanceModifier.Element

fun GlanceModifier.cornerRadius(radius: Dp) = then(CornerRadius(radius))

abstract class GlanceAppWidgetReceiver : AppWidgetProvider() {
    abstract val glanceAppWidget: GlanceAppWidget

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each widget is rendered synchronously on the calling thread, whereas Glance hands
        // updates to asynchronous work.
        appWidgetIds.forEach { render(context, it, appWidgetManager.getAppWidgetOptions(it)) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) = render(context, appWidgetId, newOptions)

    private fun render(context: Context, appWidgetId: Int, options: Bundle) {
        val id = GlanceId(appWidgetId)
        val size = DpSize(
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).dp,
            options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).dp,
        )
        GlanceAppWidget.rendered[appWidgetId] = GlanceComposition.render(context, size, appWidgetState(id)) {
            runBlocking { glanceAppWidget.provideGlance(context, id) }
        }
    }
}
