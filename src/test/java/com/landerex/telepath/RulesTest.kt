/*
 * Checks the rules that the link and commands build on. Most tests call EnvelopeCodec,
 * ChunkAssembler, Distribution, TelepathConfig.resolve and FeedbackChannel directly, with no
 * connection involved. FeedbackChannel gets a fake sender and timer, so the test controls when
 * timeouts fire. The capture and replay tests instead start the SDK, send traffic through
 * ExampleApplication.http or HttpURLConnection to a MockWebServer, and read the records back with
 * net.list, net.detail and net.replay.
 */
package com.landerex.telepath

import com.landerex.telepath.core.ChunkAssembler
import com.landerex.telepath.core.Distribution
import com.landerex.telepath.core.Distribution.Channel
import com.landerex.telepath.core.Envelope
import com.landerex.telepath.core.EnvelopeCodec
import com.landerex.telepath.core.ErrCode
import com.landerex.telepath.core.FeedbackChannel
import com.landerex.telepath.example.ExampleApplication
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.BufferedSink
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 各个任务所依赖的规则：编解码、分包重组、分发判定、配置解析、反馈通道、抓包、重放。 */
class RulesTest : TelepathTest() {
    @Test
    fun envelopeCodecParsesEncodesAndSplitsAtTheBoundaries() {
        // Without cmd, without type, or without valid JSON, parse yields null instead of throwing.
        assertNull(EnvelopeCodec.parse("""{"type":1}"""))
        assertNull(EnvelopeCodec.parse("""{"cmd":"agent.invoke"}"""))
        assertNull(EnvelopeCodec.parse("not json"))
        // An explicit null code is treated as absent, and encode on the next lines omits unset
        // fields.
        val env = EnvelopeCodec.parse("""{"cmd":"x","type":2,"code":null,"remoteid":"r"}""")!!
        assertEquals(Envelope("x", 2, remoteid = "r"), env)
        assertEquals("""{"cmd":"x","type":2,"remoteid":"r"}""", EnvelopeCodec.encode(env))

        val exact = Envelope("x", 1, data = "abcd")
        // A limit equal to the data length, here 4 for "abcd", leaves a single frame, while a
        // limit of 3 gives "abc" and "d".
        assertEquals(1, EnvelopeCodec.split(exact, 4).size)
        val parts = EnvelopeCodec.split(exact, 3).map { JSONObject(it) }
        assertEquals(listOf("abc", "d"), parts.map { it.getString("data") })
        assertTrue(parts.all { it.getString("packageCount") == "2" && it.getString("packageUUID").startsWith("and-") })
        // 代理对不被切开
        val emoji = EnvelopeCodec.split(Envelope("x", 1, data = "a😀b"), 2).map { JSONObject(it).getString("data") }
        assertEquals(listOf("a", "😀", "b"), emoji)
    }

    @Test
    fun chunkAssemblerJoinsOutOfOrderIgnoresDuplicatesAndExpires() {
        fun part(i: Int, data: String, uuid: String = "u") =
            Envelope("c", 1, data = data, packageUUID = uuid, packageCount = "3", packageIndex = "$i")
        val assembler = ChunkAssembler(timeoutMs = 1_000)
        // Pieces arrive as 2, 0, 0 and then 1. The second index 0 ("X") is ignored, so the result
        // is "ABC".
        assertNull(assembler.feed(part(2, "C"), now = 0))
        assertNull(assembler.feed(part(0, "A"), now = 10))
        assertNull(assembler.feed(part(0, "X"), now = 20))
        assertEquals("ABC", assembler.feed(part(1, "B"), now = 30)!!.data)

        // This assembler uses the default now; after 80 ms the half-built "v" group is past its 50
        // ms timeout.
        val quick = ChunkAssembler(timeoutMs = 50)
        assertNull(quick.feed(part(0, "A", "v")))
        assertNull(quick.feed(part(1, "B", "v")))
        Thread.sleep(80)
        // 过期的半组被扔掉，迟到的最后一片凑不齐
        assertNull(quick.feed(part(2, "C", "v")))
        val plain = Envelope("p", 0, data = "whole")
        // An envelope without packageUUID is returned unchanged.
        assertEquals(plain, assembler.feed(plain))
    }

