/*
 * Injects real interactions into the foreground UI: taps, two-finger pinches, swipes and text
 * input. Each public entry point posts to mainHandler, captures a ChangeProbe snapshot before
 * acting, and runs a synchronous worker. The worker checks that the app is in the foreground and
 * validates parameters. It then resolves a target from a snapshot ref, a Compose semantics node, a
 * View found by accessibility id or text, or dp coordinates, and drives TouchInjector in the
 * touchable window under the touch point. Results and failures flow through a run-once wrapper.
 * When settleMs is positive, the reply waits for ChangeProbe.diffAfter and carries "changed".
 * Compose text input answers later, from a delayed readback.
 */
package com.landerex.telepath.commands

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.core.ErrCode
import com.landerex.telepath.feedback.FeedbackTrail
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.ChangeProbe
import com.landerex.telepath.internal.ComposeSemantics
import com.landerex.telepath.internal.Density
import com.landerex.telepath.internal.HitTest
import com.landerex.telepath.internal.ScreenGeometry
import com.landerex.telepath.internal.TouchInjector
import com.landerex.telepath.internal.UiInput
import com.landerex.telepath.internal.UiSnapshot
import com.landerex.telepath.internal.UiTree
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

// ui.tap / ui.pinch / ui.swipe / ui.input：向前台界面注入真实交互。
// 这里做真事（发触摸、写文字），必须先确认 App 在前台。

/** 交互之后默认观察界面变化的时长（毫秒）；settleMs=0 则立即返回、不报 changed。 */
private const val DEFAULT_SETTLE_MS = 350L

/** Compose 写入后等重组完成再回读的时长（毫秒）。 */
private const val COMPOSE_RECOMPOSE_WAIT_MS = 120L

/** ui.tap：执行点击，并在 settleMs 窗口内观察界面有没有变化（结果里的 changed）。 */
fun uiTapAsync(
    context: Context,
    params: JSONObject,
    respond: (JSONObject?, CommandFailure?) -> Unit,
) {
    // The reply may come from an early failure, from the diff callback or, for input, from a
    // delayed Compose readback. compareAndSet lets only the first of these reach respond, so a
    // second call is silently dropped.
    val answered = AtomicBoolean(false)
    val once: (JSONObject?, CommandFailure?) -> Unit = { r, e ->
        if (answered.compareAndSet(false, true)) respond(r, e)
    }
    // All view lookup and injection happen inside this posted block. The "before" snapshot is
    // taken ahead of the action, so the later diff compares pre-action and post-action state.
    mainHandler.post {
        val before = ChangeProbe.capture()
        // settleMs=0 returns immediately; otherwise the response carries the observed diff
        val settleMs = (if (params.has("settleMs")) params.optLong("settleMs") else DEFAULT_SETTLE_MS)
            .coerceAtMost(5000L)
        // A CommandFailure passes through unchanged. Any other Throwable becomes INTERNAL, with
        // its message or class simple name, so the caller always gets an answer instead of the
        // posted block dying silently.
        val response = try {
            uiTap(context, params, before)
        } catch (e: CommandFailure) {
            once(null, e)
            return@post
        } catch (t: Throwable) {
            once(null, CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName))
            return@post
        }
        // coerceAtMost caps only the top, so negative values also land here. For example,
        // settleMs=-5 answers at once, exactly like 0, and the reply has no "changed" key.
        if (settleMs <= 0) {
            once(response, null)
            return@post
        }
        // a press can be held before release; the observation window must cover the hold too
        val holdMs = params.optLong("holdMs", 0L).coerceIn(0, 2000)
        ChangeProbe.diffAfter(before, settleMs + holdMs) { changed ->
            once(response.put("changed", changed), null)
        }
    }
}

/**
 * Chooses the target in a fixed order: ref (a Compose node is tapped directly, otherwise the ref
 * goes through resolveRef), then accessibilityId/label (the Compose semantics tree is searched
 * before the View tree), then x/y. Missing the current activity or the foreground state fails with
 * UNAVAILABLE before any parameter is read.
 */
private fun uiTap(context: Context, params: JSONObject, before: ChangeProbe.Snapshot): JSONObject {
    val activity = ActivityTracker.current()
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "当前没有前台 Activity（App 可能在后台）")
    // App 不在前台时不注入触摸
    if (!ActivityTracker.isForeground()) {
        throw CommandFailure(
            ErrCode.UNAVAILABLE,
            "App 当前不在前台，拒绝注入触摸（避免在用户看不见的界面上产生副作用）",
        )
    }
    // density is used only by the x/y branch, to turn dp into px inside tapAtPoint.
    val density = ScreenGeometry.density(context, activity)
    val force = params.optBoolean("force", false)
    // holdMs：按下后保持多久再抬起（长按即按住超过 ViewConfiguration 的超时）
    val holdMs = params.optLong("holdMs", 0).coerceIn(0, 2000)

    // optString returns an empty string for a missing key, and ifEmpty maps that to null, so an
    // absent key and "" are treated alike. The same holds for accessibilityId and label below.
    val ref = params.optString("ref").ifEmpty { null }
    if (ref != null) {
        // The ref is resolved here only to detect a Compose node. For View refs, resolveRef
        // resolves it again and turns Stale, Gone or Malformed into explicit errors.
        val resolved = snapshot.resolve(ref)
        if (resolved is UiSnapshot.Resolution.FoundCompose) {
            return tapCompose(resolved, ref, holdMs, force)
        }
    }

    val accId = params.optString("accessibilityId").ifEmpty { null }
    val label = params.optString("label").ifEmpty { null }

    val target: View
    val targetDescribe: JSONObject

    when {
        ref != null -> {
            target = resolveRef(ref)
            targetDescribe = JSONObject().put("ref", ref)
        }
        accId != null || label != null -> {
            // 先在 Compose 语义树里按 testTag / 文字找，找不到再找 View
            val compose = findComposeByIdentity(accId, label)
            if (compose != null) {
                // When both identities are given, the key reported is "accessibilityId". label!!
                // cannot throw here, because this branch is entered only when at least one of the
                // two is non-null.
                return tapComposeTarget(compose, accId ?: label!!, holdMs, force, if (accId != null) "accessibilityId" else "label")
            }
            target = findByIdentity(accId, label)
            targetDescribe = JSONObject().apply {
                if (accId != null) put("accessibilityId", accId)
                if (label != null) put("label", label)
            }
        }
        // Both x and y must be present; a lone x falls through to the BAD_PARAMS error. The values
        // are dp and are converted to px later.
        params.has("x") && params.has("y") -> {
            val xDp = params.optDouble("x").toFloat()
            val yDp = params.optDouble("y").toFloat()
            return tapAtPoint(context, activity, density, xDp, yDp, holdMs, force)
        }
        else -> throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "ui.tap 需要 ref / accessibilityId / label / x,y 四者之一。" +
                "x/y 是屏幕**逻辑坐标（dp）**，与 ui.tree 的 frame 同一口径；" +
                "从 screen.shot 的图上量出来的像素要先乘 logicalWidth/width",
        )
    }

    // tapView runs the disabled and occlusion checks before injecting anything.
    return tapView(target, targetDescribe, holdMs, force)
}

