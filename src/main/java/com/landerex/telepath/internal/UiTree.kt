package com.landerex.telepath.internal

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The view-tree inspector: turns the view hierarchy into a JSON tree.
 *
 * Every serialized node carries a `ref` token registered in [UiSnapshot] (a fresh
 * generation on each call); the `accessibilityId` field carries the resource id, React
 * Native test id or content description when present.
 *
 * Summary mode flattens the tree into classified `interactive` controls and readable
 * `text` lists, each capped at `budget` entries after the `contains` / `region` filters.
 * `mode:"full"` returns the complete tree of every window instead.
 */
internal object UiTree {

    /** Default branch-depth limit. */
    const val DEFAULT_MAX_DEPTH = 25

    /** Default per-list element budget in summary mode. */
    const val DEFAULT_BUDGET = 100

    /**
     * Capture options. [maxDepth] bounds branch depth (a too-deep subtree is truncated
     * and counted); [includeHidden] includes views that are not `VISIBLE`, which are
     * otherwise skipped and counted.
     */
    class Options(
        val summary: Boolean,
        val budget: Int,
        val maxDepth: Int,
        val includeHidden: Boolean,
        /** Case-insensitive substring over text/accessibilityId/cls, or null. */
        val contains: String? = null,
        /** Screen-space window `[x, y, width, height]` in dp, or null. */
        val region: DoubleArray? = null,
    ) {
        /**
         * An empty contains string counts as no filter.
         */
        val filtered: Boolean get() = !contains.isNullOrEmpty() || region != null
    }

    fun build(roots: List<View>, density: Density, snapshot: UiSnapshot, options: Options): JSONObject {
        // The generation starts before any register call, so every ref from this walk belongs to
        // it.
        val generation = snapshot.beginGeneration()
        val walk = Walk(density, snapshot, options)
        val windows = JSONArray()
        for (root in roots) {
            // A root that is hidden or past maxDepth is left out. One Walk serves every root, so
            // refs stay unique across windows.
            windows.put(walk.walk(root, 0) ?: continue)
        }
        return JSONObject().apply {
            put("snapshot", generation)
            // An empty string when no activity is tracked.
            put("currentVC", ActivityTracker.current()?.javaClass?.simpleName ?: "")
            put("windowsSource", if (ActivityTracker.usedFallback) "decorViewFallback" else "allWindows")
            put("foreground", ActivityTracker.isForeground())
            if (walk.composeDetected) {
                put("composeDetected", true)
                // composeUnreadable wins when one Compose root was read and another was not, so a
                // partly unreadable screen is still reported as incomplete.
                when {
                    walk.composeUnreadable ->
                        put("note", "本屏含 Compose 内容，但语义树读取失败（Compose 版本可能不兼容）：Compose 内部节点未包含在内，这一屏的结果是**不完整**的")
                    walk.composeRead -> put("composeSource", "semantics")
                }
            }

            val truncated = JSONObject()
            if (walk.depthTruncated > 0) {
                truncated.put("depthTruncatedSubtrees", walk.depthTruncated).put("maxDepth", options.maxDepth)
            }
            if (walk.hiddenSkipped > 0) {
                truncated.put("hiddenSkipped", walk.hiddenSkipped)
            }

            // Full mode ignores the flat lists, and the contains and region filters apply only in
            // summary mode.
            if (options.summary) {
                put("mode", "summary")
                // Filters apply to the matched elements *before* the budget caps them,
                // so a filtered summary returns the matches (up to budget) rather than
                // "the first 100 of everything, then the filter".
                val interactive = walk.interactive.filter { matchesFilter(it, options) }
                val texts = walk.texts.filter { matchesFilter(it, options) }
                // Each list is capped separately. A budget of 0 returns empty lists and counts
                // every match as dropped.
                put("interactive", JSONArray(interactive.take(options.budget)))
                put("text", JSONArray(texts.take(options.budget)))
                // With 130 matches and a budget of 100, this is 30. When matches are at or under
                // the budget, it stays 0 and no key is written.
                val droppedInteractive = (interactive.size - options.budget).coerceAtLeast(0)
                val droppedText = (texts.size - options.budget).coerceAtLeast(0)
                if (droppedInteractive > 0) truncated.put("interactive", droppedInteractive)
                if (droppedText > 0) truncated.put("text", droppedText)
                if (options.filtered) {
                    // Echo the applied filters and the match counts so a caller can tell
                    // "the page is empty" from "the filter missed".
                    put("filter", JSONObject().apply {
                        val contains = options.contains
                        if (!contains.isNullOrEmpty()) put("contains", contains)
                        options.region?.let { region ->
                            put("region", JSONArray().apply { region.forEach { v -> put(v) } })
                        }
                        put("matchedInteractive", interactive.size)
                        put("matchedText", texts.size)
                        if (interactive.isEmpty() && texts.isEmpty()) {
                            put("note", "过滤后没有匹配项。这不代表页面是空的——去掉 contains/region 再查一次，或换个更短的子串。")
                        }
                    })
                }
            } else {
                put("mode", "full")
                put("windows", windows)
            }

            // truncated is written only when some count is non-zero.
            if (truncated.length() > 0) put("truncated", truncated)
        }
    }