    @Test
    fun distributionChannelOrderAndVerdict() {
        fun channel(emulator: Boolean, debuggable: Boolean, installer: String?) =
            Distribution.channelFor(Distribution.Evidence(emulator, debuggable, installer))
        // Emulator wins over debuggable, debuggable wins over installer, and only the Play Store
        // package maps to PLAY; an empty installer is UNKNOWN and any other installer is SIDELOAD.
        assertEquals(Channel.SIMULATOR, channel(true, true, "com.android.vending"))
        assertEquals(Channel.DEVELOPMENT, channel(false, true, "com.android.vending"))
        assertEquals(Channel.PLAY, channel(false, false, "com.android.vending"))
        assertEquals(Channel.UNKNOWN, channel(false, false, ""))
        assertEquals(Channel.SIDELOAD, channel(false, false, "com.example.store"))
        // PLAY is allowed only when the second argument is true, while UNKNOWN is allowed but
        // comes with a reason.
        assertFalse(Distribution.verdictFor(Channel.PLAY, false).allowed)
        assertTrue(Distribution.verdictFor(Channel.PLAY, true).allowed)
        val unknown = Distribution.verdictFor(Channel.UNKNOWN, false)
        assertTrue(unknown.allowed && unknown.reason != null)
    }

    @Test
    fun configResolvePrefersArgumentsThenMetaDataThenTheDefaultUrl() {
        meta("com.landerex.WORKSPACE_KEY" to "tlp_meta")
        // A blank key argument falls back to the meta-data key, and a null URL falls back to the
        // built-in default.
        val fromMeta = TelepathConfig.resolve(app, " ", null)!!
        assertEquals("tlp_meta" to "wss://landerex.com/ws", fromMeta.workspaceKey to fromMeta.serverUrl)
        val given = TelepathConfig.resolve(app, "tlp_arg", "ws://h/ws")!!
        assertEquals("tlp_arg" to "ws://h/ws", given.workspaceKey to given.serverUrl)
        meta()
        // With meta-data cleared and no key given, resolve returns null even though a URL is
        // present.
        assertNull(TelepathConfig.resolve(app, null, "ws://h/ws"))
    }

    @Test
    fun feedbackChannelPairsInOrderTimesOutAndFailsInFlight() {
        val wire = ArrayList<Envelope>()
        val timers = ArrayList<() -> Unit>()
        var connected = true
        // The sender records each envelope and reports the connected flag; delayed blocks are only
        // stored, so timeouts fire when the test runs timers, while zero-delay blocks run at once.
        val channel = FeedbackChannel({ wire.add(it); connected }) { delay, block -> if (delay > 0) timers.add(block) else block() }
        val got = ArrayList<String>()
        channel.submit(JSONObject()) { id, code, _ -> got.add("1:$id:$code") }
        channel.submit(JSONObject()) { id, code, _ -> got.add("2:$id:$code") }
        // Replies are matched to submissions in order: success gives the id with a null code, and
        // the failure gives a null id with "1500".
        channel.onPlat(Envelope("agent.feedback", 0, data = """{"id":"a"}""", code = "0"))
        channel.onPlat(Envelope("agent.feedback", 0, code = "1500", error = "no"))
        assertEquals(listOf("1:a:null", "2:null:1500"), got)

        channel.reply("a", "t", false) { code, _ -> got.add("reply:$code") }
        // Firing the stored timer fails the pending reply with UNAVAILABLE, and the late
        // agent.feedbackReply then has no caller, so got stays at three entries.
        timers.forEach { it() }
        assertEquals("reply:${ErrCode.UNAVAILABLE}", got.last())
        channel.onPlat(Envelope("agent.feedbackReply", 0, code = "0"))   // 超时后的迟到应答无人认领
        assertEquals(3, got.size)

        channel.fetchMine((1..60).map { "id$it" }) { items, code, _ -> got.add("mine:${items?.length()}:$code") }
        // Sixty ids are requested, but the request carries only 50.
        assertEquals(50, EnvelopeCodec.decodeData(wire.last())!!.getJSONArray("ids").length())
        // The open fetchMine call is failed with null items and UNAVAILABLE.
        channel.failAllInFlight("断了")
        assertEquals("mine:null:${ErrCode.UNAVAILABLE}", got.last())

        wire.clear()
        channel.fetchMine(emptyList()) { items, _, _ -> got.add("empty:${items?.length()}") }
        connected = false
        channel.submit(JSONObject()) { _, code, _ -> got.add("offline:$code") }
        assertEquals(listOf("empty:0", "offline:${ErrCode.UNAVAILABLE}"), got.takeLast(2))
        // The empty fetchMine answers locally with zero items and sends nothing; the single
        // envelope is the offline submit, which was handed to the sender, got false back, and
        // failed with UNAVAILABLE.
        assertEquals(1, wire.size)
    }

