/*
 * Covers the link itself: how the SDK reacts to refused upgrades, chunking in both directions, the
 * reply codes of agent.invoke, and the "being debugged" flag on the floating ball. Setting
 * refuseWith makes Peer's dispatcher answer every request with that HTTP status instead of
 * upgrading. Reassembled frames are read from peer.frames and raw pieces from peer.raw.
 */
package com.landerex.telepath

import com.landerex.telepath.example.Tester
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** L1–L4：连接、分包、invoke 规则、「正在被调试」。 */
class LinkTest : TelepathTest() {
    @Test
    fun refusedKeyStopsRetryingWhileOtherFailuresReconnect() {
        // Every upgrade request to this Peer gets a 503, and a second request within five seconds
        // shows the SDK keeps retrying.
        peer.refuseWith = 503
        Telepath.start(app, config())
        assertNotNull(peer.server.takeRequest(5, TimeUnit.SECONDS))
        assertNotNull("503 之后应当重连", peer.server.takeRequest(5, TimeUnit.SECONDS))

        // Stops the retry loop against the first Peer before connecting to a second one.
        Telepath.stop()
        // This Peer answers 401; after the first attempt, no further request may arrive within two
        // seconds.
        val refused = Peer().apply { refuseWith = 401 }
        try {
            Telepath.start(app, TelepathConfig(refused.url, "tlp_wrong"))
            assertNotNull(refused.server.takeRequest(5, TimeUnit.SECONDS))
            assertNull("401 是终止码，不应再连", refused.server.takeRequest(2, TimeUnit.SECONDS))
        } finally {
            // tearDown only shuts down the per-test peer, so this extra server is closed here.
            refused.server.shutdown()
        }
    }

    @Test
    fun largeFramesAreSplitAndSplitInvokesJoined() {
        start()
        // Two hundred fifty thousand CJK characters; the assertions below expect the reply to be
        // cut into exactly two pieces.
        val big = "界".repeat(250_000)
        Telepath.registerCommand("demo.big") { p, respond -> respond(JSONObject().put("text", big).put("got", p.optString("v")), null) }
        val reply = peer.call("demo.big")
        assertEquals(big, reply.getString("text"))
        // raw keeps the pieces as they arrived, and only chunked pieces carry packageUUID.
        val pieces = peer.raw.filter { it.has("packageUUID") }
        assertEquals(listOf("0", "1"), pieces.map { it.getString("packageIndex") })
        assertTrue(pieces.all { it.getString("packageCount") == "2" && it.getString("packageUUID") == pieces[0].getString("packageUUID") })

        // 控制台也会把大 invoke 切开发来：拼回后只回一次
        val data = JSONObject().put("id", "split-1").put("command", "demo.big").put("params", JSONObject().put("v", "x".repeat(300))).toString()
        val half = data.length / 2
        for ((i, part) in listOf(data.substring(0, half), data.substring(half)).withIndex()) {
            peer.socket!!.send(JSONObject().put("cmd", "agent.invoke").put("type", 1).put("data", part)
                .put("packageUUID", "c-1").put("packageCount", "2").put("packageIndex", "$i").toString())
        }
        val joined = peer.await("拼回的 invoke 回执") { it.getJSONObject("body").optString("id") == "split-1" }
        assertEquals("x".repeat(300), joined.getJSONObject("body").getJSONObject("result").getString("got"))
        Tester.step(300)
        // After a further pause there must still be exactly one reply with id split-1, so the
        // joined invoke ran once.
        assertEquals(1, peer.frames.count { it.getJSONObject("body").optString("id") == "split-1" })
    }

    @Test
    fun invokeRules() {
        start()
        Telepath.registerCommand("demo.throws") { _, _ -> throw IllegalStateException("坏了") }
        Telepath.registerCommand("demo.fails") { _, _ -> throw CommandFailure("1409", "冲突") }
        Telepath.registerCommand("demo.twice") { _, respond ->
            respond(JSONObject().put("n", 1), null)
            respond(JSONObject().put("n", 2), null)
        }
        // This invoke carries no id. The count of five replies below (1000, 1404, 1500, 1409 and
        // the first demo.twice reply) leaves no room for it to be answered.
        peer.send("agent.invoke", 1, JSONObject().put("command", "device.time"))
        assertEquals("1000", peer.invoke("").getString("code"))
        assertEquals("1404", peer.invoke("no.such").getString("code"))
        val thrown = peer.invoke("demo.throws")
        assertEquals("1500", thrown.getString("code"))
        // The message of the thrown exception is carried back in the error field.
        assertEquals("坏了", thrown.getString("error"))
        assertEquals("1409", peer.invoke("demo.fails").getString("code"))
        // demo.twice calls respond twice, but the count below shows only the first call reaches
        // the wire.
        assertEquals(1, peer.call("demo.twice").getInt("n"))
        Tester.step(300)
        val replies = peer.frames.filter { it.optString("cmd") == "agent.invoke" }
        assertEquals(5, replies.size)
        assertTrue(replies.all { it.getJSONObject("body").optString("id").isNotEmpty() })
    }

    @Test
    fun watchersFlipPresence() {
        start()
        activity()
        // Polls until the ball view exists and then returns it.
        val ball = Tester.pumpUntil { Tester.ball() }!!
        assertFalse(ball.beingDebugged)
        // A watcher count of 2 sets beingDebugged, and a count of 0 clears it again.
        peer.send("agent.watchers", 0, JSONObject().put("count", 2))
        assertEquals(true, Tester.pumpUntil { ball.beingDebugged.takeIf { it } })
        peer.send("agent.watchers", 0, JSONObject().put("count", 0))
        assertEquals(true, Tester.pumpUntil { (!ball.beingDebugged).takeIf { it } })
        // An incoming invoke sets the flag again even though no watchers are announced.
        peer.invoke("device.time")
        assertEquals(true, Tester.pumpUntil { ball.beingDebugged.takeIf { it } })
    }
}
