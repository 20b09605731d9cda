/*
 * Builds one vertical column of standard widgets in code and gives each a contentDescription that
 * the ui.* commands and the feedback sheet can look up. A local extension sets a widget's text and
 * id and appends it to the column in one call, so the on-screen order follows the call order. The
 * tap button keeps its count in a captured local. The fetch button runs a blocking call through
 * the shared OkHttp client on a worker thread and posts the result back to the UI thread. A
 * weighted ScrollView holding 30 rows fills the space left below.
 */
package com.landerex.telepath.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import okhttp3.Request

/** 示例页面：全部用标准控件在代码里搭出来，给 ui.* 命令和反馈面板当真实目标。 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun <T : TextView> T.add(text: String, id: String): T = also {
            it.text = text; it.contentDescription = id; column.addView(it)
        }
        TextView(this).add("Telepath 示例", "title").textSize = 22f
        EditText(this).add("", "name_input").hint = "你的名字"
        val label = TextView(this).add("还没点过", "tap_label")
        var taps = 0
        Button(this).add("点我", "tap_button").setOnClickListener { taps++; label.text = "点了 $taps 次" }
        CheckBox(this).add("记住我", "remember_check")
        Button(this).add("不可用", "disabled_button").isEnabled = false
        val netLabel = TextView(this).add("还没请求", "net_label")
        Button(this).add("请求网络", "fetch_button").setOnClickListener {
            // The URL comes from a system property, so the launcher's --fetch flag can redirect
            // it; otherwise it points at a local health endpoint.
            val url = System.getProperty("telepath.fetch", "http://127.0.0.1:8765/health")
            // execute() blocks, so it runs off the main thread, and only the runOnUiThread block
            // touches netLabel.
            Thread {
                val text = runCatching {
                    ExampleApplication.http.newCall(Request.Builder().url(url).build()).execute()
                        .use { "HTTP ${it.code}" }
                }.getOrElse { "请求失败：${it.message}" }
                runOnUiThread { netLabel.text = text }
            }.start()
        }
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (i in 1..30) rows.addView(TextView(this).apply { text = "第 $i 行"; setPadding(24, 24, 24, 24) })
        // A height of 0 with weight 1 makes the scroll view take whatever height remains, so the
        // 30 rows scroll inside it and do not push the column past the screen.
        column.addView(ScrollView(this).apply { contentDescription = "rows"; addView(rows) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(column)
    }
}
