/*
 * Checks FeedbackInbox against a peer that answers agent.feedbackMine with one open item per
 * requested id, each stamped with a shared updatedAt. The test remembers two ids and sees both as
 * unread because updatedAt is in the future. It then moves updatedAt into the past and marks all
 * seen to reach zero. Next it drops the answer and confirms the old items survive. Finally, a
 * fresh inbox reloads the ids from preferences in newest-first order.
 */
package com.landerex.telepath

import com.landerex.telepath.example.Tester
import com.landerex.telepath.feedback.FeedbackInbox
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedbackInboxTest : TelepathTest() {
    @Test
    fun itemsComeFromTheConsoleAndUnreadFollowsSeenAt() {
        val asked = ArrayList<JSONArray>()
        var updatedAt = System.currentTimeMillis() + 60_000
        peer.answers["agent.feedbackMine"] = { body ->
            asked.add(body.getJSONArray("ids"))
            val items = JSONArray()
            for (i in 0 until body.getJSONArray("ids").length()) items.put(JSONObject()
                .put("id", body.getJSONArray("ids").getString(i)).put("status", "open").put("updatedAt", updatedAt))
            JSONObject().put("feedback", items)
        }
        start(config { feedbackEnabled = false })
        val inbox = FeedbackInbox(app, bridge().feedback).apply { start() }
        var told = 0
        inbox.addListener { told++ }
        inbox.rememberSubmitted("a")
        inbox.rememberSubmitted("b")
        Tester.pumpUntil { inbox.items.size.takeIf { it == 2 } }
        // "b" was remembered last, so it comes first.
        assertEquals(listOf("b", "a"), inbox.items.map { it.getString("id") })
        assertEquals(2, inbox.unreadCount)

        updatedAt = System.currentTimeMillis() - 60_000
        inbox.markAllSeen()
        inbox.refresh()
        Tester.pumpUntil { inbox.unreadCount.takeIf { it == 0 } }
        assertEquals(0, inbox.unreadCount)
        peer.answers.remove("agent.feedbackMine")
        inbox.refresh()   // 没有应答：旧条目留着
        Tester.step(200)
        assertEquals(2, inbox.items.size)

        // 新实例（比如重启后）从偏好里读回 id，新的在前
        val again = FeedbackInbox(app, bridge().feedback).apply { start() }
        peer.answers["agent.feedbackMine"] = { body -> asked.add(body.getJSONArray("ids")); JSONObject().put("feedback", JSONArray()) }
        again.refresh()
        // Four recorded asks are the two from rememberSubmitted, one from the refresh after
        // markAllSeen and one from again.refresh; the refresh with no answer records nothing.
        Tester.pumpUntil { asked.size.takeIf { it >= 4 } }
        assertEquals("[\"b\",\"a\"]", asked.last().toString())
        // Each successful fetch and markAllSeen notify listeners, so at least three notifications
        // arrive.
        assert(told >= 3)
    }
}
