/*
 * Drives the feedback UI through Tester against a console that accepts feedback as id fb-1, serves
 * the items field as the user's feedback list, and acknowledges replies. The tests cover dragging
 * the ball to an edge, long-press capture and submit with anchor, trail, screenshot and reporter,
 * shaking to open, a failed submit, and the my-feedback list with replies and reopening. They also
 * cover a console update raising the badge. Saved ids are seeded by writing the inbox's
 * preferences file directly before start.
 */
package com.landerex.telepath

import android.app.AlertDialog
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.landerex.telepath.example.Tester
import com.landerex.telepath.feedback.FeedbackCaptureView
import com.landerex.telepath.feedback.MyFeedbackView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** F1–F5 与 A8：测试员的反馈界面，对着会应答反馈请求的控制台。 */
class FeedbackTest : TelepathTest() {
    /** 控制台上「我的反馈」的条目。 */
    private var items = JSONArray()

    @Before
    fun console() {
        // These answers apply to every test; individual tests change items, or override a reply
        // through peer.codes.
        peer.answers["agent.feedback"] = { JSONObject().put("id", "fb-1") }
        peer.answers["agent.feedbackMine"] = { JSONObject().put("feedback", items) }
        peer.answers["agent.feedbackReply"] = { JSONObject() }
    }

    /**
     * seq is the id's last digit, so fb-2 gets 2 and shows as "#2"; updatedAt is one second in the
     * past.
     */
    private fun item(id: String, status: String, text: String, awaiting: Boolean = false) = JSONObject()
        .put("id", id).put("seq", id.last().digitToInt()).put("status", status).put("text", text)
        .put("updatedAt", System.currentTimeMillis() - 1_000).put("awaitingReply", awaiting)
        .put("messages", JSONArray().put(JSONObject().put("from", "agent").put("text", "看过了")))

    /** 本机提交过的反馈 id（收件箱持久化的那份）。 */
    private fun submitted(vararg ids: String) {
        // The file and key must match the ones FeedbackInbox reads, and commit writes before start
        // so the inbox loads them.
        app.getSharedPreferences("telepath_feedback_inbox", Context.MODE_PRIVATE).edit()
            .putString("ids", JSONArray(ids.toList()).toString()).commit()
    }

    /**
     * Returns the body of the first frame the peer receives with that cmd.
     */
    private fun sent(cmd: String) = peer.await(cmd) { it.optString("cmd") == cmd }.getJSONObject("body")

    @Test
    fun ballShowsTheLinkAndSnapsToAnEdge() {
        start()
        activity()
        val ball = Tester.pumpUntil { Tester.ball() }!!
        assertEquals(true, ball.connected)
        // The drag goes from (10, 10) to (250, 200); the 30 steps afterwards, about 480 ms, let
        // the ball settle before the window's x is checked against half the screen width.
        Tester.touch(ball, MotionEvent.ACTION_DOWN, 10f, 10f)
        Tester.touch(ball, MotionEvent.ACTION_MOVE, 250f, 200f)
        Tester.touch(ball, MotionEvent.ACTION_UP, 250f, 200f)
        repeat(30) { Tester.step() }
        val window = ball.rootView.layoutParams as WindowManager.LayoutParams
        assertTrue("x=${window.x}", window.x > app.resources.displayMetrics.widthPixels / 2)
    }

    @Test
    fun longPressCapturesTheScreenAndSubmitsWithAnchorTrailAndReporter() {
        start()
        Telepath.setReporter("Ann", "u-1")
        val a = activity()
        // The ui.tap call puts a tap marked synthetic into the trail that the anchor later
        // carries.
        peer.call("ui.tap", json("""{"accessibilityId":"tap_button"}"""))
        assertEquals("反馈已提交", Tester.submitFeedback("按钮太小", a.byId("tap_button")))

        val body = sent("agent.feedback")
        assertEquals("按钮太小", body.getString("text"))
        // The reporter set through setReporter is sent with source "host" and its id.
        assertEquals("""{"name":"Ann","source":"host","id":"u-1"}""", body.getJSONObject("reporter").toString())
        val anchor = body.getJSONObject("anchor")
        assertEquals("ExampleActivity", anchor.getString("vc"))
        assertEquals("tap_button", anchor.getJSONObject("element").getString("accessibilityId"))
        val trail = anchor.getJSONArray("trail").let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
        assertTrue(trail.toString(), trail.any { it.optString("type") == "screen" && it.optString("vc") == "ExampleActivity" })
        assertTrue(trail.toString(), trail.any { it.optString("type") == "foreground" })
        assertTrue(trail.toString(), trail.any {
            it.optString("type") == "tap" && it.optBoolean("synthetic") && it.getJSONObject("element").optString("accessibilityId") == "tap_button"
        })
        val shot = body.getJSONObject("screenshot")
        assertTrue(shot.getBoolean("marked") && shot.getString("base64").isNotEmpty())
        // 收件箱记住了新 id，并去控制台拉它的状态
        assertEquals("""["fb-1"]""", sent("agent.feedbackMine").getJSONArray("ids").toString())
    }

