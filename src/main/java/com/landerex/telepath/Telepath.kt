/*
 * Exposes a process-wide singleton that starts the agent once: a config is resolved, the install
 * source is checked, then one AgentBridge gets the built-in commands, an optional FeedbackUi
 * linked to its connection changes, and a connect call. The bridge and UI live in volatile fields.
 * start and stop are synchronized. The other methods read these fields without locking and do
 * nothing while they are null, that is, before start or after stop.
 */
package com.landerex.telepath

import android.app.Application
import android.content.Context
import android.util.Log
import com.landerex.telepath.commands.registerBuiltinCommands
import com.landerex.telepath.core.AgentBridge
import com.landerex.telepath.core.Distribution
import com.landerex.telepath.feedback.FeedbackUi
import com.landerex.telepath.internal.net.NetProbe
import com.landerex.telepath.internal.net.TelepathInterceptor
import okhttp3.Interceptor
import org.json.JSONObject

/**
 * Telepath SDK 入口（单例）。
 *
 * 集成（在宿主 Application.onCreate 里）：
 *
 * ```kotlin
 * Telepath.start(this)
 * // 或：Telepath.start(this, "你的 workspace key")
 * ```
 *
 * 读 AndroidManifest meta-data `com.landerex.WORKSPACE_KEY`
 * 在 `start(context)` 不带 token 时使用。
 */
object Telepath {
    private const val TAG = "Telepath"

    @Volatile private var bridge: AgentBridge? = null
    @Volatile private var feedbackUi: FeedbackUi? = null

    /**
     * 用传入的 token / serverUrl 启动；缺省时读 AndroidManifest meta-data，
     * 没有可用的 workspace key 时不启动。
     */
    @JvmStatic
    @JvmOverloads
    fun start(
        context: Context,
        token: String? = null,
        serverUrl: String? = null,
    ) {
        // Returns null only when neither the token nor the manifest gives a non-blank key; the
        // server url always falls back to a default.
        val config = TelepathConfig.resolve(context, token, serverUrl)
        if (config == null) {
            Log.w(TAG, "没有可用的接入配置（缺 workspace key 或 server url），Telepath 未启动")
            return
        }
        start(context, config)
    }

    @JvmStatic
    @Synchronized
    fun start(context: Context, config: TelepathConfig) {
        val app = context.applicationContext
        // A repeat start only reconnects the existing bridge and returns before the distribution
        // check, so a new config is ignored until stop clears the field.
        bridge?.let {
            Log.i(TAG, "已经在运行，重新尝试连接")
            it.start()
            return
        }

        // 按安装来源判断是否允许启动
        val verdict = Distribution.verdict(app, config.allowPlayStore)
        verdict.reason?.let { Log.w(TAG, "⚠️ Telepath: $it") }
        // Refusing here leaves bridge null, so a later start runs the check again.
        if (!verdict.allowed) return

        NetProbe.tryInstall()
        val agentBridge = AgentBridge(app, config)
        // Built-in commands are registered before the bridge is published and connected.
        registerBuiltinCommands(app, config, agentBridge)
        bridge = agentBridge

        // 反馈 UI 跟随连接状态刷新；关闭反馈或拿不到 Application 时不启用。
        val application = app as? Application
        if (config.feedbackEnabled && application != null) {
            val ui = FeedbackUi(application, config, agentBridge)
            feedbackUi = ui
            // This callback is wired only when the feedback UI exists.
            agentBridge.onConnectionChanged = { isConnected ->
                ui.onConnectionChanged(isConnected)
            }
            ui.start()
        } else if (config.feedbackEnabled) {
            Log.w(TAG, "拿不到 Application，端内反馈界面未启用（命令层不受影响）")
        }

        agentBridge.start()
    }

    /** 停止并释放连接。 */
    @JvmStatic
    @Synchronized
    fun stop() {
        // Clearing both fields lets the next start build a fresh bridge and UI.
        feedbackUi?.stop()
        feedbackUi = null
        bridge?.stop()
        bridge = null
    }

    /** 设置反馈上报人的显示名和 id；端内反馈界面未启用时无效。 */
    @JvmStatic
    @JvmOverloads
    fun setReporter(name: String?, id: String? = null) {
        feedbackUi?.setReporter(name, id)
    }

    /** 注册业务自定义命令。需先 `start`。 */
    @JvmStatic
    fun registerCommand(name: String, handler: TelepathCommandHandler) {
        val b = bridge
        if (b == null) {
            Log.w(TAG, "Telepath 尚未启动，$name 未注册")
            return
        }
        b.registerCommand(name, handler)
    }

    /** 推送一条运行时事件。未 `start` 时静默忽略。 */
    @JvmStatic
    fun emitEvent(event: String, payload: JSONObject) {
        bridge?.emitEvent(event, payload)
    }

    /** 返回 Telepath 网络拦截器，供用户加到自己的 OkHttpClient。 */
    @JvmStatic
    fun networkInterceptor(): Interceptor = TelepathInterceptor()

    /** 设置应用元数据；未 `start` 时忽略。 */
    @JvmStatic
    fun setAppMetadata(metadata: Map<String, String>?) {
        bridge?.setAppMetadata(metadata)
    }
}
