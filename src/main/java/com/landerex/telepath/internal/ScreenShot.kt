/*
 * Grabs the current window frame as a raw Bitmap or as a JPEG Shot encoded in base64. On API 26+,
 * both entry points first ask PixelCopy for the composited frame and get the result on the main
 * looper. If PixelCopy reports failure or throws, they fall back to drawing the decor view tree
 * into a canvas, which misses Surface content. encode then downscales to maxDim, compresses, and
 * records both the pixel size and the size from density.toDp. The done callback is called once per
 * request, either synchronously or later from the PixelCopy listener.
 */
package com.landerex.telepath.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import android.view.View
import android.view.Window
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

internal object ScreenShot {

    /** 截图产物：JPEG(base64) + 像素尺寸 + 逻辑坐标尺寸 + 方法 + 注解。成功走 [capture] 回调。 */
    class Shot(
        val base64: String,
        val widthPx: Int,
        val heightPx: Int,
        val logicalWidth: Float,
        val logicalHeight: Float,
        val method: String,
        val note: String?,
    )

    /** 纯取帧：把当前窗口画面抓成 Bitmap，不编码。失败回调 null。 */
    fun captureBitmap(window: Window, done: (Bitmap?) -> Unit) {
        val decor = window.decorView
        val w = decor.width
        val h = decor.height
        /**
         * An unlaid-out decor has zero size, which Bitmap.createBitmap rejects, so the caller gets
         * null at once.
         */
        if (w <= 0 || h <= 0) {
            done(null)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            try {
                PixelCopy.request(
                    window, bitmap,
                    { result ->
                        try {
                            if (result == PixelCopy.SUCCESS) {
                                // Nothing here recycles the bitmap after handing it over, so the
                                // callback becomes responsible for it.
                                done(bitmap)
                            } else {
                                bitmap.recycle()
                                done(drawToBitmap(decor))
                            }
                        } catch (t: Throwable) {
                            if (!bitmap.isRecycled) bitmap.recycle()
                            done(null)
                        }
                    },
                    Handler(Looper.getMainLooper()),
                )
                // Returning here leaves done to the PixelCopy listener, so it is not also called
                // by the fallback below.
                return
            } catch (t: Throwable) {
                // A throwing request frees the bitmap and falls through to the draw path at the
                // end.
                bitmap.recycle()
                // 继续走回退
            }
        }
        done(drawToBitmap(decor))
    }

    /** 用 `view.draw(canvas)` 画出 View 树；窗口尺寸为 0 或绘制失败时返回 null。 */
    private fun drawToBitmap(decor: View): Bitmap? {
        val w = decor.width
        val h = decor.height
        if (w <= 0 || h <= 0) return null
        return runCatching {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        }.getOrNull()
    }

    /**
     * 快照活动窗口画面 → JPEG(base64) Shot。
     *
     * - API 26+：[PixelCopy] 从真实合成画面抓帧。
     * - PixelCopy 失败 / 低于 API 26：回退 `view.draw(canvas)` 画 View 树，
     *   SurfaceView/TextureView/视频等 Surface 内容不会出现在图里。
     */
    fun capture(
        window: Window,
        density: Density,
        quality: Int,
        maxDim: Int,
        done: (Shot?, error: String?) -> Unit,
    ) {
        val decor = window.decorView
        val w = decor.width
        val h = decor.height
        if (w <= 0 || h <= 0) {
            done(null, "窗口尚未布局（宽或高为 0）")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            try {
                PixelCopy.request(
                    window,
                    bitmap,
                    { result ->
                        try {
                            if (result == PixelCopy.SUCCESS) {
                                done(encode(bitmap, density, quality, maxDim, "pixelCopy", null), null)
                            } else {
                                // 抓取失败，回退 View.draw 画 View 树（Surface 内容不会出现在图里）。
                                bitmap.recycle()
                                // result is the PixelCopy failure code, and drawFallback puts it
                                // into the Shot's note.
                                done(drawFallback(decor, density, quality, maxDim, result), null)
                            }
                        } catch (t: Throwable) {
                            if (!bitmap.isRecycled) bitmap.recycle()
                            // trim drops the trailing space when the exception has no message.
                            done(null, "截图失败：${t.javaClass.simpleName} ${t.message.orEmpty()}".trim())
                        }
                    },
                    Handler(Looper.getMainLooper()),
                )
                return
            } catch (t: Throwable) {
                // PixelCopy 直接抛异常时回收 bitmap 后走回退
                bitmap.recycle()
                // 继续往下执行回退
            }
        }
        // This is reached below API 26 or after PixelCopy.request threw. A failing require in
        // drawFallback becomes the error string here.
        try {
            done(drawFallback(decor, density, quality, maxDim, null), null)
        } catch (t: Throwable) {
            done(null, "截图失败：${t.javaClass.simpleName} ${t.message.orEmpty()}".trim())
        }
    }

