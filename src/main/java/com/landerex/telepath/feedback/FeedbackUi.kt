/*
 * Shows feedback-mode overlays on top of the current Activity: a draggable floating ball, a
 * full-screen capture layer that freezes a screenshot and lets the user box a view, and a "my
 * feedback" list. start() registers Activity-resume and foreground listeners that keep the ball
 * attached and shake detection running, and stop() unregisters them and tears down every overlay.
 * Shaking, a long press on the ball or a tap on it leads to startCapture() or showList().
 * startCapture() gathers page context and a bitmap, then submit() encodes an optionally marked
 * copy and sends it through the submitter. The nullable fields ball, capture and list are the only
 * record of which overlays are shown.
 */
package com.landerex.telepath.feedback

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.view.View
import android.widget.Toast
import com.landerex.telepath.TelepathConfig
import com.landerex.telepath.core.AgentBridge
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.Density
import com.landerex.telepath.internal.ScreenGeometry
import com.landerex.telepath.internal.ScreenShot
import org.json.JSONObject

/**
 * 反馈模式的表现层：悬浮球（点击打开「我的反馈」列表，或从球上发起反馈）；摇一摇或从球发起时
 * 进入截屏采集 + 框选元素。
 */
internal class FeedbackUi(
    private val app: Application,
    private val config: TelepathConfig,
    private val bridge: AgentBridge,
) {
    /**
     * Every overlay goes through this host; add() can return false, and then the matching field is
     * reset to null.
     */
    private val overlay = OverlayHost(app)
    val inbox = FeedbackInbox(app, bridge.feedback)
    private val submitter = FeedbackSubmitter(app, bridge, inbox)

    /**
     * Each of these three fields is non-null only while its view is in the overlay; capture also
     * blocks a second capture and identifies which capture layer a submit receipt belongs to.
     */
    private var ball: FloatingBall? = null
    private var capture: FeedbackCaptureView? = null
    private var list: MyFeedbackView? = null

    // 球的位置在进程内记住，拖动结束时更新。
    private var ballX = UNPLACED
    /**
     * Pixel coordinates passed to overlay.add when the ball is recreated for a newly resumed
     * Activity.
     */
    private var ballY = UNPLACED

    /**
     * The shake callback goes through startCapture(), which does nothing unless feedback is
     * enabled and the bridge is connected.
     */
    private val shake = ShakeDetector(app, onShake = { startCapture() })

    // start 登记、stop 撤下，停用后不再挂球、不再重开摇一摇。
    private val onResumed: (Activity) -> Unit = { act -> attachBall(act) }
    /**
     * Both lambdas are kept in fields so that stop() can unregister the same instances that
     * start() registered.
     */
    private val onForeground: () -> Unit = { if (config.feedbackShakeEnabled) shake.start() }

    fun start() {
        inbox.start()
        // The unread count reaches the ball only while one exists; it is reset from the inbox
        // whenever a new ball is built.
        inbox.addListener { ball?.unread = inbox.unreadCount }
        bridge.onPresenceChanged = { p -> ball?.beingDebugged = p }
        ActivityTracker.onActivityResumed(onResumed)
        ActivityTracker.onEnteredForeground(onForeground)
        // The current Activity has usually resumed before the listener was registered, so the ball
        // is attached to it directly.
        ActivityTracker.current()?.let { attachBall(it) }
        if (config.feedbackShakeEnabled) shake.start()
    }

    /** 用户身份变更（可置空）。 */
    fun setReporter(name: String?, id: String?) = submitter.setReporter(name, id, fromHost = true)

    /** 连接状态变化。 */
    fun onConnectionChanged(connected: Boolean) {
        // With no ball, the connection state is still picked up by attachBall from
        // bridge.isConnected.
        ball?.connected = connected
        if (connected) inbox.onConnected()
    }

    fun stop() {
        ActivityTracker.removeResumeListener(onResumed)
        ActivityTracker.removeForegroundListener(onForeground)
        shake.stop()
        // Clearing ball makes later inbox and presence callbacks do nothing.
        ball?.let { overlay.remove(it) }; ball = null
        dismissCapture()
        dismissList()
    }

    /**
     * retry is false on the posted second attempt, so a token that is still null ends the attempt
     * there.
     */
    private fun attachBall(activity: Activity, retry: Boolean = true) {
        if (!config.feedbackEnabled) return
        val token = activity.window?.decorView?.windowToken
        if (token == null) {
            // 新 Activity 刚 resume 时 decorView 可能尚未 attach（windowToken 为 null），稍后重试一次。
            if (retry) activity.window?.decorView?.post { attachBall(activity, false) }
            return
        }
        // At most one ball exists, so the ball from the previous Activity is removed before a new
        // one is built.
        ball?.let { if (overlay.isAttached(it)) overlay.remove(it) }
        val bounds = ScreenGeometry.screenBoundsPx(app, activity)
        val d = app.resources.displayMetrics.density
        val pad = FeedbackTheme.BALL_PAD_DP * d

        // Example: at density 3 the first ball sits at x = -pad and y = 300 - pad px. The negative
        // x pushes the padding past the left edge.
        if (ballX == UNPLACED) {
            // 默认位置：左侧、距顶 100dp，两个方向各让出 12dp 内边距。
            ballX = (0 - pad).toInt()
            ballY = (100f * d - pad).toInt()
        }
        val view = FloatingBall(
            activity,
            onTap = { showList() },
            onLongPress = { startCapture() },
            onDrag = { x, y -> ball?.let { overlay.move(it, x, y) } },
            onDragEnd = { x, y -> ballX = x; ballY = y },
            screenWidthPx = bounds.width(),
            screenHeightPx = bounds.height(),
        ).apply {
            connected = bridge.isConnected
            beingDebugged = bridge.isBeingDebugged
            unread = inbox.unreadCount
        }
        ball = view
        overlay.add(activity, view, focusable = false, fullScreen = false, x = ballX, y = ballY)
    }

    private val isAvailable: Boolean get() = config.feedbackEnabled && bridge.isConnected

    private fun startCapture() {
        // capture != null also covers a capture that is already open when a second shake or long
        // press arrives.
        if (!isAvailable || capture != null) {
            Log.d(TAG, "反馈入口未响应：feedbackEnabled=${config.feedbackEnabled} connected=${bridge.isConnected} 已在采集=${capture != null}")
            return
        }
        val activity = ActivityTracker.current() ?: return
        val window = activity.window ?: return

        // The runtime callback writes into this same JSONObject instance, which is later handed to
        // anchor() and submit().
        val pageContext = submitter.capturePageContext()
        // 发起时即采集运行时信息，非空才写入页面上下文。
        submitter.captureRuntime { rt -> if (rt.length() > 0) pageContext.put("runtime", rt) }
        // bmp may be null; the capture layer is still shown, and submit then sends no screenshot.
        ScreenShot.captureBitmap(window) { bmp ->
            if (capture != null) return@captureBitmap                  // 防重入
            // The window's screen origin lets the capture layer map view screen positions into
            // bitmap coordinates.
            val winOrigin = IntArray(2).also { window.decorView.getLocationOnScreen(it) }
            val view = FeedbackCaptureView(
                activity,
                frozen = bmp,
                frozenOriginOnScreen = winOrigin,
                selectable = { v -> submitter.isSelectableElement(v) },
                askName = submitter.reporter() == null,
                onCancel = { dismissCapture(bmp) },
                onSubmit = { text, name, selected ->
                    if (name != null) submitter.setReporter(name, null, fromHost = false)
                    submit(pageContext, text, selected, bmp, activity)
                },
            )
            capture = view
            // If the layer is not attached, nothing else will dismiss it, so the guard field is
            // reset to allow a later capture.
            if (!overlay.add(activity, view, focusable = true, fullScreen = true)) {
                capture = null
                bmp?.recycle()                                         // 没挂上 → 位图不会再有人管，当场回收
            }
        }
    }

    private fun submit(
        pageContext: JSONObject, text: String, selected: View?, bmp: Bitmap?, activity: Activity,
    ) {
        // The anchor is built from the page context and the selected view before any bitmap work.
        val anchor = submitter.anchor(pageContext, selected)
        var screenshot: JSONObject? = null
        if (bmp != null) {
            val densityInfo = ScreenGeometry.density(app, activity)
            // marked is null when nothing is selected or markBitmap fails, and the unmarked bitmap
            // is encoded instead.
            val marked = selected?.let { markBitmap(bmp, it, activity, densityInfo) }
            try {
                // If encoding yields null, screenshot stays null and the feedback is still
                // submitted.
                screenshot = (marked ?: bmp)
                    .let { ScreenShot.encodeExisting(it, densityInfo, SHOT_QUALITY, SHOT_MAX_DIM) }
                    ?.let { r ->
                        JSONObject()
                            .put("format", "jpeg")
                            .put("width", r.widthPx)
                            .put("height", r.heightPx)
                            .put("base64", r.base64)
                            .apply { if (marked != null) put("marked", true) }
                    }
            } finally {
                // Only the marked copy is recycled here; bmp stays alive for the capture layer and
                // is recycled in dismissCapture.
                if (marked != null && !marked.isRecycled) marked.recycle()
            }
        }
        // 回执只作用于发起这次提交的采集浮层；它已被取消时，不去动之后新开的那个。
        val owner = capture
        submitter.submit(text, null, anchor, screenshot) { id, error, message ->
            // 无错误码且带回 id 即视为提交成功。
            if (error == null && id != null) {
                if (capture === owner) dismissCapture(bmp)
                toast("已提交，处理结果会回到这里")
            } else {
                Log.w(TAG, "反馈提交失败：$error $message")
                // If that capture was already dismissed, this does nothing and the failure is
                // only logged.
                if (capture === owner) capture?.showResult(false, message)   // 提示显示在采集浮层上
            }
        }
    }

    /** 在已裁剪位图上复刻框选矩形（坐标系一致：位图 = 窗口，selected.location - winOrigin）。 */
    private fun markBitmap(bmp: Bitmap, selected: View, activity: Activity, d: Density): Bitmap? = try {
        // The bitmap covers the window, so view position minus window origin gives bitmap
        // coordinates. Example: a view at screen (40, 300) in a window at (0, 80) is boxed from
        // (40, 220).
        val win = IntArray(2).also { activity.window.decorView.getLocationOnScreen(it) }
        val loc = IntArray(2).also { selected.getLocationOnScreen(it) }
        // A mutable ARGB_8888 copy is drawn on so the frozen bitmap is left unchanged; a null copy
        // is returned as null.
        val out = bmp.copy(Bitmap.Config.ARGB_8888, true)
        if (out != null) {
            val canvas = Canvas(out)
            // The rectangle grows by half the stroke on each side, so the line stays outside the
            // element. At scale 2 the stroke is 6 px and each edge moves out 3 px.
            val stroke = 3f * d.scale
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = stroke
                color = Color.rgb(0xFF, 0x3B, 0x30) // 系统红
            }
            val l = (loc[0] - win[0]).toFloat(); val t = (loc[1] - win[1]).toFloat()
            canvas.drawRoundRect(l - stroke / 2, t - stroke / 2,
                l + selected.width + stroke / 2, t + selected.height + stroke / 2,
                FeedbackTheme.HIGHLIGHT_RADIUS_DP * d.scale, FeedbackTheme.HIGHLIGHT_RADIUS_DP * d.scale, paint)
        }
        out
    } catch (_: Throwable) { null }  // 标记只是锦上添花，失败不影响反馈本身

    /**
     * Recycles only a bitmap passed in that is not already recycled; calling it with no capture
     * open is harmless.
     */
    private fun dismissCapture(bmp: Bitmap? = null) { capture?.let { overlay.remove(it) }; capture = null; if (bmp != null && !bmp.isRecycled) bmp.recycle() }

    private fun showList() {
        // Tapping the ball while the list is open closes it, so the tap toggles the list.
        if (list != null) { dismissList(); return }
        val activity = ActivityTracker.current() ?: return
        val view = MyFeedbackView(activity, inbox, bridge.feedback) { dismissList() }
        list = view
        if (!overlay.add(activity, view, focusable = true, fullScreen = true)) list = null
    }
    private fun dismissList() { list?.let { overlay.remove(it) }; list = null }

    private fun toast(text: String) {
        // Any exception from showing the toast is swallowed, so the success path cannot throw from
        // here.
        try { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {}
    }

    private companion object {
        /** 球未定位哨兵（Int.MIN_VALUE，进程内从未归位时）。 */
        const val UNPLACED = Int.MIN_VALUE
        /**
         * JPEG quality passed to ScreenShot.encodeExisting together with the long-edge limit
         * below.
         */
        const val SHOT_QUALITY = 60
        const val SHOT_MAX_DIM = 1334          // 截图长边上限

        const val TAG = "Telepath"
    }
}
