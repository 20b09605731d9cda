package com.landerex.telepath.internal

import android.graphics.Rect
import android.view.View

/**
 * Reads Jetpack Compose's semantics tree from a window's `AndroidComposeView` via the hidden
 * `androidx.compose.ui.node.RootForTest` interface, and converts it to a plain tree of [CNode]s.
 *
 * **Everything here is reflection against private compose-ui APIs, so it is fully defensive:** every
 * call is wrapped, version drift degrades to `null`/empty rather than throwing, and nothing here may
 * throw into the caller.
 *
 * Bounds are converted from window-relative to **screen** coordinates: `SemanticsNode.getBoundsInWindow`
 * is relative to the compose view's root, which differs from the window root when the view is offset
 * (e.g. below a top bar). The view's own on-screen position (via [View.getLocationOnScreen] versus
 * [View.getLocationInWindow]) gives the offset, and it is added to every bound.
 */
internal object ComposeSemantics {

    /** A simplified semantics node. Invoke lambdas are the node's own actions (already resolved). */
    class CNode(
        val boundsOnScreen: Rect,
        val text: String?,
        val testTag: String?,
        val role: String?,
        val disabled: Boolean,
        val clickable: Boolean,
        val editable: Boolean,
        val invokeOnClick: (() -> Boolean)?,
        val invokeSetText: ((String) -> Boolean)?,
        val invokeImeAction: (() -> Boolean)?,
        val children: List<CNode>,
    )

    /** True when [view] looks like a compose window host (reflection-free class-name probe). */
    fun isComposeRoot(view: View): Boolean =
        view.javaClass.name.contains("AndroidComposeView")

    /**
     * Reads the semantics tree rooted at [host]. Returns null if [host] is not a `RootForTest`, the
     * semantics are inaccessible, or anything throws.
     */
    fun read(host: View): CNode? = try {
        // This throws if compose-ui is not on the classpath, and the catch turns that into null.
        val rootForTest = Class.forName("androidx.compose.ui.node.RootForTest")
        if (!rootForTest.isInstance(host)) null
        else {
            val owner = rootForTest.getMethod("getSemanticsOwner").invoke(host) ?: return null
            val rootNode = owner.javaClass.getMethod("getRootSemanticsNode").invoke(owner) ?: return null
            // Offset from compose-root (window) space to screen space.
            val onScreen = IntArray(2).also { host.getLocationOnScreen(it) }
            val inWindow = IntArray(2).also { host.getLocationInWindow(it) }
            // For example, with onScreen (0, 120) and inWindow (0, 40), dy is 80, so a window top
            // of 12.9 becomes a screen top of 92.
            val dx = onScreen[0] - inWindow[0]
            val dy = onScreen[1] - inWindow[1]
            convert(rootNode, dx, dy, depth = 0)
        }
    } catch (_: Throwable) {
        null
    }

    private const val MAX_DEPTH = 40

    private fun convert(node: Any, dx: Int, dy: Int, depth: Int): CNode? {
        // Nodes deeper than levels 0..40 are dropped with their whole subtree, and mapNotNull in
        // the parent omits them.
        if (depth > MAX_DEPTH) return null
        val cls = node.javaClass
        val bounds = boundsOf(node, dx, dy) ?: Rect()
        val props = readConfig(node)
        @Suppress("UNCHECKED_CAST")
        val rawChildren = try {
            cls.getMethod("getChildren").invoke(node) as? List<Any>
        } catch (_: Throwable) {
            null
        } ?: emptyList()
        val children = rawChildren.mapNotNull { convert(it, dx, dy, depth + 1) }
        return CNode(
            boundsOnScreen = bounds,
            text = props.text,
            testTag = props.testTag,
            role = props.role,
            disabled = props.disabled,
            clickable = props.onClick,
            editable = props.editable,
            invokeOnClick = props.invokeOnClick,
            invokeSetText = props.invokeSetText,
            invokeImeAction = props.invokeImeAction,
            children = children,
        )
    }

    private fun boundsOf(node: Any, dx: Int, dy: Int): Rect? = try {
        // A null bounds object throws here and is caught, so the caller falls back to an empty
        // Rect at (0, 0).
        val r = node.javaClass.getMethod("getBoundsInWindow").invoke(node)!!
        val rc = r.javaClass
        // toInt truncates toward zero, so 10.7 becomes 10 before the offset is added.
        val left = (rc.getMethod("getLeft").invoke(r) as Float).toInt() + dx
        val top = (rc.getMethod("getTop").invoke(r) as Float).toInt() + dy
        val right = (rc.getMethod("getRight").invoke(r) as Float).toInt() + dx
        val bottom = (rc.getMethod("getBottom").invoke(r) as Float).toInt() + dy
        Rect(left, top, right, bottom)
    } catch (_: Throwable) {
        null
    }