    @Test
    fun shakingOpensTheSheetWhenEnabled() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        start(config { feedbackShakeEnabled = true })
        activity()
        // Two readings of 30 on x with gravity on z are expected to count as a shake and open the
        // capture sheet.
        repeat(2) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 9.8f)).build()) }
        assertNotNull(Tester.pumpUntil { Tester.overlays().filterIsInstance<FeedbackCaptureView>().firstOrNull() })
    }

    @Test
    fun aFailedSubmitKeepsTheSheetForARetryAndAsksTheNameOnce() {
        // The peer answers agent.feedback with code 1500, so the submit fails and the sheet stays
        // open with its retry button.
        peer.codes["agent.feedback"] = "1500"
        start()
        val a = activity()
        val result = Tester.submitFeedback("又坏了", a.byId("title"), name = "Bob")
        assertTrue(result, result.contains("重试"))
        // Without setReporter, the name typed into the sheet is sent with source "local" and no
        // id.
        assertEquals("""{"name":"Bob","source":"local"}""", sent("agent.feedback").getJSONObject("reporter").toString())
    }

    @Test
    fun tappingTheBallListsMyFeedbackAndRepliesGoBack() {
        items = JSONArray().put(item("fb-1", "done", "按钮太小")).put(item("fb-2", "claimed", "问题二", awaiting = true))
        // The ids are saved newest first; both items are newer than the default seenAt of 0, so
        // the badge starts at 2.
        submitted("fb-2", "fb-1")
        start()
        activity()
        val ball = Tester.pumpUntil { Tester.ball() }!!
        assertEquals(2, Tester.pumpUntil { ball.unread.takeIf { it == 2 } })
        Tester.tap(ball)
        val list = Tester.pumpUntil { Tester.overlays().filterIsInstance<MyFeedbackView>().firstOrNull() }!!
        val texts = Tester.pumpUntil {
            Tester.descendants(list, TextView::class.java).map { it.text.toString() }.takeIf { "按钮太小" in it }
        }!!
        assertTrue(texts.toString(), texts.containsAll(listOf("问题二", "已处理", "待你回复", "#2")))
        // 打开即已读；还在等回答的那条仍算
        assertEquals(1, Tester.pumpUntil { ball.unread.takeIf { it == 1 } })

        // The row is the parent of the matching text view, and it is the part that handles clicks.
        fun row(text: String) = Tester.descendants(list, TextView::class.java).first { it.text == text }.parent as View
        fun answer(text: String) {
            // Fills the first EditText of the most recent AlertDialog and presses its positive
            // button.
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            Tester.descendants(dialog.window!!.decorView, EditText::class.java).first().setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        row("问题二").performClick()
        answer("首页")
        assertEquals("""{"id":"fb-2","text":"首页"}""", sent("agent.feedbackReply").toString())

        // The recorded frames are cleared, so sent finds the second reply and not the first.
        peer.frames.clear()
        row("按钮太小").performClick()
        Tester.step()
        Tester.descendants(list, Button::class.java).first { it.text == "重新打开" }.performClick()
        answer("")
        // Reopening with an empty answer sends rejects set to true.
        assertEquals("""{"id":"fb-1","text":"","rejects":true}""", sent("agent.feedbackReply").toString())
    }

    @Test
    fun aConsoleUpdateRefreshesTheInboxAndRaisesTheBadge() {
        submitted("fb-1")
        start()
        activity()
        val ball = Tester.pumpUntil { Tester.ball() }!!
        // The pause lets the initial fetch finish; the list is still empty, so unread stays 0.
        Tester.step(300)
        assertEquals(0, ball.unread)
        // An updatedAt 5 seconds in the future is later than any seenAt, so once the update push
        // triggers a refresh the badge shows 1.
        items = JSONArray().put(item("fb-1", "done", "按钮太小").put("updatedAt", System.currentTimeMillis() + 5_000))
        peer.send("agent.feedbackUpdated", 0, JSONObject().put("id", "fb-1"))
        assertEquals(1, Tester.pumpUntil { ball.unread.takeIf { it == 1 } })
        // 闪过之后一碰就转：闪烁收尾的 550 ms 延迟不留在球共用的动画器上
        Tester.step(300)
        Tester.touch(ball, MotionEvent.ACTION_DOWN, 10f, 10f)
        assertEquals(0L, ball.animate().startDelay)
    }
}
