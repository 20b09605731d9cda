/*
 * Builds a JSON fact sheet for one Android View, with its class, id and text, the tracked Activity
 * as owner, up to twelve ancestor class names, and sections for geometry, visual style,
 * interaction, layout and accessibility. describe is the entry point and calls each private
 * builder once, storing each section under its own key. Pixel values go through the given Density
 * to dp and are rounded to one decimal. The interaction section hit-tests the view's centre
 * against the visible root views from ActivityTracker through HitTest, so the result reflects
 * on-screen state at call time.
 */
package com.landerex.telepath.commands

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.TextView
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.Density
import com.landerex.telepath.internal.HitTest
import com.landerex.telepath.internal.UiTree
import org.json.JSONArray
import org.json.JSONObject

/**
 * describe：完整结构化事实体。怀疑要精查单个控件时调用——它一次性给出“为什么没触发/没显示”。
 * 关键价值：hitTest（真手指点这个元素会落到谁身上）、disabledResponder。
 */
object DescribeCommand {

    fun describe(context: Context, view: View, ref: String, density: Density): JSONObject {
        val result = JSONObject()
        result.put("ref", ref)
        // Anonymous classes have an empty simpleName, so the fully qualified name is used for them
        // instead.
        result.put("cls", view.javaClass.simpleName.ifEmpty { view.javaClass.name })

        // These keys are only written when the helper returns non-null, so a missing key means no
        // value rather than null.
        UiTree.accessibilityId(view)?.let { result.put("accessibilityId", it) }
        UiTree.textOf(view)?.let { result.put("text", it) }

        // ownerVC：Android 没有 VC，用 Activity 名替代（语义一致：UI 归属在哪个屏）
        val owner = ActivityTracker.current()
        // The owner comes from ActivityTracker.current(), not from the view itself. A null owner
        // is written as JSON null, so the key is always present.
        result.put("ownerVC", owner?.javaClass?.simpleName ?: JSONObject.NULL)

        // 祖先链（最近在前）
        result.put("superviews", JSONArray(ancestors(view)))

        result.put("geometry", geometry(view, density))
        result.put("visual", visual(view))
        result.put("interaction", interaction(view))
        result.put("layout", layout(view))
        result.put("accessibility", accessibility(view, density))

        return result
    }

    private fun ancestors(view: View): List<String> {
        val out = ArrayList<String>()
        var parent = view.parent
        var depth = 0
        // The walk stops at the first parent that is not a View, such as the root of the
        // hierarchy, or after 12 levels, so deeper chains are cut short.
        while (parent is View && depth < 12) {
            out.add(parent.javaClass.simpleName.ifEmpty { parent.javaClass.name })
            parent = parent.parent
            depth++
        }
        return out
    }

    private fun geometry(view: View, density: Density): JSONObject {
        val location = IntArray(2)
        // The location is the top-left corner in screen pixels, and frame is [x, y, width, height]
        // in dp.
        view.getLocationOnScreen(location)

        val frame = JSONArray()
            .put(round1(density.toDp(location[0])))
            .put(round1(density.toDp(location[1])))
            .put(round1(density.toDp(view.width)))
            .put(round1(density.toDp(view.height)))

        val result = JSONObject().put("frame", frame)

        // 可见矩形：衡量“真正能看见多少”
        val visible = Rect()
        if (view.getGlobalVisibleRect(visible)) {
            result.put("visibleRect", JSONArray()
                .put(round1(density.toDp(visible.left)))
                .put(round1(density.toDp(visible.top)))
                .put(round1(density.toDp(visible.width())))
                .put(round1(density.toDp(visible.height()))))
            // 被裁剪：可见面积小于自身面积
            val fullArea = view.width.toLong() * view.height
            val visibleArea = visible.width().toLong() * visible.height()
            result.put("clipped", fullArea > 0 && visibleArea < fullArea)
        } else {
            // getGlobalVisibleRect 失败 = 完全不在可见区域内
            result.put("clipped", true)
            result.put("visibleRect", JSONObject.NULL)
            result.put("note", "该视图当前完全不在可见区域内")
        }

        // contentOverflows：TextView 文字量超出可用高度（被截断才会触发）
        if (view is TextView) {
            val layout = view.layout
            val contentHeight = layout?.height ?: 0
            val lineCount = layout?.lineCount ?: 0
            val availableHeight = view.height - view.paddingTop - view.paddingBottom
            // Without a Layout, for example before the first layout pass, overflow is false.
            // Example: maxLines 3 with lineCount 5 falls in 1..4, so it counts. A maxLines below 1
            // or at least lineCount does not count.
            val overflow = layout != null &&
                (contentHeight > availableHeight ||
                    (view.maxLines in 1 until lineCount))   // maxLines 截断 = 内容被裁
            result.put("contentOverflows", overflow)
            if (overflow) result.put("contentOverflowNote", "文字超出了可用高度或被 maxLines 截断")
        }

        return result
    }

