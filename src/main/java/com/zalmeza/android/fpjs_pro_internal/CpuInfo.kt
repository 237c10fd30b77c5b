/*
 * Parsed /proc/cpuinfo: the key-value entries shared by all processors, and each processor's own
 * entries in order.
 */
package com.zalmeza.android.fpjs_pro_internal

data class CpuInfo(
    val commonInfo: List<Pair<String, String>>,
    val perProcessorInfo: List<List<Pair<String, String>>>,
) {
    companion object {
        fun empty() = CpuInfo(emptyList(), emptyList())
    }
}
