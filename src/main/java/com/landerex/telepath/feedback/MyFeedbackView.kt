/*
 * Shows the user's submitted feedback as a full-screen list, drawn from FeedbackInbox JSON items,
 * and sends replies or reopen requests through FeedbackChannel. On construction it keeps the
 * inbox's previous seenAt value, registers a change listener, draws the cached items, asks the
 * inbox to refresh, then marks everything seen. The listener makes render() rebuild every row each
 * time the inbox reports a change. Expansion state lives in a set of ids, so it survives these
 * rebuilds. Successful sends call refresh, which feeds back into the same listener path, and the
 * listener is removed when the view detaches.
 */
package com.landerex.telepath.feedback

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.landerex.telepath.core.FeedbackChannel

import org.json.JSONObject

/**
 * 「我的反馈」子页。inbox 变更实时刷新，打开时清零未读。
 */
@SuppressLint("ViewConstructor")
class MyFeedbackView(
    context: Context,
    private val inbox: FeedbackInbox,
    private val channel: FeedbackChannel,
    private val onClose: () -> Unit,
) : FrameLayout(context) {

    /**
     * dp() truncates toward zero, so at density 2.75 the call dp(12f) gives 33 px rather than 33.0
     * rounded.
     */
    private val density = context.resources.displayMetrics.density
    private fun dp(v: Float) = (v * density).toInt()
    /**
     * Night mode is read once at construction, so every colour chosen from dark stays fixed for
     * this view's lifetime.
     */
    private val dark = (context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /**
     * This container is emptied and refilled on every render; nothing else holds references to its
     * children.
     */
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val emptyLabel = TextView(context)

    // 展开状态 —— 默认全部折叠，点开才看历史
    private val expanded = HashSet<String>()
    // 打开这一帧"此刻之前有过更新"的判断基准：打开时就清了未读，这里记下原来的，未读圆点才显示得出来
    private val seenAtOnOpen = inbox.seenAt()

    /**
     * Kept in a field so that the same function instance given to addListener can be passed to
     * removeListener on detach; a new lambda there would be a different object.
     */
    private val onInboxChanged: () -> Unit = { render() }

    init {
        setBackgroundColor(FeedbackTheme.sheetBackground(dark))
        // Making the overlay clickable consumes taps on its blank areas instead of letting them
        // fall through to views behind it.
        isClickable = true

        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(buildTitleBar())

        emptyLabel.apply {
            text = "还没有提过反馈"
            textSize = 14f
            setTextColor(FeedbackTheme.tertiaryText(dark))
            gravity = Gravity.CENTER
            setPadding(0, dp(60f), 0, 0)
            visibility = GONE
        }
        root.addView(emptyLabel)

        val scroll = ScrollView(context).apply { addView(rows) }
        // Zero height with weight 1 lets the scroll area take whatever height is left after the
        // title bar and the empty label.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(root, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // The listener is registered before refresh() so that any change that refresh reports
        // triggers a render. seenAtOnOpen was already captured, because property initializers
        // declared above this block run first, before markAllSeen.
        inbox.addListener(onInboxChanged)
        render()
        inbox.refresh()
        inbox.markAllSeen()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        inbox.removeListener(onInboxChanged)
    }

    // ── 顶栏 ──────────────────────────────────────────────────
    private fun buildTitleBar(): View {
        val bar = FrameLayout(context).apply {
            setBackgroundColor(FeedbackTheme.sheetBackground(dark))
            setPadding(dp(12f), dp(40f), dp(12f), dp(10f))
        }
        bar.addView(TextView(context).apply {
            text = "我的反馈"
            textSize = 17f
            setTextColor(FeedbackTheme.primaryText(dark))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        bar.addView(Button(context).apply {
            text = "关闭"; textSize = 15f; isAllCaps = false
            background = null; minWidth = 0; minimumWidth = 0
            setTextColor(FeedbackTheme.ACCENT)
            setOnClickListener { onClose() }
        }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL))
        return bar
    }

    // ── 列表 ──────────────────────────────────────────────────
    private fun render() {
        // Rows are rebuilt from scratch, so per-row state must live outside the views, as expanded
        // does.
        rows.removeAllViews()
        val items = inbox.items
        emptyLabel.visibility = if (items.isEmpty()) VISIBLE else GONE
        for (item in items) rows.addView(buildRow(item))
    }

    private fun buildRow(item: JSONObject): View {
        val id = item.optString("id")
        // A missing or empty status counts as open, which also matches statusStyle's default
        // branch.
        val status = item.optString("status").ifEmpty { "open" }
        val awaitingReply = item.optBoolean("awaitingReply")
        val isExpanded = expanded.contains(id)

        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(FeedbackTheme.sheetBackground(dark))
            setPadding(dp(16f), dp(11f), dp(16f), dp(11f))
            setOnClickListener {
                // A row that is awaiting a reply never toggles; a tap opens the answer dialog
                // instead.
                if (awaitingReply) { promptReply(id, rejects = false); return@setOnClickListener }
                // remove() returns false when the id was absent, so this single line toggles: a
                // collapsed row is added and an expanded row is removed.
                if (!expanded.remove(id)) expanded.add(id)
                render()
            }
            addView(buildHead(item, status, awaitingReply))
            addView(TextView(context).apply {
                text = item.optString("text")
                textSize = 15f
                setTextColor(FeedbackTheme.primaryText(dark))
            }, marginTop(4f))
            if (isExpanded) {
                for (line in threadLines(item)) addView(line, marginTop(3f))
                // Reopen is offered only for done or dismissed items that are not waiting on the
                // user.
                if (!awaitingReply && (status == "done" || status == "dismissed")) {
                    addView(buildReopenButton(id), hugMarginTop(8f))
                }
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(cell)
            addView(View(context).apply { setBackgroundColor(FeedbackTheme.separator(dark)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        }
    }

    private fun buildHead(item: JSONObject, status: String, awaitingReply: Boolean): View {
        // Awaiting-reply overrides the status label with a red "待你回复", whatever the status field
        // says.
        val (label, color) = if (awaitingReply) "待你回复" to 0xFFFF3B30.toInt()
        else statusStyle(status)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            // 有新动静没看 —— 门槛用打开前记下的 seenAt，不能用清零后的实时 seenAt —— 那会把当前这次 markAllSeen 的时刻判进去，"有新回复"就永远不会显示
            if (item.optLong("updatedAt") > seenAtOnOpen) {
                addView(View(context).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(FeedbackTheme.ACCENT) }
                }, LinearLayout.LayoutParams(dp(8f), dp(8f)).apply { rightMargin = dp(6f) })
            }
            addView(TextView(context).apply {
                text = label; textSize = 11f
                setTextColor(color)
                setPadding(dp(9f), dp(2f), dp(9f), dp(2f))
                background = GradientDrawable().apply {
                    cornerRadius = dp(10f).toFloat()
                    // An alpha of 31 out of 255 gives roughly a 12% tint of the label colour as
                    // its pill background.
                    setColor(Color.argb(31, Color.red(color), Color.green(color), Color.blue(color)))
                }
            })
            addView(TextView(context).apply {
                // optInt yields 0 when seq is absent, so such items show "#0".
                text = "#${item.optInt("seq")}"
                textSize = 12f; setTextColor(0xFF9E9E9E.toInt())
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(6f) })
            addView(TextView(context).apply {
                text = relativeTime(item.optLong("updatedAt"))
                textSize = 12f; gravity = Gravity.END
                setTextColor(FeedbackTheme.tertiaryText(dark))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    // 对话：你 ↔ agent，一条条露出来
    private fun threadLines(item: JSONObject): List<View> {
        val messages = item.optJSONArray("messages") ?: return emptyList()
        val out = ArrayList<View>()
        for (i in 0 until messages.length()) {
            val m = messages.optJSONObject(i) ?: continue
            val text = m.optString("text")
            val rejects = m.optBoolean("rejects")
            // Empty messages are skipped unless they are reopen markers, because a reopen may
            // legitimately carry no text.
            if (text.isEmpty() && !rejects) continue
            val prefix = when {
                rejects -> "你（重新打开）："
                // Agent messages flagged as a question are shown as questions put to the user;
                // other agent messages are shown as handling notes.
                m.optString("from") == "agent" -> if (m.optBoolean("question")) "问你：" else "处理："
                else -> "你："
            }
            out.add(TextView(context).apply {
                this.text = "$prefix$text"
                textSize = 13f
                setTextColor(FeedbackTheme.secondaryText(dark))
            })
        }
        return out
    }

    private fun buildReopenButton(id: String): View = Button(context).apply {
        text = "重新打开"; textSize = 13f; isAllCaps = false
        setTextColor(0xFFFF9500.toInt())
        setPadding(dp(12f), 0, dp(12f), 0)
        minWidth = 0; minimumWidth = 0
        background = GradientDrawable().apply {
            cornerRadius = dp(13f).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(1f), 0x8CFF9500.toInt())
        }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(30f))
        setOnClickListener { promptReply(id, rejects = true) }
    }

    /**
     * Used when adding the reopen button; these params replace the button's own layoutParams,
     * keeping wrap width and the 30dp height.
     */
    private fun hugMarginTop(top: Float) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(30f)).apply { topMargin = dp(top) }
    private fun marginTop(top: Float) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }

    // ── 回复 / 重新打开 ───────────────────────────────────────
    private fun promptReply(id: String, rejects: Boolean) {
        val field = EditText(context).apply {
            hint = if (rejects) "哪里还不对（可不填）" else "你的回答"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(dp(20f), dp(8f), dp(20f), dp(8f))
        }
        AlertDialog.Builder(context)
            .setTitle(if (rejects) "重新打开" else "回答")
            .setMessage(if (rejects) "这条会重新回到待处理。可以补一句，也可以直接发。" else "你的回答会回到 agent 那边。")
            .setView(field)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送") { _, _ ->
                val text = field.text?.toString()?.trim().orEmpty()
                // An empty answer closes the dialog without sending, while a reopen may be sent
                // with empty text.
                if (!rejects && text.isEmpty()) return@setPositiveButton
                // A non-null code means failure and shows the message or a default. On success the
                // inbox is refreshed so the listener redraws with the new state.
                channel.reply(id, text, rejects) { code, message ->
                    if (code != null) toast(message ?: "发送失败") else inbox.refresh()
                }
            }
            .show()
    }

    /**
     * Any Throwable raised while showing the toast is swallowed, so a failed toast does not
     * propagate out of the reply callback.
     */
    private fun toast(message: String) = try { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {}

    // ── 状态 / 相对时间 ───────────────────────────────────────
    private fun statusStyle(status: String): Pair<String, Int> = when (status) {
        "claimed" -> "处理中" to 0xFF007AFF.toInt()
        "done" -> "已处理" to 0xFF34C759.toInt()
        "dismissed" -> "不处理" to 0xFF9E9E9E.toInt()
        else -> "待处理" to 0xFFFF9500.toInt()
    }

    /**
     * Whole-unit buckets use integer division. For example, 7,500 s ago gives 2 小时前, and 90,000 s
     * gives 1 天前. From 604,800 s (7 days) on, it falls back to month/day.
     */
    private fun relativeTime(epochMs: Long): String {
        // A zero or negative timestamp means unknown and renders as an empty string.
        if (epochMs <= 0) return ""
        // A timestamp in the future makes secs negative, which lands in the first branch and shows
        // 刚刚.
        val secs = (System.currentTimeMillis() - epochMs) / 1000
        return when {
            secs < 60 -> "刚刚"
            secs < 3600 -> "${secs / 60} 分钟前"
            secs < 86_400 -> "${secs / 3600} 小时前"
            secs < 604_800 -> "${secs / 86_400} 天前"
            else -> DateFormat.format("M/d", epochMs).toString()
        }
    }
}