// ---- ui.pinch：两指缩放手势 ----

fun uiPinchAsync(
    context: Context,
    params: JSONObject,
    respond: (JSONObject?, CommandFailure?) -> Unit,
) {
    val answered = AtomicBoolean(false)
    val once: (JSONObject?, CommandFailure?) -> Unit = { r, e ->
        if (answered.compareAndSet(false, true)) respond(r, e)
    }
    mainHandler.post {
        val before = ChangeProbe.capture()
        val settleMs = (if (params.has("settleMs")) params.optLong("settleMs") else DEFAULT_SETTLE_MS)
            .coerceAtMost(5000L)
        val response = try {
            uiPinch(context, params)
        } catch (e: CommandFailure) {
            once(null, e)
            return@post
        } catch (t: Throwable) {
            once(null, CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName))
            return@post
        }
        if (settleMs <= 0) {
            once(response, null)
            return@post
        }
        // A pinch has no hold phase, so the observation window is settleMs alone.
        ChangeProbe.diffAfter(before, settleMs) { changed ->
            once(response.put("changed", changed), null)
        }
    }
}

/**
 * Builds a pinch centred on a target rectangle in screen px. The rectangle comes from a ref, a
 * square around x/y, or a square at the screen centre. Finger radii are derived from that
 * rectangle and the screen edges, and the request is refused when the fingers cannot stay inside
 * the target or reach ScaleGestureDetector's minimum span.
 */
