package com.landerex.telepath.internal

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 实时日志流：起一个 `logcat -v threadtime -T 1 --pid=自己` 子进程流式拉日志（只要本进程），
 * 逐行把（时间戳, 「级别/消息」）交给回调；匹配不上格式的行沿用上一条时间戳原样交出。
 *
 * `-T 1` 让它只从最近一条开始输出。线程安全：start/stop 同步。
 */
class LogStream(private val onLine: (ts: Long, text: String) -> Unit) {

    @Volatile private var process: Process? = null
    @Volatile private var running = false
    private var thread: Thread? = null

    private val LINE = Regex("""^(\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3})\s+\d+\s+\d+\s+([A-Z])\s+(.*)$""")

    fun isRunning(): Boolean = running

    /** 起流。已在跑就直接返回 true。返回是否成功启动。 */
    @Synchronized
    fun start(): Boolean {
        if (running) return true
        return try {
            val pid = android.os.Process.myPid()
            // --pid limits output to this process and -T 1 starts at the most recent line instead
            // of replaying the buffer. Merged stderr means logcat's own error text arrives as
            // unmatched lines.
            val p = ProcessBuilder("logcat", "-v", "threadtime", "-T", "1", "--pid=$pid")
                .redirectErrorStream(true).start()
            process = p
            // Set before the thread starts, otherwise pump's loop would see false and exit at
            // once.
            running = true
            thread = Thread({ pump(p) }, "telepath-logstream").apply { isDaemon = true; start() }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "日志流启动失败：${t.message}")
            running = false
            false
        }
    }

    @Synchronized
    fun stop() {
        running = false
        try { process?.destroy() } catch (_: Throwable) {}
        process = null
        thread = null
    }

    private fun pump(p: Process) {
        try {
            BufferedReader(InputStreamReader(p.inputStream)).use { r ->
                var lastTs = 0L
                // stop() clears the flag and destroys logcat, which ends readLine with null or an
                // exception. The exception is not logged then because running is already false.
                while (running) {
                    val line = r.readLine() ?: break
                    if (line.isBlank()) continue
                    val m = LINE.find(line)
                    if (m != null) {
                        val ts = LogReader.parseTimestamp(m.groupValues[1])
                        lastTs = ts
                        onLine(ts, "${m.groupValues[2]}/${m.groupValues[3]}")
                    } else {
                        // 续行（多行异常）：归到上一条时间戳
                        onLine(lastTs, line)
                    }
                }
            }
        } catch (t: Throwable) {
            if (running) Log.w(TAG, "日志流读取中断：${t.message}")
        } finally {
            // Also covers logcat exiting by itself, so isRunning turns false and a later start()
            // can spawn a new process. A pump left over from before a stop()/start() leaves the
            // flag to the new stream.
            synchronized(this) { if (process === p) running = false }
        }
    }

    private companion object { const val TAG = "Telepath" }
}
