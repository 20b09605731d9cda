/*
 * Synthesizes taps, drags and two-finger pinches inside the app's own process by building
 * MotionEvent sequences and handing them to a root view's dispatchTouchEvent. Each gesture first
 * turns screen coordinates into root-relative ones using the root's on-screen origin. It then
 * dispatches DOWN, any MOVE steps and UP, recycling every event after it is dispatched. tap
 * returns right after DOWN and posts its UP to the main looper, wrapping the whole gesture in
 * FeedbackTrail begin/end synthetic calls. swipe and pinch sleep the calling thread between steps,
 * so they block their caller until the UP is sent, and rootOf supplies the topmost view to
 * dispatch from.
 */
package com.landerex.telepath.internal

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import com.landerex.telepath.feedback.FeedbackTrail
import kotlin.math.cos
import kotlin.math.sin

/**
 * 在宿主进程内合成触摸事件。
 *
 * 只构造 MotionEvent 序列（点按就是一对 DOWN / UP），交给 [View.dispatchTouchEvent]。
 * 跑在宿主自己进程里，不向系统注入任何事件、不需要权限。
 */
internal object TouchInjector {

    /**
     * Bound to the main looper, so tap's delayed UP always runs on the main thread, whichever
     * thread called tap.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * consumed says whether some view accepted the gesture; method is "touch" for every result
     * built here; reason is set only on failure.
     */
    class Result(val consumed: Boolean, val method: String, val reason: String? = null)

    /**
     * 在屏幕绝对坐标 ([screenXPx], [screenYPx]) 上完成一次点按，事件派发给 [root]。
     * DOWN 立即派发，按住 [holdMs] 后再在主线程上派发 UP。
     */
    fun tap(root: View, screenXPx: Float, screenYPx: Float, holdMs: Long = DEFAULT_HOLD_MS): Result {
        val loc = IntArray(2)
        // Example: root at screen (0, 80) and a tap at screen (100, 300) gives local (100, 220).
        root.getLocationOnScreen(loc)
        // 触摸事件认的是相对 root 的坐标，得先把屏幕坐标扣掉 root 的原点。
        val x = screenXPx - loc[0]
        val y = screenYPx - loc[1]
        // DOWN and UP share this downTime, which marks them as one gesture.
        val downTime = SystemClock.uptimeMillis()
        val down = motion(downTime, downTime, MotionEvent.ACTION_DOWN, x, y)
        // 这次点按是合成的，不是用户的手指，先告知 FeedbackTrail，抬手后再结束。
        FeedbackTrail.beginSynthetic()
        val consumed = try {
            root.dispatchTouchEvent(down)
        } finally {
            down.recycle()
        }
        // No UP is scheduled when DOWN is refused, so the synthetic marker opened above must be
        // closed here instead.
        if (!consumed) {
            FeedbackTrail.endSynthetic()
            return Result(false, "touch", "没有任何视图接住这次按下（该点可能没有响应者，或被上层拦截）")
        }
        // 按住 holdMs 之后再抬手。
        mainHandler.postDelayed({
            try {
                try {
                    val up = motion(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y)
                    try {
                        root.dispatchTouchEvent(up)
                    } finally {
                        up.recycle()
                    }
                } catch (_: Throwable) {
                    // 抬手派发失败时忽略。
                }
            } finally {
                FeedbackTrail.endSynthetic()
            }
        }, holdMs.coerceAtLeast(0))
        return Result(true, "touch")
    }

