/*
 * Runs the example app headless under Robolectric by having main invoke a single JUnit method.
 * main copies the command-line flags into system properties, and JUnitCore then runs run(). run()
 * sets up ExampleActivity, reads stdin on a daemon thread into a queue, and advances the main
 * looper in 16 ms wall-clock steps until input closes and the queue drains, or the deadline
 * passes. Each "feedback <text>" line makes Tester submit feedback anchored on the tap button.
 * HostApplication installs a wall-clock time supplier for ShadowLog before the app starts.
 */
package com.landerex.telepath.example

import android.view.View
import com.landerex.telepath.Telepath
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * 示例 App 的启动器：Robolectric 充当宿主，把 ExampleActivity 拉到 resumed 并可见，
 * 然后按墙钟节奏推着主 Looper 跑，直到标准输入关闭或 `--seconds` 到点。不是测试。
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = HostApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    @Test
    fun run() {
        // A value of 0 means no time limit; the deadline then becomes Long.MAX_VALUE.
        val seconds = System.getProperty("telepath.seconds", "0").toLong()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        println("示例 App 已在运行（ExampleActivity 已显示）；输入 feedback <文字> 代测试员提交一条反馈，关闭标准输入结束")
        val lines = LinkedBlockingQueue<String>()
        val inputOpen = AtomicBoolean(true)
        // Reading stdin blocks, so it happens on a daemon thread while the main loop only polls
        // the queue and keeps pumping the looper; inputOpen turns false at end of input.
        Thread {
            generateSequence { readlnOrNull() }.forEach { lines.put(it) }
            inputOpen.set(false)
        }.apply { isDaemon = true }.start()
        val deadline = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        // The loop goes on while input is open or lines are still queued, so lines typed just
        // before end of input are still handled; with --seconds 30 the deadline is now plus 30000
        // ms.
        while ((inputOpen.get() || lines.isNotEmpty()) && System.currentTimeMillis() < deadline) {
            val line = lines.poll()?.trim()
            if (line != null && line.startsWith("feedback ")) {
                // 长按悬浮球、在画面上点「点我」按钮、写下文字、提交
                val button = Tester.descendants(activity.window.decorView, View::class.java)
                    .first { it.contentDescription == "tap_button" }
                println(Tester.submitFeedback(line.removePrefix("feedback ").trim(), button))
            }
            Tester.step(STEP_MS)
        }
        // The extra step after stop lets tasks posted during shutdown run.
        Telepath.stop()
        Tester.step()
    }

    companion object {
        private const val STEP_MS = 16L

        @JvmStatic
        fun main(args: Array<String>) {
            for (name in listOf("key", "url", "fetch", "seconds")) {
                // Each flag takes the following argument as its value, so "--seconds 30" sets
                // telepath.seconds to "30"; a flag that is absent is skipped.
                args.indexOf("--$name").takeIf { it >= 0 }?.let { System.setProperty("telepath.$name", args[it + 1]) }
            }
            System.getenv("TELEPATH_LOG_FILE")?.let {
                File(it).parentFile?.mkdirs()
                // Robolectric logging is sent to the file named by TELEPATH_LOG_FILE, and that
                // file's parent directories are created first.
                System.setProperty("robolectric.logging", it)
            }
            val result = JUnitCore.runClasses(ExampleHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit code is 1 when run() failed, after each failure's trace has been printed to
            // stderr.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/** 示例 App 本身，只在它启动前让宿主日志带上墙钟时间（stubs/logcat 读这个文件）。 */
class HostApplication : ExampleApplication() {
    override fun onCreate() {
        // The time supplier is set before super.onCreate, so log lines written during
        // Telepath.start already carry wall-clock times.
        val clock = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
        ShadowLog.setTimeSupplier { clock.format(Date()) }
        super.onCreate()
    }
}