    /**
     * Whether a serialized node survives the `contains` / `region` filters. Reads the
     * JSON, not the view: the filter runs after the walk.
     */
    internal fun matchesFilter(item: JSONObject, options: Options): Boolean {
        val needle = options.contains
        // An empty needle skips text matching, consistent with filtered.
        if (!needle.isNullOrEmpty()) {
            val hit = FILTER_FIELDS.any { field ->
                (item.opt(field) as? String).orEmpty().contains(needle, ignoreCase = true)
            }
            if (!hit) return false
        }
        val region = options.region
        if (region != null) {
            val frame = item.optJSONArray("frame")
            // When a region is set, an item without a four-number frame never matches.
            if (frame == null || frame.length() != 4) return false
            // Touching edges count as disjoint. For example, frame [0,0,10,10] against region
            // [10,0,5,5] gives x + w = 10 <= 10, so the item is dropped.
            val x = frame.optDouble(0)
            val y = frame.optDouble(1)
            val w = frame.optDouble(2)
            val h = frame.optDouble(3)
            // Intersection, not containment: a control partly inside the region still counts.
            val disjoint = x + w <= region[0] || region[0] + region[2] <= x ||
                y + h <= region[1] || region[1] + region[3] <= y
            if (disjoint) return false
        }
        return true
    }

    /** Text-bearing fields the `contains` filter searches. */
    private val FILTER_FIELDS = listOf("text", "accessibilityId", "cls")

