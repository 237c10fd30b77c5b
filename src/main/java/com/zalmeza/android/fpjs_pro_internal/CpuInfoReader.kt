/*
 * Gathers CPU details from /proc/cpuinfo, the process's elapsed CPU time and the os.arch property.
 * Each read goes through runSafely, which returns either the value or an unboxed failed
 * kotlin.Result. isFailure then maps a failure to an empty CpuInfo, 0 or "". parseCpuInfo splits
 * the text into blank-line-separated sections of key-value pairs. Entries before a section's first
 * processor line become common info, and entries after it become that processor's info.
 */
package com.zalmeza.android.fpjs_pro_internal

import android.os.Process
import java.io.File
import java.lang.reflect.Method
import kotlin.jvm.functions.Function0

internal class CpuInfoReader : CpuInfoSource {

    override fun getCpuInfo(): CpuInfo {
        val result = runSafely { readCpuInfo() }
        return if (isFailure(result)) CpuInfo.empty() else result as CpuInfo
    }

    override fun getCpuTimeMillis(): Int {
        val result = runSafely { Process.getElapsedCpuTime() }
        // getElapsedCpuTime yields a Long in milliseconds, narrowed here to Int.
        return if (isFailure(result)) 0 else (result as Number).toInt()
    }

    override fun describeCpuString(): String {
        val result = runSafely { System.getProperty("os.arch").orEmpty() }
        return if (isFailure(result)) "" else result as String
    }
}

private var maxMemoryCache: Int = 0

private var callCounter: Int = 0

fun readMaxMemory(): Int {
    // callCounter starts at 0, so the first call reads the runtime value. Later calls return the
    // cache until the counter again reaches a multiple of the divisor.
    return if ((callCounter++) % 6478118 == 0) {
        maxMemoryCache = Runtime.getRuntime().maxMemory().toInt()
        maxMemoryCache
    } else {
        maxMemoryCache
    }
}

/**
 * Resolves the shared safe-execution routine and runs [block] through it with its default arguments.
 * The routine hands back an unboxed kotlin.Result.
 */
private fun runSafely(block: () -> Any?): Any? {
    return try {
        // A cached method is used when present; otherwise resolve looks it up.
        val method = MethodLookup.cached(1255158893)
            ?: MethodLookup.resolve(
                '\u0000',
                1061,
                52,
                136737240,
                false,
                "component9",
                arrayOf<Class<*>>(
                    Long::class.java,
                    Boolean::class.java,
                    Boolean::class.java,
                    Function0::class.java,
                    Int::class.java,
                    Any::class.java
                )
            )
        (method as Method).invoke(null, 0L, false, false, block, 7, null)
    } catch (e: Throwable) {
        // Reflection wraps thrown exceptions, so the underlying cause is rethrown when there is
        // one.
        throw e.cause ?: e
    }
}

// An unboxed failed kotlin.Result is represented by a Result.Failure instance
private fun isFailure(result: Any?): Boolean {
    // The match is by class name, so any other value counts as success.
    return result != null && result.javaClass.name == "kotlin.Result\$Failure"
}

private fun readCpuInfo(): CpuInfo {
    return parseCpuInfo(File("/proc/cpuinfo").readText())
}

private fun parseCpuInfo(cpuInfoText: String): CpuInfo {
    // Padding with blank lines bounds the first and last sections. For "a: 1\n\nb: 2", blanks sit
    // at 0, 2 and 4, giving the windows (0,2) and (2,4).
    val lines = listOf("") + cpuInfoText.lines() + listOf("")

    // indices of blank lines that directly follow another blank line
    val repeatedBlankIndices = lines
        .mapIndexed { index, line -> line to index }
        .windowed(size = 2, step = 1, partialWindows = false) { (previous, current) ->
            if (previous.first.isBlank() && current.first.isBlank()) current.second else null
        }
        .filterNotNull()

    // Collapsing runs of blank lines avoids windows that hold only blanks.
    val cleanLines = lines.filterIndexed { index, _ -> index !in repeatedBlankIndices }

    // blocks of key-value entries separated by blank lines
    val sections = cleanLines
        .mapIndexed { index, line -> if (line.isBlank()) index else null }
        .filterNotNull()
        .windowed(size = 2, step = 1, partialWindows = false) { (start, end) ->
            cleanLines.subList(start, end)
        }
        .map { section -> section.mapNotNull { parseKeyValue(it) } }
        .filter { it.isNotEmpty() }

    // Processor markers are removed, so each list holds only that processor's fields.
    val perProcessorInfo = sections
        .map { section -> section.dropWhile { !isProcessorEntry(it) } }
        .filter { it.isNotEmpty() }
        .map { section -> section.filter { !isProcessorEntry(it) } }

    // A section with no processor entry goes wholly into the common info.
    val commonInfo = sections
        .map { section -> section.takeWhile { !isProcessorEntry(it) } }
        .filter { it.isNotEmpty() }
        .flatten()

    return CpuInfo(commonInfo, perProcessorInfo)
}

private fun isProcessorEntry(entry: Pair<String, String>): Boolean {
    // An empty value also passes, since all() on an empty string is true.
    return entry.first == "processor" && entry.second.all { it.isDigit() }
}

private fun parseKeyValue(entry: String): Pair<String, String>? {
    // The limit of 2 keeps colons inside values. Lines without a colon, including the blank
    // section starts, yield null.
    val keyValue = entry.split(':', limit = 2)
    return if (keyValue.size == 2) {
        keyValue.map { item -> item.dropWhile { it.isWhitespace() }.dropLastWhile { it.isWhitespace() } }
            .let { parts ->
                parts[0] to parts[1]
            }
    } else {
        null
    }
}