    private class Props {
        var text: String? = null
        var testTag: String? = null
        var role: String? = null
        var disabled = false
        var onClick = false
        var editable = false
        var invokeOnClick: (() -> Boolean)? = null
        var invokeSetText: ((String) -> Boolean)? = null
        var invokeImeAction: (() -> Boolean)? = null
    }

    private fun readConfig(node: Any): Props {
        val p = Props()
        try {
            // A config that is not Iterable leaves every property at its default.
            val config = node.javaClass.getMethod("getConfig").invoke(node) as? Iterable<*> ?: return p
            for (entry in config) {
                if (entry == null) continue
                val key = entry.javaClass.getMethod("getKey").invoke(entry) ?: continue
                val name = key.javaClass.getMethod("getName").invoke(key)?.toString() ?: continue
                // A failing getValue yields null, so the remaining keys are still read. A throw
                // elsewhere ends the loop but keeps the properties already set.
                val value = runCatching { entry.javaClass.getMethod("getValue").invoke(entry) }.getOrNull()
                when (name) {
                    "Text", "ContentDescription" -> if (p.text == null) p.text = firstText(value)
                    "EditableText" -> { p.editable = true; if (p.text == null) p.text = value?.toString()?.takeIf { it.isNotBlank() } }
                    "IsEditable" -> if (value == true) p.editable = true
                    "TestTag" -> p.testTag = value?.toString()?.takeIf { it.isNotBlank() }
                    "Role" -> p.role = value?.toString()
                    "Disabled" -> p.disabled = true
                    "OnClick" -> { p.onClick = true; p.invokeOnClick = asAction(value) }
                    "SetText" -> p.invokeSetText = asTextAction(value)
                    "PerformImeAction" -> p.invokeImeAction = asAction(value)
                }
            }
        } catch (_: Throwable) {
        }
        return p
    }

    /** Unwraps an `AccessibilityAction(label, Function0<Boolean>)` to a callable lambda. */
    private fun asAction(value: Any?): (() -> Boolean)? {
        if (value == null) return null
        return try {
            val fn = value.javaClass.getMethod("getAction").invoke(value) ?: return null
            val m = fn.javaClass.methods.firstOrNull { it.name == "invoke" && it.parameterCount == 0 }
                ?: return null
            // The lambda's class may not be public, and without this the invoke call could throw
            // IllegalAccessException.
            m.isAccessible = true
            ({ (m.invoke(fn) as? Boolean) == true })
        } catch (_: Throwable) {
            null
        }
    }

    /** Unwraps `SetText` (action: (AnnotatedString) -> Boolean); we wrap our String into an AnnotatedString. */
    private fun asTextAction(value: Any?): ((String) -> Boolean)? {
        if (value == null) return null
        return try {
            val fn = value.javaClass.getMethod("getAction").invoke(value) ?: return null
            val m = fn.javaClass.methods.firstOrNull { it.name == "invoke" && it.parameterCount == 1 }
                ?: return null
            m.isAccessible = true
            val annotatedCls = Class.forName("androidx.compose.ui.text.AnnotatedString")
            // This needs the three-argument (String, List, List) constructor. If it is missing,
            // the exception makes SetText unavailable (null) rather than failing the read.
            val ctor = annotatedCls.getConstructor(
                String::class.java, List::class.java, List::class.java,
            )
            ({ s: String ->
                val annotated = ctor.newInstance(s, emptyList<Any>(), emptyList<Any>())
                (m.invoke(fn, annotated) as? Boolean) == true
            })
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Only the first element of a list value is used, and blank text becomes null.
     */
    private fun firstText(value: Any?): String? = when (value) {
        null -> null
        is List<*> -> value.firstOrNull()?.toString()?.takeIf { it.isNotBlank() }
        else -> value.toString().takeIf { it.isNotBlank() }
    }

    /** Maps a compose node to a control kind, or null. */
    fun kindOf(node: CNode): String? {
        val role = node.role
        return when {
            // An editable node is always a "textfield", whatever its role or clickability.
            node.editable -> "textfield"
            // This check must stay ahead of the "Button" check, because a role containing
            // "RadioButton" also contains "Button".
            role?.contains("Switch", true) == true -> "switch"
            role?.contains("Checkbox", true) == true -> "switch"
            role?.contains("RadioButton", true) == true -> "switch"
            role?.contains("Button", true) == true -> "button"
            role?.contains("Tab", true) == true -> "tappable"
            node.clickable -> "tappable"
            else -> null
        }
    }
}
