/*
 * Builds JSON replies describing the host app, its manifest meta-data, the device, its clock and a
 * short performance sample. appInfo, appManifest, deviceInfo and deviceTime return a JSONObject
 * synchronously, and use empty strings, JSON null or omitted keys when a lookup fails.
 * perfSnapshot is asynchronous: it records memory and thread figures at once, posts frame sampling
 * through mainHandler, and answers later through a callback wrapped so that it fires at most once.
 */
package com.landerex.telepath.commands

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.core.DeviceIdentity
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.ScreenGeometry
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// 应用与设备信息：appInfo / appManifest / deviceInfo / deviceTime / perfSnapshot。

/**
 * 应用信息：bundleId / name / version / build（versionCode）、沙箱路径（files/cache）、
 * uptimeSec（开机）/ processUptimeSec（进程内）/ pid / installedAt / updatedAt / memory / locale /
 * sdkVersion / distributionChannel / debuggerAttached。
 */
fun appInfo(context: Context): JSONObject {
    val pm = context.packageManager
    // A failed lookup leaves pkg null, so version becomes an empty string and
    // installedAt/updatedAt are left out below.
    val pkg = runCatching { pm.getPackageInfo(context.packageName, 0) }.getOrNull()
    val rt = Runtime.getRuntime()
    return JSONObject().apply {
        put("bundleId", context.packageName)
        put("name", DeviceIdentity.appLabel(context))
        put("version", pkg?.versionName ?: "")
        put("build", DeviceIdentity.versionCode(context)?.toString() ?: "")
        put("sandboxPath", context.filesDir.parent ?: "")
        put("documentsPath", context.filesDir.absolutePath)
        put("cachesPath", context.cacheDir.absolutePath)
        put("uptimeSec", SystemClock.elapsedRealtime() / 1000)                              // 开机时长（含休眠）
        // Subtracting the process start time counts only this process's life; e.g. 90,500 ms now
        // minus 30,000 ms at start gives 60.
        put("processUptimeSec", (SystemClock.elapsedRealtime() - processStartElapsedRealtime()) / 1000) // 进程内
        put("pid", android.os.Process.myPid())
        if (pkg != null) {
            put("installedAt", pkg.firstInstallTime)   // epoch ms
            put("updatedAt", pkg.lastUpdateTime)
        }
        put("memory", memoryInfo(rt))
        put("locale", context.resources.configuration.locales[0].toLanguageTag())
        put("sdkVersion", "3.8.0")            // SDK 版本号
        put("distributionChannel", DeviceIdentity.distributionChannel(context))
        put("debuggerAttached", android.os.Debug.isDebuggerConnected())
    }
}

private fun processStartElapsedRealtime(): Long = android.os.Process.getStartElapsedRealtime()

/**
 * 进程内存：
 *  · footprintBytes / residentBytes：进程 PSS（Debug.getMemoryInfo().totalPss），取不到则不填；
 *  · javaHeap.{usedBytes, capacityBytes, maxBytes}：ART 堆度量（Runtime）。
 */
private fun memoryInfo(rt: Runtime): JSONObject {
    // usedBytes is the reserved heap minus its free part, capacityBytes the heap currently
    // reserved, and maxBytes the ceiling it may grow to.
    val heap = JSONObject().put("usedBytes", rt.totalMemory() - rt.freeMemory())
        .put("capacityBytes", rt.totalMemory()).put("maxBytes", rt.maxMemory())
    val mi = android.os.Debug.MemoryInfo()
    // Debug.getMemoryInfo 抛异常时吞掉，只丢 footprint 两字段
    val pssKb = runCatching {
        android.os.Debug.getMemoryInfo(mi)
        mi.totalPss.toLong()
    }.getOrDefault(0L)
    return JSONObject().apply {
        // A reading of zero, including the fallback, counts as unavailable, so both fields are
        // omitted; totalPss is in KB, hence the ×1024.
        if (pssKb > 0) {
            put("footprintBytes", pssKb * 1024)   // PSS
            put("residentBytes", pssKb * 1024)    // 与 footprintBytes 同值
        }
        put("javaHeap", heap)
    }
}

/**
 * 清单信息：Android 没有 Info.plist，这里列出包的 `<meta-data>` + 身份 + ApplicationInfo 的关键位。
 * 接入凭证（凭证类 key / tlp_ 开头的值）一律脱敏，不进产物。
 */