private fun uiPinch(context: Context, params: JSONObject): JSONObject {
    val activity = ActivityTracker.current()
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "当前没有前台 Activity")
    if (!ActivityTracker.isForeground()) {
        throw CommandFailure(ErrCode.UNAVAILABLE, "App 当前不在前台，拒绝注入捏合")
    }
    // scale 必填，没有默认值
    if (!params.has("scale")) {
        throw CommandFailure(ErrCode.BAD_PARAMS, "ui.pinch 需要 scale（>0 且 ≠1：2 放大一倍、0.5 缩到一半）")
    }
    val scale = params.optDouble("scale").toFloat()
    // Written as !(scale > 0f) so that NaN is also rejected. optDouble yields NaN for a
    // non-numeric value, and every comparison with NaN is false.
    if (!(scale > 0f) || scale == 1f) {
        throw CommandFailure(ErrCode.BAD_PARAMS, "scale 必须 >0 且 ≠1，实际 $scale")
    }

    val density = ScreenGeometry.density(context, activity)
    val screenBounds = ScreenGeometry.screenBoundsPx(context, activity)

    // 目标范围：ref / x,y 周围一块 / 默认屏幕中心一块
    val ref = params.optString("ref").ifEmpty { null }
    val targetBounds: Rect
    var targetDescribe: String? = null
    if (ref != null) {
        // Compose refs supply bounds directly. View refs are converted from the on-screen location
        // plus the view size. Stale, Gone and Malformed all fall into the else branch.
        when (val r = snapshot.resolve(ref)) {
            is UiSnapshot.Resolution.FoundCompose -> {
                targetBounds = r.bounds
                targetDescribe = r.label
            }
            is UiSnapshot.Resolution.Found -> {
                val loc = IntArray(2)
                r.view.getLocationOnScreen(loc)
                targetBounds = Rect(loc[0], loc[1], loc[0] + r.view.width, loc[1] + r.view.height)
                targetDescribe = r.view.javaClass.simpleName
            }
            else -> throw CommandFailure(
                ErrCode.BAD_PARAMS,
                "ref $ref 解不开（可能已过期，stale）",
            )
        }
    } else if (params.has("x") && params.has("y")) {
        val cx = density.toPx(params.optDouble("x").toFloat()).toInt()
        val cy = density.toPx(params.optDouble("y").toFloat()).toInt()
        // The box side is half the shorter screen side. On a 1080×2400 px screen, half=270, giving
        // a 540×540 box centred on the point.
        val half = (minOf(screenBounds.width(), screenBounds.height()) * 0.25f).toInt()
        targetBounds = Rect(cx - half, cy - half, cx + half, cy + half)
    } else {
        val half = (minOf(screenBounds.width(), screenBounds.height()) * 0.25f).toInt()
        // The centre uses only width and height, which assumes screenBounds starts at 0,0, as the
        // edge distances below also do.
        val cx = screenBounds.width() / 2
        val cy = screenBounds.height() / 2
        targetBounds = Rect(cx - half, cy - half, cx + half, cy + half)
    }

    val centerX = targetBounds.exactCenterX()
    val centerY = targetBounds.exactCenterY()
    // 两指沿目标较长的一边排开
    val span = if (targetBounds.width() >= targetBounds.height()) {
        targetBounds.width()
    } else {
        targetBounds.height()
    }
    // A square target counts as horizontal, so its fingers lie on the x axis (angle 0). A taller
    // target uses π/2 radians.
    val horizontal = targetBounds.width() >= targetBounds.height()
    val radialAngle = if (horizontal) 0.0 else Math.PI / 2

    // 外圈半径同时受目标的一半长度和到屏幕四边的距离限制：两指都必须落在目标内、屏幕内
    val halfSpan = (span / 2f) - density.toPx(8f)
    // This is the centre's distance to the nearest of the four screen edges, minus a 4 dp margin,
    // so neither finger can land on or past an edge.
    val toEdge = minOf(
        centerX,
        centerY,
        screenBounds.width() - centerX,
        screenBounds.height() - centerY,
    ) - density.toPx(4f) // 安全边
    // Worked example with 1 dp = 2.625 px, for a 540×540 target centred at (540,1200) on a
    // 1080×2400 screen. halfSpan=270−21=249 and toEdge=540−10.5=529.5, so outerR=249. With scale
    // 2, innerR=124.5.
    val outerR = minOf(halfSpan, toEdge)
    // Dividing by scale or 1/scale makes innerR smaller than outerR in both directions. For
    // example, scale 0.5 also divides by 2.
    val innerR = outerR / (if (scale > 1f) scale else 1f / scale)
    val minRadius = density.toPx(12f)
    val minSpanPx = density.toPx(170f)
    val maxSpanPx = outerR * 2
    // 两指跨度达不到 ScaleGestureDetector 的最小缩放跨度时，宿主收不到缩放
    if (maxSpanPx < minSpanPx) {
        throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "目标可用的两指跨度只有 ${round1(density.toDp(maxSpanPx))}" +
                " dp，低于 Android ScaleGestureDetector 的最小缩放跨度（约 170 dp / 27 mm）——" +
                "这样注入会「成功」而宿主一点缩放都收不到。常见原因是目标太小、或它有一部分滚出了屏幕" +
                "（本次可用范围被屏幕边缘限住）。把目标滚到完整可见再试",
        )
    }
    // minRadius is 12 dp. In the example, it is 31.5 px, and the largest ratio reported would be
    // 249/31.5≈7.9×.
    if (outerR <= minRadius || innerR < minRadius) {
        // 外圈不变、内圈缩到最小半径时能做到的倍率
        val maxRatio = if (outerR > minRadius) outerR / minRadius else 1f
        throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "目标太小，放不下 ${scale}× 的捏合：两个触点必须**两端都落在目标内**，否则 hitTest " +
                "会把触摸交给旁边的视图、目标一次也收不到。这个目标最多能做到约 ${"%.1f".format(maxRatio)}×——" +
                "要么原样做到，要么说清为什么做不到，不打折扣执行后按请求值回报",
        )
    }

    val roots = ActivityTracker.visibleRootViews()
    // The window is picked under the pinch centre, not under either finger.
    val hitWindow = HitTest.windowAt(roots, centerX, centerY)
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "捏合中心不在任何可接触窗口内")

    // durationMs defaults to 400 and is clamped to 50..3000.
    val durationMs = params.optLong("durationMs", 400).coerceIn(50, 3000)
    // scale>1 放大：从内圈张到外圈；scale<1 缩小：从外圈合到内圈
    val fromR = if (scale > 1f) innerR else outerR
    val toR = if (scale > 1f) outerR else innerR

    // endSynthetic sits in finally, so the begin/end pair stays balanced even if
    // TouchInjector.pinch throws.
    FeedbackTrail.beginSynthetic()
    val result = try {
        TouchInjector.pinch(hitWindow.root, centerX, centerY, fromR, toR, radialAngle, durationMs)
    } finally {
        FeedbackTrail.endSynthetic()
    }
    // An unconsumed gesture is reported as UNAVAILABLE, using the injector's reason when it gives
    // one.
    if (!result.consumed) {
        throw CommandFailure(ErrCode.UNAVAILABLE, result.reason ?: "捏合未被任何视图消费")
    }

    return JSONObject().apply {
        put("ok", true)
        put("method", result.method)
        put("center", JSONObject().put("x", round1(density.toDp(centerX))).put("y", round1(density.toDp(centerY))))
        put("scale", scale)
        put("axis", if (horizontal) "horizontal" else "vertical")
        // 两指之间距离的起止值（dp）
        put("fingerDistance", JSONObject().put("from", round1(density.toDp(fromR * 2))).put("to", round1(density.toDp(toR * 2))))
        if (targetDescribe != null) put("target", targetDescribe)
        put(
            "pinchTargetNote",
            "当前查不出某点下是否装有缩放手势（宿主的 ScaleGestureDetector 不可内省），因此不报 pinchTarget"
                + "——是取不到，不是这里没有缩放；「捏了没变化」请结合 changed 与宿主自身状态判断",
        )
        put(
            "note",
            "宿主识别器有自己的启动阈值，它读到的倍数会比请求值略小。另外两条 Android 特有的边界：" +
                "① ScaleGestureDetector 有**最小缩放跨度**（默认约 27mm），目标太小时两指跨度始终在阈值之下，" +
                "触点送达得完全正确、宿主却一点缩放都收不到；② 轴落在竖直方向且目标在可滚动容器里时，" +
                "容器会把双指拖拽当成滚动**截走**——真手指也是如此，真正的可缩放视图会自己调 " +
                "requestDisallowInterceptTouchEvent。两种情形下「捏了没变化」都不代表捏合没送达",
        )
    }
}

// ---- ui.swipe：注入滑动触摸 ----

fun uiSwipeAsync(
    context: Context,
    params: JSONObject,
    respond: (JSONObject?, CommandFailure?) -> Unit,
) {
    val answered = AtomicBoolean(false)
    val once: (JSONObject?, CommandFailure?) -> Unit = { r, e ->
        if (answered.compareAndSet(false, true)) respond(r, e)
    }
    mainHandler.post {
        val before = ChangeProbe.capture()
        val settleMs = (if (params.has("settleMs")) params.optLong("settleMs") else DEFAULT_SETTLE_MS)
            .coerceAtMost(5000L)
        val response = try {
            uiSwipe(context, params)
        } catch (e: CommandFailure) {
            once(null, e)
            return@post
        } catch (t: Throwable) {
            once(null, CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName))
            return@post
        }
        if (settleMs <= 0) {
            once(response, null)
            return@post
        }
        ChangeProbe.diffAfter(before, settleMs) { changed ->
            once(response.put("changed", changed), null)
        }
    }
}

