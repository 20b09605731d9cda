/*
 * Gathers the parts of a feedback report and sends it through the agent bridge. The parts are page
 * context, an optional selected element, runtime probe results, a screenshot and the reporter
 * identity. anchor copies the object that capturePageContext builds and adds element details to
 * the copy. captureRuntime and captureScreenshot answer through callbacks. Reporter identity is
 * shared state: a volatile host reporter held in memory and a local name kept in shared
 * preferences, and reporter() reads both for submit. Once the bridge replies to a submit, the
 * returned id is recorded in the inbox.
 */
package com.landerex.telepath.feedback

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import com.landerex.telepath.core.AgentBridge
import com.landerex.telepath.internal.ActivityTracker
import com.landerex.telepath.internal.ScreenGeometry
import com.landerex.telepath.internal.UiTree
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class FeedbackSubmitter(
  private val context: Context,
  private val bridge: AgentBridge,
  private val inbox: FeedbackInbox,
) {
  /**
   * Lazy, so the preferences file is opened only when reporter state is first read or written.
   */
  private val prefs by lazy {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  }

  /** Host-asserted reporter identity. Takes precedence over the
   *  locally-entered name and lives only in memory. */
  @Volatile
  private var hostReporter: JSONObject? = null

  /**
   * A view is a backdrop when its area is at least 95% of the screen's. With a 1080x2340 screen
   * (2,527,200 px) the threshold is 2,400,840, so a 1080x2280 view (2,462,400) qualifies. Areas
   * are Long so large sizes cannot overflow Int, and a zero screen area keeps every view
   * selectable.
   */
  private fun isBackdrop(view: View): Boolean {
    val bounds = ScreenGeometry.screenBoundsPx(context, ActivityTracker.current())
    val screenArea = bounds.width().toLong() * bounds.height()
    if (screenArea <= 0) return false
    val viewArea = view.width.toLong() * view.height
    return viewArea.toDouble() >= screenArea * 0.95
  }

  private fun isOwnView(view: View): Boolean = FeedbackLocator.isTelepathView(view)

  private fun ownText(view: View): String? = FeedbackLocator.ownText(view)

  private fun textOf(view: View): String? = FeedbackLocator.representativeText(view)

  private fun ancestorsOf(view: View): List<String> {
    val chain = mutableListOf<String>()
    var parent = view.parent as? View
    // Walks up at most MAX_ANCESTORS parents and stops at the first parent that is not a View.
    while (parent != null && chain.size < MAX_ANCESTORS) {
      // Anonymous classes have an empty simpleName, so the full class name is used instead.
      chain.add(parent.javaClass.simpleName.ifEmpty { parent.javaClass.name })
      parent = parent.parent as? View
    }
    return chain
  }

  /** Appearance, font scale, orientation, layout direction and locale. */
  private fun traits(): JSONObject {
    // Uses the current activity's configuration when there is one, otherwise the given context's.
    val cfg = (ActivityTracker.current() ?: context).resources.configuration
    val ui = when (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
      Configuration.UI_MODE_NIGHT_YES -> "dark"
      Configuration.UI_MODE_NIGHT_NO -> "light"
      else -> "unspecified"
    }
    // contentSize rounds the font scale to two decimals, so 1.149 becomes 114.9, then 115, then
    // "1.15x", while 1.0 renders as "1.0x".
    return JSONObject()
      .put("userInterfaceStyle", ui)
      .put("contentSize", "${((cfg.fontScale * 100).roundToInt()) / 100.0}x")
      .put("orientation", if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait")
      .put("layoutDirection", if (cfg.layoutDirection == View.LAYOUT_DIRECTION_RTL) "rtl" else "ltr")
      .put("locale", cfg.locales[0]?.toLanguageTag() ?: "")
  }

  /** Device/page context: current activity, activity stack, screen,
   *  traits and the recent trail. */
  fun capturePageContext(): JSONObject {
    val out = JSONObject()
    ActivityTracker.current()?.let { out.put("vc", it.javaClass.simpleName) }
    val stack = ActivityTracker.stackNames()
    if (stack.isNotEmpty()) out.put("stack", JSONArray(stack))

    val activity = ActivityTracker.current()
    val bounds = ScreenGeometry.screenBoundsPx(context, activity)
    val density = ScreenGeometry.density(context, activity)
    // Width and height are converted from pixels to rounded dp, and scale carries the density
    // factor used for that conversion.
    out.put(
      "screen",
      JSONObject()
        .put("width", density.toDp(bounds.width()).roundToInt())
        .put("height", density.toDp(bounds.height()).roundToInt())
        .put("scale", density.scale),
    )
    out.put("traits", traits())

    // Recent trail entries, rendered relative to now.
    val trail = FeedbackTrail.entriesRelativeTo(System.currentTimeMillis())
    if (trail.length() > 0) out.put("trail", trail)
    return out
  }

  /** Our own views and near-screen-sized backdrops are not selectable. */
  fun isSelectableElement(view: View?): Boolean =
    view != null && !isOwnView(view) && !isBackdrop(view)

  /** Page context plus the selected element. An element is attached only
   *  when the selection is selectable. */
  fun anchor(pageContext: JSONObject, selected: View?): JSONObject {
    // Copies by serialising and reparsing, so the caller's page context is never changed and can
    // be reused for another anchor.
    val out = JSONObject(pageContext.toString())
    if (!isSelectableElement(selected)) return out
    // Cannot throw: isSelectableElement returns false for null.
    val view = selected!!

    val element = JSONObject()
    element.put("role", view.javaClass.simpleName.ifEmpty { view.javaClass.name })
    UiTree.accessibilityId(view)?.let { element.put("accessibilityId", it) }
    view.contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let {
      element.put("label", it)
    }
    textOf(view)?.let { element.put("text", it) }

    val ancestors = ancestorsOf(view)
    if (ancestors.isNotEmpty()) element.put("ancestors", JSONArray(ancestors))

    // Frame in dp.
    val loc = IntArray(2)
    // Screen coordinates rather than parent-relative ones, so the frame origin matches what the
    // tester saw.
    view.getLocationOnScreen(loc)
    val density = ScreenGeometry.density(context, ActivityTracker.current())
    element.put(
      "frame",
      JSONArray()
        .put(density.toDp(loc[0]).roundToInt())
        .put(density.toDp(loc[1]).roundToInt())
        .put(density.toDp(view.width).roundToInt())
        .put(density.toDp(view.height).roundToInt()),
    )

    // Locator hints: structural path, cell index and how many visible views
    // share this view's own text.
    val root = ActivityTracker.current()?.findViewById<View>(android.R.id.content)
    FeedbackLocator.structuralPath(view, root)?.let { element.put("path", it) }
    FeedbackLocator.cellIndex(view)?.let { element.put("cell", it) }
    // labelMatches is counted across all visible roots only when the view has its own text, and a
    // count of zero is left out.
    ownText(view)?.let { ownLabel ->
      val matches = FeedbackLocator.countViewsWithText(ActivityTracker.visibleRootViews(), ownLabel)
      if (matches > 0) element.put("labelMatches", matches)
    }
    out.put("element", element)
    return out
  }

  // --- runtime probes ---
  //
  // Current runtime state: simulations, perf, battery/thermal. Best-effort —
  // a probe that fails or outlives the deadline is simply omitted.
  fun captureRuntime(done: (JSONObject) -> Unit) {
    // runtime and simulation are shared by the probe callbacks and the deadline, and are guarded
    // by runtime's monitor.
    val runtime = JSONObject()
    val simulation = JSONObject()
    // Every reply decrements this, null replies included, so the last reply can finish before the
    // deadline.
    val pending = AtomicInteger(RUNTIME_PROBES.size)
    val finished = AtomicBoolean(false)
    // compareAndSet makes sure done runs exactly once, whether the last probe or the deadline
    // triggers it.
    // Flipping the flag under the probes' lock means no late probe writes into runtime once it
    // has been handed to done.
    val finish = {
      val first = synchronized(runtime) {
        finished.compareAndSet(false, true).also { if (it && simulation.length() > 0) runtime.put("simulation", simulation) }
      }
      if (first) done(runtime)
    }
    RUNTIME_PROBES.forEach { key ->
      bridge.runCommand(key, JSONObject()) { result: JSONObject? ->
        synchronized(runtime) {
          // Null results and results that arrive after finish are dropped.
          if (result != null && !finished.get()) collect(key, result, runtime, simulation)
        }
        if (pending.decrementAndGet() <= 0) finish()
      }
    }
    // If every probe has already answered, this later call does nothing because finished is
    // already set. done runs on the thread of the last probe callback, or on the main thread when
    // the deadline fires first.
    Handler(Looper.getMainLooper()).postDelayed({ finish() }, RUNTIME_DEADLINE_MS)
  }

  /**
   * Keeps only values that signal something. A weaknet profile that is empty or "off" is left out,
   * animationSpeed needs both slowed and a factor, and memMB is rounded to a whole number.
   */
  private fun collect(key: String, result: JSONObject, runtime: JSONObject, simulation: JSONObject) {
    when (key) {
      "simu.weaknet" -> {
        val profile = result.optString("profile")
        if (profile.isNotEmpty() && profile != "off") simulation.put("weaknet", profile)
      }
      "simu.location" -> if (result.optBoolean("simulating")) simulation.put("location", true)
      "simu.animationSpeed" -> if (result.optBoolean("slowed") && result.has("factor")) simulation.put("animationSpeed", result.opt("factor"))
      "perf.snapshot" -> {
        if (result.has("cpuApp")) runtime.put("cpuAppPercent", result.optDouble("cpuApp"))
        if (result.has("memMB")) runtime.put("memMB", result.optDouble("memMB").roundToInt())
        if (result.has("fps")) runtime.put("fps", result.opt("fps"))
        if (result.has("threadCount")) runtime.put("threadCount", result.opt("threadCount"))
      }
      "device.info" -> {
        result.optJSONObject("network")?.let { runtime.put("network", it) }
        result.optString("thermalState").takeIf { it.isNotEmpty() }?.let { runtime.put("thermalState", it) }
        // lowPowerMode is added only when true; a missing battery object leaves it out.
        if (result.optJSONObject("battery")?.optBoolean("lowPowerMode") == true) {
          runtime.put("lowPowerMode", true)
        }
      }
    }
  }

  // --- screenshot ---
  //
  // Deliberately small and compressed: long edge 1334px at 0.6 quality.

  fun captureScreenshot(done: (JSONObject?) -> Unit) {
    // Asks the screen.shot command itself to downscale and compress.
    val params = JSONObject().put("quality", 0.6).put("maxDim", 1334)
    bridge.runCommand("screen.shot", params) { result ->
      val base64 = result?.optString("base64").orEmpty()
      // A missing reply or empty base64 yields done(null), so callers get either a complete
      // screenshot object or nothing.
      if (result == null || base64.isEmpty()) {
        done(null)
        return@runCommand
      }
      done(
        JSONObject()
          .put("format", result.optString("format").ifEmpty { "jpeg" })
          .put("width", result.optInt("width"))
          .put("height", result.optInt("height"))
          .put("base64", base64),
      )
    }
  }

  // --- reporter identity ---
  //
  // Two sources:
  //
  //  - Host-asserted: kept in memory only, never persisted.
  //  - Local: the name the tester entered, trimmed and persisted in
  //    preferences, marked `source:"local"`.
  //
  // Sent as an embedded `reporter` object on submit.

  fun setReporter(name: String?, id: String?, fromHost: Boolean) {
    // The name is capped at 64 characters and the id at 128, after trimming.
    val trimmed = name?.trim()?.take(64).orEmpty()
    val trimmedId = id?.trim()?.take(128).orEmpty()
    // An empty name always clears the host reporter, but only a local call removes the stored
    // name. After a host clears, reporter() falls back to any local name.
    if (trimmed.isEmpty()) {
      hostReporter = null
      if (!fromHost) prefs.edit().remove(KEY_REPORTER_NAME).apply()
      return
    }
    // The id is stored only for host reporters and only when non-empty; local calls ignore it.
    if (fromHost) {
      val obj = JSONObject().put("name", trimmed).put("source", "host")
      if (trimmedId.isNotEmpty()) obj.put("id", trimmedId)
      hostReporter = obj
    } else {
      prefs.edit().putString(KEY_REPORTER_NAME, trimmed).apply()
    }
  }

  /** The locally-entered name, or null. Host assertions never surface here. */
  fun localReporterName(): String? = prefs.getString(KEY_REPORTER_NAME, null)

  /**
   * The host reporter wins. Otherwise a stored non-empty name is wrapped without an id.
   */
  fun reporter(): JSONObject? {
    hostReporter?.let { return it }
    val name = prefs.getString(KEY_REPORTER_NAME, null)
    if (name.isNullOrEmpty()) return null
    return JSONObject().put("name", name).put("source", "local")
  }

  // --- submit ---

  fun submit(text: String, kind: String?, anchor: JSONObject?, screenshot: JSONObject?, done: (String?, String?, String?) -> Unit) {
    // ts is the submission time in epoch milliseconds.
    val params = JSONObject().put("text", text).put("ts", System.currentTimeMillis())
    if (!kind.isNullOrEmpty()) params.put("kind", kind)
    // An empty anchor or screenshot object is left out, the same as null.
    if (anchor != null && anchor.length() > 0) params.put("anchor", anchor)
    if (screenshot != null && screenshot.length() > 0) params.put("screenshot", screenshot)
    reporter()?.let { params.put("reporter", it) }
    bridge.feedback.submit(params) { id: String?, status: String?, message: String? ->
      if (id != null) inbox.rememberSubmitted(id)
      done(id, status, message)
    }
  }

  companion object {
    /**
     * Shared preferences file that holds the local reporter name.
     */
    private const val PREFS = "telepath_feedback"

    private const val KEY_REPORTER_NAME = "reporterName"
    private const val MAX_ANCESTORS = 4

    // Read-only probes queried for runtime state.
    private val RUNTIME_PROBES = listOf(
      "perf.snapshot",
      "device.info",
      "simu.weaknet",
      "simu.location",
      "simu.animationSpeed",
    )
    /**
     * Upper bound on the wait before captureRuntime delivers whatever it has gathered.
     */
    private const val RUNTIME_DEADLINE_MS = 3000L
  }
}
