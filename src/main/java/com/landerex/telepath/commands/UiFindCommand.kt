/*
 * Finds on-screen elements from loose clues such as accessibilityId, label, text, path, cell or
 * frame, and returns the best match with up to a few alternatives. FeedbackLocator ranks up to
 * three View candidates across the visible windows, and each is given a ref in the shared
 * snapshot. When no View scores 1.0 and an accessibilityId, text or label was passed, the Compose
 * semantics lookup is tried, and a better-scoring node is put first. finish then copies the first
 * candidate's fields to the top level.
 */
package com.landerex.telepath.commands

import android.content.Context
import android.view.View
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.core.ErrCode
import com.landerex.telepath.feedback.FeedbackLocator
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.ScreenGeometry
import com.landerex.telepath.internal.UiTree
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * ui.find——语义查找：任意线索组合 → ref 候选 + confidence。
 *
 * - 候选由 [FeedbackLocator] 定位，产物走 [snapshot].registerExtra 注册 ref；
 * - **Compose 节点**不在 View 树里：View 候选分不足 1.0 时再查语义树，分更高者并入
 *   响应，其 ref 走 registerComposeExtra。
 *
 * 响应顶层 = 最佳候选（找不到 → found=false, confidence=0）：
 *   found, ref, cls, (accessibilityId), (text), frame, path, method, confidence, currentVC,
 *   (vcMatches=true|false 仅当传了 vc 参数), candidates[≤3]。
 */
internal fun uiFind(context: Context, params: JSONObject): JSONObject {
    // Empty strings count as absent, and a frame counts only with exactly four entries, so params
    // like {"text": ""} or a three-number frame are rejected.
    val hasClue =
        listOf("accessibilityId", "label", "text", "path").any { params.optString(it).isNotEmpty() } ||
            params.optJSONArray("frame")?.length() == 4 ||
            params.optJSONObject("cell") != null
    if (!hasClue) throw CommandFailure(ErrCode.BAD_PARAMS, "pass at least one of accessibilityId / label / text / path / cell / frame")

    val activity = ActivityTracker.current()
    val currentVC = activity?.javaClass?.simpleName ?: ""
    val density = ScreenGeometry.density(context, activity)

    // 候选只来自可见窗口，最上层窗口排在最前
    val roots = ActivityTracker.visibleRootViews().asReversed()
    val pageRoot = activity?.findViewById<View>(android.R.id.content)
    // The first match is read below as the highest score, so the order of this list decides which
    // candidate leads.
    val matches = FeedbackLocator.locate(params, roots, pageRoot, 3, density)

    val candidates = JSONArray()
    matches.forEach { m ->
        val o = JSONObject()
            .put("ref", snapshot.registerExtra(m.view))
            .put("cls", m.view.javaClass.simpleName.ifEmpty { m.view.javaClass.name })
        UiTree.accessibilityId(m.view)?.let { o.put("accessibilityId", it) }
        FeedbackLocator.representativeText(m.view)?.let { o.put("text", it.take(200)) }
        o.put("frame", FeedbackLocator.frameArray(m.view, density))
            .put("path", m.path)
            .put("score", (m.score * 100).roundToInt() / 100.0)
            .put("method", m.method)
        candidates.put(o)
    }

    // Compose 兜底：View 候选最高分 < 1.0 时查 Compose 语义树——testTag 精确命中 1.0，
    // 按 text / label 命中 0.8；得分更高则置于首位，后接至多两个 View 候选。
    val viewBest = matches.firstOrNull()?.score ?: 0.0
    if (viewBest < 1.0) {
        val accessibilityId = params.optString("accessibilityId").takeIf { it.isNotEmpty() }
        // Text wins over label; label is used only when text is empty.
        val textEq = params.optString("text").takeIf { it.isNotEmpty() }
            ?: params.optString("label").takeIf { it.isNotEmpty() }
        val node = if (accessibilityId != null || textEq != null) findComposeByIdentity(accessibilityId, textEq) else null
        if (node != null) {
            // Only a testTag equal to the given accessibilityId scores 1.0, and a hit by text
            // alone scores 0.8. So when the best View scores 0.9, a text-only Compose hit is
            // dropped.
            val exact = accessibilityId != null && node.testTag == accessibilityId
            val composeScore = if (exact) 1.0 else 0.8
            if (composeScore > viewBest) {
                // The Compose ref is tied to the topmost root; with no visible roots the View-only
                // result is returned instead.
                roots.firstOrNull()?.let { host ->
                    val id = accessibilityId ?: textEq ?: ""
                    val r = node.boundsOnScreen
                    val o = JSONObject()
                        .put("ref", snapshot.registerComposeExtra(host, r, node.disabled, id, node.text, "Composable"))
                        .put("cls", "Composable")
                    node.testTag?.let { o.put("accessibilityId", it) }
                    node.text?.let { o.put("text", it) }
                    // Screen pixels become whole dp values, e.g. left 300 px at density 2.0 gives
                    // 150.
                    o.put("frame", JSONArray()
                            .put(density.toDp(r.left).roundToInt()).put(density.toDp(r.top).roundToInt())
                            .put(density.toDp(r.width()).roundToInt()).put(density.toDp(r.height()).roundToInt()))
                        .put("path", "").put("score", composeScore)
                        .put("method", if (exact) "accessibilityId" else "text")
                    val merged = JSONArray().put(o)
                    // The Compose node plus at most two View candidates keeps the list at three or
                    // fewer.
                    for (i in 0 until minOf(candidates.length(), 2)) merged.put(candidates.get(i))
                    return finish(merged, currentVC, params)
                }
            }
        }
    }
    return finish(candidates, currentVC, params)
}

/**
 * finish builds the response: the top candidate's keys are lifted to the top level, and its score
 * is renamed confidence.
 */
private fun finish(candidates: JSONArray, currentVC: String, params: JSONObject): JSONObject {
    val result = JSONObject().put("found", candidates.length() > 0)
    if (candidates.length() > 0) {
        val top = candidates.getJSONObject(0)
        // Every key of the top candidate is copied, so ref, cls, frame, path and method appear
        // both here and inside candidates.
        top.keys().forEach { k -> result.put(k, top.get(k)) }
        result.put("confidence", top.getDouble("score"))
        result.remove("score")
    } else {
        // With no candidates, only found, confidence, currentVC, the optional vcMatches and an
        // empty candidates array are sent.
        result.put("confidence", 0)
    }
    result.put("currentVC", currentVC)
    // 端上只回报当前 VC 是否与传入的 vc 相符，是否符合预期由调用方判断
    params.optString("vc").takeIf { it.isNotEmpty() }?.let { result.put("vcMatches", it == currentVC) }
    result.put("candidates", candidates)
    return result
}