/**
 * Resolves a start point in px (ref centre, then fromX/fromY in dp, then the screen centre) and
 * refuses a start that is off-screen. It then resolves an end point (direction, then dx/dy, then
 * toX/toY), clamps the end onto the screen, and injects in the window under the start.
 */
private fun uiSwipe(context: Context, params: JSONObject): JSONObject {
    val activity: Activity = ActivityTracker.current()
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "当前没有前台 Activity")
    if (!ActivityTracker.isForeground()) {
        throw CommandFailure(ErrCode.UNAVAILABLE, "App 当前不在前台，拒绝注入拖拽")
    }

    val density = ScreenGeometry.density(context, activity)
    val screenBounds = ScreenGeometry.screenBoundsPx(context, activity)

    // 起点（px）：ref > fromX/fromY（dp）> 屏幕中心
    var fromXpx = 0f
    var fromYpx = 0f
    val ref = params.optString("ref").ifEmpty { null }
    if (ref != null) {
        // Same ref handling as the pinch: Compose bounds are used as is, View bounds are measured
        // on screen, and anything else is a BAD_PARAMS stale ref.
        val rect: Rect = when (val r = snapshot.resolve(ref)) {
            is UiSnapshot.Resolution.FoundCompose -> r.bounds
            is UiSnapshot.Resolution.Found -> {
                val loc = IntArray(2)
                r.view.getLocationOnScreen(loc)
                Rect(loc[0], loc[1], loc[0] + r.view.width, loc[1] + r.view.height)
            }
            else -> throw CommandFailure(ErrCode.BAD_PARAMS, "ref $ref 解不开（可能已过期，stale）")
        }
        // 起点取目标中心
        fromXpx = rect.exactCenterX()
        fromYpx = rect.exactCenterY()
    } else if (params.has("fromX") && params.has("fromY")) {
        fromXpx = density.toPx(params.optDouble("fromX").toFloat())
        fromYpx = density.toPx(params.optDouble("fromY").toFloat())
    } else {
        fromXpx = screenBounds.width() / 2f
        fromYpx = screenBounds.height() / 2f
    }

    // 起点必须落在屏幕内
    if (fromXpx < 0 || fromYpx < 0 || fromXpx >= screenBounds.width() || fromYpx >= screenBounds.height()) {
        // A ref whose centre has scrolled off-screen is also rejected here. The start is refused,
        // never clamped, because clamping would begin the drag on some other view.
        throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "起点越界：超出屏幕 ${round1(density.toDp(screenBounds.width().toFloat()))}×" +
                "${round1(density.toDp(screenBounds.height().toFloat()))} dp。" +
                "注意 fromX/fromY 是逻辑点（dp），从 screen.shot 的图上量出的像素要乘 logicalWidth/width 再用",
        )
    }

    // 终点：direction > dx/dy 偏移 > toX/toY 绝对坐标；都不给就拒绝，不替调用方猜
    var toXpx = fromXpx
    var toYpx = fromYpx
    val direction = params.optString("direction").ifEmpty { null }
    if (direction != null) {
        // The default distance is 60% of the swipe axis. On a 2400 px tall screen, "up" travels
        // 1440 px. An explicit distance is in dp.
        val axis = if (direction == "up" || direction == "down") screenBounds.height() else screenBounds.width()
        val defaultDistanceDp = density.toDp(axis * 0.6f)
        val distPx = density.toPx(
            if (params.has("distance")) params.optDouble("distance").toFloat() else defaultDistanceDp,
        )
        // Unknown direction strings are rejected only here, after the distance has been computed.
        when (direction) {
            "up" -> { toXpx = fromXpx; toYpx = fromYpx - distPx }
            "down" -> { toXpx = fromXpx; toYpx = fromYpx + distPx }
            "left" -> { toXpx = fromXpx - distPx; toYpx = fromYpx }
            "right" -> { toXpx = fromXpx + distPx; toYpx = fromYpx }
            else -> throw CommandFailure(ErrCode.BAD_PARAMS, "direction 只能是 up / down / left / right，实际 \"$direction\"")
        }
    } else if (params.has("dx") || params.has("dy")) {
        // Either dx or dy alone is enough; the missing one defaults to 0.
        toXpx = fromXpx + density.toPx(params.optDouble("dx", 0.0).toFloat())
        toYpx = fromYpx + density.toPx(params.optDouble("dy", 0.0).toFloat())
    } else if (params.has("toX") && params.has("toY")) {
        toXpx = density.toPx(params.optDouble("toX").toFloat())
        toYpx = density.toPx(params.optDouble("toY").toFloat())
    } else {
        throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "ui.swipe 需要终点：direction（up/down/left/right，可配 distance）、或 dx/dy 位移、或 toX/toY 绝对坐标。" +
                "**不给默认值**——默认滑一段等于替调用方猜",
        )
    }
    // 终点越界就夹在屏内
    toXpx = toXpx.coerceIn(0f, (screenBounds.width() - 1).toFloat())
    // For example, a downward swipe of 1440 px from y=1200 would reach 2640, and is clamped to
    // 2399 on a 2400 px screen. The reported "to" shows the clamped point.
    toYpx = toYpx.coerceIn(0f, (screenBounds.height() - 1).toFloat())

    // 在起点下最顶层的可接触窗口里注入
    val roots = ActivityTracker.visibleRootViews()
    // The injection window is chosen by the start point only, matching where a real finger would
    // land first.
    val hitWindow = HitTest.windowAt(roots, fromXpx, fromYpx)
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "起点不在任何可接触窗口内")

    // durationMs defaults to 250 and is clamped to 16..3000. steps defaults to 12 and is passed to
    // TouchInjector.swipe as given.
    val durationMs = params.optLong("durationMs", 250).coerceIn(16, 3000)
    val steps = params.optInt("steps", 12)

    FeedbackTrail.beginSynthetic()
    val result = try {
        TouchInjector.swipe(hitWindow.root, fromXpx, fromYpx, toXpx, toYpx, durationMs, steps)
    } finally {
        FeedbackTrail.endSynthetic()
    }
    if (!result.consumed) {
        throw CommandFailure(ErrCode.UNAVAILABLE, result.reason ?: "拖拽未被任何视图消费")
    }

    return JSONObject().apply {
        put("ok", true)
        put("method", result.method)
        put("from", JSONObject().put("x", round1(density.toDp(fromXpx))).put("y", round1(density.toDp(fromYpx))))
        put("to", JSONObject().put("x", round1(density.toDp(toXpx))).put("y", round1(density.toDp(toYpx))))
        // Reports whether ActivityTracker had to use its fallback source of windows for this call.
        put("windowsSource", if (ActivityTracker.usedFallback) "decorViewFallback" else "allWindows")
    }
}

