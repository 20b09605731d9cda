/*
 * Exercises the host-facing Telepath entry points against the loopback console in Peer. Each test
 * boots the SDK either through TelepathTest.start, which waits for the hello and for the bridge to
 * report connected, or through Telepath.start directly when no connection is expected. Checks then
 * read the WebSocket upgrade request from MockWebServer and the hello frames Peer records. Because
 * peer.hellos() keeps every hello in arrival order, any re-sent hello is awaited by count before
 * its body is inspected.
 */
package com.landerex.telepath

import com.landerex.telepath.example.Tester
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A1–A7：宿主调用的入口。A6（networkInterceptor）走 AppDataCommandsTest 的网络用例。 */
class HostApiTest : TelepathTest() {
    /** 等一会儿，确认没有任何连接进来。 */
    private fun assertNoConnection() {
        // Lets pending SDK work run for 300 ms, then allows another 700 ms for an upgrade request;
        // a null result means the SDK never tried to connect.
        Tester.step(300)
        assertNull(peer.server.takeRequest(700, TimeUnit.MILLISECONDS))
    }

    @Test
    fun startFromArgumentsSaysHello() {
        start()
        val url = peer.server.takeRequest().requestUrl!!
        // The key is the "tlp_test" that start() passes by default, and "2" matches the "ver" that
        // Peer stamps on its own frames.
        assertEquals(listOf("device", "tlp_test", "2"), listOf("role", "key", "v").map { url.queryParameter(it) })
        val hello = peer.hellos().first().getJSONObject("body")
        assertEquals(app.packageName, hello.getJSONObject("app").getString("bundleId"))
        assertEquals("robolectric", hello.getString("model"))
        assertTrue(hello.getJSONArray("capabilities").toString().contains("ui.tap"))
        assertTrue(bridge().isConnected)
    }

    @Test
    fun startFromManifestMetaData() {
        // meta replaces the manifest meta-data, so the argument-less Telepath.start(app) below has
        // to find both the key and the URL there.
        meta("com.landerex.WORKSPACE_KEY" to "tlp_meta", "com.landerex.SERVER_URL" to peer.url)
        start { Telepath.start(app) }
        assertEquals("tlp_meta", peer.server.takeRequest().requestUrl!!.queryParameter("key"))
    }

    @Test
    fun withoutAKeyNothingStarts() {
        // The URL is present but the key is not, and the second call passes a blank key; neither
        // call may reach the server.
        meta("com.landerex.SERVER_URL" to peer.url)
        Telepath.start(app)
        Telepath.start(app, " ", peer.url)
        assertNoConnection()
    }

    @Test
    fun playInstallsAreRefusedUnlessAllowed() {
        // The Robolectric shadow reports the Play Store package as installer, so config() without
        // allowPlayStore must stay offline, while the start below only returns once a hello has
        // arrived.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        Telepath.start(app, config())
        assertNoConnection()
        start(config { allowPlayStore = true })
    }

    @Test
    fun configSwitchesShapeTheSession() {
        start(config { deviceName = "测试机"; allowWrite = false; feedbackEnabled = false })
        assertEquals("测试机", peer.hellos().first().getJSONObject("body").getString("deviceName"))
        activity()
        // With allowWrite off, the tap is answered with code 1403, while the read-only
        // ui.currentVC on the next line still returns "0".
        val write = peer.invoke("ui.tap", json("""{"accessibilityId":"tap_button"}"""))
        assertEquals("1403", write.getString("code"))
        assertEquals("0", peer.invoke("ui.currentVC").getString("code"))
        // feedbackEnabled = false must keep the floating ball off the newly created activity.
        Tester.step(300)
        assertNull(Tester.ball())
    }

    @Test
    fun stopThenStartBuildsAFreshLink() {
        start()
        Telepath.stop()
        Tester.step(300)
        // 停了就不再挂悬浮球
        activity()
        Tester.step(300)
        assertNull(Tester.ball())
        start()
        // Exactly two upgrade requests have reached the server, one for each start, so the stopped
        // link did not reconnect on its own.
        assertEquals(2, peer.server.requestCount)
        assertEquals(2, peer.hellos().size)
        assertEquals("0", peer.invoke("device.time").getString("code"))
        // 桥自己 stop 再 start：命令照常执行，不被停掉的线程池拒绝
        bridge().stop()
        bridge().start()
        peer.await("第三个 hello") { peer.hellos().size == 3 }
        assertEquals("0", peer.invoke("device.time").getString("code"))
    }

    @Test
    fun registeredCommandsAreInvokedAndAnnounced() {
        start()
        // The handler receives the params object and a respond(result, error) callback;
        // registering after the link is up is expected to trigger a fresh hello.
        Telepath.registerCommand("demo.echo") { p, respond -> respond(JSONObject().put("echo", p.getString("v")), null) }
        peer.await("第二个 hello") { peer.hellos().size == 2 }
        assertTrue(peer.hellos()[1].getJSONObject("body").getJSONArray("capabilities").toString().contains("demo.echo"))
        assertEquals("hi", peer.call("demo.echo", json("""{"v":"hi"}""")).getString("echo"))
    }

    @Test
    fun emittedEventsReachTheConsole() {
        start()
        Telepath.emitEvent("order.paid", JSONObject().put("orderId", 7))
        val event = peer.await("agent.event") { it.optString("cmd") == "agent.event" }.getJSONObject("body")
        assertEquals("order.paid", event.getString("event"))
        assertEquals(7, event.getJSONObject("payload").getInt("orderId"))
    }

    @Test
    fun appMetadataIsSanitizedIntoTheNextHello() {
        start()
        // Only "env" should survive: the empty key and the 300-character value are both dropped.
        Telepath.setAppMetadata(mapOf("env" to "staging", "" to "empty key", "long" to "x".repeat(300)))
        peer.await("第二个 hello") { peer.hellos().size == 2 }
        assertEquals("""{"env":"staging"}""", peer.hellos()[1].getJSONObject("body").getJSONObject("appMetadata").toString())
        // Twenty entries are sent and the next hello must carry exactly 16.
        Telepath.setAppMetadata((1..20).associate { "k$it" to "v" })
        peer.await("第三个 hello") { peer.hellos().size == 3 }
        assertEquals(16, peer.hellos()[2].getJSONObject("body").getJSONObject("appMetadata").length())
        // Passing null must remove the appMetadata field from the following hello entirely.
        Telepath.setAppMetadata(null)
        peer.await("第四个 hello") { peer.hellos().size == 4 }
        assertFalse(peer.hellos()[3].getJSONObject("body").has("appMetadata"))
    }
}
