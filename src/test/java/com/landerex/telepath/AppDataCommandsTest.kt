/*
 * Exercises the app, device, perf, crash, SharedPreferences, sandbox, database, log and network
 * commands end to end. Each test starts Telepath against the test peer and sends commands through
 * peer.call, which returns the body, or peer.invoke, whose result carries a code string. Replies
 * are checked against state the test set up directly in the app. Refusals are checked by code:
 * "1000" for bad or unknown parameters, and "1403" for a path above the data directory or a write
 * statement.
 */
package com.landerex.telepath

import android.content.Context
import android.util.Log
import com.landerex.telepath.example.ExampleApplication
import com.landerex.telepath.example.Tester
import java.io.File
import java.util.TimeZone
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** C1–C13：应用、设备、性能、崩溃、数据、日志、网络命令。 */
class AppDataCommandsTest : TelepathTest() {
    @Test
    fun appAndDeviceFacts() {
        // Three manifest metadata entries are set, and only channel is expected back from
        // app.plist; the other two must be absent.
        meta("channel" to "beta", "com.landerex.WORKSPACE_KEY" to "tlp_secret", "other.token" to "tlp_also_secret")
        start()
        val info = peer.call("app.info")
        assertEquals(app.packageName, info.getString("bundleId"))
        assertEquals(app.filesDir.absolutePath, info.getString("documentsPath"))

        val meta = peer.call("app.plist")
        assertEquals("beta", meta.getString("channel"))
        assertFalse(meta.toString(), meta.has("com.landerex.WORKSPACE_KEY") || meta.has("other.token"))

        // device.info is called only after an activity is up.
        activity()
        val device = peer.call("device.info")
        assertEquals("robolectric", device.getString("model"))
        assertTrue(device.getJSONObject("screen").getInt("width") > 0)

        val time = peer.call("device.time")
        assertEquals(TimeZone.getDefault().id, time.getString("timezone"))
        // A minute of drift is allowed between device.time and the test's clock.
        assertTrue(Math.abs(time.getLong("epochMs") - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun perfSnapshotSamples() {
        start()
        activity()
        val perf = peer.call("perf.snapshot")
        assertTrue(perf.toString(), perf.getInt("threadCount") > 1)
        assertTrue(perf.has("javaHeapMB") && perf.has("memMB"))
    }

    @Test
    fun crashesAreRecordedWhileArmed() {
        start()
        // A no-op host handler is installed first, so the test can check that disarming hands
        // control back to it; finally restores the handler that was in place before.
        val host = Thread.UncaughtExceptionHandler { _, _ -> }
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(host)
        try {
            assertTrue(peer.call("crash.record", json("""{"enabled":true}""")).getBoolean("monitoring"))
            // join returns only after the thread has died and its uncaught exception has been
            // handled, so the record exists before crash.list runs.
            Thread { throw IllegalStateException("boom-42") }.apply { start(); join() }
            val list = peer.call("crash.list").getJSONArray("records")
            val rec = (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("reason") == "boom-42" }
            val detail = peer.call("crash.detail", JSONObject().put("id", rec.getString("id")))
            assertEquals("java.lang.IllegalStateException", detail.getString("type"))
            assertTrue(detail.getJSONArray("stack").length() > 1)
            // An id that matches no record makes crash.detail answer 1000.
            assertEquals("1000", peer.invoke("crash.detail", json("""{"id":"c0"}""")).getString("code"))
            assertFalse(peer.call("crash.record", json("""{"enabled":false}""")).getBoolean("monitoring"))
            // After disarming, the default handler is the host's one again.
            assertEquals(host, Thread.getDefaultUncaughtExceptionHandler())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun defaultsReadAndWriteSharedPreferences() {
        start()
        // commit writes synchronously, so the commands see these values.
        app.getSharedPreferences("demo", Context.MODE_PRIVATE).edit().putString("user", "ann").putInt("n", 1).commit()
        val dump = peer.call("defaults.dump", json("""{"file":"demo"}"""))
        assertEquals("ann", dump.getJSONObject("values").getString("user"))
        assertTrue(dump.getJSONArray("availableFiles").toString().contains("demo"))

        // The JSON number 7 and boolean true are stored as int and boolean, which the typed
        // getters below confirm.
        peer.call("defaults.set", json("""{"file":"demo","key":"n","value":7}"""))
        peer.call("defaults.set", json("""{"file":"demo","key":"on","value":true}"""))
        val prefs = app.getSharedPreferences("demo", Context.MODE_PRIVATE)
        assertEquals(7, prefs.getInt("n", 0))
        assertTrue(prefs.getBoolean("on", false))
        assertEquals(7, peer.call("defaults.get", json("""{"file":"demo","key":"n"}""")).getInt("value"))
        assertTrue(peer.call("defaults.delete", json("""{"file":"demo","key":"user"}""")).getBoolean("existed"))
        assertFalse(prefs.contains("user"))
        // defaults.set with only a key, and no file or value, is rejected with 1000.
        assertEquals("1000", peer.invoke("defaults.set", json("""{"key":"x"}""")).getString("code"))
    }

    @Test
    fun sandboxStaysInsideTheDataDir() {
        start()
        File(app.filesDir, "notes.txt").writeText("你好 sandbox")
        val list = peer.call("sandbox.list", json("""{"path":"files"}""")).toString()
        assertTrue(list, list.contains("notes.txt"))
        val read = peer.call("sandbox.read", json("""{"path":"files/notes.txt"}"""))
        assertEquals("你好 sandbox", read.getString("content"))
        assertTrue(peer.call("sandbox.delete", json("""{"path":"files/notes.txt"}""")).getBoolean("deleted"))
        assertFalse(File(app.filesDir, "notes.txt").exists())

        // "files/../.." climbs above the data directory and gets 1403, and an absolute path
        // outside it gets 1000, while the absolute path of filesDir itself is accepted with code
        // "0".
        assertEquals("1403", peer.invoke("sandbox.list", json("""{"path":"files/../.."}""")).getString("code"))
        assertEquals("1000", peer.invoke("sandbox.read", json("""{"path":"/etc/hosts"}""")).getString("code"))
        val absolute = JSONObject().put("path", app.filesDir.absolutePath)
        assertEquals("0", peer.invoke("sandbox.list", absolute).getString("code"))
    }

    @Test
    fun databasesAreFoundAndQueriedReadOnly() {
        start()
        app.openOrCreateDatabase("shop.db", Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE items(id INTEGER PRIMARY KEY, name TEXT)")
            db.execSQL("INSERT INTO items(name) VALUES (?), (?)", arrayOf("apple", "pear"))
        }
        // Database paths are reported relative to the data directory.
        assertEquals("databases/shop.db", peer.call("db.files").getJSONArray("files").getString(0))
        val path = JSONObject().put("path", "databases/shop.db")
        val tables = peer.call("db.tables", path).toString()
        assertTrue(tables, tables.contains("\"name\":\"items\"") && tables.contains("\"rows\":2"))
        // The path object is copied through a JSON round trip because put mutates in place, so
        // each request gets its own parameters.
        val rows = peer.call("db.query", JSONObject(path.toString()).put("sql", "SELECT name FROM items ORDER BY id"))
        assertEquals("""[["apple"],["pear"]]""", rows.getJSONArray("rows").toString())
        // A write statement is refused with 1403, and malformed SQL gets 1000.
        val write = peer.invoke("db.query", JSONObject(path.toString()).put("sql", "DELETE FROM items"))
        assertEquals(write.toString(), "1403", write.getString("code"))
        assertEquals("1000", peer.invoke("db.query", JSONObject(path.toString()).put("sql", "SELEKT")).getString("code"))
    }

    @Test
    fun logsAreReadAndStreamed() {
        start()
        Log.i("LogTest", "marker-recent")
        val recent = peer.call("log.recent", json("""{"contains":"marker-recent"}"""))
        assertEquals("I/LogTest: marker-recent", recent.getJSONArray("entries").getJSONObject(0).getString("msg"))

        assertTrue(peer.call("log.subscribe").getBoolean("subscribed"))
        // The pause gives the log stream time to start before the live marker is written.
        Tester.step(500)
        Log.w("LogTest", "marker-live")
        peer.await("log 事件") {
            it.optString("cmd") == "agent.event" && it.getJSONObject("body").optJSONObject("payload")
                ?.optString("msg")?.contains("marker-live") == true
        }
        assertFalse(peer.call("log.unsubscribe").getBoolean("subscribed"))
    }

    @Test
    fun networkRequestsAreListedDetailedReplayedAndStreamed() {
        start()
        assertTrue(peer.call("net.subscribe").getBoolean("subscribed"))
        val url = peer.server.url("/net-job").toString()
        // The request must go through ExampleApplication.http, the client that carries the
        // interceptor, to be captured.
        ExampleApplication.http.newCall(Request.Builder().url(url).header("X-Demo", "1").build()).execute().use {
            assertEquals("pong /net-job", it.body!!.string())
        }
        // Waiting for the net event confirms that the subscription delivers before the list is
        // read.
        peer.await("net 事件") { it.optString("cmd") == "agent.event" && it.toString().contains("net-job") }
        val records = peer.call("net.list", json("""{"urlContains":"net-job"}""")).getJSONArray("records")
        val rec = records.getJSONObject(0)
        assertEquals(200, rec.getInt("status"))
        val detail = peer.call("net.detail", JSONObject().put("id", rec.getString("id")))
        assertEquals("pong /net-job", detail.getJSONObject("responseBody").getString("text"))
        // Header names come back lower-cased, so X-Demo is read as x-demo.
        assertEquals("1", detail.getJSONObject("requestHeaders").getString("x-demo"))

        val replay = peer.call("net.replay", JSONObject().put("id", rec.getString("id")))
        assertEquals(200, replay.getInt("status"))
        // The replay is the second request for /net-job that the mock server sees, and it still
        // carries the X-Demo header.
        assertEquals("1", peer.server.takeRequestsUntil("/net-job", 2).last().getHeader("X-Demo"))
        assertFalse(peer.call("net.unsubscribe").getBoolean("subscribed"))
    }
}

/**
 * Each request is awaited for up to 5 seconds and other paths are skipped; a timeout yields null,
 * which ends the sequence, and take stops after count matches.
 */
private fun okhttp3.mockwebserver.MockWebServer.takeRequestsUntil(path: String, count: Int) =
    generateSequence { takeRequest(5, java.util.concurrent.TimeUnit.SECONDS) }.filter { it.path == path }.take(count).toList()
