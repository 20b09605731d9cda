/*
 * Looks up the window-manager singleton and its views field lazily on the first read, then returns
 * a copy of that list with only the roots that are shown and whose window is visible.
 */
package com.landerex.telepath.internal

import android.view.View
import java.lang.reflect.Field

/**
 * Reads the root views of this process's windows through the hidden
 * `WindowManagerGlobal.mViews` field. Reflection is resolved once; any
 * failure yields an empty list.
 */
internal object WindowRootsReader {
    private var resolved = false
    private var globalInstance: Any? = null
    private var viewsField: Field? = null

    fun read(): List<View> {
        resolve()
        val instance = globalInstance ?: return emptyList()
        val field = viewsField ?: return emptyList()
        // The list is copied before mapping; a non-View element throws, and the catch then returns
        // an empty list.
        return try {
            (field.get(instance) as? List<*>)?.let { ArrayList(it) }
                ?.map { it as View }
                ?.filter { it.isShown && it.windowVisibility == View.VISIBLE }
                ?: emptyList()
        } catch (t: Throwable) {
            emptyList()
        }
    }

    private fun resolve() {
        if (resolved) return
        // Set before the lookup, so a failed lookup is never retried and later reads return an
        // empty list.
        resolved = true
        try {
            val cls = Class.forName("android.view.WindowManagerGlobal")
            globalInstance = cls.getMethod("getInstance").invoke(null)
            viewsField = cls.getDeclaredField("mViews").apply { isAccessible = true }
        } catch (t: Throwable) {
            globalInstance = null
            viewsField = null
        }
    }
}
