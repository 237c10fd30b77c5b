/*
 * Stand-in for Flutter's MethodCall: a method name and its arguments, read whole or by key when
 * they are a map.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