    /**
     * 从 ([fromXPx],[fromYPx]) 拖到 ([toXPx],[toYPx])。
     *
     * 没有 swipe 事件这回事——这里拆成 DOWN → [steps] 次 MOVE（限制在 2..200）→ UP 分步喂，
     * 步与步之间按 [durationMs] 均分停顿。
     *
     * DOWN 没被接住就直接返回失败；之后 MOVE 或 UP 任一步被消费都算消费。
     */
    fun swipe(
        root: View,
        fromXPx: Float, fromYPx: Float, toXPx: Float, toYPx: Float,
        durationMs: Long, steps: Int,
    ): Result {
        val loc = IntArray(2)
        root.getLocationOnScreen(loc)
        val x0 = fromXPx - loc[0]
        val y0 = fromYPx - loc[1]
        val x1 = toXPx - loc[0]
        val y1 = toYPx - loc[1]
        // Example: steps 0 becomes 2 and steps 500 becomes 200.
        val n = steps.coerceIn(2, 200)
        // Integer division: 300 ms over 16 steps gives 18 ms per step. A durationMs of 0 still
        // sleeps 1 ms per step.
        val perStep = (durationMs / n).coerceAtLeast(1)
        val downTime = SystemClock.uptimeMillis()
        val down = motion(downTime, downTime, MotionEvent.ACTION_DOWN, x0, y0)
        var consumed = false
        try {
            consumed = root.dispatchTouchEvent(down)
        } finally {
            down.recycle()
        }
        if (!consumed) {
            return Result(false, "touch", "没有任何视图接住这次按下（该点可能没有响应者）")
        }
        // i starts at 1, so the last MOVE lands exactly on the end point (t = 1). Example: n = 4
        // moves at t = 0.25, 0.5, 0.75 and 1.
        for (i in 1..n) {
            // Blocks the calling thread for each step, so the whole drag takes roughly n × perStep
            // before swipe returns.
            SystemClock.sleep(perStep)
            val t = i.toFloat() / n
            val move = motion(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t)
            try {
                if (root.dispatchTouchEvent(move)) consumed = true
            } finally {
                move.recycle()
            }
        }
        val up = motion(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1)
        try {
            if (root.dispatchTouchEvent(up)) consumed = true
        } finally {
            up.recycle()
        }
        return if (consumed) Result(true, "touch")
        else Result(false, "touch", "触摸送达了，但没有任何视图消费这次拖拽（该处可能不可滚动）")
    }

    /**
     * 双指捏合：以 ([centerXPx],[centerYPx]) 为心，两指从 [startRadius] 收/展到 [endRadius]（像素，指到心的距离），
     * 沿 [angleRad] 这根轴分居心的两侧。注入成 MotionEvent 的多指序列：第二指下压 = `ACTION_POINTER_DOWN`
     * （指下标编码在动作的 pointer index 位上），移动 = `ACTION_MOVE` 携带两指坐标，第二指抬起 = `ACTION_POINTER_UP`，
     * 最后一指抬起 = `ACTION_UP`。
     */
    fun pinch(
        root: View,
        centerXPx: Float, centerYPx: Float,
        startRadius: Float, endRadius: Float, angleRad: Double,
        durationMs: Long, steps: Int = 16,
    ): Result {
        val loc = IntArray(2)
        root.getLocationOnScreen(loc)
        val cx = centerXPx - loc[0]
        val cy = centerYPx - loc[1]
        // Unit vector of the pinch axis: angle 0 puts the fingers left and right of the centre,
        // and π/2 puts them above and below.
        val ux = cos(angleRad).toFloat()
        val uy = sin(angleRad).toFloat()
        val downTime = SystemClock.uptimeMillis()
        var consumed = false
        try {
            // 第一指落下。
            val a0 = pointAt(cx, cy, ux, uy, startRadius, +1)
            multi(downTime, downTime, MotionEvent.ACTION_DOWN, listOf(a0)).use { ev ->
                consumed = root.dispatchTouchEvent(ev)
            }
            if (!consumed) return Result(false, "touch", "第一根手指没被任何视图接住（该点可能没有响应者）")
            // 第二指落下。
            val b0 = pointAt(cx, cy, ux, uy, startRadius, -1)
            // Pointer index 1 is shifted into the action to mark the second finger going down; the
            // event still carries both pointers.
            multi(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(a0, b0)).use { ev ->
                if (root.dispatchTouchEvent(ev)) consumed = true
            }
            // 两指徐徐相向/相背。
            val n = steps.coerceIn(4, 100)
            val perStep = (durationMs / n).coerceAtLeast(1)
            for (i in 1..n) {
                SystemClock.sleep(perStep)
                // Linear radius. Example: start 100, end 300 and n = 4 give 150, 200, 250 and 300.
                val r = startRadius + (endRadius - startRadius) * (i.toFloat() / n)
                val ad = pointAt(cx, cy, ux, uy, r, +1)
                val bd = pointAt(cx, cy, ux, uy, r, -1)
                multi(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, listOf(ad, bd)).use { ev ->
                    if (root.dispatchTouchEvent(ev)) consumed = true
                }
            }
            val a1 = pointAt(cx, cy, ux, uy, endRadius, +1)
            val b1 = pointAt(cx, cy, ux, uy, endRadius, -1)
            // 第二指先抬（POINTER_UP），再收最后一指（UP）。
            multi(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(a1, b1)).use { ev ->
                root.dispatchTouchEvent(ev)
            }
            multi(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, listOf(a1)).use { ev ->
                root.dispatchTouchEvent(ev)
            }
        } catch (e: Throwable) {
            // 注入途中任一步抛出都转成失败结果返回，不往外抛。
            return Result(false, "touch", "注入捏合失败：${e.javaClass.simpleName} ${e.message.orEmpty()}".trim())
        }
        return if (consumed) Result(true, "touch")
        else Result(false, "touch", "触点送达了，但没有任何视图消费这次捏合（该处可能没有缩放手势）")
    }