    /** Stateful walker holding counters and the flat collections across the recursion. */
    private class Walk(
        val density: Density,
        val snapshot: UiSnapshot,
        val options: Options,
    ) {
        private var counter = 0
        var depthTruncated = 0
        var hiddenSkipped = 0
        /** Set when a Compose view is seen anywhere in the walk. */
        var composeDetected = false
        /** True when at least one Compose boundary's semantics were read. */
        var composeRead = false
        /** True when Compose was present but reading its semantics failed. */
        var composeUnreadable = false

        /** Flat, summary-mode collections (full-mode output doesn't use them). */
        val interactive = ArrayList<JSONObject>()
        val texts = ArrayList<JSONObject>()

        /** Walks one subtree; null when the view is hidden and skipped or past maxDepth. */
        fun walk(view: View, depth: Int): JSONObject? {
            // The hidden check runs before the depth check, so a hidden view past maxDepth counts
            // as hidden, and none of its descendants are visited or counted.
            if (!options.includeHidden && view.visibility != View.VISIBLE) {
                hiddenSkipped++
                return null
            }
            // The root is depth 0, so a maxDepth of 25 keeps 26 levels.
            if (depth > options.maxDepth) {
                depthTruncated++
                return null
            }
            // The counter only advances for views that pass both checks, so skipped views use up
            // no ref number.
            val ref = snapshot.register(view, ++counter)
            val frame = frameOf(view)
            val cls = view.javaClass.simpleName.ifEmpty { view.javaClass.name }
            // Compose boundary: when its semantics can be read, that tree replaces the
            // View subtree underneath; `composeDetected` tells the caller Compose is present.
            if (cls.contains("ComposeView") || view.javaClass.name.startsWith("androidx.compose")) {
                // This name check is separate from isComposeRoot, so build only reports
                // composeRead or composeUnreadable when this flag is also set.
                composeDetected = true
            }
            return JSONObject().apply {
                put("ref", ref)
                put("cls", cls)
                put("frame", frame)
                accessibilityId(view)?.let { put("accessibilityId", it) }
                textOf(view)?.let { put("text", it) }
                if (!view.isEnabled) put("disabled", true)
                collectSummary(view, ref, cls, frame)
                // Returning from apply here means the View children under a Compose root are never
                // walked, even when the semantics read fails and yields no children at all.
                if (ComposeSemantics.isComposeRoot(view)) {
                    val tree = ComposeSemantics.read(view)
                    if (tree == null) {
                        composeUnreadable = true
                    } else {
                        composeRead = true
                        val kids = JSONArray()
                        for (child in tree.children) {
                            walkCompose(view, child, depth + 1)?.let { kids.put(it) }
                        }
                        if (kids.length() > 0) put("children", kids)
                    }
                    return@apply
                }
                if (view is ViewGroup && view.childCount > 0) {
                    val children = JSONArray()
                    for (i in 0 until view.childCount) {
                        walk(view.getChildAt(i), depth + 1)?.let { children.put(it) }
                    }
                    if (children.length() > 0) put("children", children)
                }
            }
        }

        /** Walks one Compose semantics node like a view: ref + accessibilityId + frame. */
        fun walkCompose(host: View, node: ComposeSemantics.CNode, depth: Int): JSONObject? {
            if (depth > options.maxDepth) {
                depthTruncated++
                return null
            }
            val kind = ComposeSemantics.kindOf(node)
            // The label falls back from testTag to text to role, then to the literal "compose".
            val label = node.testTag ?: node.text ?: node.role ?: "compose"
            val ref = snapshot.registerCompose(host, ++counter, node.boundsOnScreen, node.disabled,
                label, node.invokeOnClick, node.invokeSetText, node.text,
                node.role ?: if (kind != null) "Composable" else "ComposeNode")
            val frame = frameOfRect(node.boundsOnScreen)
            return JSONObject().apply {
                put("ref", ref)
                // The summary item below uses role ?: "Composable". kind is non-null there, so
                // both give the same cls.
                put("cls", node.role ?: if (kind != null) "Composable" else "ComposeNode")
                put("frame", frame)
                node.testTag?.let { put("accessibilityId", it) }
                node.text?.let { put("text", it) }
                if (node.disabled) put("disabled", true)
                if (kind != null) {
                    val item = JSONObject().put("ref", ref).put("kind", kind).put("cls", node.role ?: "Composable").put("frame", frame)
                    node.testTag?.let { item.put("accessibilityId", it) }
                    node.text?.let { item.put("text", it) }
                    if (node.disabled) item.put("disabled", true)
                    interactive.add(item)
                } else if (!node.text.isNullOrBlank()) {
                    texts.add(JSONObject().put("ref", ref).put("text", node.text).put("frame", frame))
                }
                if (node.children.isNotEmpty()) {
                    val kids = JSONArray()
                    for (c in node.children) walkCompose(host, c, depth + 1)?.let { kids.put(it) }
                    if (kids.length() > 0) put("children", kids)
                }
            }
        }

        private fun frameOfRect(r: Rect): JSONArray = JSONArray()
            .put(round(density.toDp(r.left.toFloat())))
            .put(round(density.toDp(r.top.toFloat())))
            .put(round(density.toDp(r.width().toFloat())))
            .put(round(density.toDp(r.height().toFloat())))

        /** Feeds the summary lists: controls classified by [kindOf], otherwise readable text. */
        private fun collectSummary(view: View, ref: String, cls: String, frame: JSONArray) {
            val kind = kindOf(view)
            if (kind != null) {
                interactive.add(JSONObject().apply {
                    put("ref", ref)
                    put("kind", kind)
                    put("cls", cls)
                    put("frame", frame)
                    accessibilityId(view)?.let { put("accessibilityId", it) }
                    textOf(view)?.let { put("text", it) }
                    if (!view.isEnabled) put("disabled", true)
                })
                // A classified control never also enters the text list.
                return
            }
            val text = textOf(view)
            if (!text.isNullOrBlank()) {
                texts.add(JSONObject().put("ref", ref).put("text", text).put("frame", frame))
            }
        }

        private fun frameOf(view: View): JSONArray {
            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            return JSONArray()
                .put(round(density.toDp(loc[0].toFloat())))
                .put(round(density.toDp(loc[1].toFloat())))
                .put(round(density.toDp(view.width.toFloat())))
                .put(round(density.toDp(view.height.toFloat())))
        }

        // Rounds to one decimal place, e.g. 37.46 becomes 374.6, then 375, then 37.5.
        private fun round(value: Float): Double = Math.round(value * 10.0) / 10.0
    }

