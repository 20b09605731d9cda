/*
 * Writes text into an EditText through the field's own InputConnection, so the field's input
 * filters apply. Unless force is set, it refuses disabled or non-focusable fields. It then focuses
 * the field and replaces or appends text inside one batch edit, and always closes the connection
 * afterwards. It reads the text back, and a mismatch restores the original and throws Rejected.
 * Failures surface as Rejected exceptions, so a returned Result always means success.
 */
package com.landerex.telepath.internal

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * 往 EditText 里写字。
 *
 * 走 [android.view.inputmethod.InputConnection] 这条真实输入路径（commitText），
 * 而不是 setText 整段硬覆盖，控件上的 InputFilter 等限制照常生效。
 */
internal object UiInput {

    /**
     * ok is true in every returned Result. committed mirrors the commit flag, and actualText is
     * the text read back after any clearFocus.
     */
    class Result(val ok: Boolean, val committed: Boolean, val actualText: String)

    /** 输入被拒绝，[reason] 说明原因。 */
    class Rejected(val reason: String) : Exception(reason)

    /**
     * 往 [field] 里敲 [text]。[append] false = 先清空再填；true = 接在末尾。
     * [force] = 不理会控件禁用、不可聚焦，也不校验写入后的回读结果。
     * [commit] = 写完就 clearFocus。
     */
    fun input(field: EditText, text: String, append: Boolean, commit: Boolean, force: Boolean): Result {
        if (!field.isEnabled && !force) {
            // 用户一个字都敲不进去的地方，拒掉。
            throw Rejected(
                "${field.javaClass.simpleName} is disabled; a real touch would do nothing here. " +
                    "Pass force:true to write into it anyway."
            )
        }
        if (!field.isFocusable && !force) {
            throw Rejected(
                "${field.javaClass.simpleName} is not focusable; typing into it is not something a real user could do. " +
                    "Pass force:true to write into it anyway."
            )
        }
        // 记下原文，写入被拒时用来还原。
        val original = field.text?.toString().orEmpty()
        /**
         * Example: original "ab" and text "c" expect "abc" when appending and "c" otherwise.
         */
        val expected = if (append) original + text else text
        /**
         * The field gets focus before an InputConnection is requested from it.
         */
        field.requestFocus()
        // 用空白 EditorInfo 向控件要一个 InputConnection。
        val ic = field.onCreateInputConnection(EditorInfo())
            ?: throw Rejected("拿不到 InputConnection，无法按真实输入路径写入（该控件可能不接受输入法）")
        try {
            // The delete and the commit are grouped into one batch edit.
            ic.beginBatchEdit()
            if (!append) {
                // Replace mode selects the whole original text before deleting and committing.
                ic.setSelection(0, original.length)
                ic.deleteSurroundingText(0, original.length)
            } else {
                // 光标移到末尾再追加。
                ic.setSelection(original.length, original.length)
            }
            // newCursorPosition=1：光标落在插入文本之后。
            ic.commitText(text, 1)
            ic.endBatchEdit()
        } finally {
            // Closed in finally, so the connection is released even if an edit call throws.
            ic.closeConnection()
        }
        val actual = field.text?.toString().orEmpty()
        /**
         * With force, a mismatched read-back is accepted and returned as it is.
         */
        if (actual != expected && !force) {
            // 回读与期望不符：还原原文后拒绝。
            restore(field, original)
            throw Rejected(
                "宿主拒绝了这次输入（写入后回读得到 \"$actual\"，期望 \"$expected\"）：" +
                    "输入框上多半挂着 InputFilter 或 inputType 限制。确实要绕过校验请传 force:true——但那会把 App 永远不会接受的值写进去。"
            )
        }
        /**
         * Focus is cleared only after the read-back check has passed.
         */
        if (commit) field.clearFocus()
        return Result(true, commit, field.text?.toString().orEmpty())
    }

    /** 写回原文，失败时忽略。 */
    private fun restore(field: EditText, original: String) {
        // setText writes directly, not through the InputConnection path, and the cursor is placed
        // at the end.
        try {
            field.setText(original)
            field.setSelection(original.length)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns null for any view that is not an EditText.
     */
    fun asEditText(view: View): EditText? = view as? EditText
}