// ---- ui.input：写入文字，两条路径：EditText 走 UiInput；Compose 文本框走 SetText 语义动作 ----

fun uiInputAsync(
    params: JSONObject,
    respond: (JSONObject?, CommandFailure?) -> Unit,
) {
    // Unlike the other commands, the worker reports through callbacks. finish starts the diff
    // window only after the write is done, and the fail lambda lets the delayed Compose path
    // report errors through the same once guard.
    val answered = AtomicBoolean(false)
    val once: (JSONObject?, CommandFailure?) -> Unit = { r, e ->
        if (answered.compareAndSet(false, true)) respond(r, e)
    }
    mainHandler.post {
        val before = ChangeProbe.capture()
        val settleMs = (if (params.has("settleMs")) params.optLong("settleMs") else DEFAULT_SETTLE_MS)
            .coerceAtMost(5000L)
        // 写入可能异步完成（Compose 要等回读），观察窗口从写入完成时才开始
        val finish: (JSONObject) -> Unit = { partial ->
            if (settleMs <= 0) {
                once(partial, null)
            } else {
                ChangeProbe.diffAfter(before, settleMs) { changed ->
                    once(partial.put("changed", changed), null)
                }
            }
        }
        try {
            uiInput(params, finish) { e -> once(null, e) }
        } catch (e: CommandFailure) {
            once(null, e)
        } catch (t: Throwable) {
            once(null, CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName))
        }
    }
}

/**
 * Tries targets in this order: a Compose node by ref, a Compose node by accessibilityId (label is
 * not supported for input), then a View via resolveRef or findByIdentity, which must convert to an
 * EditText. Only the foreground state is checked here, not the current activity.
 */
private fun uiInput(
    params: JSONObject,
    done: (JSONObject) -> Unit,
    fail: (CommandFailure) -> Unit,
) {
    if (!ActivityTracker.isForeground()) {
        throw CommandFailure(
            ErrCode.UNAVAILABLE,
            "App 当前不在前台，拒绝写入（避免在用户看不见的界面上产生副作用）",
        )
    }
    // optString would turn a missing text into "", so presence is checked explicitly. An explicit
    // empty string is accepted, and without append it writes an empty value.
    if (!params.has("text")) {
        throw CommandFailure(ErrCode.BAD_PARAMS, "ui.input 需要 text")
    }
    val text = params.optString("text")
    val append = params.optBoolean("append", false)
    // commit defaults to true, so the field is submitted after writing unless the caller opts out.
    val commit = params.optBoolean("commit", true)
    val force = params.optBoolean("force", false)
    val ref = params.optString("ref").ifEmpty { null }
    val accId = params.optString("accessibilityId").ifEmpty { null }

    // Compose 输入框走 SetText 语义动作
    if (ref != null) {
        val hit = snapshot.resolve(ref)
        if (hit is UiSnapshot.Resolution.FoundCompose) {
            inputCompose(hit, text, append, commit, force, done, fail)
            return
        }
    }
    if (accId != null) {
        val compose = findComposeByIdentity(accId, null)
        if (compose != null) {
            // 用第一个可见窗口作宿主拼出解析结果
            val host = ActivityTracker.visibleRootViews().firstOrNull()
                ?: throw CommandFailure(ErrCode.UNAVAILABLE, "当前没有可见窗口")
            // The accessibilityId becomes the resolution's label. inputCompose later re-reads the
            // text and looks up the IME action by that same value as a testTag.
            val resolution = UiSnapshot.Resolution.FoundCompose(
                host, compose.boundsOnScreen, compose.disabled, accId,
                compose.invokeOnClick, compose.invokeSetText, compose.text,
            )
            inputCompose(resolution, text, append, commit, force, done, fail)
            return
        }
    }

    val target: View = if (ref != null) {
        resolveRef(ref)
    } else if (accId != null) {
        findByIdentity(accId, null)
    } else {
        throw CommandFailure(ErrCode.BAD_PARAMS, "ui.input 需要 ref 或 accessibilityId")
    }
    val editText = UiInput.asEditText(target)
        ?: throw CommandFailure(
            ErrCode.UNAVAILABLE,
            "目标 ${target.javaClass.simpleName} 不是可输入控件（EditText）",
        )

    // UiInput.Rejected becomes UNAVAILABLE with its reason. Any other exception reaches the catch
    // in uiInputAsync.
    val result = try {
        UiInput.input(editText, text, append, commit, force)
    } catch (r: UiInput.Rejected) {
        throw CommandFailure(ErrCode.UNAVAILABLE, r.reason)
    }
    // On the EditText path, done is called synchronously, still inside the posted block.
    done(
        JSONObject().apply {
            put("ok", result.ok)
            put("committed", result.committed)
            put("target", editText.javaClass.simpleName)
            put("text", result.actualText)
            if (force) put("forced", true)
        },
    )
}

