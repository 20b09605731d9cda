/*
 * Records uncaught Java/Kotlin exceptions to JSON files and lists or shows them with the system's
 * historical process exit reasons. setArmed saves the armed flag, then installs or removes a
 * default handler. installIfArmed restores that handler on a cold start from the saved flag. The
 * handler writes one file per crash and then hands the throwable to the handler it replaced. list
 * and detail read those files first, and on API 30+ fall back to ApplicationExitInfo entries,
 * which carry no stack.
 */
package com.landerex.telepath.internal

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * 崩溃记录 + 崩溃列表 + 崩溃详情。
 *
 * 默认 `UncaughtExceptionHandler` 是进程级的**唯一全局单例**，只能换成一个 + 把原有的链回去。
 * 三条约束：
 *  1. 记录时吞掉自身异常——绝不能让记录旁路变成第二个崩溃源；
 *  2. 原有 handler **必须链回去**，宿主自己的上报照常走；没有原 handler 则终止本进程；
 *  3. 写文件用 `writeText` 同步直写（整段字符串一次落盘）。
 * 覆盖边界：只捕获 **Java/Kotlin 层未捕获异常**；native 崩溃不由本层捕获，只能由 API 30+ 的
 * `ApplicationExitInfo` 在 list/detail 里给出上次退出**原因**（没有堆栈）。
 * 本层默认**不装**：由 `crash.record {enabled:true}` 按需武装、持久，冷启动经 [installIfArmed] 装回；
 * 关闭即解除。
 */
internal object CrashRecorder {
  private const val TAG = "Telepath"
  /**
   * Private SharedPreferences file that holds the armed flag; isArmed and setArmed both read and
   * write it under KEY_ARMED.
   */
  private const val PREFS = "telepath_agent"
  private const val KEY_ARMED = "crashMonitoring"
  /**
   * Subdirectory of filesDir, created on demand by dir(), where each crash becomes one <id>.json
   * file.
   */
  private const val DIR = "telepath-crashes"

  // setArmed/install/uninstall 用对象锁互斥，避免开/关竞态让持久标志与实际安装状态不一致。
  @Volatile private var installed = false
  /**
   * Default handler captured at install time and restored as-is by uninstall; the installed lambda
   * reads it when it runs, not when it is created.
   */
  @Volatile private var previous: Thread.UncaughtExceptionHandler? = null

  fun isArmed(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ARMED, false)

