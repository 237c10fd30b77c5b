/*
 * Stand-in for Flutter's DartExecutor: holds the messenger between the platform channels and the
 * Dart side.
 */
package io.flutter.embedding.engine.dart

class DartExecutor {
    val binaryMessenger = DartMessenger()
}
