/*
 * Stand-in for Flutter's engine: no Dart VM runs; its executor carries the in-process messenger
 * that plays the Dart side.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