/** Compose 文本输入：调用 SetText 语义动作，稍后回读确认宿主是否接受；force 时不因回读不符而失败。 */
private fun inputCompose(
    node: UiSnapshot.Resolution.FoundCompose,
    text: String,
    append: Boolean,
    commit: Boolean,
    force: Boolean,
    done: (JSONObject) -> Unit,
    fail: (CommandFailure) -> Unit,
) {
    // Failures go through fail rather than throw, because the readback part of this function runs
    // later, outside the caller's try.
    if (node.disabled && !force) {
        fail(
            CommandFailure(
                ErrCode.UNAVAILABLE,
                "${node.label} is disabled; typing into it is not something a real user could do. " +
                    "Pass force:true to write into it anyway.",
            ),
        )
        return
    }
    val setText = node.invokeSetText
        ?: run {
            fail(CommandFailure(ErrCode.UNAVAILABLE, "${node.label} 没有 SetText 语义动作——它多半不是可输入的 Composable。Compose 上没有别的写入途径（直改状态会绕过宿主的校验，那正是要避免的）"))
            return
        }
    // SetText receives the full new value, not a delta. With append, the node text "ab" plus "c"
    // gives expected="abc". Without append, expected is just "c".
    val base = if (append) node.text.orEmpty() else ""
    val expected = base + text
    setText(expected)

    // 写入要等重组后才能读回
    mainHandler.postDelayed({
        try {
            // This returns null when no node with that testTag is found now. In that case the
            // comparison is skipped and expected is reported as the text.
            val actual = readComposeText(node.label)
            // A mismatch fails only without force. With force, the reply carries the text that was
            // actually read back.
            if (actual != null && actual != expected && !force) {
                // SetText 不报错、但文字没变——宿主在 onValueChange 里拒收了
                fail(
                    CommandFailure(
                        ErrCode.UNAVAILABLE,
                        "宿主拒绝了这次输入（写入后回读得到 \"$actual\"，期望 \"$expected\"）：" +
                            "onValueChange 里多半有校验。确实要绕过请传 force:true——但 Compose 上 force 也只能再调一次同一个动作，宿主仍然可以不接受",
                    ),
                )
                return@postDelayed
            }
            // The IME action is attempted only when commit is true, and it is looked up again by
            // label.
            val committed = if (commit) invokeComposeImeAction(node.label) else false
            val resp = JSONObject().apply {
                put("ok", true)
                put("committed", committed)
                put("target", node.label)
                put("text", actual ?: expected)
                if (force) put("forced", true)
            }
            // 没有 ImeAction 可调就如实报未提交
            if (commit && !committed) {
                resp.put("note", "该 Composable 没有 PerformImeAction 语义动作，无法模拟「按下完成键」——已写入但未提交")
            }
            done(resp)
        } catch (t: Throwable) {
            fail(CommandFailure(ErrCode.INTERNAL, t.message ?: t.javaClass.simpleName))
        }
    }, COMPOSE_RECOMPOSE_WAIT_MS)
}

/** 读 Compose 语义树里该 tag 节点的文字（回读校验用）。 */
private fun readComposeText(testTag: String): String? {
    // Returns "" for a found node that has no text, and null only when nothing matches. The caller
    // relies on this difference to decide whether to compare.
    val n = findComposeByIdentity(testTag, null) ?: return null
    return n.text.orEmpty()
}

/** 调用该 tag 节点的 PerformImeAction 语义动作；没有该动作时返回 false。 */
private fun invokeComposeImeAction(testTag: String): Boolean {
    for (root in ActivityTracker.visibleRootViews()) {
        val node = searchComposeRoots(root, testTag, null) ?: continue
        // The first window that contains a matching node decides the result. A node without an IME
        // action yields false instead of continuing the search.
        return node.invokeImeAction?.invoke() ?: false
    }
    return false
}

/**
 * A disabled node is refused unless force is set. With force, its OnClick semantic action is
 * invoked instead of a touch. An enabled node gets a real tap at the centre of its bounds, in the
 * touchable window under that point.
 */
private fun tapCompose(
    node: UiSnapshot.Resolution.FoundCompose,
    ref: String,
    holdMs: Long,
    force: Boolean,
    key: String = "ref",   // targetDetail 里标识的键：ref，或按 accessibilityId / label 找到时的那个键
): JSONObject {
    val describe = JSONObject().put(key, ref).put("label", node.label).put("cls", "Composable")
    if (node.disabled) {
        if (!force) {
            throw CommandFailure(
                ErrCode.UNAVAILABLE,
                "${node.label} is disabled; a real touch would do nothing here. " +
                    "Pass force:true to activate it anyway (method will be reported as semantic, not touch).",
            )
        }
        // Force cannot help when the node exposes no OnClick action, so the request still fails.
        val action = node.invokeOnClick
            ?: throw CommandFailure(
                ErrCode.UNAVAILABLE,
                "${node.label} is disabled，且它没有可调用的 OnClick 语义动作（Compose 对 enabled=false 的 Composable 不注册该动作，实测确认）。" +
                    "Compose 上没有别的激活途径，force 也做不到——如实拒绝，不假装点过",
            )
        // ok reports whatever the semantic action returned, not whether a touch landed.
        val activated = action()
        return JSONObject().apply {
            put("ok", activated)
            put("method", "semantic")
            put("forced", true)
            put("target", node.label)
            put("targetDetail", describe)
            put(
                "note",
                "目标处于禁用状态，已按 force:true 绕过触摸链直接调用 Compose 的 OnClick 语义动作——这不是一次真实触摸能做到的事",
            )
        }
    }
    // Zero or negative size means there is no centre to tap.
    if (node.bounds.width() <= 0 || node.bounds.height() <= 0) {
        throw CommandFailure(ErrCode.UNAVAILABLE, "目标没有可见尺寸（可能已滚出屏幕）")
    }
    val cx = node.bounds.exactCenterX()
    val cy = node.bounds.exactCenterY()
    val roots = ActivityTracker.visibleRootViews()
    val hitWindow = HitTest.windowAt(roots, cx, cy)
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "目标中心不在任何可接触窗口内")

    // Unlike the swipe and pinch commands, a tap that is not consumed is returned with ok=false
    // and a note, rather than thrown.
    val r = TouchInjector.tap(hitWindow.root, cx, cy, holdMs)
    return JSONObject().apply {
        put("ok", r.consumed)
        put("method", r.method)
        put("target", node.label)
        put("targetDetail", describe)
        put("windowsSource", if (ActivityTracker.usedFallback) "decorViewFallback" else "allWindows")
        if (holdMs > 0) put("holdMs", holdMs)
        if (!r.consumed) put("note", r.reason)
    }
}

