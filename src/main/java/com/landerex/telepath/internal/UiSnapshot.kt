package com.landerex.telepath.internal

import android.graphics.Rect
import android.view.View
import java.lang.ref.WeakReference

/**
 * Per-snapshot identity: each View/Compose source gets an `s{generation}n{i}`
 * ref. [resolve] only returns the view while it is still attached to a window.
 * All members are synchronized.
 */
class UiSnapshot {
    private var generation = 0
    private var nodes: HashMap<String, WeakReference<View>> = HashMap()
    private var composeNodes: HashMap<String, ComposeEntry> = HashMap()
    private var extraCounter = 0

    @Synchronized
    fun beginGeneration(): String {
        // A new generation drops every earlier mapping. Old refs are still rejected as Stale
        // before any lookup, so they never reach the empty maps.
        generation += 1
        extraCounter = 0
        nodes = HashMap()
        composeNodes = HashMap()
        return "s$generation"
    }

    /**
     * Registers an extra view and returns its `s{g}n{i}` ref. Extra nodes use
     * indices from 100001 upward.
     */
    @Synchronized
    fun registerExtra(view: View): String {
        extraCounter += 1
        // Offset keeps extra refs apart from indexed ones, provided indices passed to register
        // stay at or below 100000. Example: the third extra in generation 2 gets "s2n100003".
        return register(view, 100000 + extraCounter)
    }

    /**
     * Compose twin of [registerExtra]: captures the screen-space [bounds] and
     * identity of a node without actions and returns its `s{g}n{i}` ref.
     */
    @Synchronized
    fun registerComposeExtra(
        host: View,
        bounds: Rect,
        disabled: Boolean,
        label: String,
        text: String?,
        cls: String,
    ): String {
        // Shares extraCounter with registerExtra, so View and Compose extras never reuse an index
        // within one generation.
        extraCounter += 1
        return registerCompose(host, 100000 + extraCounter, bounds, disabled, label, null, null, text, cls)
    }

    /** Generation stamped into every ref minted since the last [beginGeneration]. */
    @Synchronized
    fun currentGeneration(): String = "s$generation"

    @Synchronized
    fun register(view: View, index: Int): String {
        val ref = "s${generation}n$index"
        nodes[ref] = WeakReference(view)
        return ref
    }

    /**
     * Registers a Compose node under [host], keeping a copy of its screen-space
     * [bounds], its disabled state, label and the optional click / set-text actions.
     */
    @Synchronized
    fun registerCompose(
        host: View,
        index: Int,
        bounds: Rect,
        disabled: Boolean,
        label: String,
        invokeOnClick: (() -> Boolean)? = null,
        invokeSetText: ((String) -> Boolean)? = null,
        text: String? = null,
        cls: String = "Composable",
    ): String {
        val ref = "s${generation}n$index"
        // Bounds are copied so later changes to the caller's Rect do not alter the stored entry.
        composeNodes[ref] = ComposeEntry(WeakReference(host), Rect(bounds), disabled, label, invokeOnClick, invokeSetText, text, cls)
        return ref
    }

    @Synchronized
    fun resolve(ref: String): Resolution {
        if (!ref.startsWith("s")) return Resolution.Malformed
        // "s12n5" yields 12. A non-numeric generation is Malformed. "s12" without 'n' still parses
        // as 12 but matches no entry.
        val gen = ref.substringAfter('s').substringBefore('n').toIntOrNull()
            ?: return Resolution.Malformed
        // Generation is checked first, so a ref from an earlier snapshot reports Stale rather than
        // Gone.
        if (gen != generation) return Resolution.Stale(gen, generation)
        // Compose entries are checked before View entries, so a ref present in both resolves as
        // Compose.
        composeNodes[ref]?.let { e ->
            val host = e.host.get() ?: return Resolution.Gone
            if (!host.isAttachedToWindow) return Resolution.Gone
            // Returns a fresh Rect so callers cannot mutate the stored bounds.
            return Resolution.FoundCompose(host, Rect(e.bounds), e.disabled, e.label, e.invokeOnClick, e.invokeSetText, e.text, e.cls)
        }
        val view = nodes[ref]?.get()
        if (view == null || !view.isAttachedToWindow) return Resolution.Gone
        return Resolution.Found(view)
    }

    /** Compose node data captured at registration time. */
    private class ComposeEntry(
        val host: WeakReference<View>,
        val bounds: Rect,
        val disabled: Boolean,
        val label: String,
        val invokeOnClick: (() -> Boolean)?,
        val invokeSetText: ((String) -> Boolean)?,
        val text: String?,
        val cls: String,
    )

    sealed interface Resolution {
        data class Found(val view: View) : Resolution
        /**
         * Compose-resident node, identified by `(host view, bounds, label)`.
         * `bounds` are the screen-space rect captured at registration time.
         * [invokeOnClick] / [invokeSetText] are optional Compose actions
         * (clickable / editable text). [text] is the node's text and [cls] its
         * class name, defaulting to "Composable".
         */
        data class FoundCompose(
            val host: View,
            val bounds: Rect,
            val disabled: Boolean,
            val label: String,
            val invokeOnClick: (() -> Boolean)? = null,
            val invokeSetText: ((String) -> Boolean)? = null,
            val text: String? = null,
            val cls: String = "Composable",
        ) : Resolution
        data object Gone : Resolution
        data class Stale(val asked: Int, val current: Int) : Resolution
        data object Malformed : Resolution
    }
}
