/*
 * Tests CpuInfoReader against the host machine's own /proc/cpuinfo, and tests the file-level
 * private helpers it reads through, reaching them by reflection on the CpuInfoReaderKt class. The
 * first test only holds where that file exists and lists at least one processor. The others pin
 * down how text is split into common and per-processor entries, how a throwing read becomes a
 * failed kotlin.Result instead of an exception, and what the CPU time, architecture and memory
 * readers return.
 */
package com.zalmeza.android.fpjs_pro_internal

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CpuInfoReaderTest {
    private val reader: CpuInfoSource = CpuInfoReader()

    /** The file's private helpers, which the reader runs every read through. */
    private fun helper(name: String, type: Class<*>) =
        Class.forName("com.zalmeza.android.fpjs_pro_internal.CpuInfoReaderKt").getDeclaredMethod(name, type).apply { isAccessible = true }

    @Test
    fun readsThisMachinesProcessors() {
        // Keys are trimmed before comparing, so a line such as "processor\t: 1" still counts.
        val processors = File("/proc/cpuinfo").readLines().count { it.substringBefore(':').trim() == "processor" }
        val info = reader.getCpuInfo()
        assertTrue(processors > 0)
        assertEquals(processors, info.perProcessorInfo.size)
        assertTrue(info.perProcessorInfo.flatten().none { it.first == "processor" })
    }

    @Test
    fun parseSplitsCommonAndPerProcessorEntries() {
        // Hardware goes to the common list, each processor line opens a new block and is itself
        // dropped, and a value keeps everything after the first colon (x:y). Serial follows the
        // last block's blank line, so it goes back to the common list.
        val text = "Hardware : Board\n\n\nprocessor : 0\nmodel : A\n\nprocessor\t: 1\nmodel : B\nflags : x:y\n\nSerial : 42\n"
        assertEquals(
            CpuInfo(
                listOf("Hardware" to "Board", "Serial" to "42"),
                listOf(listOf("model" to "A"), listOf("model" to "B", "flags" to "x:y")),
            ),
            helper("parseCpuInfo", String::class.java).invoke(null, text),
        )
    }

    @Test
    fun aFailingReadIsReportedAsAFailure() {
        // A throwing block yields a Result failure object rather than throwing, and a block that
        // returns gives its plain value, here "ok".
        val failed = helper("runSafely", Function0::class.java).invoke(null, { throw IOException("unreadable") })
        assertEquals(true, helper("isFailure", Any::class.java).invoke(null, failed))
        assertEquals("kotlin.Result\$Failure", failed!!.javaClass.name)
        assertEquals("ok", helper("runSafely", Function0::class.java).invoke(null, { "ok" }))
    }

    @Test
    fun readsCpuTimeArchitectureAndMaxMemory() {
        assertTrue(reader.getCpuTimeMillis() >= 0)
        assertEquals(System.getProperty("os.arch"), reader.describeCpuString())
        // readMaxMemory is compared with maxMemory truncated to Int.
        assertEquals(Runtime.getRuntime().maxMemory().toInt(), readMaxMemory())
    }
}
