/*
 * Serves a method channel that opens image files as region decoders under integer ids and returns
 * raw pixels for requested rectangles of them. "open" screens the format, reads the EXIF
 * orientation and stores a decoder with its orientation matrix under a new id. "decode" maps a
 * rectangle given in the displayed (oriented) frame back to stored pixel coordinates, then
 * decodes, rotates and optionally scales it. "close" and release recycle decoders. Open and decode
 * run on a two-thread pool and post results to the main looper, and each decoder's own monitor
 * keeps decoding and recycling apart.
 */
package app.regiondecoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * Keeps source bitmaps resident natively and returns only requested regions.
 */
class RegionDecoderChannel(messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "tech.fenleza.app/region_decoder")
    /**
     * Two worker threads, so at most two open or decode calls run at once and the rest queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Ids start at 1 and only grow, so a closed id is never handed out again.
     */
    private val idCounter = AtomicInteger(1)
    /**
     * Concurrent because close removes entries on the channel's calling thread while workers read
     * and insert.
     */
    private val decoders = ConcurrentHashMap<Int, DecoderEntry>()

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "open" -> runInBackground(result) { openDecoder(call) }
                "decode" -> runInBackground(result) { decodeRegion(call) }
                "close" -> {
                    // Runs on the calling thread so the entry leaves the map before the reply is
                    // sent; only the recycling itself is queued.
                    closeDecoder(call)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Returns null, sent as success with no value, when the format is refused, no decoder is made
     * or the channel was released meanwhile; a missing path throws, which runInBackground reports
     * as an error.
     */
    private fun openDecoder(call: MethodCall): Map<String, Any?>? {
        val path = call.argument<String>("path") ?: throw IllegalArgumentException("path is required")
        val mimeType = detectMimeType(path) ?: return null
        val decoder = BitmapRegionDecoder.newInstance(path, false) ?: return null
        val sourceWidth = decoder.width
        val sourceHeight = decoder.height
        // Mapping the full bounds through the orientation gives the displayed size; a 4000x3000
        // source tagged ROTATE_90 maps to 0..3000 by 0..4000, so width 3000 and height 4000 are
        // reported.
        val orientation = buildOrientationMatrix(readExifOrientation(path), sourceWidth, sourceHeight)
        val orientedBounds = RectF(0f, 0f, sourceWidth.toFloat(), sourceHeight.toFloat())
        orientation.mapRect(orientedBounds)
        val entry = DecoderEntry(
            decoder = decoder,
            orientation = orientation,
            width = orientedBounds.width().roundToInt(),
            height = orientedBounds.height().roundToInt(),
        )
        val id = idCounter.getAndIncrement()
        decoders[id] = entry
        // A release since this call was queued has shut the pool and may have missed this decoder.
        if (executor.isShutdown) {
            decoders.remove(id)
            recycleDecoder(entry)
            return null
        }
        return mapOf("id" to id, "width" to entry.width, "height" to entry.height, "mimeType" to mimeType)
    }

    /**
     * Edges arrive in the oriented frame reported by open; missing edges default to 0 and
     * sampleSize defaults to 1.
     */
    private fun decodeRegion(call: MethodCall): Map<String, Any?>? {
        val entry = decoders[call.argument<Int>("id")] ?: return null
        val sampleSize = call.argument<Int>("sampleSize") ?: 1
        val targetWidth = call.argument<Int>("width")
        val targetHeight = call.argument<Int>("height")
        val orientedRect = RectF(
            call.argument<Number>("left")?.toFloat() ?: 0f,
            call.argument<Number>("top")?.toFloat() ?: 0f,
            call.argument<Number>("right")?.toFloat() ?: 0f,
            call.argument<Number>("bottom")?.toFloat() ?: 0f,
        )
        val inverse = Matrix()
        entry.orientation.invert(inverse)
        // With a 4000x3000 ROTATE_90 source, oriented rect (0,0,100,200) inverts to source rect
        // (0,2900,200,3000).
        inverse.mapRect(orientedRect)
        // Clamping keeps the rect inside the source; a rect of zero size or lying outside ends
        // empty and yields null.
        val rect = Rect(
            orientedRect.left.roundToInt().coerceAtLeast(0),
            orientedRect.top.roundToInt().coerceAtLeast(0),
            orientedRect.right.roundToInt().coerceAtMost(entry.decoder.width),
            orientedRect.bottom.roundToInt().coerceAtMost(entry.decoder.height),
        )
        if (rect.isEmpty) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Locking on the decoder pairs with recycleDecoder and release; the isRecycled check covers
        // a close that removed the entry after it was read above.
        var bitmap = synchronized(entry.decoder) {
            if (entry.decoder.isRecycled) null else entry.decoder.decodeRegion(rect, options)
        } ?: return null
        // Translation is dropped because createBitmap places the transformed pixels at the origin
        // itself, so only the rotation or flip part is needed for a region.
        val regionOrientation = Matrix(entry.orientation).apply {
            val values = FloatArray(9)
            getValues(values)
            values[2] = 0f
            values[5] = 0f
            setValues(values)
        }
        if (!regionOrientation.isIdentity) {
            val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, regionOrientation, false)
            // createBitmap may return the same instance, which must not be recycled.
            if (oriented !== bitmap) bitmap.recycle()
            bitmap = oriented
        }
        if (targetWidth != null && targetHeight != null) {
            bitmap = scaleToFit(bitmap, targetWidth, targetHeight)
        }
        // Pixels are copied in the bitmap's own layout; width and height travel with them so the
        // receiver can read the rows.
        val bytes = ByteBuffer.allocate(bitmap.byteCount).also(bitmap::copyPixelsToBuffer).array()
        val response = mapOf(
            "width" to bitmap.width,
            "height" to bitmap.height,
            "pixels" to bytes,
        )
        // Only the byte array leaves this method, so the bitmap is freed here.
        bitmap.recycle()
        return response
    }

    private fun closeDecoder(call: MethodCall) {
        val entry = decoders.remove(call.argument<Int>("id")) ?: return
        // Queued on the pool so it waits behind any decode holding the lock without blocking the
        // caller.
        executor.execute { recycleDecoder(entry) }
    }

    private fun recycleDecoder(entry: DecoderEntry) {
        synchronized(entry.decoder) {
            entry.decoder.recycle()
        }
    }

    /**
     * Recycles the remaining decoders on the calling thread under the same lock; shutdown, first so
     * that an open still queued or running recycles its own decoder, lets queued tasks finish, and
     * those find their decoders recycled or gone.
     */
    fun release() {
        channel.setMethodCallHandler(null)
        executor.shutdown()
        for (entry in decoders.values) {
            synchronized(entry.decoder) { entry.decoder.recycle() }
        }
        decoders.clear()
    }

    /**
     * Every outcome is posted to the main looper, so result is only answered there; any Throwable
     * becomes a "region_decoder_failed" error carrying its message.
     */
    private fun runInBackground(result: Result, block: () -> Map<String, Any?>?) {
        executor.execute {
            try {
                val value = block()
                mainHandler.post { result.success(value) }
            } catch (error: Throwable) {
                Log.w("RegionDecoderChannel", "region decoder call failed", error)
                mainHandler.post { result.error("region_decoder_failed", error.message, null) }
            }
        }
    }

    private class DecoderEntry(
        val decoder: BitmapRegionDecoder,
        val orientation: Matrix,
        val width: Int,
        val height: Int,
    )

    companion object {
        /** Classifies only formats Android exposes through [BitmapRegionDecoder]. */
        private fun detectMimeType(path: String): String? {
            val header = ByteArray(32)
            val bytesRead = FileInputStream(File(path)).use { input -> input.read(header) }
            // Fewer than 12 bytes cannot hold the RIFF/WEBP signature checked below, so such files
            // are refused.
            if (bytesRead < 12) return null
            // Files starting with the GIF signature are refused outright.
            if (header[0] == 'G'.code.toByte() && header[1] == 'I'.code.toByte() && header[2] == 'F'.code.toByte()) return null
            // In an extended WebP (VP8X chunk), bit 0x02 of the flags byte at offset 20 marks
            // animation, so animated files are refused; bytesRead >= 21 ensures that byte was
            // read.
            if (String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "WEBP" && bytesRead >= 21 &&
                String(header, 12, 4) == "VP8X" && (header[20].toInt() and 0x02) != 0
            ) return null

            // A bounds-only decode fills outMimeType without allocating pixels; any type outside
            // the list returns null.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            return when (options.outMimeType) {
                "image/jpeg", "image/png", "image/webp", "image/heic", "image/heif" -> options.outMimeType
                else -> null
            }
        }

        /**
         * Unreadable or missing EXIF data falls back to normal orientation.
         */
        private fun readExifOrientation(path: String): Int = try {
            ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }

        /**
         * Values follow Matrix order (scaleX, skewX, transX, skewY, scaleY, transY, then
         * perspective); each case maps source pixels into a box starting at 0,0, e.g. ROTATE_90
         * sends (x,y) to (h-y, x), so (0,0) lands at (h,0).
         */
        private fun buildOrientationMatrix(orientation: Int, width: Int, height: Int): Matrix {
            val w = width.toFloat()
            val h = height.toFloat()
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setValues(floatArrayOf(0f, -1f, h, 1f, 0f, 0f, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setValues(floatArrayOf(-1f, 0f, w, 0f, -1f, h, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setValues(floatArrayOf(0f, 1f, 0f, -1f, 0f, w, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setValues(floatArrayOf(-1f, 0f, w, 0f, 1f, 0f, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setValues(floatArrayOf(1f, 0f, 0f, 0f, -1f, h, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_TRANSPOSE -> matrix.setValues(floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))
                ExifInterface.ORIENTATION_TRANSVERSE -> matrix.setValues(floatArrayOf(0f, -1f, h, -1f, 0f, w, 0f, 0f, 1f))
                else -> matrix.setValues(floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f))
            }
            return matrix
        }

        /**
         * Halves each dimension while it is at least twice its target, filtering at every step,
         * then scales once to exactly the target size; 1000x800 toward 300x300 halves to 500x400,
         * then becomes 300x300, so the aspect ratio is not kept.
         */
        private fun scaleToFit(input: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
            var output = input
            while (output.width >= targetWidth * 2 || output.height >= targetHeight * 2) {
                val nextWidth = if (output.width >= targetWidth * 2) output.width / 2 else output.width
                val nextHeight = if (output.height >= targetHeight * 2) output.height / 2 else output.height
                val scaled = Bitmap.createScaledBitmap(output, nextWidth, nextHeight, true)
                if (scaled !== output) output.recycle()
                output = scaled
            }
            if (output.width == targetWidth && output.height == targetHeight) return output
            val scaled = Bitmap.createScaledBitmap(output, targetWidth, targetHeight, true)
            if (scaled !== output) output.recycle()
            return scaled
        }
    }
}
