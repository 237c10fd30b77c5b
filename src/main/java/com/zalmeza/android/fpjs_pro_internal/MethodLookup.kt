/*
 * Finds the static routines that callers run by reflection and keeps them under the callers' keys.
 * A caller asks cached(key) first; on a miss it calls resolve, which finds the method by name and
 * parameter types and keeps it under the key that just missed on this thread. The keys and the
 * other numbers are the callers' own and are used as given.
 */
package com.zalmeza.android.fpjs_pro_internal

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

internal object MethodLookup {
    private val methods = ConcurrentHashMap<Int, Method>()
    private val missedKey = ThreadLocal<Int?>()

    fun cached(key: Int): Any? = methods[key].also { if (it == null) missedKey.set(key) }

    @Suppress("UNUSED_PARAMETER")
    fun resolve(
        marker: Char,
        first: Int,
        second: Int,
        third: Int,
        flag: Boolean,
        name: String,
        parameterTypes: Array<Class<*>>,
    ): Any? {
        val method = SafeExecution::class.java.getDeclaredMethod(name, *parameterTypes)
        missedKey.get()?.let { methods[it] = method }
        missedKey.remove()
        return method
    }
}