/**
 * 解析 ref 到活着的 View。Compose 节点不是 View，这里拒绝；
 * 过期、已移除或格式不对的 ref 都报参数错误。
 */
fun resolveRef(ref: String): View {
    // Maps each resolution outcome to an error code. Stale shows both snapshot numbers, so the
    // caller knows to call ui.tree again. FoundCompose is INTERNAL, because callers are expected
    // to route Compose nodes elsewhere first.
    return when (val r = snapshot.resolve(ref)) {
        is UiSnapshot.Resolution.Found -> r.view
        is UiSnapshot.Resolution.Stale -> throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "ref $ref 已过期（stale）：它属于快照 s${r.asked}，当前是 s${r.current}。" +
                "重新调用 ui.tree 取新的 ref",
        )
        UiSnapshot.Resolution.Gone -> throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "ref $ref 指向的视图已经不在界面上（stale）",
        )
        UiSnapshot.Resolution.Malformed -> throw CommandFailure(ErrCode.BAD_PARAMS, "ref $ref 格式不对")
        is UiSnapshot.Resolution.FoundCompose -> throw CommandFailure(
            ErrCode.INTERNAL,
            "Compose 节点应走 tapCompose",
        )
    }
}

// ---- Compose 语义树（每次调用现读） ----

/** 在每个可见窗口的 Compose 根里按 testTag 或文字找语义节点。 */
internal fun findComposeByIdentity(accId: String?, label: String?): ComposeSemantics.CNode? {
    // Windows are searched in visibleRootViews order, and the first match wins.
    for (root in ActivityTracker.visibleRootViews()) {
        val hit = searchComposeRoots(root, accId, label)
        if (hit != null) return hit
    }
    return null
}

private fun searchComposeRoots(view: View, accId: String?, label: String?): ComposeSemantics.CNode? {
    // Once a Compose root is found, only its semantics tree is searched. Child views under it are
    // not descended, and an unreadable tree yields null.
    if (ComposeSemantics.isComposeRoot(view)) {
        val rootNode = ComposeSemantics.read(view) ?: return null
        return matchCompose(rootNode, accId, label)
    }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            val hit = searchComposeRoots(view.getChildAt(i), accId, label)
            if (hit != null) return hit
        }
    }
    return null
}

/**
 * Depth-first pre-order: a node matches on an equal testTag or an equal text, and the first match
 * in that order is returned, so ancestors win over descendants.
 */
private fun matchCompose(node: ComposeSemantics.CNode, accId: String?, label: String?): ComposeSemantics.CNode? {
    val idHit = accId != null && node.testTag == accId
    val labelHit = label != null && node.text == label
    if (idHit || labelHit) return node
    for (c in node.children) {
        val hit = matchCompose(c, accId, label)
        if (hit != null) return hit
    }
    return null
}

/**
 * Wraps a semantics node found by identity into a resolution, using the first visible window as
 * host. The identity string is passed as the ref, so targetDetail records it under the given key.
 */
private fun tapComposeTarget(
    node: ComposeSemantics.CNode,
    label: String,
    holdMs: Long,
    force: Boolean,
    key: String,
): JSONObject {
    // 取第一个可见窗口作宿主拼出解析结果
    val host = ActivityTracker.visibleRootViews().firstOrNull()
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "当前没有可见窗口")
    val resolution = UiSnapshot.Resolution.FoundCompose(host, node.boundsOnScreen, node.disabled, label)
    return tapCompose(resolution, label, holdMs, force, key)
}

/**
 * Unlike the Compose search, this collects every match across all windows and returns the last one
 * in pre-order traversal. If nothing matches, it fails with UNAVAILABLE and names accessibilityId
 * in preference to label.
 */
private fun findByIdentity(accId: String?, label: String?): View {
    val matches = mutableListOf<View>()
    for (root in ActivityTracker.visibleRootViews()) {
        collectMatching(root, accId, label, matches)
    }
    if (matches.isEmpty()) {
        val key = if (accId != null) "accessibilityId=$accId" else "label=$label"
        throw CommandFailure(
            ErrCode.UNAVAILABLE,
            "当前界面上找不到 $key",
        )
    }
    // 多个匹配时取最后收集到的那个
    return matches.last()
}

private fun collectMatching(view: View, accId: String?, label: String?, out: MutableList<View>) {
    // A non-visible view prunes its whole subtree, so views under a hidden or gone parent are
    // never matched.
    if (view.visibility != View.VISIBLE) return
    val idHit = accId != null && UiTree.accessibilityId(view) == accId
    val labelHit = label != null && UiTree.textOf(view) == label
    if (idHit || labelHit) out.add(view)
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) collectMatching(view.getChildAt(i), accId, label, out)
    }
}

/**
 * Runs the checks in this order: disabled responder, window under the centre, occlusion. Each
 * check either refuses or, with force, falls back to performClick. Only a clear hit injects a real
 * tap at the view's centre.
 */
