/*
 * The shared safe-execution routine that runSafely finds through MethodLookup: it runs a block and
 * returns its value, or an unboxed failed kotlin.Result when the block throws.
 */
package com.zalmeza.android.fpjs_pro_internal

internal object SafeExecution {
    private val createFailure =
        Class.forName("kotlin.ResultKt").getDeclaredMethod("createFailure", Throwable::class.java)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun component9(
        number: Long,
        firstFlag: Boolean,
        secondFlag: Boolean,
        block: Function0<*>,
        mask: Int,
        marker: Any?,
    ): Any? = try {
        block.invoke()
    } catch (e: Exception) {
        createFailure.invoke(null, e)
    }
}
