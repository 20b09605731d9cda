/*
 * Collects device and app identity for the agent. A random device ID is stored in private shared
 * preferences so it stays the same across runs. The class also builds a display name and app
 * label, and detects emulators. Version details come from the app's own PackageInfo and are packed
 * into a JSON summary. The channel lookup is handed to Distribution, which calls isEmulator in
 * turn.
 */
package com.landerex.telepath.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.landerex.telepath.TelepathConfig
import org.json.JSONObject
import java.util.UUID

object DeviceIdentity {

    private const val PREFS = "telepath_agent"
    private const val KEY_DEVICE_ID = "deviceId"

    /**
     * The first call makes a random UUID and saves it with apply, which writes in the background.
     * Later calls return the saved value until app data is cleared.
     */
    fun persistentDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /** 展示名：config 覆盖优先，否则 “<Build.MODEL> · <AppName>”。 */
    fun deviceName(context: Context, config: TelepathConfig): String {
        // A blank override such as "  " is skipped, so the name falls back to something like
        // "Pixel 7 · AppLabel".
        config.deviceName?.takeIf { it.isNotBlank() }?.let { return it }
        return "${Build.MODEL ?: "Android"} · ${appLabel(context)}"
    }

    /**
     * If the label lookup throws, the package name is used instead.
     */
    fun appLabel(context: Context): String =
        runCatching {
            val info = context.applicationInfo
            context.packageManager.getApplicationLabel(info).toString()
        }.getOrElse { context.packageName }

    /**
     * Returns true if the fingerprint, brand or product matches any listed generic or SDK pattern.
     * Distribution uses this to pick the simulator channel.
     */
    fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT ?: ""
        return fp.startsWith("generic") ||
            fp.startsWith("unknown") ||
            fp.contains("generic_x86") ||
            (Build.BRAND ?: "").startsWith("generic") ||
            (Build.PRODUCT ?: "") in setOf("sdk", "sdk_google", "google_sdk", "sdk_gphone64_arm64", "sdk_gphone_x86")
    }

    fun distributionChannel(context: Context): String = Distribution.channelOf(context)

    /** 应用摘要：bundleId / name / version / build。 */
    fun appSummary(context: Context): JSONObject {
        val pkg = packageInfo(context)
        return JSONObject().apply {
            put("bundleId", context.packageName)
            put("name", appLabel(context))
            put("version", pkg?.versionName ?: "")
            put("build", versionCode(context)?.toString() ?: "")
        }
    }

    /**
     * Returns null if the package cannot be found. appSummary then sends empty version and build
     * strings.
     */
    fun packageInfo(context: Context): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    fun versionCode(context: Context): Long? {
        val pkg = packageInfo(context) ?: return null
        // On API 28 and up the full long code is used. Older versions fall back to the deprecated
        // int field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else @Suppress("DEPRECATION") pkg.versionCode.toLong()
    }
}
