/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's embedding is served by no registry here): the
 * link between method channels and the Dart side, reduced to handler registration and sending.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