    @Test
    fun captureHandsTheHostItsResponsesAndMarksWhatItCut() {
        start()
        val site = MockWebServer()
        // A chunked body without Content-Length, 300,000 characters sent in 8192-byte chunks.
        site.enqueue(MockResponse().setChunkedBody("x".repeat(300_000), 8192))
        // Forty-five bytes sent at 9 bytes per second take about five seconds, so the two-second
        // bound below shows the response was handed back before the stream was read.
        site.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody("data: 1\n\n".repeat(5)).throttleBody(9, 1, TimeUnit.SECONDS))
        site.enqueue(MockResponse().setBody("ok"))
        site.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            // 没声明长度的大正文：宿主拿到全部，记录标明截断
            ExampleApplication.http.newCall(Request.Builder().url(site.url("/chunked")).build()).execute().use {
                assertEquals(300_000, it.body!!.string().length)
            }
            val id = peer.call("net.list", json("""{"urlContains":"chunked"}""")).getJSONArray("records").getJSONObject(0).getString("id")
            // The host still got all 300,000 characters, yet the captured record is marked as
            // truncated.
            assertTrue(peer.call("net.detail", JSONObject().put("id", id)).optBoolean("rspBodyCaptureTruncated"))
            // 事件流：响应马上交回宿主，不等流读完
            val t0 = System.nanoTime()
            ExampleApplication.http.newCall(Request.Builder().url(site.url("/events")).build()).execute().use {
                assertTrue((System.nanoTime() - t0) / 1_000_000 < 2_000)
            }
            // 指定代理的 HttpURLConnection 也照常连上
            val conn = URL(site.url("/proxied").toString()).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            assertEquals(200, conn.responseCode)
            conn.disconnect()
        } finally {
            site.shutdown()
        }
    }

    @Test
    fun replayNeedsTheWholeRequestBody() {
        start()
        // A one-shot body can be written only once, so the capture holds it while a replay cannot
        // resend it by itself.
        val oneShot = object : RequestBody() {
            override fun contentType() = "text/plain".toMediaType()
            override fun isOneShot() = true
            override fun writeTo(sink: BufferedSink) { sink.writeUtf8("secret") }
        }
        // This hits Peer's own server, which answers plain requests with "pong".
        val url = peer.server.url("/replay-job").toString()
        ExampleApplication.http.newCall(Request.Builder().url(url).post(oneShot).build()).execute().close()
        val id = peer.call("net.list", json("""{"urlContains":"replay-job"}""")).getJSONArray("records").getJSONObject(0).getString("id")
        // A replay without a body is answered with 1503, while the one after it succeeds by
        // supplying a replacement body.
        assertEquals("1503", peer.invoke("net.replay", JSONObject().put("id", id)).getString("code"))
        assertEquals(200, peer.call("net.replay", JSONObject().put("id", id).put("body", "again")).getInt("status"))
        // The filter skips the WebSocket upgrade request; the two bodies are the original "secret"
        // and the replayed "again", so the refused replay sent nothing.
        val bodies = generateSequence { peer.server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS) }
            .filter { it.path == "/replay-job" }.take(2).map { it.body.readUtf8() }.toList()
        assertEquals(listOf("secret", "again"), bodies)
        // An id that matches no record is answered with 1000.
        assertEquals("1000", peer.invoke("net.replay", json("""{"id":"n0"}""")).getString("code"))
    }
}
