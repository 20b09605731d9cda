package com.landerex.telepath.feedback

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.TextView
import com.landerex.telepath.internal.Density
import com.landerex.telepath.internal.UiTree
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolve an anchor back to live [View]s in the current view tree. Ranking order:
 * accessibilityId > path > cell (list/recycler) > text > frame.
 */
internal object FeedbackLocator {

    /** True if [view] or one of its ancestors belongs to the telepath SDK's own UI, by class package. */
    fun isTelepathView(view: View): Boolean {
        var v: View? = view
        while (v != null) {
            if (v.javaClass.name.startsWith("com.landerex.telepath.")) return true
            v = v.parent as? View
        }
        return false
    }

    private fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE && view.alpha > 0.01f

    /** Text carried by this view itself — its content description, else its own `text`. Leaf
     *  labels (a "Balance" TextView, a button's title). */
    fun ownText(view: View): String? {
        // The content description wins over visible text when both are present.
        view.contentDescription?.toString()?.let { if (it.isNotBlank()) return it }
        if (view is TextView) {
            view.text?.toString()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /** A descendant-derived label for views that carry no text themselves (rows, cards, tiles). */
    fun representativeText(view: View): String? {
        ownText(view)?.let { return it }
        val pieces = mutableListOf<String>()
        val queue = ArrayDeque<View>()
        queue.add(view)
        var visited = 0
        // The walk stops after 200 dequeued views or MAX_TEXT_PIECES pieces, whichever comes
        // first, which bounds the cost on large cards.
        while (queue.isNotEmpty() && pieces.size < MAX_TEXT_PIECES && visited < 200) {
            visited++
            val host = queue.removeFirst()
            if (host !is ViewGroup) continue
            for (i in 0 until host.childCount) {
                val child = host.getChildAt(i) ?: continue
                if (!isVisible(child)) continue
                val text = ownText(child)?.trim()
                // Repeated texts are kept once, so "Pay / Pay" can't appear.
                if (!text.isNullOrEmpty() && !pieces.contains(text)) pieces.add(text)
                queue.add(child)
            }
        }
        return pieces.takeIf { it.isNotEmpty() }?.joinToString(" / ")
    }

    private fun className(view: View): String =
        view.javaClass.simpleName.ifEmpty { view.javaClass.name }

    /** This view's index among same-class siblings in its parent. */
    private fun siblingIndex(view: View): Int {
        val parent = view.parent as? ViewGroup ?: return 0
        val cls = className(view)
        var index = 0
        for (i in 0 until parent.childCount) {
            val sibling = parent.getChildAt(i)
            if (sibling === view) return index
            if (className(sibling) == cls) index++
        }
        return index
    }

    /** Class-index path from [root] down to [view], e.g. "FrameLayout[0]/LinearLayout[1]/TextView[0]". */
    fun structuralPath(view: View, root: View?): String? {
        if (view.parent !is View) return null
        // Root is used as the stop point only when it is the view itself or one of its ancestors.
        // Otherwise the path runs to the window's top view. If the view is the root, the path is
        // empty and null is returned.
        val top = root?.takeIf { r ->
            var v: View? = view
            while (v != null) { if (v === r) return@takeIf true; v = v.parent as? View }
            false
        }
        val segments = mutableListOf<String>()
        var current: View? = view
        while (current != null && current !== top) {
            // The top view of the window has no View parent, so it never becomes a segment.
            val p = current.parent as? View ?: break
            segments.add(0, "${className(current)}[${siblingIndex(current)}]")
            current = p
        }
        return segments.takeIf { it.isNotEmpty() }?.joinToString("/")
    }

    /** {section, row} for a view inside a cell-based scrollable (AbsListView / RecyclerView), else null. */
    fun cellIndex(view: View): JSONObject? {
        var child: View = view
        var node = child.parent as? View
        while (node != null) {
            // The nearest list ancestor decides. Its position is asked for the list's direct child
            // that contains the view.
            if (node is AbsListView) {
                val position = node.getPositionForView(child)
                return if (position == android.widget.AdapterView.INVALID_POSITION) null
                else JSONObject().put("section", 0).put("row", position)
            }
            // RecyclerView is found by exact class name and called through reflection, so there is
            // no compile-time dependency. Subclasses are not recognised, and any reflection
            // failure means "not a cell".
            if (node.javaClass.name == "androidx.recyclerview.widget.RecyclerView") {
                val position = try {
                    node.javaClass.getMethod("getChildAdapterPosition", View::class.java).invoke(node, child) as Int
                } catch (_: Throwable) { -1 }
                return if (position < 0) null else JSONObject().put("section", 0).put("row", position)
            }
            child = node
            node = child.parent as? View
        }
        return null
    }

    /** Breadth-first walk of the visible view tree under [root], skipping telepath's own SDK UI.
     *  Children of a view are only visited when [visit] returns true for it. */
    private fun enumerateVisible(root: View, visit: (View) -> Boolean) {
        val queue = ArrayDeque<View>()
        queue.add(root)
        while (queue.isNotEmpty()) {
            val host = queue.removeFirst()
            if (!isVisible(host)) continue
            if (host.javaClass.name.startsWith("com.landerex.telepath.")) continue
            // The root is never passed to visit, so it can't match or be counted.
            if (host !== root && !visit(host)) continue
            if (host is ViewGroup) {
                for (i in 0 until host.childCount) host.getChildAt(i)?.let { queue.add(it) }
            }
        }
    }

    /** Count views whose own text equals [text] (trimmed) across [roots]. */
    fun countViewsWithText(roots: List<View>, text: String): Int {
        val wanted = text.trim()
        if (wanted.isEmpty()) return 0
        var n = 0
        for (root in roots) {
            enumerateVisible(root) { view ->
                if (ownText(view)?.trim() == wanted) { n++; false } else true
            }
        }
        return n
    }

    class Match(
        val view: View,
        val path: String,
        val score: Double,
        val method: String,
        /** `text`-tier match made via [representativeText] — the view carries no direct matching
         *  text itself. [locate] drops such matches when a direct-text descendant also matched. */
        val subtreeOnly: Boolean,
    )

    /** Intersection-over-union of two rects, each as [x, y, width, height] in dp. */
    private fun iou(a: FloatArray, b: FloatArray): Double {
        // With a=[0,0,10,10] and b=[5,0,10,10], the intersection is 50 and the union is 150,
        // giving an IoU of about 0.33.
        val ax2 = a[0] + a[2]; val ay2 = a[1] + a[3]
        val bx2 = b[0] + b[2]; val by2 = b[1] + b[3]
        val iw = max(0f, min(ax2, bx2) - max(a[0], b[0]))
        val ih = max(0f, min(ay2, by2) - max(a[1], b[1]))
        val inter = iw * ih
        val union = a[2] * a[3] + b[2] * b[3] - inter
        // Two zero-area rects give 0, not NaN.
        return if (union > 0f) (inter / union).toDouble() else 0.0
    }

    /** A view's frame in dp, as [x, y, width, height]. */
    private fun frameDp(view: View, density: Density): FloatArray {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        return floatArrayOf(
            density.toDp(loc[0]), density.toDp(loc[1]),
            density.toDp(view.width), density.toDp(view.height),
        )
    }

    /**
     * Rank candidate views against [anchor] across [roots], best first, at most [limit] results.
     */
    fun locate(
        anchor: JSONObject,
        roots: List<View>,
        root: View?,
        limit: Int,
        density: Density,
    ): List<Match> {
        val accId = anchor.optString("accessibilityId").takeIf { it.isNotEmpty() }
        val path = anchor.optString("path").takeIf { it.isNotEmpty() }
        val role = anchor.optString("role").takeIf { it.isNotEmpty() }
        val text = (anchor.optString("text").takeIf { it.isNotEmpty() }
            ?: anchor.optString("label").takeIf { it.isNotEmpty() })
        val wanted = text?.trim()?.lowercase()
        val cell = anchor.optJSONObject("cell")
        // A frame is used only when it has exactly four entries.
        val frame: FloatArray? = anchor.optJSONArray("frame")?.takeIf { it.length() == 4 }?.let { arr ->
            FloatArray(4) { arr.optDouble(it).toFloat() }
        }

        val matches = mutableListOf<Match>()
        for (win in roots) {
            enumerateVisible(win) { view ->
                val cls = className(view)
                val sameRole = role != null && role == cls
                var score = 0.0
                var method: String? = null
                var subtreeOnly = false
                val overlap = frame?.let { iou(it, frameDp(view, density)) } ?: 0.0

                // Tiers are exclusive and checked in rank order, so a view gets only the first
                // that hits: accessibilityId 1.0, then path 0.9, then cell 0.85, which needs both
                // a cell anchor and a matching role.
                if (accId != null && UiTree.accessibilityId(view) == accId) {
                    score = 1.0; method = "accessibilityId"
                } else if (path != null && structuralPath(view, root) == path) {
                    score = 0.9; method = "path"
                } else if (cell != null && sameRole) {
                    val idx = cellIndex(view)
                    if (idx != null && idx.optInt("section") == cell.optInt("section") &&
                        idx.optInt("row") == cell.optInt("row")
                    ) { score = 0.85; method = "cell" }
                }

                // The text tier runs only when no stronger tier matched. Exact own text scores
                // 0.8, exact subtree text 0.78 and contained own text 0.6. A frame overlap of 0.5
                // or more adds 0.05 to the exact cases, and a role match adds 0.02 to any of them.
                if (method == null && !wanted.isNullOrEmpty()) {
                    val own = ownText(view)?.trim()?.lowercase()
                    val subtree = own?.takeIf { it.isNotEmpty() }
                        ?: representativeText(view)?.trim()?.lowercase()
                    if (!own.isNullOrEmpty() && own == wanted) {
                        score = if (overlap >= 0.5) 0.85 else 0.8; method = "text"
                    } else if (!subtree.isNullOrEmpty() && subtree == wanted) {
                        score = if (overlap >= 0.5) 0.83 else 0.78; method = "text"; subtreeOnly = true
                    } else if (!own.isNullOrEmpty() && own.contains(wanted)) {
                        score = 0.6; method = "text"
                    }
                    if (method != null && sameRole) score += 0.02
                }

                // The frame tier needs a role match and an IoU of at least 0.6, so it scores
                // between 0.4 and 0.6. For example, an overlap of 0.8 gives 0.5, below every exact
                // text hit.
                if (method == null && frame != null && overlap >= 0.6 && sameRole) {
                    score = 0.5 * overlap + 0.1; method = "frame"
                }

                // A view that matched nothing keeps the walk going into its children.
                if (method == null) return@enumerateVisible true
                val p = structuralPath(view, root) ?: ""
                matches.add(Match(view, p, score, method, subtreeOnly))
                // A text hit on a text or clickable view stops the walk below it.
                return@enumerateVisible !(method == "text" &&
                    (view is TextView || view is EditText || view.isClickable))
            }
        }

        // When a direct-text match exists inside a subtree-only match, drop the subtree-only one —
        // the leaf outranks the card wrapping it.
        val deduped = matches.filter { m ->
            !m.subtreeOnly || matches.none { o -> o !== m && !o.subtreeOnly && isDescendant(o.view, m.view) }
        }
        // The sort is stable, so equal scores keep the breadth-first order, with shallower views
        // first.
        return deduped.sortedByDescending { it.score }.take(limit)
    }

    private fun isDescendant(view: View, ancestor: View): Boolean {
        var v = view.parent as? View
        while (v != null) { if (v === ancestor) return true; v = v.parent as? View }
        return false
    }

    /** A receipt frame: [x, y, width, height] in dp. */
    fun frameArray(view: View, density: Density): JSONArray {
        val f = frameDp(view, density)
        return JSONArray().put(Math.round(f[0])).put(Math.round(f[1])).put(Math.round(f[2])).put(Math.round(f[3]))
    }

    private const val MAX_TEXT_PIECES = 4
}