  @Synchronized fun setArmed(context: Context, enabled: Boolean) {
    // commit 同步落盘：武装标志必须在 setArmed 返回前就持久，
    // 否则返回后立刻杀进程时，重启读不到新值。
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ARMED, enabled).commit()
    // The flag is committed before install or uninstall runs, so it is already saved whatever the
    // handler step does.
    if (enabled) install(context) else uninstall()
  }

  /** 冷启动装回：标志持久为开才装。 */
  @Synchronized fun installIfArmed(context: Context) {
    if (isArmed(context)) install(context)
  }

  @Synchronized private fun install(context: Context) {
    // Without this guard a second install would capture this object's own handler as previous, and
    // delegation would call itself.
    if (installed) return
    // The handler keeps the application context rather than the caller's context for as long as it
    // stays installed.
    val app = context.applicationContext
    previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      // 记录：自身异常就地吞掉，完事必委派。
      runCatching { record(app, thread, throwable) }
      // 委派原 handler → 宿主照常走它自己的上报。无原 handler 则终止本进程，
      // 绝不回到"带着崩溃状态继续活"。
      val prev = previous
      if (prev != null) prev.uncaughtException(thread, throwable)
      else android.os.Process.killProcess(android.os.Process.myPid())
    }
    installed = true
    Log.i(TAG, "崩溃记录已武装（宿主原有 handler 已保留并会被链回）")
  }

  @Synchronized private fun uninstall() {
    if (!installed) return
    // 旧值原样还回。宿主在武装期**之后**才安装的 handler 会被旧值盖掉。
    Thread.setDefaultUncaughtExceptionHandler(previous)
    installed = false
    Log.i(TAG, "崩溃记录已解除")
  }

  // region 落盘

  private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

  private fun record(context: Context, thread: Thread, t: Throwable) {
    // The millisecond prefix "c" keeps these ids apart from the "x" ids of exit-info entries; two
    // crashes in the same millisecond share one file name, and the later write replaces the
    // earlier.
    val id = "c" + System.currentTimeMillis()
    val rec =
        JSONObject().put("id", id).put("ts", System.currentTimeMillis())
            .put("type", t.javaClass.name).put("reason", t.message ?: t.javaClass.simpleName)
            .put("thread", thread.name).put("source", "uncaughtExceptionHandler")
            .put("stack", JSONArray(Log.getStackTraceString(t).lines().take(200)))
    File(dir(context), "$id.json").writeText(rec.toString())
  }

  // endregion

  // region list / detail

  fun list(context: Context, limit: Int): JSONObject {
    val armed = isArmed(context)
    // A missing directory yields an empty array; files that cannot be read or parsed as JSON are
    // skipped silently.
    val own = (dir(context).listFiles() ?: emptyArray())
      .sortedByDescending { it.lastModified() }
      .mapNotNull { f -> runCatching { JSONObject(f.readText()) }.getOrNull() }
    // Own records come first, newest by modification time, then exit infos, so the limit cuts exit
    // infos first: with 3 files, 4 exit infos and limit 5, the output is 3 own plus 2 exit infos.
    val records = (own + exitInfos(context))
    val arr = JSONArray()
    for (r in records.take(limit)) {
      arr.put(
          JSONObject().put("id", r.optString("id")).put("ts", r.optLong("ts"))
              .put("type", r.optString("type")).put("reason", r.optString("reason"))
              .put("source", r.optString("source"))
      )
    }
    // total counts every record before the limit, so in that example it is 7 while records holds
    // 5.
    val result = JSONObject().put("records", arr).put("total", records.size).put("monitoring", armed)
    if (!armed) {
      // 未武装时带告警：空列表不等于"没崩过"。
      result.put(
          "note",
          "崩溃记录未武装：Java/Kotlin 崩溃的**堆栈**不会被捕获（用 crash.record {enabled:true} 打开）。" +
            "列表里仍可能有 ApplicationExitInfo 给出的上次退出原因，但那些**没有堆栈**——" +
            "实测确认系统对 Java 崩溃的 traceInputStream 返回 null。空列表不等于没崩过",
      )
    } else {
      result.put(
          "coverageNote",
          "覆盖边界：本 SDK 捕获 Java/Kotlin 未捕获异常（含完整堆栈）；**native 崩溃不由本 SDK 捕获**" +
            "（装 signal handler 有实际概率让宿主已装的崩溃上报静默失效），只能由 ApplicationExitInfo 给出" +
            "「上次是 native 崩的」这一事实，没有堆栈",
      )
    }
    return result
  }

  /** @return 详情 JSON；不存在或读取失败返回 null。 */
  fun detail(context: Context, id: String): JSONObject? {
    val base = dir(context)
    val f = File(base, "$id.json")
    // If the id contains path parts that resolve outside the crash directory, the canonical parent
    // differs and the file is not read; the lookup then falls to exit infos.
    val inside = runCatching { f.canonicalFile.parentFile == base.canonicalFile }.getOrDefault(false)
    if (inside && f.isFile) return runCatching { JSONObject(f.readText()) }.getOrNull()
    // ApplicationExitInfo 条目的 id 是 x+退出时间戳
    return exitInfos(context).firstOrNull { it.optString("id") == id }
  }

  /** API 30+ 的 ApplicationExitInfo：native 崩溃与未被本层接住的死亡也能看见（事后、原因级）。 */
  private fun exitInfos(context: Context): List<JSONObject> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return emptyList()
    // Asks for at most 30 exit records for this package; any failure gives an empty list.
    val list = runCatching { am.getHistoricalProcessExitReasons(context.packageName, 0, 30) }.getOrNull()
      ?: return emptyList()
    return list
      .filter { it.reason in INTERESTING }
      .map { info ->
        val obj =
            JSONObject().put("id", "x" + info.timestamp).put("ts", info.timestamp)
                .put("type", reasonName(info.reason))
                .put("reason", info.description ?: reasonName(info.reason))
                .put("source", "ApplicationExitInfo").put("status", info.status)
                .put("pssKb", info.pss).put("rssKb", info.rss)
        // Java/Kotlin 崩溃**不**通过 traceInputStream 返回堆栈——实测系统对该类退出返回 null。
        // 有 trace 时才带堆栈，否则附说明。
        val trace = runCatching { info.traceInputStream?.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
        // A system trace is capped at 300 lines.
        if (trace != null) obj.put("stack", JSONArray(trace.lines().take(300)))
        else
          obj.put(
              "stackNote",
              "系统未提供 trace（实测：Java 崩溃恒为 null）。要拿 Java 堆栈请用 crash.record " +
                "{enabled:true} 武装本 SDK 的 handler",
          )
        obj
      }
  }

  private fun reasonName(r: Int): String =
    when (r) {
      // Maps the kept exit reasons to labels; any other code becomes "Other(" plus its number.
      ApplicationExitInfo.REASON_CRASH -> "CrashJava"
      ApplicationExitInfo.REASON_CRASH_NATIVE -> "CrashNative"
      ApplicationExitInfo.REASON_ANR -> "ANR"
      ApplicationExitInfo.REASON_LOW_MEMORY -> "LowMemory"
      ApplicationExitInfo.REASON_SIGNALED -> "Signaled"
      else -> "Other($r)"
    }
  // 其余退出原因是常规或用户行为，不是"错误记录"——不计入。
  private val INTERESTING =
    setOf(
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR,
        ApplicationExitInfo.REASON_LOW_MEMORY,
        ApplicationExitInfo.REASON_SIGNALED,
    )

  // endregion
}
