/*
 * Drives the headless host the way a person would: it advances the main looper in small wall-clock
 * steps, finds Telepath's overlay windows among the window roots, and sends synthetic touches to
 * them. step underlies everything else. pumpUntil repeats step until a condition returns non-null,
 * which lets callers wait for overlays that appear asynchronously. submitFeedback chains these
 * pieces: it waits for the ball, long-presses it, waits for the capture sheet, taps the target in
 * the picker, fills the fields, presses submit, and waits for the sheet to close or for the retry
 * label.
 */
package com.landerex.telepath.example

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.landerex.telepath.feedback.FeedbackCaptureView
import com.landerex.telepath.feedback.FloatingBall
import com.landerex.telepath.feedback.OverlayRoot
import com.landerex.telepath.internal.WindowRootsReader
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** 测试员的手：在无头宿主里对悬浮球和反馈面板做真人会做的触摸与输入。 */
object Tester {
    /** 按墙钟节奏推主 Looper 一小步。 */
    fun step(ms: Long = 16) {
        // idleFor runs the looper tasks due within ms, and the sleep keeps wall time moving with
        // it for work outside the looper, such as socket I/O.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(ms)
    }

    /** 推 Looper 直到 [done] 成立或超时，返回最后一次的结果。 */
    fun <T : Any> pumpUntil(timeoutMs: Long = 10_000, done: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // done is checked before each step and once more after the timeout, so a result that
            // appears during the last step is still returned.
            done()?.let { return it }
            step()
        }
        return done()
    }

    /** Telepath 自己挂上的浮层内容（悬浮球、反馈面板、我的反馈）。 */
    fun overlays(): List<View> =
        WindowRootsReader.read().filterIsInstance<OverlayRoot>().mapNotNull { it.getChildAt(0) }

    fun ball(): FloatingBall? = overlays().filterIsInstance<FloatingBall>().firstOrNull()

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // The down time and event time are both now, with a single pointer and metaState 0.
        val e = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(e)
        e.recycle()
    }

    fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f)
        touch(view, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f)
        step()
    }

    fun longPress(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f)
        // Holding for the long-press timeout plus 100 ms lets the view's long-press callback fire
        // before the up event arrives.
        step(ViewConfiguration.getLongPressTimeout() + 100L)
        touch(view, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f)
        step()
    }

    fun <T : View> descendants(root: View, cls: Class<T>): List<T> {
        val out = ArrayList<T>()
        // The search is depth-first pre-order with the root first, so index 0 is the outermost
        // match.
        if (cls.isInstance(root)) out.add(cls.cast(root)!!)
        if (root is ViewGroup) for (i in 0 until root.childCount) out += descendants(root.getChildAt(i), cls)
        return out
    }

    /**
     * 长按悬浮球 → 在冻结画面上点 [target] → 写下 [text]（首次还要写名字）→ 提交。
     * 返回提示：成功时面板已关闭。
     */
    fun submitFeedback(text: String, target: View?, name: String = "示例测试员"): String {
        val ball = pumpUntil(5_000) { ball() } ?: return "悬浮球没有出现（还没连上控制台？）"
        longPress(ball)
        val sheet = pumpUntil { overlays().filterIsInstance<FeedbackCaptureView>().firstOrNull() }
            ?: return "反馈面板没有打开"
        if (target != null) {
            // The target's centre in screen coordinates is sent to the sheet's first child as a
            // down/up pair; a 200x100 view at (40, 300) gives (140, 350).
            val loc = IntArray(2).also { target.getLocationOnScreen(it) }
            val picker = sheet.getChildAt(0)
            val x = loc[0] + target.width / 2f
            val y = loc[1] + target.height / 2f
            touch(picker, MotionEvent.ACTION_DOWN, x, y)
            touch(picker, MotionEvent.ACTION_UP, x, y)
        }
        val fields = descendants(sheet, EditText::class.java)
        // The first field receives the text; a second field, when present, receives name.
        fields[0].setText(text)
        fields.getOrNull(1)?.setText(name)
        val submit = descendants(sheet, Button::class.java).first { it.text == "提交" }
        submit.performClick()
        // Waiting ends when the sheet detaches or submit reads "重试"; whether the sheet is still
        // attached then decides the returned message.
        pumpUntil { if (sheet.isAttachedToWindow && submit.text != "重试") null else true }
        return if (sheet.isAttachedToWindow) "提交未成功：" +
            descendants(sheet, Button::class.java).joinToString { it.text } else "反馈已提交"
    }
}
