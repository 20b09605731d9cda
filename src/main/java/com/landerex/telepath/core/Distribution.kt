package com.landerex.telepath.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

/**
 * 识别本次运行的实际分发环境，并决定 Telepath 是否可启动
 *
 * 三路信号：
 *  1. [Build.FINGERPRINT]/[Build.BRAND]/[Build.PRODUCT] → 运行环境（模拟器 vs 实机）。只看设备本身，和包无关。
 *  2. [ApplicationInfo.FLAG_DEBUGGABLE] → 包是否为可调试构建。
 *  3. installer 包名（getInstallSourceInfo / getInstallerPackageName）→ 包来自哪个市场。
 *
 * channel 归类顺序：
 *  - 模拟器 → simulator。
 *  - debuggable=true 一律归 development，不认 installer。
 *  - installer 属于 Play → appstore。
 *  - installer 读不到（null / 空 / 异常）→ 不 fail-open 成 playStore，归 unknown。
 *  - 其余 → sideload。
 *
 * 【allowPlayStore=false】appstore 拦截；unknown 放行但附提示；simulator/development/sideload 放行。
 *
 * 【allowPlayStore=true】对 Play 商店包也放行。
 * Android 分不出 Play 内部测试与正式发布，开启即同时对两者生效。
 */
object Distribution {

    object Channel {
        const val SIMULATOR = "simulator"
        const val DEVELOPMENT = "development"
        const val PLAY = "appstore"
        /** installer 非空且不属于 Play：经第三方商店 / 其它途径安装。 */
        const val SIDELOAD = "sideload"
        /** 来源读不到且非模拟器、非调试包：放行，但附提示。 */
        const val UNKNOWN = "unknown"
    }

    /**
     * Only these installers count as Play; any other non-empty installer is sideload.
     */
    private val PLAY_INSTALLERS = setOf(
        "com.android.vending",
        "com.google.android.feedback",
    )

    data class Evidence(
        val isEmulator: Boolean,
        val isDebuggable: Boolean,
        val installerPackage: String?,
    )

    /**
     * reason can be set even when allowed is true, as with the unknown channel.
     */
    data class Verdict(val allowed: Boolean, val reason: String?)

    /** 收集当前运行的分发证据（需 Context 读 flags 与 installer）。供 [channelFor] 使用。 */
    fun evidenceOf(context: Context): Evidence = Evidence(
        isEmulator = DeviceIdentity.isEmulator(),
        isDebuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
        installerPackage = installerPackage(context),
    )

    /** 由证据归类 channel。纯函数。 */
    fun channelFor(e: Evidence): String = when {
        // Branch order is the policy: emulator beats debuggable, and debuggable beats installer,
        // so a debuggable build installed from Play is development.
        e.isEmulator -> Channel.SIMULATOR
        e.isDebuggable -> Channel.DEVELOPMENT
        // A null installer is not in the set, so it reaches the unknown check below.
        e.installerPackage in PLAY_INSTALLERS -> Channel.PLAY
        // An empty installer name is treated as unreadable and never defaults to Play.
        e.installerPackage.isNullOrEmpty() -> Channel.UNKNOWN
        else -> Channel.SIDELOAD
    }

    /** 归类当前运行环境的 channel。 */
    fun channelOf(context: Context): String = channelFor(evidenceOf(context))

    /** 由 channel 得出启动决策。纯函数。 */
    fun verdictFor(channel: String, allowPlayStore: Boolean): Verdict = when (channel) {
        // Play is blocked unless allowPlayStore is set, and that flag covers internal testing and
        // production alike.
        Channel.PLAY -> if (allowPlayStore) {
            Verdict(allowed = true, reason = null)
        } else {
            Verdict(
                allowed = false,
                reason = "检测到这是从 Google Play 安装的包，Telepath 已停止启动。" +
                    "请确认 build.gradle 里用的是 debugImplementation（或只在非上架构建变体里依赖）。" +
                    "若你用 Play 内部测试分发测试包，需显式设置 config.allowPlayStore = true" +
                    "——注意 Android 分不出内部测试与正式发布，这一开就同时对两者生效。",
            )
        }
        Channel.UNKNOWN -> Verdict(
            allowed = true,
            reason = "无法确定这个包的安装来源。Telepath 将继续启动，但请自行确认它不会上架应用商店。",
        )
        else -> Verdict(allowed = true, reason = null) // simulator / development / sideload
    }

    /** 当前运行环境的启动决策：成不成、为什么。 */
    fun verdict(context: Context, allowPlayStore: Boolean): Verdict =
        verdictFor(channelOf(context), allowPlayStore)

    /** 读 installer 包名；任意失败返回 null（归 unknown，不 fail-open 成 playStore）。 */
    private fun installerPackage(context: Context): String? = runCatching {
        // Any failure here, including a lookup exception, yields null, which classifies as
        // unknown.
        val pm = context.packageManager
        // getInstallSourceInfo needs API 30; older devices use the deprecated
        // getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()
}
