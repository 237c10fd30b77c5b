/*
 * Stand-in for the Dart side of Flutter's messenger, in process: fromDart sends a call by channel
 * name to the handler registered there and hands back its reply; what the platform side invokes is
 * kept in sent, for the Dart side to read.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DartMessenger : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    val sent = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        sent.add(channel to call)
    }

    /**
     * Sends a call in from Dart; a channel with no handler answers notImplemented, and a handler that
     * throws answers an error, as Flutter's do.
     */
    fun fromDart(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), reply)
        } catch (e: RuntimeException) {
            reply.error("error", e.message, null)
        }
    }
}
