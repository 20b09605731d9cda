/*
 * Drives the SDK's ui.* and screen.shot commands against the example activity and checks both the
 * returned JSON and the live views. The tests read the result of peer.call directly, and read the
 * error code from peer.invoke replies. Every case here that expects code 1000 has a missing or
 * malformed parameter. Code 1503 marks a target that cannot be tapped. Each test calls start() and
 * then activity() before sending commands, and Tester.step lets time pass after actions so the
 * view changes can be asserted.
 */
package com.landerex.telepath

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.landerex.telepath.example.ExampleActivity
import com.landerex.telepath.example.Tester
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** C14–C22：界面感知、操作和截屏，目标是示例 App 的页面。 */
class UiCommandsTest : TelepathTest() {
    /**
     * The cast throws ClassCastException if the view with that id is not a TextView.
     */
    private fun text(a: ExampleActivity, id: String) = (a.byId(id) as TextView).text.toString()

    /** 在 summary 树里按 accessibilityId 找 ref。 */
    private fun ref(id: String): String {
        // Refs are looked up from the summary's interactive list each time rather than hard-coded.
        // first throws NoSuchElementException if no entry carries the accessibilityId.
        val items = peer.call("ui.tree", json("""{"mode":"summary"}""")).getJSONArray("interactive")
        return (0 until items.length()).map { items.getJSONObject(it) }.first { it.optString("accessibilityId") == id }.getString("ref")
    }

    /**
     * The 50 step after each tap lets the click handler update tap_label before the caller asserts
     * on it.
     */
    private fun tap(params: String): JSONObject = peer.call("ui.tap", json(params)).also { Tester.step(50) }

    @Test
    fun currentScreenTreeDescribeAndFind() {
        start()
        val a = activity()
        val vc = peer.call("ui.currentVC")
        assertEquals("ExampleActivity", vc.getString("name"))
        assertTrue(vc.getBoolean("foreground"))

        val full = peer.call("ui.tree").toString()
        assertTrue(full.contains("\"accessibilityId\":\"title\"") && full.contains("第 30 行"))
        val summary = peer.call("ui.tree", json("""{"mode":"summary"}"""))
        val ids = summary.getJSONArray("interactive").toString()
        // The disabled button still appears in the summary, flagged with "disabled":true rather
        // than left out.
        assertTrue(ids, ids.contains("tap_button") && ids.contains("name_input") && ids.contains("\"disabled\":true"))

        // The contains filter narrows the interactive list to exactly one element whose text
        // matches.
        val filtered = peer.call("ui.tree", json("""{"mode":"summary","contains":"请求"}"""))
        assertEquals(1, filtered.getJSONArray("interactive").length())
        // With budget 2 the list is cut to two entries, and truncated.interactive counts the
        // entries that were dropped.
        val budget = peer.call("ui.tree", json("""{"mode":"summary","budget":2}"""))
        assertEquals(2, budget.getJSONArray("interactive").length())
        assertTrue(budget.getJSONObject("truncated").getInt("interactive") > 0)
        // maxDepth applies to the full tree too. The subtrees cut off below depth 2 are counted in
        // truncated.depthTruncatedSubtrees.
        val shallow = peer.call("ui.tree", json("""{"maxDepth":2}"""))
        assertTrue(shallow.getJSONObject("truncated").getInt("depthTruncatedSubtrees") > 0)
        // fetch_button must lie outside this strip at the top-left corner, so a summary restricted
        // to the region leaves it out.
        val region = peer.call("ui.tree", json("""{"mode":"summary","region":[0,0,320,60]}""")).toString()
        assertFalse(region, region.contains("fetch_button"))
        // A region of two numbers instead of four is rejected with 1000.
        assertEquals("1000", peer.invoke("ui.tree", json("""{"region":[0,0]}""")).getString("code"))

        val described = peer.call("ui.describe", JSONObject().put("ref", ref("tap_button")))
        assertEquals("tap_button", described.getString("accessibilityId"))

        val found = peer.call("ui.find", json("""{"accessibilityId":"fetch_button"}"""))
        assertTrue(found.getBoolean("found"))
        assertEquals("1000", peer.invoke("ui.find").getString("code"))
        // The button's text is unchanged, so the tree, describe and find queries did not act on
        // it.
        assertEquals("点我", (a.byId("tap_button") as TextView).text)
    }

