/*
 * Shows a full-screen feedback overlay: a picking layer draws a frozen screenshot under a scrim,
 * and a bottom sheet collects the feedback text. When a finger lifts on the picking layer, it
 * hit-tests the live windows at that raw screen point, outlines the view it finds and reports it
 * back through onPick. The sheet's label and the selected field follow each of these reports. On
 * submit, the trimmed text, the optional name and the selected view go to onSubmit, and the button
 * stays disabled until the host calls showResult with a failure.
 */
package com.landerex.telepath.feedback

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.HitTest
import com.landerex.telepath.internal.UiTree

/**
 * 覆盖屏幕的反馈填写表面：冻结的抓拍作底，点一个真实元素即加亮框并选中它，下方是填写表单。
 */
@SuppressLint("ViewConstructor")
internal class FeedbackCaptureView(
    context: Context,
    frozen: Bitmap?,
    frozenOriginOnScreen: IntArray,
    /** 这个元素能不能被选中。 */
    private val selectable: (View) -> Boolean,
    /** true → 多一行"你是谁"输入框。 */
    private val askName: Boolean,
    private val onCancel: () -> Unit,
    /** 点提交后调用：反馈文字、发送者名（不问或没填时为 null）、选中的元素（没选是 null）。 */
    private val onSubmit: (String, String?, View?) -> Unit,
) : FrameLayout(context) {

    private val density = context.resources.displayMetrics.density
    /**
     * Read once at construction, so every themed colour below is fixed for this view's lifetime.
     */
    private val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES

    private val picker = PickLayer(context, frozen, frozenOriginOnScreen)
    private val anchorLabel = TextView(context)
    private val input = EditText(context)
    private val nameField = EditText(context)
    private val submitButton = Button(context)
    private val hintLabel = TextView(context)

    /**
     * Only written by picker.onPick. It stays null until a tap hits a selectable view, is cleared
     * by any miss, and is handed unchanged to onSubmit.
     */
    private var selected: View? = null

    init {
        // The picker is added before the sheet, so the sheet draws on top and gets touches inside
        // its bounds first; taps anywhere else reach the picker.
        addView(picker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(buildSheet(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        picker.selectable = { selectable(it) }
        // A null pick restores the initial prompt, so the label always matches the current
        // selection.
        picker.onPick = { view ->
            selected = view
            anchorLabel.text = view?.let { "已选择：${describe(it)}" } ?: "点击画面选择元素"
        }
    }

    /**
     * Truncates toward zero, e.g. 12f at density 2.75 gives 33.0 and then 33 px.
     */
    private fun dp(v: Float) = (v * density).toInt()

    private fun buildSheet(): View {
        val sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), 0, dp(12f), dp(12f))
            background = GradientDrawable().apply {
                setColor(FeedbackTheme.sheetBackground(dark))
                val r = dp(FeedbackTheme.SHEET_RADIUS_DP).toFloat()
                // The pairs go top-left, top-right, bottom-right, bottom-left, so only the top
                // corners are rounded because the sheet sits on the bottom edge.
                cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            }
        }
        // 把手
        sheet.addView(View(context).apply {
            background = GradientDrawable().apply {
                setColor(FeedbackTheme.tertiaryText(dark))
                cornerRadius = dp(2.5f).toFloat()
            }
        }, LinearLayout.LayoutParams(dp(FeedbackTheme.GRABBER_W_DP), dp(FeedbackTheme.GRABBER_H_DP)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(FeedbackTheme.GRABBER_TOP_DP)
        })

        // 头部：选中提示 + 取消
        val head = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        anchorLabel.apply {
            text = "点击画面选择元素"
            textSize = FeedbackTheme.ANCHOR_TEXT_SP
            setTextColor(FeedbackTheme.secondaryText(dark))
            setPadding(dp(4f), 0, 0, 0)
        }
        // Zero width with weight 1 lets the label take all the spare width, which pins the cancel
        // button to the right.
        head.addView(anchorLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        head.addView(Button(context).apply {
            text = "取消"; textSize = 14f; isAllCaps = false; background = null
            // Both the View and TextView minimums are cleared so the button shrinks to its text
            // instead of the default touch size.
            minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
            setPadding(dp(10f), dp(4f), dp(4f), dp(4f))
            setTextColor(FeedbackTheme.secondaryText(dark))
            setOnClickListener { onCancel() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        sheet.addView(head, rowParams(topDp = 6f))

        input.apply {
            hint = "描述问题，例如：副标题被截断"
            textSize = FeedbackTheme.INPUT_TEXT_SP
            setTextColor(FeedbackTheme.primaryText(dark))
            setHintTextColor(FeedbackTheme.tertiaryText(dark))
            background = GradientDrawable().apply {
                setColor(FeedbackTheme.fieldBackground(dark))
                cornerRadius = dp(FeedbackTheme.INPUT_RADIUS_DP).toFloat()
            }
            setPadding(dp(8f), dp(10f), dp(8f), dp(10f))
            gravity = Gravity.TOP or Gravity.START
            minLines = 4
            maxLines = 6
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        sheet.addView(input, rowParams(topDp = 6f))

        // nameField is always created but only attached here. It is still read on submit, which is
        // why the name is filtered by askName there as well.
        if (askName) {
            nameField.apply {
                hint = "你是谁？（只问这一次）"
                textSize = FeedbackTheme.NAME_TEXT_SP
                setTextColor(FeedbackTheme.primaryText(dark))
                setHintTextColor(FeedbackTheme.tertiaryText(dark))
                background = GradientDrawable().apply {
                    setColor(FeedbackTheme.fieldBackground(dark))
                    cornerRadius = dp(FeedbackTheme.NAME_RADIUS_DP).toFloat()
                }
                setPadding(dp(10f), 0, dp(10f), 0)
                maxLines = 1
                inputType = InputType.TYPE_CLASS_TEXT
                imeOptions = EditorInfo.IME_ACTION_DONE
            }
            sheet.addView(nameField, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(FeedbackTheme.NAME_HEIGHT_DP),
            ).apply { topMargin = dp(8f) })
        }

        hintLabel.apply {
            textSize = 12f
            // A fixed red that does not depend on dark mode.
            setTextColor(0xFFFF3B30.toInt())
            visibility = View.GONE
            setPadding(dp(4f), 0, 0, 0)
        }
        sheet.addView(hintLabel, rowParams(topDp = 6f))

        submitButton.apply {
            text = "提交"
            textSize = 16f
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                setColor(FeedbackTheme.ACCENT)
                cornerRadius = dp(FeedbackTheme.SUBMIT_RADIUS_DP).toFloat()
            }
            setOnClickListener {
                // Input that is only whitespace trims to empty, shows a hint and leaves the button
                // enabled without calling onSubmit.
                val msg = input.text?.toString()?.trim().orEmpty()
                if (msg.isEmpty()) {
                    flash("请输入反馈内容")
                    return@setOnClickListener
                }
                // The button is disabled before the callback, so a second tap cannot send twice.
                // Only showResult(false) enables it again.
                isEnabled = false
                text = "提交中…"
                val name = nameField.text?.toString()?.trim()
                // The name is null when it was not asked for, or when it is empty after trimming.
                onSubmit(msg, if (askName && !name.isNullOrEmpty()) name else null, selected)
            }
        }
        sheet.addView(submitButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(FeedbackTheme.SUBMIT_HEIGHT_DP),
        ).apply { topMargin = dp(10f) })

        return sheet
    }

    private fun rowParams(topDp: Float) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(topDp) }

    /** 外部（发送结果回来后）告知成败：成功就保持禁用不再二次发送，失败才放开重试。 */
    fun showResult(ok: Boolean, message: String?) {
        // On success the button keeps its disabled in-progress state and the hint is left as it
        // was.
        if (ok) return
        submitButton.isEnabled = true
        submitButton.text = "重试"
        // A null or empty message falls back to the generic failure text.
        flash(message?.takeIf { it.isNotEmpty() } ?: "提交失败")
    }

    /**
     * Nothing hides the hint again, so it stays visible until the next message replaces its text.
     */
    private fun flash(message: String) {
        hintLabel.text = message
        hintLabel.visibility = View.VISIBLE
    }

    /**
     * Tries the accessibility id first, then a non-blank contentDescription, then the class's
     * simple name. The simple name is empty for anonymous classes, so those fall back to "View".
     */
    private fun describe(view: View): String = UiTree.accessibilityId(view)
        ?: view.contentDescription?.toString()?.takeIf { it.isNotBlank() }
        ?: view.javaClass.simpleName.ifEmpty { "View" }

    /**
     * 点元素加亮框的画面层：冻结快照作底，上面盖一层遮罩，再画选中元素的亮框。
     */
    private class PickLayer(
        context: Context,
        private val frozen: Bitmap?,
        private val origin: IntArray,
    ) : View(context) {
        private val density = context.resources.displayMetrics.density
        var onPick: ((View?) -> Unit)? = null
        /**
         * Holds screen coordinates, not layer coordinates. onDraw shifts the canvas by the layer's
         * screen position before drawing it.
         */
        private var selectedRect: Rect? = null

        private val scrim = Paint().apply { color = FeedbackTheme.SCRIM }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha 51 of 255 gives about a 20% tint of the accent colour under the stroke.
            color = Color.argb(
                51, Color.red(FeedbackTheme.ACCENT), Color.green(FeedbackTheme.ACCENT),
                Color.blue(FeedbackTheme.ACCENT),
            )
        }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = FeedbackTheme.ACCENT
            style = Paint.Style.STROKE
            strokeWidth = FeedbackTheme.HIGHLIGHT_STROKE_DP * density
        }

        /** 哪些元素可选由宿主设置；默认都可选。 */
        var selectable: (View) -> Boolean = { true }

        override fun onDraw(canvas: Canvas) {
            val loc = IntArray(2)
            getLocationOnScreen(loc)             // 本层在屏幕上的位置
            canvas.save()
            // Shifting by minus the layer's screen position makes drawing happen in screen
            // coordinates. For example, with the layer at screen y 80 and the snapshot origin at y
            // 0, the bitmap lands at layer y -80 and lines up with what was captured.
            canvas.translate(-loc[0].toFloat(), -loc[1].toFloat())
            frozen?.let { canvas.drawBitmap(it, origin[0].toFloat(), origin[1].toFloat(), null) }
            canvas.restore()
            // This is drawn after restore, in the layer's own coordinates, so the scrim covers
            // exactly the layer's bounds.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrim)
            selectedRect?.let { r ->
                canvas.save()
                // Uses the same shift as the bitmap so the outline sits over the view's captured
                // position.
                canvas.translate(-loc[0].toFloat(), -loc[1].toFloat())
                val radius = FeedbackTheme.HIGHLIGHT_RADIUS_DP * density
                canvas.drawRoundRect(RectF(r), radius, radius, fill)
                canvas.drawRoundRect(RectF(r), radius, radius, stroke)
                canvas.restore()
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Every event is consumed, including DOWN, so the UP event is delivered here.
            // Selection happens only on UP, so a drag picks the spot where the finger lifts.
            if (event.actionMasked != MotionEvent.ACTION_UP) return true
            pick(event.rawX, event.rawY)
            return true
        }

        private fun pick(rawX: Float, rawY: Float) {
            // Raw coordinates are used because the hit test covers every visible window in screen
            // space, not just this overlay.
            val windows = ActivityTracker.visibleRootViews()
            val root = HitTest.windowAt(windows, rawX, rawY)?.root
            val hit = root?.let { HitTest.viewAt(it, rawX, rawY) }
            // A missing window, a missing view or a view that is not selectable all clear the
            // selection instead of keeping the previous one.
            if (hit != null && selectable(hit)) {
                val loc = IntArray(2)
                hit.getLocationOnScreen(loc)     // 屏幕坐标，绘制时再减去本层位置
                // The box is built from the view's on-screen position plus its width and height.
                selectedRect = Rect(loc[0], loc[1], loc[0] + hit.width, loc[1] + hit.height)
                invalidate()
                onPick?.invoke(hit)
            } else {
                selectedRect = null
                invalidate()
                onPick?.invoke(null)
            }
        }
    }
}