    fun accessibilityId(view: View): String? {
        // (a) the view's resource-id entry name.
        runCatching {
            if (view.id != View.NO_ID) {
                // A non-local return from accessibilityId. Lookup failures are swallowed, and the
                // code falls through to the next source.
                view.resources.getResourceEntryName(view.id)?.let { if (it.isNotEmpty()) return it }
            }
        }
        // (b) a React Native test id stored as a view tag. See [reactIdentifier].
        reactIdentifier(view)?.let { return it }
        // (c) content description.
        return view.contentDescription?.toString()?.takeIf { it.isNotBlank() }
    }

    /** Resolved tag-key ids by resource name; 0 is cached when the name is not found. */
    private val reactTagKeyCache = HashMap<String, Int>()

    private fun reactIdentifier(view: View): String? {
        for (key in REACT_TAG_KEYS) {
            val tagKey = reactTagKey(view, key) ?: continue
            val tagged = runCatching { view.getTag(tagKey) }.getOrNull()
            if (tagged is String && tagged.isNotBlank()) return tagged
        }
        return null
    }

    private val REACT_TAG_KEYS = listOf("react_test_id", "view_tag_native_id")

    /**
     * The cache is keyed by name only, so the first view's resources decide the id for every later
     * lookup. A cached 0 becomes null, which stops retrying a missing name.
     */
    private fun reactTagKey(view: View, name: String): Int? = synchronized(reactTagKeyCache) {
        reactTagKeyCache.getOrPut(name) {
            runCatching { view.resources.getIdentifier(name, "id", view.context.packageName) }.getOrDefault(0)
        }.takeIf { it != 0 }
    }

    fun textOf(view: View): String? {
        // A non-TextView falls back to its content description, so this value can equal the
        // accessibilityId.
        val text = if (view is TextView) view.text else view.contentDescription
        return text?.toString()?.takeIf { it.isNotBlank() }
    }

    /**
     * Coarse UI kind token used by the `kind` field on every serialized interactive
     * element. Resolved most-specific-first so a Switch (also a CompoundButton) maps
     * to `switch`.
     */
    fun kindOf(view: View): String? = when {
        // EditText, CompoundButton and Button are all TextViews, and CompoundButton extends
        // Button, so this order must stay. Any CompoundButton, a radio button included, maps to
        // switch.
        view is EditText -> "textfield"
        view is Switch || view is CheckBox || view is CompoundButton -> "switch"
        view is SeekBar -> "slider"
        view is Button || view is ImageButton -> "button"
        // isShown also requires every ancestor to be visible. The walk itself only checks the
        // view's own visibility.
        view.isClickable && view.isShown -> "tappable"
        else -> null
    }
}