    /**
     * 回退：`view.draw(canvas)` 画 View 树，Surface 内容（视频、地图等）拿不到。
     * pixelCopyResult 非空时把 PixelCopy 的失败码写进 note。
     */
    private fun drawFallback(
        decor: View,
        density: Density,
        quality: Int,
        maxDim: Int,
        pixelCopyResult: Int?,
    ): Shot {
        val w = decor.width
        val h = decor.height
        // The window may have lost its size since capture checked it, for example before an
        // asynchronous PixelCopy failure arrives. The IllegalArgumentException from require is
        // caught by capture.
        require(w > 0 && h > 0) { "窗口已不可用（宽高为 0），拍不到画面" }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val why = if (pixelCopyResult != null) {
            "PixelCopy 失败（code=$pixelCopyResult），"
        } else {
            ""
        }
        val note =
            "${why}本次走的是 View.draw 回退路径：SurfaceView / TextureView / 视频等 Surface 内容不会出现在图里"
        return encode(bitmap, density, quality, maxDim, "draw", note)
    }

    /**
     * 把已有位图编码成 Shot（不另外截图，不回收 source）。
     * 编码失败返回 null。
     */
    fun encodeExisting(source: Bitmap, density: Density, quality: Int, maxDim: Int): Shot? =
        runCatching { encode(source, density, quality, maxDim, "pixelCopy", null, recycleSource = false) }.getOrNull()

    private fun encode(
        source: Bitmap,
        density: Density,
        quality: Int,
        maxDim: Int,
        method: String,
        note: String?,
        recycleSource: Boolean = true,
    ): Shot {
        val scaled = downscale(source, maxDim)
        val out = ByteArrayOutputStream()
        // quality is clamped to 1..100, the range Bitmap.compress accepts.
        scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), out)
        val bytes = out.toByteArray()
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

        val shot =
            Shot(
                base64 = base64,
                widthPx = scaled.width,
                heightPx = scaled.height,
                logicalWidth = round(density.toDp(source.width)),
                logicalHeight = round(density.toDp(source.height)),
                method = method,
                note = note,
            )
        // The scaled copy is freed whenever one was made. source is freed only when recycleSource
        // is true; encodeExisting passes false.
        if (scaled !== source) scaled.recycle()
        if (recycleSource) source.recycle()
        return shot
    }

    private fun downscale(bitmap: Bitmap, maxDim: Int): Bitmap {
        val longest = max(bitmap.width, bitmap.height)
        // A maxDim of zero or less disables scaling. For example, 1080x2400 with maxDim 1200 gives
        // ratio 0.5 and a 540x1200 result.
        if (maxDim <= 0 || longest <= maxDim) return bitmap
        val ratio = maxDim.toFloat() / longest
        // coerceAtLeast(1) stops a very thin bitmap from scaling to a zero dimension, which
        // createScaledBitmap rejects.
        val w = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val h = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    /**
     * Rounds to one decimal: 411.4286 becomes 4114.286, rounds to 4114, then divides back to
     * 411.4.
     */
    private fun round(v: Float): Float = (v * 10f).roundToInt() / 10f
}
