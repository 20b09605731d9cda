/*
 * Keeps the ids of feedback submitted on this device in SharedPreferences, newest first, and asks
 * the console for their current state through the FeedbackChannel. start loads the saved ids and
 * points the channel's update callback at refresh. refresh sends up to MAX_MINE_IDS ids and, on
 * success, replaces items and notifies listeners. The unread count compares each item's updatedAt
 * with a stored seenAt time, which markAllSeen sets to now.
 */
package com.landerex.telepath.feedback

import android.content.Context
import android.util.Log
import com.landerex.telepath.core.FeedbackChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * 「我的反馈」收件箱：记住本机提交过的反馈 id（持久化，新的在前），经 agent.feedbackMine
 * 拉回它们的状态，并算出未读数。所有条目都来自 console 的应答。
 */
class FeedbackInbox(
    context: Context,
    private val channel: FeedbackChannel,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * All access is synchronized on this list itself.
     */
    private val ids = ArrayList<String>()

    /** 最近一次拉取成功的条目；拉取失败时保留旧的。 */
    @Volatile var items: List<JSONObject> = emptyList()
        private set

    /** 在 [seenAt] 之后有更新、或在等本人回复的条目数。 */
    val unreadCount: Int
        get() {
            val seen = seenAt()
            // An item waiting for the user's reply counts even after markAllSeen; with seenAt
            // 1000, items with updatedAt 900 (not awaiting) and 1200 give 1.
            return items.count { it.optLong("updatedAt") > seen || it.optBoolean("awaitingReply") }
        }

    fun start() {
        synchronized(ids) {
            ids.clear()
            // Saved JSON that fails to parse falls back to an empty list, and empty strings are
            // skipped.
            val saved = runCatching { JSONArray(prefs.getString(KEY_IDS, "[]")) }.getOrElse { JSONArray() }
            for (i in 0 until saved.length()) saved.optString(i).takeIf { it.isNotEmpty() }?.let { ids.add(it) }
        }
        // Until start runs, console updates do not reach this inbox; calling start again reloads
        // the ids from preferences.
        channel.onUpdated = { refresh() }
    }

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /** 上次打开列表的时刻（毫秒）。 */
    fun seenAt(): Long = prefs.getLong(KEY_SEEN_AT, 0L)

    fun markAllSeen() {
        prefs.edit().putLong(KEY_SEEN_AT, System.currentTimeMillis()).apply()
        notifyListeners()
    }

    fun refresh() {
        // The ids are copied under the lock, so the asynchronous fetch does not hold it, and only
        // the newest MAX_MINE_IDS are asked for.
        val snapshot = synchronized(ids) { ids.take(FeedbackChannel.MAX_MINE_IDS) }
        // The channel delivers on the main thread, so listeners are told there too.
        channel.fetchMine(snapshot) { feedback, code, message ->
            if (feedback == null) {
                // A null feedback means the fetch failed; items keep the previous list and
                // listeners are not called.
                if (code != null) Log.d(TAG, "我的反馈拉取失败：$code $message")
                return@fetchMine
            }
            items = (0 until feedback.length()).mapNotNull { feedback.optJSONObject(it) }
            notifyListeners()
        }
    }

    fun onConnected() = refresh()

    fun rememberSubmitted(id: String) {
        synchronized(ids) {
            // Removing the id before inserting it at index 0 keeps the ids unique and moves a
            // resubmitted id to the front.
            ids.remove(id)
            ids.add(0, id)
            prefs.edit().putString(KEY_IDS, JSONArray(ids).toString()).apply()
        }
        refresh()
    }

    private fun notifyListeners() {
        // A listener that throws is ignored, so the remaining listeners still run.
        for (l in listeners) runCatching { l() }
    }

    private companion object {
        const val TAG = "Telepath"
        const val PREFS = "telepath_feedback_inbox"
        const val KEY_IDS = "ids"
        const val KEY_SEEN_AT = "seenAt"
    }
}
