/*
 * Attaches overlay views as panel sub-windows on an Activity's window, wrapping each in an
 * OverlayRoot and keeping a list of records that pair the wrapper with a weak reference to its
 * Activity. Only add creates records. Move, remove and isAttached look a record up by the wrapper
 * or by its first child. Lifecycle callbacks registered at construction remove an Activity's
 * remaining overlays when it is destroyed.
 */
package com.landerex.telepath.feedback

import android.app.Activity
import android.app.Application
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import java.lang.ref.WeakReference

/**
 * 统一挂载浮层窗口：以 Activity 的窗口 token 添加子窗口，记录每个浮层所属的 Activity，
 * 并在 Activity 销毁时移除其全部浮层。只移除自己添加的视图，不动 decorView。
 */
class OverlayHost(private val app: Application) {

    /**
     * Holds the wrapper that was given to the window manager, not the caller's content. The
     * Activity is held weakly, so a record alone does not keep it alive.
     */
    private class Layer(val view: View, val activity: WeakReference<Activity>)

    /**
     * Records for overlays that were added successfully and not yet removed.
     */
    private val layers = ArrayList<Layer>()

    init {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            // Only destruction matters here: it clears this Activity's overlays.
            override fun onActivityDestroyed(activity: Activity) = removeAll(activity)
        })
    }

    /** 把 [view] 以 [activity] 窗口的 token 挂到其窗口上，成功返回 true。 */
    fun add(
        activity: Activity,
        view: View,
        focusable: Boolean,
        fullScreen: Boolean,
        x: Int = 0,
        y: Int = 0
    ): Boolean {
        val token = activity.window?.decorView?.windowToken
        // The token is null until the decor view is attached to its window, so the call returns
        // false instead of letting the window manager reject it.
        if (token == null || activity.isFinishing) {
            Log.d(TAG, "覆盖层未挂载：Activity 尚未附着窗口或正在结束")
            return false
        }
        val params = WindowManager.LayoutParams().apply {
            // A panel window attached to the Activity's token stays inside that app window.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            this.token = token
            format = PixelFormat.TRANSLUCENT
            gravity = Gravity.TOP or Gravity.START
            width = if (fullScreen) WindowManager.LayoutParams.MATCH_PARENT
                    else WindowManager.LayoutParams.WRAP_CONTENT
            // Height copies width, so both are MATCH_PARENT or both are WRAP_CONTENT.
            height = width
            this.x = x
            this.y = y
            // FLAG_LAYOUT_IN_SCREEN is only set together with FLAG_NOT_FOCUSABLE.
            flags = if (focusable) 0
                    else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                         WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            if (focusable) {
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // 用 OverlayRoot 包一层再挂到窗口
        val root = OverlayRoot(activity).apply { addView(view) }
        // The record is added only after addView succeeds, so a failed add leaves the list
        // unchanged.
        return try {
            activity.windowManager.addView(root, params)
            layers.add(Layer(root, WeakReference(activity)))
            true
        } catch (e: Throwable) {
            Log.w(TAG, "覆盖层挂载失败：${e.message}")
            false
        }
    }

    /**
     * Accepting the first child lets callers pass the same content view they gave to add.
     */
    private fun layerOf(content: View): Layer? =
        layers.firstOrNull { it.view === content || (it.view as? OverlayRoot)?.getChildAt(0) === content }

    /** 移动 [content] 所在的浮层窗口。 */
    fun move(content: View, x: Int, y: Int) {
        val layer = layerOf(content) ?: return
        // Reuses the params object the wrapper carries; x and y are offsets from the top-start
        // corner.
        val params = layer.view.layoutParams as? WindowManager.LayoutParams ?: return
        params.x = x
        params.y = y
        // If the Activity has been collected, the new position is stored but not applied.
        val act = layer.activity.get() ?: return
        runCatching { act.windowManager.updateViewLayout(layer.view, params) }
    }

    /** 从所属窗口移除 [content]（连同包装层）。 */
    fun remove(content: View) {
        val layer = layerOf(content) ?: return
        // The record is dropped before the window call, so it is forgotten even if the Activity is
        // gone or removeView throws.
        layers.remove(layer)
        val act = layer.activity.get() ?: return
        runCatching { act.windowManager.removeView(layer.view) }
    }

    private fun removeAll(activity: Activity) {
        // Collecting matches first means layers is not changed while it is being filtered.
        val mine = layers.filter { it.activity.get() === activity }
        layers.removeAll(mine)
        // Each removal is wrapped on its own, so one failure does not stop the rest.
        mine.forEach { runCatching { activity.windowManager.removeViewImmediate(it.view) } }
    }

    /** 覆盖层是否仍挂载。 */
    fun isAttached(content: View): Boolean = layerOf(content) != null

    private companion object {
        const val TAG = "Telepath"
    }
}
