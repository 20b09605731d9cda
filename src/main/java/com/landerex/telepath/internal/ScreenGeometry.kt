/*
 * Works out pixel geometry for the UI: the full screen rectangle, the display density and a view's
 * rectangle on screen. When an Activity is supplied, its context is used instead of the given one.
 * Each method is a stateless lookup, so calls can come in any order.
 */
package com.landerex.telepath.internal

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

internal object ScreenGeometry {

    fun screenBoundsPx(context: Context, activity: Activity?): Rect {
        // 有 Activity 时优先用它的 Context。
        val windowCtx: Context = activity ?: context
        // On API 30+, WindowManager's maximum window metrics cover the whole display. A missing
        // service or null bounds falls through to the older path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = windowCtx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val bounds = wm?.maximumWindowMetrics?.bounds
            if (bounds != null) return Rect(bounds)
        }
        @Suppress("DEPRECATION")
        val wm = windowCtx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        @Suppress("DEPRECATION")
        val display = wm?.defaultDisplay
        val realMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display?.getRealMetrics(realMetrics)
        // A fresh DisplayMetrics starts at width 0, so zero here means getRealMetrics never filled
        // it (no WindowManager or display). In that case the resources' metrics are used.
        if (realMetrics.widthPixels > 0) {
            return Rect(0, 0, realMetrics.widthPixels, realMetrics.heightPixels)
        }
        val dm = windowCtx.resources.displayMetrics
        return Rect(0, 0, dm.widthPixels, dm.heightPixels)
    }

    fun density(context: Context, activity: Activity?): Density {
        val r = (activity ?: context).resources
        return Density(r.displayMetrics.density)
    }

    /** 某个 View 在屏幕上的矩形（px）。 */
    fun windowRectPx(root: View): Rect {
        val loc = IntArray(2)
        // getLocationOnScreen writes the top-left x and y into loc. The view's own width and
        // height then give the right and bottom edges.
        root.getLocationOnScreen(loc)
        return Rect(loc[0], loc[1], loc[0] + root.width, loc[1] + root.height)
    }
}
