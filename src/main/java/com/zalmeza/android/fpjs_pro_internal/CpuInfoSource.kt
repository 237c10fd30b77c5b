/*
 * What a CPU info reader offers: the parsed /proc/cpuinfo, the process's CPU time and the CPU
 * architecture string.
 */
package com.zalmeza.android.fpjs_pro_internal

internal interface CpuInfoSource {
    fun getCpuInfo(): CpuInfo

    fun getCpuTimeMillis(): Int

    fun describeCpuString(): String
}
