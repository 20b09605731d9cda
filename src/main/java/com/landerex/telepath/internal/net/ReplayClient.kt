/*
 * Holds one lazily built OkHttp client that sends every replayed request through
 * TelepathInterceptor.
 */
package com.landerex.telepath.internal.net

import okhttp3.OkHttpClient

/**
 * 用于重放请求的 OkHttp 客户端,挂有 TelepathInterceptor。
 */
object ReplayClient {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(TelepathInterceptor())
            .build()
    }
}