fun appManifest(context: Context): JSONObject {
    val appInfo = runCatching {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    }.getOrNull()
    return JSONObject().apply {
        val meta = appInfo?.metaData
        if (meta != null) {
            // Keys matched by isCredentialKey and values whose text starts with tlp_ are skipped;
            // a null value is stored as JSON null so the key still appears.
            for (key in meta.keySet()) {
                if (isCredentialKey(key)) continue
                val v = meta.get(key)
                val s = v?.toString()
                if (s != null && s.startsWith("tlp_")) continue   // 值长得像 workspace key → 也脱掉
                put(key, v ?: JSONObject.NULL)
            }
        }
        // Identity keys are written after the meta-data, so a meta-data entry with the same name,
        // e.g. packageName, is overwritten here.
        val pkg = DeviceIdentity.packageInfo(context)
        put("packageName", context.packageName)
        put("versionName", pkg?.versionName ?: JSONObject.NULL)
        put("versionCode", DeviceIdentity.versionCode(context) ?: JSONObject.NULL)
        if (appInfo != null) {
            // ApplicationInfo.minSdkVersion exists only from API 24, so older devices report JSON
            // null.
            put("minSdkVersion", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) appInfo.minSdkVersion else JSONObject.NULL)
            put("targetSdkVersion", appInfo.targetSdkVersion)
            put("debuggable", (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }
        put("note", "Android 没有 Info.plist；这里给的是 manifest 的 meta-data 加上 ApplicationInfo 的关键位。" +
            "接入凭证（WORKSPACE_KEY 及任何 tlp_ 开头的值）已抹去")
    }
}

/**
 * Matching is case-insensitive: a.b.SECRET ends with .secret after lowercasing and is dropped,
 * while x.secretKey does not and is kept.
 */
private fun isCredentialKey(key: String): Boolean {
    val k = key.lowercase()
    return k.contains("workspace_key") || k.contains("telepathagentworkspacekey") ||
        k.contains("telepath.token") || k.endsWith(".secret")
}

/**
 * 设备信息：model / systemName / systemVersion / name / isSimulator /
 * screen{width,height(dp),scale,nativeWidth,nativeHeight}（dp 与原生像素双单位）
 * / memory{total,free}（系统总/可用 RAM）/ cpu{cores} / bootedSecAgo / locale / timezone。
 */
fun deviceInfo(context: Context): JSONObject {
    val activity = ActivityTracker.current()
    val bounds = ScreenGeometry.screenBoundsPx(context, activity)
    val density = ScreenGeometry.density(context, activity)
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // If the service lookup yields null, the MemoryInfo is reported without being filled in.
    val memInfo = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
    return JSONObject().apply {
        put("model", Build.MODEL ?: "unknown")
        put("systemName", "Android")
        put("systemVersion", Build.VERSION.RELEASE ?: "")   // Android 版本号
        put("name", Build.DEVICE ?: "")
        put("isSimulator", DeviceIdentity.isEmulator())
        put("screen", JSONObject()
            .put("width", round1(density.toDp(bounds.width())))      // 屏宽 dp
            .put("height", round1(density.toDp(bounds.height())))    // 屏高 dp
            .put("scale", density.scale)                             // 密度
            .put("nativeWidth", bounds.width())                      // 原生像素
            .put("nativeHeight", bounds.height()))
        put("memory", JSONObject()
            .put("totalBytes", memInfo.totalMem)   // 系统总 RAM
            .put("freeBytes", memInfo.availMem))   // 系统可用 RAM
        put("cpu", JSONObject().put("cores", Runtime.getRuntime().availableProcessors()))
        put("bootedSecAgo", SystemClock.elapsedRealtime() / 1000)   // 开机时长
        put("locale", context.resources.configuration.locales[0].toLanguageTag())
        put("timezone", java.util.TimeZone.getDefault().id)
    }
}

/**
 * Scales by ten, rounds to the nearest whole number and scales back: 411.43 becomes 4114.3, rounds
 * to 4114, then gives 411.4.
 */
fun round1(v: Float): Double = Math.round(v * 10.0) / 10.0   // 保留 1 位小数

/**
 * 设备时间：epochMs（毫秒 epoch）/ timezone（IANA id）/ utcOffsetMinutes（分钟）/ uptimeSec（开机），
 * 能读到时再加 autoTime。
 */
fun deviceTime(context: Context): JSONObject {
    val tz = java.util.TimeZone.getDefault()
    return JSONObject()
        .put("epochMs", System.currentTimeMillis())
        .put("timezone", tz.id)
        .put("utcOffsetMinutes", tz.getOffset(System.currentTimeMillis()) / 60000)
        .put("uptimeSec", SystemClock.elapsedRealtime() / 1000)
        .apply {
            // Settings.Global.AUTO_TIME：1=自动同步网络时间，0=手动；读不到就不填。
            val autoTime = runCatching {
                // Any failure reading the setting leaves autoTime null, and the key is then
                // omitted.
                android.provider.Settings.Global.getInt(context.contentResolver, android.provider.Settings.Global.AUTO_TIME) == 1
            }.getOrNull()
            if (autoTime != null) put("autoTime", autoTime)
        }
}

/**
 * 性能快照：memMB（PSS）/ javaHeapMB（ART 堆）/ threadCount，再到主线程用 Choreographer 采帧：
 * 收满 30 帧或跨度达 500ms 即停，算 fps 与 cpuApp（本进程 CPU 占用 %）后只回一次。
 */
fun perfSnapshot(context: Context, respond: (JSONObject, CommandFailure?) -> Unit) {
    // compareAndSet lets only the first call through, so respond runs once even though both the
    // sampling callback and the catch path in startFrameSampling call once.
    val answered = AtomicBoolean(false)
    val once: (JSONObject, CommandFailure?) -> Unit = { r, e -> if (answered.compareAndSet(false, true)) respond(r, e) }
    val rt = Runtime.getRuntime()
    // Values are rounded to one decimal MB; e.g. a PSS of 204,800 KB gives 200.0, and a failed
    // read gives 0.0.
    val result = JSONObject()
        .put("memMB", Math.round(pssKb() / 1024.0 * 10.0) / 10.0)                                            // PSS
        .put("javaHeapMB", Math.round((rt.totalMemory() - rt.freeMemory()) / 1024.0 / 1024.0 * 10.0) / 10.0) // ART 堆
        .put("threadCount", threadCount())
    // Both start points are taken before the post, so cpuApp covers the wait for the main thread
    // plus the whole sampling window.
    val cpuStart = cpuTicks()                      // 进程 CPU tick 起点
    val wallStart = SystemClock.elapsedRealtime()  // 墙钟起点（CPU% 分母）
    mainHandler.post { startFrameSampling(cpuStart, wallStart, once, result) }     // 采 fps + 算 cpuApp，回
}

private fun pssKb(): Long = runCatching {
    val mi = android.os.Debug.MemoryInfo()
    android.os.Debug.getMemoryInfo(mi)
    mi.totalPss.toLong()
}.getOrDefault(0L)

private fun threadCount(): Int = runCatching {
    // Each entry under /proc/self/task is one thread of this process; if the listing is null or
    // throws, Thread.activeCount is used instead.
    File("/proc/self/task").listFiles()?.size ?: Thread.activeCount()
}.getOrDefault(Thread.activeCount())

/** 进程累计 CPU tick（utime + stime，单位 10ms）。读 /proc/self/stat。取不到回 null。 */
private fun cpuTicks(): Long? = runCatching {
    // Indices 13 and 14 of the space-split line are fields 14 and 15; a read or parse failure
    // makes the result null.
    val stat = File("/proc/self/stat").readText().split(" ")   // 字段 14=utime 15=stime（1-based）
    stat[13].toLong() + stat[14].toLong()
}.getOrNull()

/** 本进程 CPU 占用 % = Δtick/100 / Δ墙钟秒×100。tick 单位 10ms→÷100 得 CPU 秒。 */
private fun cpuDelta(startTicks: Long?, wallStartMs: Long): Double? {
    if (startTicks == null) return null
    val endTicks = cpuTicks() ?: return null
    val wallSec = (SystemClock.elapsedRealtime() - wallStartMs) / 1000.0
    // A zero or negative elapsed wall time returns null, which avoids dividing by zero.
    if (wallSec <= 0) return null
    val cpuSec = (endTicks - startTicks) / 100.0
    // E.g. 20 ticks over 0.5 s: 0.2 CPU seconds / 0.5 = 0.4, ×1000 = 400, rounded and divided by
    // 10 gives 40.0; use across several cores can exceed 100.
    return Math.round(cpuSec / wallSec * 1000.0) / 10.0   // 一位小数 %
}

/** 在主线程调：用 Choreographer 逐帧采样算 fps，把 fps + cpuApp 写进 result 再回。 */
private fun startFrameSampling(cpuStart: Long?, wallStart: Long, once: (JSONObject, CommandFailure?) -> Unit, result: JSONObject) {
    try {
        val choreographer = android.view.Choreographer.getInstance()
        val frames = ArrayList<Long>()
        // lateinit lets the callback refer to itself when it re-posts.
        lateinit var cb: android.view.Choreographer.FrameCallback
        cb = android.view.Choreographer.FrameCallback { t ->
            frames.add(t)
            // The first callback has span 0 and size 1, so at least two frames are always taken
            // before the reply.
            if (frames.size < 30 && (frames.last() - frames.first()) < 500_000_000L) {
                choreographer.postFrameCallback(cb)   // 没采够 30 帧且窗口内，继续排
            } else {
                val span = (frames.last() - frames.first()) / 1e9   // 秒
                cpuDelta(cpuStart, wallStart)?.let { result.put("cpuApp", it) }
                // fps counts intervals, not frames: 30 frames about 16.67 ms apart span 0.4833 s,
                // and 29 / 0.4833 gives 60.0; with a zero span fps is omitted.
                if (span > 0) result.put("fps", Math.round(((frames.size - 1) / span) * 10.0) / 10.0)
                result.put("fpsNote", "fps 为本次调用现场采样 ${frames.size} 帧得出，采完即停，不留常驻回调")
                once(result, null)   // 采完主动回
            }
        }
        choreographer.postFrameCallback(cb)
    } catch (t: Throwable) {
        // If scheduling throws, e.g. Choreographer.getInstance on a thread without a Looper,
        // cpuApp is still computed and the reply carries a failure note instead of fps.
        cpuDelta(cpuStart, wallStart)?.let { result.put("cpuApp", it) }
        once(result.put("fpsNote", "fps 采样失败：${t.message}"), null)   // cpuApp 照回
    }
}
