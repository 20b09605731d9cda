package com.landerex.telepath.feedback

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText

import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.HitTest
import com.landerex.telepath.internal.UiTree

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

import kotlin.collections.ArrayDeque

import org.json.JSONArray
import org.json.JSONObject

/**
 * The interaction trail: the last 40 screens, taps and lifecycle events, with
 * each tapped UI element identified by its `accessibilityId`, a `role` (the
 * view class) and a short label or text.
 */
object FeedbackTrail {

    private const val CAPACITY = 40

    private val entries = ArrayDeque<JSONObject>()

    /** Nonzero while synthetic touches are being injected, so those taps are tagged. */
    @Volatile
    private var syntheticDepth: Int = 0

    /** True once [install] has wired the window callback + lifecycle hooks. */
    @Volatile
    private var installed = false

    fun beginSynthetic() {
        // This is a depth counter rather than a flag, so nested begin/end pairs keep taps tagged
        // until the outermost end.
        syntheticDepth++
    }

    fun endSynthetic() {
        // Clamped at 0 so an unmatched end cannot make the depth negative.
        if (syntheticDepth > 0) syntheticDepth--
    }

    private fun append(entry: JSONObject) {
        // This mutates the caller's object and is stamped before the lock, so entries record their
        // creation time.
        entry.put("at", System.currentTimeMillis())
        synchronized(entries) {
            entries.addLast(entry)
            // Oldest entries drop first. The 41st append removes the first one, so at most 40
            // remain.
            while (entries.size > CAPACITY) entries.removeFirst()
        }
    }

    /** Record the Activity that is showing. */
    fun noteScreen(name: String) {
        if (name.isEmpty()) return
        // Only the newest entry is compared. A tap between two resumes of the same Activity lets a
        // second screen entry through.
        val pageview = synchronized(entries) { entries.lastOrNull() }
        if (pageview != null && pageview.optString("type") == "screen" &&
            pageview.optString("vc") == name
        ) return // de-dupe consecutive pageviews of the same Activity
        append(JSONObject().put("type", "screen").put("vc", name))
    }

    /**
     * Record a tap: the element's `accessibilityId` when it has one, the view
     * class `role`, its content description as `label`, and a short `text`
     * (the hint for an [EditText]). [activityName] lets the caller name the
     * screen; otherwise the current Activity is used.
     */
    fun noteTap(view: View, synthetic: Boolean, activityName: String? = null) {
        // Taps on the SDK's own views are never recorded.
        if (FeedbackLocator.isTelepathView(view)) return
        val element = JSONObject()
            .put("role", view.javaClass.simpleName.ifEmpty { view.javaClass.name })
        UiTree.accessibilityId(view)?.let { element.put("accessibilityId", it) }
        view.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let {
            element.put("label", it)
        }
        // For an EditText, the hint is recorded, not the typed content.
        val text = when (view) {
            is EditText -> view.hint?.toString()
            else -> FeedbackLocator.representativeText(view)
        }
        // Cut to 80 characters.
        text?.takeIf { it.isNotBlank() }?.let { element.put("text", it.take(80)) }

        val entry = JSONObject().put("type", "tap").put("element", element)
        (activityName ?: ActivityTracker.current()?.javaClass?.simpleName)
            ?.let { entry.put("vc", it) }
        if (synthetic) entry.put("synthetic", true)
        append(entry)
    }

    /** Record an app lifecycle boundary ("foreground"/"background"). */
    fun noteLifecycle(type: String) {
        append(JSONObject().put("type", type))
    }

    /**
     * Serialize the buffer relative to [nowMs]: each entry's `at` timestamp is
     * replaced by `ago`, the ms before [nowMs], clamped at 0.
     */
    fun entriesRelativeTo(nowMs: Long): JSONArray {
        val snapshot = synchronized(entries) { entries.toList() }
        val out = JSONArray()
        for (entry in snapshot) {
            // Re-parse so the live buffer is never mutated; shift [at] -> [ago].
            val copy = JSONObject(entry.toString())
            // This is 0 if `at` is absent.
            val at = copy.optLong("at")
            copy.remove("at")
            // Example: at=1000 and nowMs=1500 give ago=500. A negative difference, when nowMs is
            // earlier than at, becomes 0.
            copy.put("ago", (nowMs - at).coerceAtLeast(0L))
            out.put(copy)
        }
        return out
    }

    fun reset() = synchronized(entries) { entries.clear() }

    // ── Collection: lifecycle + a Window.Callback wrapper ──

    fun install() {
        if (installed) return
        installed = true
        ActivityTracker.onActivityResumed { activity ->
            noteScreen(activity.javaClass.simpleName)
            wrapWindow(activity)
        }
        ActivityTracker.onEnteredForeground { noteLifecycle("foreground") }
        ActivityTracker.onEnteredBackground { noteLifecycle("background") }
    }

    /**
     * Weak keys let windows of destroyed Activities drop out of the set.
     */
    private val wrapped = Collections.newSetFromMap(
        WeakHashMap<Window, Boolean>()
    )

    /**
     * Wrap the resumed Activity's [Window.Callback] so real taps are observed
     * and hit-tested to a view. Wraps once per window, then forwards every
     * call to the original.
     */
    private fun wrapWindow(activity: Activity) {
        val window = activity.window ?: return
        val original = window.callback ?: return
        // Skip if the callback is already ours or this window was wrapped before, so taps are not
        // recorded twice.
        if (original is TrailCallback || wrapped.contains(window)) return
        window.callback = TrailCallback(original, activity)
        wrapped.add(window)
    }

    private class TrailCallback(
        private val delegate: Window.Callback,
        activity: Activity,
    ) : Window.Callback by delegate {
        /**
         * Weak, so the callback keeps no strong reference to the Activity.
         */
        private val activityRef = WeakReference(activity)

        override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
            // Only a single-pointer ACTION_UP counts as a tap. Multi-touch releases are ignored.
            if (ev != null && ev.actionMasked == MotionEvent.ACTION_UP && ev.pointerCount == 1) {
                // A failure in hit-testing or recording is swallowed so it never blocks event
                // dispatch.
                runCatching {
                    val activity = activityRef.get() ?: return@runCatching
                    val root = activity.window.decorView
                    HitTest.viewAt(root, ev.rawX, ev.rawY)?.let { view ->
                        noteTap(view, synthetic = syntheticDepth > 0,
                            activityName = activity.javaClass.simpleName)
                    }
                }
            }
            // The event is always forwarded, and the original's result is returned unchanged.
            return delegate.dispatchTouchEvent(ev)
        }
    }
}
