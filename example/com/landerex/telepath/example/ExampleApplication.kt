/*
 * Starts Telepath when the app is created, reading the key and server URL from system properties
 * with demo defaults. It also exposes one lazily built OkHttpClient that carries Telepath's
 * network interceptor.
 */
package com.landerex.telepath.example

import android.app.Application
import com.landerex.telepath.Telepath
import okhttp3.OkHttpClient

/**
 * 示例宿主 App：在 onCreate 里启动 Telepath，key 与地址来自启动命令给的系统属性。
 */
open class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Telepath.start(
            this,
            System.getProperty("telepath.key", "tlp_demo"),
            System.getProperty("telepath.url", "ws://127.0.0.1:8765/ws"),
        )
    }

    companion object {
        /** App 唯一的 OkHttpClient，按 README 的写法挂上 Telepath 的网络拦截器。 */
        val http: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor(Telepath.networkInterceptor()).build()
        }
    }
}
