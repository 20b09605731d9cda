/*
 * Tracks the app's activities through lifecycle callbacks that install registers once; until then
 * current() returns null and isForeground() is false. Each resume moves that activity to the top
 * of a weak-reference stack and raises a resumed count. Foreground listeners run when that count
 * leaves zero, and resume listeners run on every resume. Each pause lowers the count, and
 * background listeners run one second after it reaches zero if nothing has resumed since.
 * visibleRootViews prefers reflected window roots and falls back to the top activity's decor view.
 */
package com.landerex.telepath.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.landerex.telepath.feedback.OverlayRoot
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** 追踪当前前台 Activity。 */
object ActivityTracker {
    // 弱引用栈，最上层（末尾）即当前前台；弱引用避免泄漏
    private val stack = ArrayList<WeakReference<Activity>>()
    private var registered = false
    /** 处于 resumed 的 Activity 数；至少一个时为前台 */
    @Volatile private var resumedCount = 0
    fun isForeground(): Boolean = resumedCount > 0
    private val foregroundListeners = CopyOnWriteArrayList<() -> Unit>()     // 0→1
    private val backgroundListeners = CopyOnWriteArrayList<() -> Unit>()     // 1→0（防抖后）
    /** 每个 Activity 到达 resume 时回调 */
    private val resumeListeners = CopyOnWriteArrayList<(Activity) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 最近一次取视图是否走了 decorView 回退（非 WindowRoots 反射的视图）。 */
    @Volatile var usedFallback = false
        private set

    /** 当前前台（最近一个未销毁的）Activity；无可用时为 null。 */
    fun current(): Activity? {
        synchronized(stack) {
            // Scans from the top down and skips cleared, finishing or destroyed entries: with a
            // stack of [A, B(finishing)], A is returned.
            for (i in stack.indices.reversed()) {
                val activity = stack[i].get()
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) return activity
            }
            return null
        }
    }

    fun onEnteredForeground(listener: () -> Unit) { foregroundListeners.add(listener) }
    fun onEnteredBackground(listener: () -> Unit) { backgroundListeners.add(listener) }
    fun onActivityResumed(listener: (Activity) -> Unit) { resumeListeners.add(listener) }
    /** 撤下 [onEnteredForeground] / [onActivityResumed] 登记的回调。 */
    fun removeForegroundListener(listener: () -> Unit) { foregroundListeners.remove(listener) }
    fun removeResumeListener(listener: (Activity) -> Unit) { resumeListeners.remove(listener) }

    /** 栈内所有仍存活的 Activity 的简单类名（自底向上）。 */
    fun stackNames(): List<String> = synchronized(stack) { stack.mapNotNull { it.get()?.javaClass?.simpleName } }

    /**
     * 当前可见的根视图列表。
     *
     * 【优先】WindowRoots 反射读取的根视图（排除自身注入的 OverlayRoot）
     *
     * 【回退】反射拿不到东西时，用当前 Activity 的 decorView 兜底
     */
    fun visibleRootViews(): List<View> {
        // 过滤掉 OverlayRoot —— 自身浮球/反馈面板是工具注入，不是业务界面
        val reflective = WindowRootsReader.read().filterNot { isOwnOverlay(it) }
        if (reflective.isNotEmpty()) { usedFallback = false; return reflective }
        usedFallback = true
        val w = current()?.window?.decorView
        // The decor view is kept only if it is shown and its window is visible, so an empty list
        // means neither path found a visible root.
        return listOfNotNull(w).filter { it.isShown && it.windowVisibility == View.VISIBLE }
    }

    private fun isOwnOverlay(root: View): Boolean = root is OverlayRoot

    /** 注册生命周期回调。幂等。 */
    fun install(app: Application) {
        if (registered) return
        registered = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Added at creation, so current() can return an activity before its first resume.
                synchronized(stack) { stack.add(WeakReference(activity)) }
            }
            override fun onActivityResumed(activity: Activity) {
                // Read before the increment, so foreground listeners run only when no activity was
                // resumed.
                val wasBg = resumedCount == 0
                resumedCount++
                synchronized(stack) {
                    // Removes cleared references and this activity's earlier entry before adding
                    // it again, so it moves to the top without a duplicate.
                    stack.removeAll { it.get() == null || it.get() === activity }
                    stack.add(WeakReference(activity))
                }
                // runCatching isolates each listener, so one that throws doesn't stop the others
                // or this callback.
                if (wasBg) foregroundListeners.forEach { runCatching { it() } }      // 从后台回到前台
                resumeListeners.forEach { runCatching { it(activity) } }
            }
            override fun onActivityPaused(activity: Activity) {
                // The guard stops a pause with no counted resume from making the count negative.
                if (resumedCount > 0) resumedCount--
                // 防抖 1s：退到后台 1s 后仍无 Activity resume 才通知
                if (resumedCount == 0 && backgroundListeners.isNotEmpty()) {
                    // The count is checked again when the post runs, so a resume within that
                    // second turns the post into a no-op.
                    mainHandler.postDelayed({
                        if (resumedCount == 0) backgroundListeners.forEach { runCatching { it() } }
                    }, 1000L)
                }
            }
            override fun onActivityDestroyed(activity: Activity) {
                synchronized(stack) { stack.removeAll { it.get() == null || it.get() === activity } }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

}
