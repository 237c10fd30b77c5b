/*
 * Click actions for the quick actions widget: each opens the app's main activity carrying the
 * widget's size token and, for a quick action, the action and its 1-based position.
 */
package clicks

import android.content.Context
import android.content.Intent
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionStartActivity
import tech.fenleza.app.widget.QuickAction
import wp.i_2

const val EXTRA_WIDGET_SIZE = "widget_size"
const val EXTRA_QUICK_ACTION = "quick_action"
const val EXTRA_QUICK_ACTION_INDEX = "quick_action_index"

fun widgetClick(context: Context, action: QuickAction?, sizeToken: String): Action =
    actionStartActivity(mainIntent(context, action, sizeToken))

fun quickActionClick(context: Context, action: QuickAction, sizeToken: String, index: Int): Action =
    actionStartActivity(mainIntent(context, action, sizeToken).putExtra(EXTRA_QUICK_ACTION_INDEX, index))

private fun mainIntent(context: Context, action: QuickAction?, sizeToken: String) =
    Intent(context, i_2::class.java)
        .putExtra(EXTRA_WIDGET_SIZE, sizeToken)
        .putExtra(EXTRA_QUICK_ACTION, action?.name)