    /** 把事件交给 [body]，用完即回收。 */
    private inline fun <R> MotionEvent.use(body: (MotionEvent) -> R): R {
        // Recycles the event even when body throws, so no pooled MotionEvent is leaked.
        try {
            return body(this)
        } finally {
            recycle()
        }
    }

    /** 沿轴方向偏离心 [r] 处的一点坐标；[sign] +1 在 u 那一侧，-1 在对侧。 */
    private fun pointAt(cx: Float, cy: Float, ux: Float, uy: Float, r: Float, sign: Int) =
        floatArrayOf(cx + ux * r * sign, cy + uy * r * sign)

    /** 构造一个单指（id 0，手指）[action] 事件，来源为触摸屏。 */
    private fun motion(downTime: Long, eventTime: Long, action: Int, x: Float, y: Float): MotionEvent {
        // Single pointer with id 0, full pressure and size. obtain's later arguments are zero meta
        // and button state, precision 1, device 0, no edge flags, touchscreen source and no flags.
        val props = arrayOf(MotionEvent.PointerProperties().apply {
            id = 0
            toolType = MotionEvent.TOOL_TYPE_FINGER
        })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            this.x = x
            this.y = y
            pressure = 1f
            size = 1f
        })
        return MotionEvent.obtain(
            downTime, eventTime, action, 1,
            props, coords,
            0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
    }

    /** 构造一个多指 [action] 事件。[points] 给出 N 指的 (x,y)，手指 id 取下标。 */
    private fun multi(downTime: Long, eventTime: Long, action: Int, points: List<FloatArray>): MotionEvent =
        MotionEvent.obtain(
            downTime, eventTime, action, points.size,
            Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i][0]; y = points[i][1]; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0,
        )

    /**
     * 沿父链走到 [target] 的最顶层视图，触摸事件从这里派发。
     */
    fun rootOf(target: View): View {
        var v = target
        // Climbs while the parent is a View and returns the last one. A detached view with no
        // parent is returned itself.
        while (true) v = (v.parent as? View) ?: return v
    }

    /**
     * Default time between DOWN and UP in tap.
     */
    private const val DEFAULT_HOLD_MS = 60L
}
