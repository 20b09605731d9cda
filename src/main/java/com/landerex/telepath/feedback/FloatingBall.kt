package com.landerex.telepath.feedback

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs

/**
 * 悬浮小球（美化版）。
 *
 * 设计语言：渐变球体 + 远程调试雷达符号 + 状态呼吸灯 + 右上角未读角标。
 * 通过 [FeedbackTheme] 统一配色。
 *
 * View 内部已留出 dp(PAD) 的外边距画阴影，窗口只按 [VIEW_DP] 定位；
 * 因此 onDrag/onDragEnd 给出的是"窗口期望位置"。
 */
@SuppressLint("ViewConstructor")
class FloatingBall(
    context: Context,
    private val onTap: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onDrag: (x: Int, y: Int) -> Unit,
    private val onDragEnd: (x: Int, y: Int) -> Unit,
    private val screenWidthPx: Int,
    private val screenHeightPx: Int,
) : View(context) {

    private val density = context.resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val pad = dp(PAD_DP)
    private val ball = dp(SIZE_DP)
    /** 窗口边长 = 球 + 两侧外边距。 */
    private val viewPx: Int = (ball + pad * 2).toInt()

    // ---------- 绘制对象（复用实例） ----------
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG) // 渐变球体，onSizeChanged 里定 shader
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE
        strokeWidth = dp(2f); strokeCap = Paint.Cap.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(FeedbackTheme.STATUS_STROKE_DP)
    }
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FeedbackTheme.BADGE_BG }
    private val badgeStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dp(FeedbackTheme.BADGE_BORDER_DP)
    }
    private val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = dp(FeedbackTheme.BADGE_TEXT_SP); typeface = Typeface.DEFAULT_BOLD
    }

    // ---------- 状态 ----------

    /** 连接状态：null=连接中、true=已连接、false=离线。 */
    var connected: Boolean? = null
        set(value) {
            // Unchanged values return early, so no redundant redraw happens.
            if (field == value) return
            field = value
            invalidate()
        }

    /** 是否正被调试：true 时状态呼吸灯运作。 */
    var beingDebugged: Boolean = false
        set(value) {
            // Unchanged values return early, so setting the same value never restarts the
            // animator.
            if (field == value) return
            field = value
            updateBreathing()
        }

    /** 未读数：>0 显示角标。 */
    var unread: Int = 0
        set(value) {
            if (field == value) return
            // Only an increase triggers the flash. A decrease or a reset to 0 just redraws.
            val grew = value > field
            field = value
            if (grew) flashForUnread()
            invalidate()
        }

    private var statusAlpha = 1f
    private var breathAnimator: ValueAnimator? = null

    /** 闲置淡出的延时任务。 */
    private val idleRunnable = Runnable { goIdle(animated = true) }

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null) // setShadowLayer 阴影需要软件层
        bodyPaint.setShadowLayer(dp(FeedbackTheme.BALL_SHADOW_RADIUS_DP), 0f, dp(FeedbackTheme.BALL_SHADOW_DY_DP), FeedbackTheme.BALL_SHADOW)
        contentDescription = "LandeRex 远程调试"
        goIdle(animated = false) // 起步就是闲置态
    }

    /**
     * The measure specs are ignored, so the view is always square at viewPx.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 恒定窗口尺寸
        setMeasuredDimension(viewPx, viewPx)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 固定像素坐标的渐变
        bodyPaint.shader = LinearGradient(
            pad + ball * 0.2f, pad, pad + ball * 0.8f, pad + ball,
            FeedbackTheme.BALL_GRADIENT_FROM, FeedbackTheme.BALL_GRADIENT_TO, Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        val cx = pad + ball / 2
        val cy = pad + ball / 2
        val r = ball / 2
        canvas.drawCircle(cx, cy, r, bodyPaint)

        // 远程调试雷达/控制环：同心弧 + 中心点
        markPaint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, dp(1.8f), markPaint)
        markPaint.style = Paint.Style.STROKE
        for (i in 1..2) {
            // Ring radii are 7 dp and 10.5 dp.
            val rr = dp(3.5f + i * 3.5f)
            // 两段弧形成"开口"，像雷达扫描而非封闭圆
            canvas.drawArc(cx - rr, cy - rr, cx + rr, cy + rr, -55f, 110f, false, markPaint)
            canvas.drawArc(cx - rr, cy - rr, cx + rr, cy + rr, 125f, 110f, false, markPaint)
        }

        drawStatusDot(canvas)
        drawUnreadBadge(canvas)
    }

    private fun drawStatusDot(canvas: Canvas) {
        val d = dp(FeedbackTheme.STATUS_DOT_DP)
        // The dot's 11 dp square sits in the bottom-right corner of the ball's bounding square.
        val cx = pad + ball - d / 2
        val cy = pad + ball - d / 2
        dotPaint.color = when (connected) {
            true -> FeedbackTheme.STATUS_CONNECTED
            false -> FeedbackTheme.STATUS_OFFLINE
            null -> FeedbackTheme.STATUS_CONNECTING
        }
        // coerceIn keeps the computed alpha within the 0..255 Paint range.
        dotPaint.alpha = (statusAlpha * 255).toInt().coerceIn(0, 255)
        dotStroke.alpha = (statusAlpha * 255).toInt().coerceIn(0, 255)
        canvas.drawCircle(cx, cy, d / 2, dotPaint)
        canvas.drawCircle(cx, cy, d / 2, dotStroke)
    }

    private fun drawUnreadBadge(canvas: Canvas) {
        if (unread <= 0) return
        val text = if (unread > 99) "99+" else unread.toString()
        val badgeH = dp(FeedbackTheme.BADGE_HEIGHT_DP)
        val textW = badgeText.measureText(text)
        // The badge is never narrower than its height, so a single digit draws as a circle. Wider
        // text grows it into a pill.
        val badgeW = maxOf(badgeH, textW + dp(9f))
        // The badge sticks out 4 dp beyond the ball's top and right edges, into the 12 dp shadow
        // margin.
        val left = pad + ball - badgeW + dp(4f)
        val top = pad - dp(4f)
        val rect = RectF(left, top, left + badgeW, top + badgeH)
        canvas.drawRoundRect(rect, badgeH / 2, badgeH / 2, badgePaint)
        canvas.drawRoundRect(rect, badgeH / 2, badgeH / 2, badgeStroke)
        val tx = rect.centerX() - badgeText.measureText(text) / 2
        // ascent is negative, so this shifts the baseline to centre the glyphs vertically in the
        // badge.
        val ty = rect.centerY() - (badgeText.descent() + badgeText.ascent()) / 2
        canvas.drawText(text, tx, ty, badgeText)
    }

    // ---------- 存在感动画：呼吸灯 ----------
    private fun updateBreathing() {
        // Any running animator is always cancelled first, so at most one breathing animation
        // drives statusAlpha.
        breathAnimator?.cancel()
        if (!beingDebugged) {
            breathAnimator = null
            statusAlpha = 1f
            invalidate()
            return
        }
        // Alpha goes from 1 to 0.25 over 900 ms and back over another 900 ms, indefinitely.
        breathAnimator = ValueAnimator.ofFloat(1f, 0.25f).apply {
            duration = 900
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { statusAlpha = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /**
     * The breathing animator and the idle timer are stopped, so neither keeps firing after the
     * view is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        breathAnimator?.cancel()
        removeCallbacks(idleRunnable)
    }

    // ---------- 存在感动画：闲置淡出 / 唤醒转 ----------

    /** 半透明闲置态（起步 / 唤醒 3 秒后）。 */
    private fun goIdle(animated: Boolean) {
        if (animated) {
            animate().alpha(FeedbackTheme.IDLE_ALPHA).scaleX(FeedbackTheme.IDLE_SCALE).scaleY(FeedbackTheme.IDLE_SCALE).setStartDelay(0L).setDuration(500L).start()
        } else {
            alpha = FeedbackTheme.IDLE_ALPHA; scaleX = FeedbackTheme.IDLE_SCALE; scaleY = FeedbackTheme.IDLE_SCALE
        }
    }

    /** 被触碰：转出来 + 回满；3 秒后重新淡出。 */
    private fun wakeUp() {
        removeCallbacks(idleRunnable)
        animate().alpha(1f).scaleX(1f).scaleY(1f).rotationBy(360f)
            .setStartDelay(0L).setDuration(500L).start()
        postDelayed(idleRunnable, FeedbackTheme.IDLE_AFTER_MS)
    }

    /** 有新未读：一胀一缩提示一次，随后回到原先的透明度和缩放。 */
    private fun flashForUnread() {
        // The alpha and scale in effect right now are captured, so the flash returns to them, idle
        // or awake.
        val idleA = alpha; val idleS = scaleX
        animate().alpha(1f).scaleX(1.06f).scaleY(1.06f).setStartDelay(0L).setDuration(180L)
            .withEndAction {
                animate().alpha(idleA).scaleX(idleS).scaleY(idleS)
                    .setStartDelay(550L).setDuration(450L).start()
            }
            .start()
    }

    // ---------- 拖动 + 单击 + 长按 ----------
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()
    private var downX = 0f
    private var downY = 0f
    private var downRawX = 0f
    private var downRawY = 0f
    private var dragging = false
    private var longPressFired = false

    private val longPressRunnable = Runnable {
        // The drag check guards the case where the callback runs after dragging has already
        // started.
        if (!dragging) {
            longPressFired = true
            runCatching { performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
            onLongPress()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                downRawX = event.rawX; downRawY = event.rawY
                dragging = false; longPressFired = false
                // Every touch restarts the 3-second idle countdown.
                wakeUp()
                postDelayed(longPressRunnable, longPressTimeout)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The slop is measured in raw screen coordinates. The window moves with the
                // finger, so view-local coordinates would barely change.
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    dragging = true
                    removeCallbacks(longPressRunnable)
                }
                // Window position is the raw finger position minus the touch offset inside the
                // view. This keeps the grabbed point under the finger.
                if (dragging) onDrag((event.rawX - downX).toInt(), (event.rawY - downY).toInt())
                return true
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                if (dragging) {
                    snapToEdge(event.rawX - downX, event.rawY - downY)
                } else if (!longPressFired) {
                    performClick()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(longPressRunnable)
                // A cancelled gesture still snaps if it was dragging, but it never counts as a
                // tap.
                if (dragging) snapToEdge(event.rawX - downX, event.rawY - downY)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** 拖动结束后吸附到屏幕左/右边缘，动画平滑，再上报最终位置。 */
    private fun snapToEdge(fromX: Float, fromY: Float) {
        // Window x is the ball's left edge minus pad. So -pad puts the ball, not its shadow
        // margin, flush with the left screen edge.
        val margin = -pad // 让球（而非外边距）贴边
        val leftX = margin
        // This puts the ball's right edge on the screen edge. With density 2 (pad 24, ball 80) on
        // a 1080 px screen, rightX is 976, so the ball spans 1000..1080.
        val rightX = screenWidthPx - ball - pad
        // The side is chosen by the ball's centre, fromX + pad + ball/2, not by the window's left
        // edge.
        val toX = if (fromX + pad + ball / 2 < screenWidthPx / 2f) leftX else rightX
        // Vertical position is clamped with the same pad offset, so the ball itself stays fully on
        // screen.
        val toY = fromY.coerceIn(-pad, (screenHeightPx - ball - pad))

        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val t = it.animatedValue as Float
                onDrag(
                    (fromX + (toX - fromX) * t).toInt(),
                    (fromY + (toY - fromY) * t).toInt(),
                )
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // onDrag fires every frame of the snap. onDragEnd fires once, with the exact
                    // snapped target rather than a rounded frame value.
                    onDragEnd(toX.toInt(), toY.toInt())
                }
            })
            start()
        }
    }

    override fun performClick(): Boolean {
        // super.performClick sends the accessibility click event before onTap runs.
        super.performClick()
        onTap()
        return true
    }

    companion object {
        const val SIZE_DP = FeedbackTheme.BALL_DP   // 球体直径
        const val PAD_DP = FeedbackTheme.BALL_PAD_DP    // 外边距（给阴影留空间）
        /** 窗口边长（dp）。 */
        const val VIEW_DP = SIZE_DP + 2 * PAD_DP
    }
}
