package com.landerex.telepath.internal

import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * `log.recent`.
 *
 * Backend: spawn `logcat -d -v threadtime --pid=$myPid` as a child process and
 * collect its output (stderr merged into stdout).
 *   - **`threadtime` format** gives a stable column prefix:
 *     `MM-DD HH:MM:SS.mmm  pid  tid Level Tag: msg`. Each entry keeps the
 *     timestamp and `Level/` followed by the rest of the line.
 *   - **`-d` dumps and exits** — no streaming.
 *   - **`droppedNote`:** Android can't see the logcat ring buffer's drop counter,
 *     so a fixed note is returned instead.
 *   - **Filter order: since → contains → limit.** `total` counts entries that
 *     pass the since/contains filters.
 */
internal object LogReader {

    class Unavailable(val reason: String) : Exception(reason)

    class Entry(val ts: Long, val msg: String)

    /** threadtime line: timestamp, pid, tid, one-char level, rest of the line. */
    private val LINE = Regex("""^(\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3})\s+\d+\s+\d+\s+([A-Z])\s+(.*)$""")

    /**
     * @param limit   最多返回 N 条（从尾部取，时间序）
     * @param contains msg 子串过滤（null 或空则不过滤）
     * @param caseSensitive 是否区分大小写
     * @param sinceMs  毫秒时间戳，只保留 ts >= sinceMs 的条目
     */
    fun read(limit: Int, contains: String?, caseSensitive: Boolean, sinceMs: Long?): JSONObject {
        val lines = dump()
        val entries = ArrayList<Entry>(lines.size)
        // Continuation lines seen before any parsed line keep ts 0, so any positive sinceMs drops
        // them.
        var lastKnownTs = 0L
        for (line in lines) {
            val m = LINE.find(line)
            if (m != null) {
                lastKnownTs = parseTimestamp(m.groupValues[1])
                // msg keeps the level and the rest of the line. Level E with "MyTag: boom" becomes
                // "E/MyTag: boom".
                entries.add(Entry(lastKnownTs, m.groupValues[2] + "/" + m.groupValues[3]))
                continue
            }
            // Lines without the threadtime prefix (e.g. stack trace continuations)
            // inherit the last parsed timestamp.
            if (line.isNotBlank()) entries.add(Entry(lastKnownTs, line))
        }
        var filtered = entries.asSequence()
        if (sinceMs != null) filtered = filtered.filter { it.ts >= sinceMs }
        if (!contains.isNullOrEmpty()) {
            filtered = if (caseSensitive) filtered.filter { contains in it.msg }
            else filtered.filter { it.msg.contains(contains, ignoreCase = true) }
        }
        val list = filtered.toList()
        // total is counted before the limit. With 500 matches and limit 100, the newest 100 are
        // returned and total is 500. A negative limit makes takeLast throw
        // IllegalArgumentException.
        val total = list.size
        val tailed = list.takeLast(limit)

        val entriesJson = JSONArray()
        for (e in tailed) {
            entriesJson.put(JSONObject().put("ts", e.ts).put("msg", e.msg))
        }
        return JSONObject()
            .put("entries", entriesJson)
            .put("total", total)
            .put("droppedNote", "Android 端拿不到 logcat 环形缓冲的丢弃计数；本响应不代表一行未丢")
    }

    /** Spawn `logcat -d -v threadtime --pid=<myPid>`, 收 stdout/stderr 全行 + 断言 exit==0. */
    private fun dump(): List<String> {
        try {
            val pid = android.os.Process.myPid()
            // Merged stderr lands in lines, so error text appears in the failure snippet.
            val proc = ProcessBuilder("logcat", "-d", "-v", "threadtime", "--pid=$pid")
                .redirectErrorStream(true)
                .start()
            val lines = ArrayList<String>()
            // Output is drained to EOF before waiting, so the child never blocks on a full pipe.
            BufferedReader(InputStreamReader(proc.inputStream)).use { br ->
                br.forEachLine { lines.add(it) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                proc.waitFor(5, TimeUnit.SECONDS)
            } else {
                // API < 26 没有 waitFor(timeout, unit)，只能不限时等待
                proc.waitFor()
            }
            // A process still running after the 5 s wait throws here and is reported as code -1.
            val code = try { proc.exitValue() } catch (e: IllegalThreadStateException) { -1 }
            proc.destroy()
            if (code != 0) {
                // The first three output lines, joined with " / " and cut to 200 chars.
                val tail = lines.take(3).joinToString(" / ").take(200)
                throw Unavailable(
                    "logcat 读取失败（退出码 $code）：可能被系统策略限制，本次拿不到日志" +
                    (if (tail.isNotEmpty()) "。输出片段：$tail" else "")
                )
            }
            return lines
        } catch (e: Unavailable) {
            throw e
        } catch (t: Throwable) {
            throw Unavailable("logcat 读取失败：${t.message ?: t.javaClass.simpleName}")
        }
    }

    /** Parse `MM-DD HH:MM:SS.mmm` to epoch-ms using the current year; 0 on failure. */
    fun parseTimestamp(raw: String): Long {
        return try {
            // threadtime carries no year, so the current year is prepended. Parsing uses the
            // device's default time zone.
            val year = Calendar.getInstance().get(Calendar.YEAR)
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            sdf.parse("$year-$raw")?.time ?: 0L
        } catch (e: Throwable) {
            0L
        }
    }
}
