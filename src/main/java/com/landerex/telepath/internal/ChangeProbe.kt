/*
 * Reports which text labels appeared or disappeared after an action. capture records the top
 * activity's simple class name and the "kind|text" labels of all visible roots. diffAfter takes a
 * fresh capture on the main looper after settleMs and compares it with the earlier one.
 */
package com.landerex.telepath.internal

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 操作后变化比对：capture→[delay]→与之前的快照比对，返回"哪些文本项从屏幕上冒出/消失"。
 *
 * 只回报**文本级**变化；各项是纯文本粗描述（"kind|text"），**不含 ref**——需要新元素的 ref
 * 必须另调 ui.tree（回报里 note 明示）。
 */
object ChangeProbe {
    class Snapshot(val vc: String, val labels: Set<String>)

    fun capture(): Snapshot = Snapshot(ActivityTracker.current()?.javaClass?.simpleName ?: "", collectLabels())

    /** settleMs 后与 before 比对，结果以 JSONObject 回调。settleMs<=0 直接返回"未比对" */
    fun diffAfter(before: Snapshot, settleMs: Long, done: (JSONObject) -> Unit) {
        /**
         * In this case done runs synchronously; otherwise it runs from a later task on the main
         * looper.
         */
        if (settleMs <= 0) { done(JSONObject().put("settleMs", 0).put("note", "settleMs=0，本次未做变化比对")); return }
        Handler(Looper.getMainLooper()).postDelayed({
            // A throw from capture or from building the JSON becomes a note, so done is still
            // called once.
            done(try { compare(before, settleMs) } catch (t: Throwable) { // 比对失败时降级为说明
                JSONObject().put("settleMs", settleMs).put("note", "变化比对失败：${t.message}")
            })
        }, settleMs)
    }

    private fun compare(before: Snapshot, settleMs: Long): JSONObject {
        val after = capture()
        // Set differences: before {a,b} and after {b,c} give appeared [c] and disappeared [a].
        val appeared = after.labels - before.labels
        val disappeared = before.labels - after.labels
        val screenChanged = after.vc != before.vc || appeared.isNotEmpty() || disappeared.isNotEmpty()
        return JSONObject().apply {
            put("settleMs", settleMs); put("screenChanged", screenChanged)
            if (after.vc != before.vc) put("currentVC", JSONObject().put("from", before.vc).put("to", after.vc))
            // Each list holds at most 20 labels, in collection order.
            if (appeared.isNotEmpty()) put("appeared", JSONArray(appeared.take(20)))
            if (disappeared.isNotEmpty()) put("disappeared", JSONArray(disappeared.take(20)))
            put("note", "变化项是文本描述而非 ref；需要新元素的 ref 请重新调用 ui.tree")
        }
    }

    private fun collectLabels(): Set<String> {
        val out = LinkedHashSet<String>()   // 保序，appeared/disappeared 顺序稳定
        for (root in ActivityTracker.visibleRootViews()) collect(root, out, 0)
        return out
    }

    private fun collect(view: View, out: MutableSet<String>, depth: Int) {
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (depth > 30 || view.visibility != View.VISIBLE) return
        val kind = UiTree.kindOf(view)
        val t = UiTree.textOf(view)
        if (!t.isNullOrBlank()) out.add((kind ?: "text") + "|" + t)
        // A Compose root is read through its semantics tree, with a separate depth limit of 40,
        // and its view children are not walked.
        if (ComposeSemantics.isComposeRoot(view)) {
            ComposeSemantics.read(view)?.let { collectCompose(it, out, 0) }
            return
        }
        // A TextView with blank text adds its accessibility id as "empty|id", if it has one.
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out, depth + 1)
        else if (view is TextView) { if (t.isNullOrBlank()) UiTree.accessibilityId(view)?.let { out.add("empty|$it") } }
    }

    private fun collectCompose(node: ComposeSemantics.CNode, out: MutableSet<String>, depth: Int) {
        if (depth > 40) return
        val t = node.text
        if (!t.isNullOrBlank()) out.add((ComposeSemantics.kindOf(node) ?: "text") + "|" + t)
        node.children.forEach { collectCompose(it, out, depth + 1) }
    }
}