    private fun visual(view: View): JSONObject {
        // visibility 用三态字符串（Android 有 visible/invisible/gone 三态）
        val result = JSONObject()
            .put("visibility", when (view.visibility) {
                View.VISIBLE -> "visible"
                View.INVISIBLE -> "invisible"
                else -> "gone"
            })
            .put("alpha", round2(view.alpha.toDouble()))

        (view.background as? ColorDrawable)?.let {
            // Only solid ColorDrawable backgrounds are reported, as eight ARGB hex digits, for
            // example #FFFF0000.
            result.put("backgroundColor", "#%08X".format(it.color))
        }
        if (view is TextView) {
            result.put("textColor", "#%08X".format(view.currentTextColor))
            // textSize is in pixels, and dividing by scaledDensity gives sp. For example, 42 px /
            // 2.625 gives 16.0.
            result.put("textSizeSp", round1(view.textSize / view.resources.displayMetrics.scaledDensity))
            view.typeface?.let { result.put("bold", it.isBold) }
        }
        return result
    }

    private fun interaction(view: View): JSONObject {
        val result = JSONObject()
            .put("enabled", view.isEnabled)
            .put("clickable", view.isClickable)
            .put("focusable", view.isFocusable)

        // 以元素中心点做命中测试
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // The centre is in screen pixels, the same space getLocationOnScreen uses, and it is
        // passed unchanged to every HitTest call.
        val cx = location[0] + view.width / 2f
        val cy = location[1] + view.height / 2f
        val roots = ActivityTracker.visibleRootViews()
        val hitTest = JSONObject()
        val window = HitTest.windowAt(roots, cx, cy)
        if (window == null) {
            hitTest.put("reachable", false).put("note", "中心点不在任何可接触窗口内（可能已滚出屏幕）")
        } else {
            val top = HitTest.viewAt(window.root, cx, cy)
            val blocked = HitTest.blockerAbove(window.root, view, cx, cy)
            // Only Blocked.No counts as reachable. Any other result marks the element as covered
            // or not taking touch.
            val reachable = blocked is HitTest.Blocked.No
            hitTest.put("reachable", reachable)
            hitTest.put("hitView", top?.javaClass?.simpleName ?: JSONObject.NULL)
            if (!reachable) {
                hitTest.put("actualTarget", top?.javaClass?.simpleName ?: JSONObject.NULL)
                hitTest.put("note", "真手指点在这个元素中心会落到 ${top?.javaClass?.simpleName ?: "（无）"} 身上——上面压了一层，或者它自己不接受触摸")
            }
            // disabledResponder：要去哪点才生效
            val responder = HitTest.disabledResponder(view)
            if (responder != null) hitTest.put("disabledResponder", responder.javaClass.simpleName)
        }
        result.put("hitTest", hitTest)

        return result
    }

    /**
     * Walks up the parent chain comparing by identity and stops at the first non-View parent, so a
     * view is never its own descendant.
     */
    private fun isDescendant(node: View, ancestor: View): Boolean {
        var parent: ViewParent? = node.parent
        while (parent is View) {
            if (parent === ancestor) return true
            parent = parent.parent
        }
        return false
    }

    private fun layout(view: View): JSONObject {
        val result = JSONObject()
            .put("layoutRequested", view.isLayoutRequested)   // 待布局
            .put("zeroSized", view.width == 0 || view.height == 0)
        if (view is ViewGroup) result.put("childCount", view.childCount)
        // Only the class name of the layout params is recorded, not their values.
        view.layoutParams?.let { result.put("layoutParams", it.javaClass.simpleName) }
        return result
    }

    private fun accessibility(view: View, density: Density): JSONObject {
        // 点目标尺寸：宽或高任一低于 48dp 即算过小
        val widthDp = density.toDp(view.width)
        val heightDp = density.toDp(view.height)
        return JSONObject()
            .put("contentDescription", view.contentDescription?.toString() ?: JSONObject.NULL)
            .put("importantForAccessibility", view.isImportantForAccessibility)
            .put("tapTargetTooSmall", (view.isClickable || view.hasOnClickListeners())
                && (widthDp < 48f || heightDp < 48f))
            .put("tapTargetMinDp", 48)
    }

    /**
     * Example: 12.345 becomes 123.45, rounds to 123, and gives 12.3.
     */
    private fun round1(v: Float): Double = Math.round(v * 10.0) / 10.0
    /**
     * Example: an alpha of 0.456 becomes 45.6, rounds to 46, and gives 0.46.
     */
    private fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0
}
