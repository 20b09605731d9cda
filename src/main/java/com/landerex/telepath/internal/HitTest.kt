package com.landerex.telepath.internal

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * Hit testing over attached window roots and their View trees, in screen coordinates.
 */
object HitTest {

    /** One attached window root, its bounds on screen, and whether it accepts touches. */
    class Window(val root: View, val rectOnScreen: Rect, val touchable: Boolean)

    /** Topmost touchable window containing the point, or null. */
    fun windowAt(roots: List<View>, xPx: Float, yPx: Float): Window? {
        // Coordinates are truncated toward zero for Rect.contains, which includes the left and top
        // edges but not the right and bottom. A window spanning x 0..1080 takes x=1079.9 (as 1079)
        // but not x=1080.
        return windowsTopFirst(roots).firstOrNull { it.touchable && it.rectOnScreen.contains(xPx.toInt(), yPx.toInt()) }
    }

    /** The roots in reverse order (last attached first), with their screen bounds. */
    fun windowsTopFirst(roots: List<View>): List<Window> {
        // The last root in the list is treated as topmost. asReversed gives a reversed view
        // without copying the list.
        return roots.asReversed().map { root ->
            // FLAG_NOT_TOUCHABLE (0x10): present but touches pass through.
            val lp = root.layoutParams as? WindowManager.LayoutParams
            // Roots whose params are not WindowManager.LayoutParams count as touchable.
            val notTouchable = lp != null && (lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
            val loc = IntArray(2).also { root.getLocationOnScreen(it) }
            // Bounds are location plus size. For example, location (0,100) with a 1080x200 view
            // gives Rect(0,100,1080,300).
            Window(root, Rect(loc[0], loc[1], loc[0] + root.width, loc[1] + root.height), !notTouchable)
        }
    }

    /**
     * Top View under (xPx,yPx). A view qualifies when its bounds contain the point
     * and it is visible (or animating); children are searched topmost first, and
     * the view itself is returned when no child qualifies.
     */
    fun viewAt(root: View, xPx: Float, yPx: Float): View? {
        // A hidden parent, or one that misses the point, prunes its whole subtree, even children
        // that are visible.
        if (!isVisible(root) || !containsPoint(root, xPx, yPx)) return null
        if (root is ViewGroup) {
            // Sorted by z, ties by child index.
            val indices = (0 until root.childCount).sortedWith(
                compareBy({ root.getChildAt(it).z }, { it })
            )
            // Last drawn = on top, checked first.
            for (i in indices.asReversed()) {
                val child = root.getChildAt(i)
                val hit = viewAt(child, xPx, yPx)
                if (hit != null) return hit
            }
        }
        // No child qualified, so the view itself is the hit, whether or not it consumes touches.
        return root
    }

    /**
     * Whether a view would consume a touch: clickable, long-clickable, or with a
     * registered click listener.
     */
    fun consumesTouch(view: View): Boolean =
        view.isClickable || view.isLongClickable || view.hasOnClickListeners()

    /**
     * Every visible view under (xPx,yPx), in hit-test order: children topmost
     * first and depth first, each parent after its children.
     */
    fun candidatesTopFirst(root: View, xPx: Float, yPx: Float): List<View> {
        val out = ArrayList<View>()
        collectCandidates(root, xPx, yPx, out)
        return out
    }

    private fun collectCandidates(root: View, xPx: Float, yPx: Float, out: MutableList<View>) {
        if (!isVisible(root) || !containsPoint(root, xPx, yPx)) return
        if (root is ViewGroup) {
            val indices = (0 until root.childCount).sortedWith(compareBy({ root.getChildAt(it).z }, { it }))
            for (i in indices.asReversed()) {
                collectCandidates(root.getChildAt(i), xPx, yPx, out)
            }
        }
        // Added after its children, so every view precedes its ancestors in the list.
        out.add(root)
    }

    /** Whether `candidate` is `target`, one of its ancestors, or one of its descendants. */
    fun isOnTarget(candidate: View, target: View): Boolean =
        candidate === target || isDescendant(candidate, target) || isDescendant(target, candidate)

    /**
     * Walks parents until the chain ends or leaves View. The node itself never counts as its own
     * ancestor.
     */
    private fun isDescendant(node: View, ancestor: View): Boolean {
        var p = node.parent
        while (p is View) {
            if (p === ancestor) return true
            p = p.parent
        }
        return false
    }

    sealed class Blocked {
        object No : Blocked()
        class By(val view: View) : Blocked()
        object NotHere : Blocked() // target isn't among the candidates at this point
    }

    /** Something above target consumes the touch → that something; none → No; target not in candidates at all → NotHere. */
    fun blockerAbove(root: View, target: View, xPx: Float, yPx: Float): Blocked {
        val candidates = candidatesTopFirst(root, xPx, yPx)
        // Children come before parents, so the match may be a descendant of target. Target's own
        // descendants therefore never count as blockers.
        val idx = candidates.indexOfFirst { isOnTarget(it, target) }
        if (idx < 0) return Blocked.NotHere
        // Only entries before the match are above it. When idx is 0 nothing can block, and the
        // result is No.
        val blocker = candidates.take(idx).firstOrNull { consumesTouch(it) }
        return if (blocker != null) Blocked.By(blocker) else Blocked.No
    }

    /**
     * Where a tap actually lands: the View itself if it would consume the touch,
     * otherwise its nearest ancestor that would; null if none does.
     */
    fun responderFor(view: View): View? {
        var v: View? = view
        while (v != null) {
            if (v.isClickable || v.isLongClickable || v.hasOnClickListeners()) return v
            v = v.parent as? View
        }
        return null
    }

    /**
     * The first disabled view on the way from `view` (inclusive) up to its
     * nearest responder, or null if there is none.
     */
    fun disabledResponder(view: View): View? {
        var v: View? = view
        while (v != null) {
            // This is checked before the clickable test, so a disabled clickable view is returned
            // itself.
            if (!v.isEnabled) return v
            // Reached a clickable responder before any disabled view: nothing
            // disabled stands in the way.
            if (v.isClickable || v.isLongClickable || v.hasOnClickListeners()) return null
            v = v.parent as? View
        }
        return null
    }

    /** Refusal message for a tap on a disabled view. */
    fun disabledRefusal(target: View): String =
        "${target.javaClass.simpleName} is disabled; a real touch would do nothing here. " +
            "Pass force:true to activate it anyway (method will be reported as semantic, not touch)."

    // ── basic visibility / geometry ──────

    private fun isVisible(view: View): Boolean {
        // A running animation counts as visible.
        return view.visibility == View.VISIBLE || view.animation != null
    }

    private fun containsPoint(view: View, xPx: Float, yPx: Float): Boolean {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        return xPx >= loc[0] && xPx < loc[0] + view.width &&
            yPx >= loc[1] && yPx < loc[1] + view.height
    }
}
