/*
 * Read-only inspection commands. currentVC reports the foreground Activity, and uiTree turns
 * optional trimming parameters into UiTree.Options and builds the tree over the visible windows,
 * registering refs in the shared snapshot. uiDescribe resolves one of those refs. It answers
 * Compose nodes from the bounds, text, label and disabled flag stored in the snapshot, and passes
 * View refs to DescribeCommand.
 */
package com.landerex.telepath.commands

import android.content.Context
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.core.ErrCode
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.ScreenGeometry
import com.landerex.telepath.internal.UiSnapshot
import com.landerex.telepath.internal.UiTree
import org.json.JSONArray
import org.json.JSONObject

/**
 * vc.current / ui.tree / ui.describe —— 结构化感知入口。
 *
 * 属性树（text/label/id/cls/frame）+ 句柄。
 */

internal fun currentVC(): JSONObject {
    // No foreground Activity is an error, not an empty result.
    val activity = ActivityTracker.current()
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "当前没有前台 Activity（App 可能在后台或尚未启动界面）")
    return JSONObject()
        .put("name", activity.javaClass.simpleName)
        .put("stack", JSONArray(ActivityTracker.stackNames()))
        .put("foreground", ActivityTracker.isForeground())
}

internal fun uiTree(context: Context, params: JSONObject): JSONObject {
    val roots = ActivityTracker.visibleRootViews()
    if (roots.isEmpty()) throw CommandFailure(ErrCode.UNAVAILABLE, "当前没有可见窗口（App 可能在后台）")

    // 瘦身参数（默认：完整树 + 安全预算）。
    val regionArr = params.optJSONArray("region")
    val region = if (regionArr != null) {
        // Only the element count is checked here; each entry is read with optDouble.
        if (regionArr.length() != 4) throw CommandFailure(ErrCode.BAD_PARAMS, "region 必须是 [x, y, width, height] 四个数")
        DoubleArray(4) { regionArr.optDouble(it) }
    } else null

    // Any mode other than "summary" gives the full tree. Budget and maxDepth of zero or less are
    // raised to 1.
    val options = UiTree.Options(
        summary = params.optString("mode", "full") == "summary",
        budget = params.optInt("budget", UiTree.DEFAULT_BUDGET).coerceAtLeast(1),
        maxDepth = params.optInt("maxDepth", UiTree.DEFAULT_MAX_DEPTH).coerceAtLeast(1),
        includeHidden = params.optBoolean("includeHidden", false),
        contains = params.optString("contains").takeIf { it.isNotEmpty() },
        region = region,
    )

    return UiTree.build(roots, densityOf(context), snapshot, options)
}

/** ui.describe — 按 ref 取元素的详细信息；Compose 节点只回报能取到的部分。 */
internal fun uiDescribe(context: Context, params: JSONObject): JSONObject {
    val ref = params.optString("ref")
    if (ref.isEmpty()) throw CommandFailure(ErrCode.BAD_PARAMS, "ui.describe 需要 ref（取自 ui.tree）")
    // Compose 节点只读部分真相 + 说明 note，不造假字段
    val r = snapshot.resolve(ref)
    // Compose refs have no View behind them, so the reply is built only from what the snapshot
    // stored when the ref was registered.
    if (r is UiSnapshot.Resolution.FoundCompose) {
        val density = ScreenGeometry.density(context, ActivityTracker.current())
        return JSONObject()
            .put("ref", ref)
            .put("cls", r.cls)
            .put("accessibilityId", r.label)
            .put("text", r.text ?: JSONObject.NULL)
            .put("ownerVC", ActivityTracker.current()?.javaClass?.simpleName ?: JSONObject.NULL)
            .put("geometry", JSONObject().put("frame", JSONArray()
                .put(round1(density.toDp(r.bounds.left))).put(round1(density.toDp(r.bounds.top)))
                .put(round1(density.toDp(r.bounds.width()))).put(round1(density.toDp(r.bounds.height())))))
            .put("interaction", JSONObject().put("enabled", !r.disabled))
            // Compose 无 View：遮挡判定 / 裁剪 / 字体颜色等都取不到（它们是 View 层的概念）
            .put("note", "这是一个 Compose 语义节点，没有对应的 View：遮挡判定、裁剪、字体颜色等都取不到（它们是 View 层的概念）。缺失的字段表示取不到，不是 0")
    }
    // Every other resolution goes through resolveRef to a View, and density again comes from the
    // current Activity.
    val view = resolveRef(ref)
    return DescribeCommand.describe(
        context, view, ref,
        ScreenGeometry.density(context, ActivityTracker.current())
    )
}
