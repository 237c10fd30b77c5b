/*
 * Renders a resizable home-screen widget with Glance: a full-width pill on top and a row of round
 * quick-action buttons below. WidgetContent reads the widget's exact size and the quick actions
 * stored in its Preferences state. It picks a wide or square layout and derives element, padding
 * and icon sizes through computeMetrics. TaskPill, ButtonsRow and ActionCircle only draw what they
 * are handed. Taps on the card and on each circle go to widgetClick and quickActionClick with a
 * size token of medium or small.
 */
package tech.fenleza.app.widget

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.datastore.preferences.core.Preferences

import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import clicks.quickActionClick
import clicks.widgetClick

import resources.R

class QuickActionsWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the widget's actual size, so the layout math in
     * WidgetContent runs on real dimensions each time the widget is resized.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            WidgetContent()
        }
    }

    @Composable
    fun WidgetContent() {
        val context = LocalContext.current
        val sizeDp = LocalSize.current
        val actions = QuickAction.fromPrefs(currentState<Preferences>())
        // This first pass sizes elements from the height alone; here its padding is used only to
        // measure the room left for the buttons.
        val metrics = computeMetrics(availableDp = sizeDp.height)
        val availableButtonsWidth = sizeDp.width - (metrics.padding * 2)
        // This is the width one button would get if four sat side by side with three 12 dp gaps;
        // the gaps are elementGap, not metrics.padding. Example: 300x150 dp gives
        // metrics padding 12, 276 dp for buttons and (276 - 36) / 4 = 60 dp, which clears the 52
        // dp breakpoint, so the layout is wide.
        val buttonWidth = (availableButtonsWidth - (elementGap * 3)) / 4
        val isWide = buttonWidth >= breakpoint
        // A narrow widget collapses to a square card on its shorter side, e.g. 150x200 dp becomes
        // 150x150.
        val widthDp = if (isWide) sizeDp.width else minOf(sizeDp.width, sizeDp.height)
        val heightDp = if (isWide) sizeDp.height else widthDp
        // The wide layout keeps the height-based metrics but caps elements at the per-button width
        // so four circles fit. The narrow layout recomputes for the square side, e.g. 150 dp gives
        // compact padding 12 and element (126 - 12) / 2 = 57 dp.
        val cardMetrics = if (isWide) {
            metrics.copy(element = minOf(metrics.element, buttonWidth))
        } else {
            computeMetrics(availableDp = heightDp)
        }
        // Icon sizes scale with the element size, capped in the compact layout.
        val pillIconSize = if (cardMetrics.compact) {
            minOf(22.dp, cardMetrics.element * 0.62068963f)
        } else cardMetrics.element * 0.62068963f
        val actionIconSize = if (cardMetrics.compact) {
            minOf(20.dp, cardMetrics.element * 0.44827586f)
        } else cardMetrics.element * 0.44827586f
        val glanceTextSize = if (cardMetrics.compact) 14.sp else 17.sp
        // Sent with every click from this widget and matches the layout chosen above.
        val sizeToken = if (isWide) "medium" else "small"
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = (if (isWide) {
                    GlanceModifier.fillMaxSize()
                } else GlanceModifier.size(widthDp, heightDp))
                    .background(ImageProvider(R.drawable.background))
                    .cornerRadius(cardCornerRadius)
                    .clickable(widgetClick(context, null, sizeToken))
                    .padding(cardMetrics.padding),
                verticalAlignment = Alignment.Vertical.CenterVertically,
            ) {
                TaskPill(
                    text = context.getString(if (isWide) R.string.widget_run_task else R.string.widget_run_a_task),
                    size = cardMetrics.element,
                    iconSize = pillIconSize,
                    textSize = glanceTextSize,
                )
                Spacer(modifier = GlanceModifier.height(elementGap))
                // Only the first two actions are shown in the square layout; take returns them all
                // when there are fewer.
                ButtonsRow(
                    context = context,
                    sizeToken = sizeToken,
                    actions = if (isWide) actions else actions.take(n = 2),
                    size = cardMetrics.element,
                    iconSize = actionIconSize,
                )
            }
        }
    }

    @Composable
    fun TaskPill(
        text: String,
        size: Dp,
        iconSize: Dp,
        textSize: TextUnit,
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth().height(size).background(
                ImageProvider(R.drawable.button_leaf),
            ),
            verticalAlignment = Alignment.Vertical.CenterVertically,
        ) {
            // The leading inset equals the vertical margin around the icon, so the icon sits as if
            // centred in a square of the pill's height.
            Spacer(modifier = GlanceModifier.width((size - iconSize) / 2))
            Image(
                provider = ImageProvider(R.drawable.mascot_default_face),
                contentDescription = null,
                modifier = GlanceModifier.size(iconSize),
            )
            Spacer(modifier = GlanceModifier.width(pillIconGap))
            // Text is held to one line, and the 16 dp end padding keeps it off the pill's right
            // edge.
            Text(
                text = text,
                modifier = GlanceModifier.padding(end = 16.dp),
                style = TextStyle(
                    color = ColorProvider(R.color.widget_pill_text),
                    fontSize = textSize,
                ),
                maxLines = 1,
            )
        }
    }

    @Composable
    fun ButtonsRow(
        context: Context,
        sizeToken: String,
        actions: List<QuickAction>,
        size: Dp,
        iconSize: Dp,
    ) {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
        ) {
            // Weighted spacers sit only between circles, so they split the leftover width equally
            // and keep the first and last circles flush with the row edges.
            actions.forEachIndexed { index, action ->
                if (index > 0) Spacer(modifier = GlanceModifier.defaultWeight())
                // index + 1 hands the click builder a 1-based position.
                ActionCircle(
                    context = context,
                    action = action,
                    sizeToken = sizeToken,
                    index = index + 1,
                    size = size,
                    iconSize = iconSize,
                )
            }
        }
    }

    @Composable
    fun ActionCircle(
        context: Context,
        action: QuickAction,
        sizeToken: String,
        index: Int,
        size: Dp,
        iconSize: Dp,
    ) {
        // A corner radius of half the size turns the square box into a circle.
        Box(
            modifier = GlanceModifier.size(size).background(
                ImageProvider(R.drawable.button_leaf),
            ).cornerRadius(size / 2).clickable(
                quickActionClick(context, action, sizeToken, index),
            ),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                provider = ImageProvider(action.glanceIconResId()),
                contentDescription = context.getString(action.glanceLabelResId()),
                modifier = GlanceModifier.size(iconSize),
            )
        }
    }

    fun computeMetrics(availableDp: Dp): CardMetrics {
        // This is the room needed for two full 58 dp circles, the 12 dp gap between them and 18 dp
        // on each side: 164 dp.
        val stackedWidth = circleSize * 2 + elementGap + edgePadding * 2
        // Below that width the card is compact, with thinner padding and elements capped at
        // circleSize. Example: 150 dp gives 12 dp padding, 126 dp usable and element min(58, 57) =
        // 57 dp. 200 dp is not compact and gives an uncapped (164 - 12) / 2 = 76 dp.
        val compact = availableDp < stackedWidth
        val cardPadding = if (compact) compactEdgePadding else edgePadding
        val usableWidth = availableDp - cardPadding * 2
        val elementSize = (usableWidth - elementGap) / 2
        val finalSize = if (compact) minOf(circleSize, elementSize) else elementSize
        return CardMetrics(compact, cardPadding, finalSize)
    }

    /**
     * Holds the sizes for one layout pass; element is both the pill height and the circle
     * diameter.
     */
    data class CardMetrics(
        val compact: Boolean,
        val padding: Dp,
        val element: Dp,
    )

    companion object {
        private val edgePadding = 18.dp
        private val elementGap = 12.dp
        private val circleSize = 58.dp
        private val pillIconGap = 12.dp
        private val compactEdgePadding = 12.dp
        // Minimum width per button for the wide layout.
        private val breakpoint = 52.dp
        private val cardCornerRadius = 22.dp
    }
}