    @Test
    fun tapByEveryKindOfTarget() {
        start()
        val a = activity()
        assertTrue(tap("""{"accessibilityId":"tap_button"}""").getBoolean("ok"))
        assertEquals("点了 1 次", text(a, "tap_label"))
        tap(JSONObject().put("ref", ref("tap_button")).toString())
        tap("""{"label":"点我"}""")
        val frame = peer.call("ui.find", json("""{"accessibilityId":"tap_button"}"""))
            .getJSONArray("candidates").getJSONObject(0).getJSONArray("frame")
        // This taps 5 units inside the first two frame values of the first find candidate. holdMs
        // is echoed back in the reply.
        val byPoint = tap(JSONObject().put("x", frame.getDouble(0) + 5).put("y", frame.getDouble(1) + 5).put("holdMs", 50).toString())
        assertEquals(50, byPoint.getInt("holdMs"))
        // Four successful taps, by accessibilityId, ref, label and point, each raise the counter
        // by one.
        assertEquals("点了 4 次", text(a, "tap_label"))

        // A disabled target gives 1503. With force the tap is performed and reported with method
        // "semantic".
        assertEquals("1503", peer.invoke("ui.tap", json("""{"accessibilityId":"disabled_button"}""")).getString("code"))
        assertEquals("semantic", peer.call("ui.tap", json("""{"accessibilityId":"disabled_button","force":true}""")).getString("method"))
        assertEquals("1503", peer.invoke("ui.tap", json("""{"accessibilityId":"nobody"}""")).getString("code"))

        // 盖一层吃触摸的视图：真手指点不到按钮
        a.addContentView(View(a).apply { isClickable = true }, ViewGroup.LayoutParams(-1, -1))
        Tester.step(100)
        val covered = peer.invoke("ui.tap", json("""{"accessibilityId":"tap_button"}"""))
        assertEquals(covered.toString(), "1503", covered.getString("code"))
        // A forced tap reaches the covered button. The counter goes from 4 to 5 because the
        // covered tap failed and the forced disabled tap does not touch tap_label.
        tap("""{"accessibilityId":"tap_button","force":true}""")
        assertEquals("点了 5 次", text(a, "tap_label"))
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    fun inputSwipeAndPinch() {
        start()
        val a = activity()
        peer.call("ui.input", json("""{"accessibilityId":"name_input","text":"Ann"}"""))
        // append adds to the existing text, so "Ann" plus "ie" gives "Annie".
        peer.call("ui.input", json("""{"accessibilityId":"name_input","text":"ie","append":true}"""))
        assertEquals("Annie", (a.byId("name_input") as EditText).text.toString())
        assertEquals("1000", peer.invoke("ui.input", json("""{"accessibilityId":"name_input"}""")).getString("code"))

        val rows = a.byId("rows") as ScrollView
        val rowsRef = peer.call("ui.find", json("""{"accessibilityId":"rows"}""")).getJSONArray("candidates").getJSONObject(0).getString("ref")
        // The 300 step after the swipe gives the scroll time to move before scrollY is checked.
        peer.call("ui.swipe", JSONObject().put("ref", rowsRef).put("direction", "up").put("distance", 120))
        Tester.step(300)
        assertTrue(rows.scrollY > 0)
        assertEquals("1000", peer.invoke("ui.swipe", json("""{"direction":"sideways"}""")).getString("code"))

        // 页面自己的一块能捏合的区域
        var scaled = 1f
        // The full-size view multiplies scaled by each scale factor it sees. onTouchEvent always
        // returns true so that Android keeps sending it the rest of the gesture after the first
        // event.
        val zoom = object : View(a) {
            val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(d: ScaleGestureDetector): Boolean { scaled *= d.scaleFactor; return true }
            })
            override fun onTouchEvent(e: MotionEvent) = detector.onTouchEvent(e).let { true }
        }
        a.addContentView(zoom, ViewGroup.LayoutParams(-1, -1))
        Tester.step(100)
        val pinch = peer.call("ui.pinch", json("""{"scale":0.5}"""))
        assertEquals(0.5, pinch.getDouble("scale"), 0.0)
        // The check allows any clear shrink below 0.95 rather than exactly 0.5.
        assertTrue("scaled=$scaled", scaled < 0.95f)
        // A scale of 1 would be no pinch at all, so it is rejected with 1000.
        assertEquals("1000", peer.invoke("ui.pinch", json("""{"scale":1}""")).getString("code"))
    }

    @Test
    fun screenShotIsAJpegOfTheWindow() {
        start()
        val a = activity()
        val shot = peer.call("screen.shot")
        assertEquals("jpeg", shot.getString("format"))
        val bytes = Base64.decode(shot.getString("base64"), Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Matching the decor view's width and height shows the JPEG covers the whole window at one
        // pixel per pixel.
        assertEquals(a.window.decorView.width, bmp.width)
        assertEquals(a.window.decorView.height, bmp.height)
    }
}
