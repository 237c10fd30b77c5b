/*
 * Stand-in for Flutter's FlutterFragmentActivity: it creates an engine when the activity is
 * created, lets the subclass configure it, and hands it back for clean-up when destroyed.
 */
package io.flutter.embedding.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : ComponentActivity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        flutterEngine = null
        super.onDestroy()
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
