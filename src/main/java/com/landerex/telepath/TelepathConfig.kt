/*
 * Holds the connection target and feature switches used by one start. resolve takes each of the
 * key and url from the explicit argument first, then from manifest meta-data, skipping blank
 * values. If both are missing, the url falls back to DEFAULT_URL, while a missing key yields null.
 * The switches are mutable fields that callers can set after construction.
 */
package com.landerex.telepath

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/** 运行时配置。serverUrl/workspaceKey 由 resolve 解析；其余是可写入字段。 */
class TelepathConfig(
    val serverUrl: String,
    val workspaceKey: String,
) {
    companion object {
        /** AndroidManifest meta-data 名。 */
        private const val META_KEY = "com.landerex.WORKSPACE_KEY"
        private const val META_URL = "com.landerex.SERVER_URL"
        private const val DEFAULT_URL = "wss://landerex.com/ws"

        @JvmStatic
        fun resolve(context: Context, token: String?, serverUrl: String?): TelepathConfig? {
            val meta = metaData(context)
            // Example: a token of "  " is blank, so META_KEY meta-data is used. If that is also
            // absent or blank, resolve returns null.
            val key = token?.takeIf { it.isNotBlank() }
                ?: meta?.getString(META_KEY)?.takeIf { it.isNotBlank() }
                ?: return null
            val url = serverUrl?.takeIf { it.isNotBlank() }
                ?: meta?.getString(META_URL)?.takeIf { it.isNotBlank() }
                ?: DEFAULT_URL
            return TelepathConfig(url, key)
        }

        /**
         * Any failure looking up application info yields null, which resolve treats like absent
         * meta-data.
         */
        private fun metaData(context: Context): Bundle? = runCatching {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
        }.getOrNull()
    }

    /** 显示名，可选。 */
    var deviceName: String? = null

    /** 是否允许写操作。默认开。 */
    var allowWrite: Boolean = true

    /** 是否允许从 Play Store 安装的 App 也启动 Telepath。默认关。 */
    var allowPlayStore: Boolean = false

    /** 是否启用端内反馈界面；命令层不受此开关影响。默认开。 */
    var feedbackEnabled: Boolean = true

    /** 是否启用摇一摇反馈。默认关。 */
    var feedbackShakeEnabled: Boolean = false
}
