/*
 * Makes every http and https URL connection pass through a recording handler, which notes the URL
 * with NetStore and then hands the connection to the platform's built-in handler. tryInstall sets
 * the process-wide factory once and remembers either the success or the first failure, so later
 * calls return at once without retrying.
 */
package com.landerex.telepath.internal.net

import android.util.Log
import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory

/**
 * 用 `URL.setURLStreamHandlerFactory` 接管 http/https 的 `HttpURLConnection`。
 *
 * 只有 VM 里还没有 `URLStreamHandlerFactory` 被设过时，这才能成功。咱们只登记 URL（请求方法记为 "?"），
 * 并把连接委派回系统默认 handler。包装一次性响应流有吃掉宿主数据的风险，所以只登记 `urlconnection`
 * 事件并提醒入口（请切到 OkHttp 拿完整数据）。
 *
 * 装不上就把失败原因记到 [installError] 里。
 */
object NetProbe {

    private const val TAG = "Telepath"

    @Volatile
    private var installed = false

    @Volatile
    private var installError: String? = null

    /** 只装一次；返回 true 表示此刻已装上（无论是这次装上的还是之前就装过）。 */
    @Synchronized
    fun tryInstall(): Boolean {
        if (installed) return true
        if (installError != null) return false
        return try {
            URL.setURLStreamHandlerFactory(RecordingFactory())
            installed = true
            Log.i(TAG, "NetProbe: URLStreamHandlerFactory 已装上")
            true
        } catch (t: Throwable) {
            installError = "${t.javaClass.simpleName}: ${t.message ?: "已被其他代码设过"}"
            Log.w(TAG, "NetProbe: 装不上 URLStreamHandlerFactory —— $installError")
            false
        }
    }

    private class RecordingFactory : URLStreamHandlerFactory {
        /**
         * Returning null for any other protocol leaves the runtime's own handler in charge of it.
         */
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? {
            return when (protocol) {
                "http", "https" -> RecordingHandler(protocol)
                else -> null
            }
        }
    }

    private class RecordingHandler(private val protocol: String) : URLStreamHandler() {
        /**
         * Sends the proxy-less overload through the two-argument one with a null proxy, so
         * recording happens in one place.
         */
        override fun openConnection(u: URL): URLConnection = openConnection(u, null)

        /** 宿主指定代理（`url.openConnection(proxy)`）时走这里，照样登记并交给默认 handler 的同名重载。 */
        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            // Bookkeeping runs inside runCatching so that a failure there never stops the host's
            // connection from opening.
            runCatching {
                NetStore.noteStack("urlconnection")
                NetStore.begin("?", u.toString(), "urlconnection").bodyCaptured = false
                NetStore.notePassthrough(
                    "HttpURLConnection 只登记了 URL：状态码与 body 需要包装一次性流才能拿到，而那会有吃掉宿主数据的风险。要完整抓包请把这条栈换成 OkHttp 并接上拦截器",
                )
            }
            val fallback = defaultHandler(protocol)
                ?: throw IOException("找不到 $protocol 的默认 handler")
            // These methods are protected on URLStreamHandler, so they are looked up by reflection
            // and made accessible; a null proxy picks the one-argument form.
            val method = if (p == null) URLStreamHandler::class.java.getDeclaredMethod("openConnection", URL::class.java)
                else URLStreamHandler::class.java.getDeclaredMethod("openConnection", URL::class.java, Proxy::class.java)
            method.isAccessible = true
            return (if (p == null) method.invoke(fallback, u) else method.invoke(fallback, u, p)) as URLConnection
        }

        /**
         * Builds a new handler instance on every call, and returns null after logging if the class
         * cannot be loaded or constructed.
         */
        private fun defaultHandler(protocol: String): URLStreamHandler? = try {
            val cls = if (protocol == "https") {
                "com.android.okhttp.HttpsHandler"
            } else {
                "com.android.okhttp.HttpHandler"
            }
            Class.forName(cls).getDeclaredConstructor().newInstance() as URLStreamHandler
        } catch (t: Throwable) {
            Log.w(TAG, "NetProbe: 取不到默认 handler —— ${t.message}")
            null
        }
    }
}