private fun tapView(view: View, describe: JSONObject, holdMs: Long, force: Boolean): JSONObject {
    describe.put("cls", view.javaClass.simpleName)
    // 目标或其响应者被禁用时，真手指点下去什么也不会发生：默认拒绝
    val disabledBy = HitTest.disabledResponder(view)
    if (disabledBy != null) {
        if (force) return forcedActivate(view, describe, "目标（或其响应者）处于禁用状态")
        throw CommandFailure(ErrCode.UNAVAILABLE, HitTest.disabledRefusal(disabledBy))
    }
    // 命中检查：目标中心这一点上必须真的是目标自己，没被别的视图挡住
    val loc = IntArray(2)
    view.getLocationOnScreen(loc)
    // The centre in screen px is the on-screen origin plus half the size. For a view at (100,400)
    // that is 200×80, the centre is (200,440).
    val cx = loc[0] + view.width / 2f
    val cy = loc[1] + view.height / 2f

    val roots = ActivityTracker.visibleRootViews()
    val hitWindow = HitTest.windowAt(roots, cx, cy)
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "目标中心不在任何可接触窗口内（可能已滚出屏幕）")

    // There are three outcomes: clear, covered by a consuming view, or the target is not at its
    // own centre. Without force, NotHere is refused below; with force it goes to forcedActivate.
    val blocked = HitTest.blockerAbove(hitWindow.root, view, cx, cy)
    if (blocked is HitTest.Blocked.NotHere && !force) {
        throw CommandFailure(
            ErrCode.UNAVAILABLE,
            "目标中心不在这一点上（可能已滚出屏幕或被裁掉）",
        )
    }
    if (blocked is HitTest.Blocked.By) {
        val by = blocked.view.javaClass.simpleName
        if (!force) {
            throw CommandFailure(
                ErrCode.UNAVAILABLE,
                "目标被挡住了：这一点上压着会消费触摸的 $by（窗口 ${hitWindow.root.javaClass.simpleName}）。" +
                    "真手指点下去不会命中目标",
            )
        }
        return forcedActivate(view, describe, "目标被 $by 挡住")
    }
    // Reached only with force: the check above already rejected NotHere without it.
    if (blocked is HitTest.Blocked.NotHere) {
        return forcedActivate(view, describe, "目标中心不在这一点上")
    }

    val r = TouchInjector.tap(hitWindow.root, cx, cy, holdMs)

    return JSONObject().apply {
        put("ok", r.consumed)
        put("method", r.method)
        put("target", view.javaClass.simpleName)
        put("targetDetail", describe)
        put("windowsSource", if (ActivityTracker.usedFallback) "decorViewFallback" else "allWindows")
        if (holdMs > 0) put("holdMs", holdMs)
        if (!r.consumed) put("note", r.reason)
    }
}

/**
 * force:true 时绕过触摸链，直接调用 [View.performClick]。这不是一次真实触摸；
 * `ok` 是 performClick 的返回值。
 */
private fun forcedActivate(view: View, describe: JSONObject, why: String): JSONObject {
    // Bypasses touch dispatch entirely. The reply's ok is performClick's return value, and the
    // note explains a false result.
    val ok = view.performClick()
    return JSONObject().apply {
        put("ok", ok)
        put("method", "semantic")
        put("forced", true)
        put("target", view.javaClass.simpleName)
        put("targetDetail", describe)
        put(
            "note",
            why + "，已按 force:true 绕过触摸链直接调用 performClick——这不是一次真实触摸能做到的事" +
                (if (ok) "" else "；performClick 返回 false：该控件没有点击监听器，什么也没发生"),
        )
    }
}

/**
 * Walks up the parent chain while each parent is a View, stopping at the first non-View parent. A
 * view is not its own descendant.
 */
private fun isDescendant(node: View, ancestor: View): Boolean {
    var p: ViewParent? = node.parent
    while (p is View) {
        if (p === ancestor) return true
        p = p.parent
    }
    return false
}

/** 按坐标点：在该点下最顶层的可接触窗口里注入触摸。 */
private fun tapAtPoint(
    context: Context, activity: Activity, density: Density,
    xDp: Float, yDp: Float, holdMs: Long, force: Boolean,
): JSONObject {
    // 超出屏幕直接拒绝，不把落点夹到边缘
    val screenBounds = ScreenGeometry.screenBoundsPx(context, activity)
    // The point is refused rather than clamped when it is outside [0,width)×[0,height) in px, so a
    // tap never silently lands on an edge.
    val xPx = density.toPx(xDp)
    val yPx = density.toPx(yDp)
    if (xPx < 0 || yPx < 0 || xPx >= screenBounds.width() || yPx >= screenBounds.height()) {
        throw CommandFailure(
            ErrCode.BAD_PARAMS,
            "坐标越界：(${xDp}, ${yDp}) dp 超出屏幕 ${round1(density.toDp(screenBounds.width().toFloat()))}×" +
                "${round1(density.toDp(screenBounds.height().toFloat()))} dp。注意 x/y 是逻辑点（dp）；" +
                "从 screen.shot 的图上量出的像素要乘 logicalWidth/width 再用",
        )
    }

    val roots = ActivityTracker.visibleRootViews()
    val hitWindow = HitTest.windowAt(roots, xPx, yPx)
        ?: throw CommandFailure(ErrCode.UNAVAILABLE, "该点不在任何可接触窗口内")

    // The view under the point decides the responder and the disabled state. When nothing is hit,
    // both are null and the tap proceeds.
    val hit = HitTest.viewAt(hitWindow.root, xPx, yPx)
    val responder = if (hit != null) HitTest.responderFor(hit) else null
    val disabledBy = if (hit != null) HitTest.disabledResponder(hit) else null
    if (disabledBy != null) {
        if (force) {
            // With force, performClick goes to the responder when there is one, otherwise to the
            // disabled view that blocked the tap.
            val target = responder ?: disabledBy
            return forcedActivate(target, JSONObject().put("x", xDp).put("y", yDp), "该点下的响应者处于禁用状态")
        }
        throw CommandFailure(ErrCode.UNAVAILABLE, HitTest.disabledRefusal(disabledBy))
    }

    val r = TouchInjector.tap(hitWindow.root, xPx, yPx, holdMs)
    return JSONObject().apply {
        put("ok", r.consumed)
        put("method", r.method)
        // Reports the responder's class, else the hit view's, else an empty string when no view
        // was under the point.
        put("target", (responder ?: hit)?.javaClass?.simpleName ?: "")
        put("targetDetail", JSONObject().put("x", xDp).put("y", yDp))
        put("windowsSource", if (ActivityTracker.usedFallback) "decorViewFallback" else "allWindows")
        if (holdMs > 0) put("holdMs", holdMs)
        if (!r.consumed) put("note", r.reason)
    }
}
