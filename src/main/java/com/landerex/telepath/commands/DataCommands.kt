/*
 * Handles commands that read and change the host app's own preferences, the files under its data
 * directory, and the SQLite databases stored there, each taking a JSONObject of params and
 * returning a JSONObject result. Missing or bad params and refusals surface as CommandFailure with
 * an ErrCode instead of a result. Every sandbox.* handler and the db handlers that take a path
 * pass it through resolveInSandbox first, which canonicalizes it against the data directory and
 * refuses anything that lands outside. The db handlers then open the resolved file read-only and
 * close the cursors and the database through use. dbFiles walks the data directory on its own and
 * sniffs file headers instead of resolving a given path.
 */
package com.landerex.telepath.commands

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.landerex.telepath.CommandFailure
import com.landerex.telepath.core.ErrCode
import java.io.File
import java.io.FileInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * App 沙盒自助命令 `defaults.*` / `sandbox.*` / `db.*`。
 *
 * 统一约定：
 *   - defaults.* 改的是**该 App 自己的** SharedPreferences；
 *   - sandbox.* 的 path 一律**相对 App 数据目录**（`File(applicationInfo.dataDir)`）解析，
 *     禁 `..` 逃逸——**只在沙盒内**读写，不越界碰系统文件；
 *   - db.* 以只读方式打开该 App 沙盒内的数据库。
 *
 * defaults 一律 commit()（同步落盘，返回即真落了）。
 */
object DataCommands {

    /** 文件名未给时的回退：约定为该 App 自己默认的 `<pkg>_preferences`。 */
    private fun prefsFile(context: Context, name: String?): String =
        name?.takeIf { it.isNotBlank() } ?: (context.packageName + "_preferences")

    // --- defaults.* --------------------------------------------------------------

    fun defaultsDump(context: Context, params: JSONObject): JSONObject {
        // An absent or empty "file" param becomes null here, so prefsFile falls back to the
        // package's default preferences name; every defaults handler repeats this step.
        val file = prefsFile(context, params.optString("file").takeIf { it.isNotEmpty() })
        val prefix = params.optString("prefix").takeIf { it.isNotEmpty() }
        // getSharedPreferences yields an empty object for a name with no file yet, so dumping an
        // unknown name returns empty values rather than failing.
        val all = context.getSharedPreferences(file, Context.MODE_PRIVATE).all
        // With prefix "ui_", the key "ui_theme" is kept and "token" is dropped; a null prefix
        // keeps every key, so total is then the whole file's entry count.
        val filtered = all.filterKeys { prefix == null || it.startsWith(prefix) }
        // SharedPreferences 值只会是 String/Int/Long/Float/Boolean/Set<String>；null 记为 JSON null。
        val values = JSONObject()
        for ((k, v) in filtered) values.put(k, v ?: JSONObject.NULL)
        // availableFiles lets the caller pick a real file name for the next call, since an unknown
        // name only produces an empty dump.
        return JSONObject()
            .put("values", values)
            .put("total", filtered.size)
            .put("file", file)
            .put("availableFiles", JSONArray(listPrefsFiles(context)))
    }

    /** 枚举 shared_prefs 目录下的 .xml（文件名去.xml）——dump 时一并返回，让模型自己选 file。 */
    private fun listPrefsFiles(context: Context): List<String> {
        val dir = File(context.applicationInfo.dataDir, "shared_prefs")
        // takeIf keeps a name only when removeSuffix changed it, so "settings.xml" becomes
        // "settings" while "settings.bak" is dropped; a missing directory makes listFiles return
        // null and gives an empty list.
        return dir.listFiles()?.mapNotNull { it.name.removeSuffix(".xml").takeIf { n -> n != it.name } } ?: emptyList()
    }

    /**
     * Reads the key from the full map rather than through typed getters, so the caller needn't
     * know the stored type; containsKey tells a missing key apart from one whose stored value is
     * null.
     */
    fun defaultsGet(context: Context, params: JSONObject): JSONObject {
        val key = params.optString("key")
        if (key.isEmpty()) throw CommandFailure(ErrCode.BAD_PARAMS, "defaults.get 需要 key")
        val file = prefsFile(context, params.optString("file").takeIf { it.isNotEmpty() })
        val all = context.getSharedPreferences(file, Context.MODE_PRIVATE).all
        if (!all.containsKey(key)) {
            return JSONObject().put("key", key).put("exists", false).put("file", file)
        }
        // type is the Java simple class name of the stored value, e.g. "Integer" for an int
        // preference, or "null" when the value is null.
        val v = all[key]
        return JSONObject().put("key", key).put("exists", true)
            .put("value", v ?: JSONObject.NULL)
            .put("type", v?.javaClass?.simpleName ?: "null")
            .put("file", file)
    }

    fun defaultsSet(context: Context, params: JSONObject): JSONObject {
        val key = params.optString("key")
        if (key.isEmpty()) throw CommandFailure(ErrCode.BAD_PARAMS, "defaults.set 需要 key")
        // has() is used instead of an opt call so that an explicit JSON null still counts as given
        // and goes through the else branch below.
        if (!params.has("value")) throw CommandFailure(ErrCode.BAD_PARAMS, "defaults.set 需要 value")
        val file = prefsFile(context, params.optString("file").takeIf { it.isNotEmpty() })
        val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        // org.json returns parsed numbers as Integer, Long or Double depending on their size and
        // form, so 5 goes to putInt, 5000000000 to putLong and 1.5 to putFloat.
        when (val v = params.get("value")) {
            // JSON null 按 String "null" 写入，不是删 key——那是 defaults.delete。
            is Boolean -> editor.putBoolean(key, v)
            is Int -> editor.putInt(key, v)
            is Long -> editor.putLong(key, v)
            is Double -> editor.putFloat(key, v.toFloat())
            else -> editor.putString(key, v.toString())   // String / JSONArray / JSONObject 落 String
        }
        // commit()：同步落盘，返回即真落，之后立刻 `defaults.get` 就能看到新值。
        val ok = editor.commit()
        // written mirrors commit()'s boolean, so a failed disk write shows up as false rather than
        // as an exception.
        return JSONObject().put("key", key).put("written", ok).put("file", file)
    }

    fun defaultsDelete(context: Context, params: JSONObject): JSONObject {
        val key = params.optString("key")
        if (key.isEmpty()) throw CommandFailure(ErrCode.BAD_PARAMS, "defaults.delete 需要 key")
        val file = prefsFile(context, params.optString("file").takeIf { it.isNotEmpty() })
        val prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE)
        // existed is read before the removal because deleted only mirrors commit(), so existed is
        // the field that shows whether the key was actually there.
        val existed = prefs.contains(key)
        val ok = prefs.edit().remove(key).commit()   // 同 defaultsSet，同步落盘让结果立刻可见
        return JSONObject().put("key", key).put("existed", existed).put("deleted", ok).put("file", file)
    }

    // --- sandbox.* ---------------------------------------------------------------

    /** App 沙盒根目录（= dataDir）。 */
    private fun sandboxRoot(context: Context): File = File(context.applicationInfo.dataDir)

    /** 路径按"沙盒相对"解析；以 `/` 开头的绝对路径只在落在沙盒根路径之下时接受，否则 1000 报错，
     *  提示调用方去掉开头的 `/` 走相对路径。规范化后仍须钳在根内。 */
    private fun resolveInSandbox(context: Context, path: String?): File {
        // canonicalFile resolves symlinks in the data directory path itself, so the prefix checks
        // and the final comparison all work on the real path.
        val root = sandboxRoot(context).canonicalFile
        // A null path means the sandbox root, and a bare "/" is also treated as the root instead
        // of as an absolute path.
        val rawPath = path ?: "/"
        if (rawPath.startsWith("/") && rawPath != "/") {
            // With root "/data/user/0/app", the path "/data/user/0/app/files/a.txt" passes and
            // becomes "files/a.txt" below, while "/etc/hosts" is rejected here.
            if (!rawPath.startsWith(root.path)) {
                throw CommandFailure(
                    ErrCode.BAD_PARAMS,
                    "sandbox.* 的 path 是**相对沙盒 Home** 的（见 app.info.sandboxPath），" +
                        "而你给的是绝对路径 \"${rawPath}\"。若确实想读沙盒内的这个位置，去掉开头的 /；" +
                        "若想读沙盒之外——那做不到，也不该做到",
                )
            }
        }
        // removePrefix strips the root only when the path starts with it, so a relative
        // "files/a.txt" passes unchanged; trimStart then drops leading slashes, so "/" becomes ""
        // and resolves to the root.
        val rel = (path ?: "/").removePrefix(root.path).trimStart('/')
        val target = File(root, rel).canonicalFile
        // 钳根：规范化后必须仍在 root 下（含 root 自身）。`..` / 符号链接逃逸一律拒。
        if (target != root && !target.path.startsWith(root.path + File.separator)) {
            throw CommandFailure(
                ErrCode.REFUSED, "路径逃出了 App 沙盒：${path}。sandbox.* 只在沙盒内工作——一个调试 SDK 不该" +
                        "成为任意文件读取的入口",
            )
        }
        return target
    }

    fun sandboxList(context: Context, params: JSONObject): JSONObject {
        // An absent path resolves to the sandbox root, so a bare sandbox.list shows the top of the
        // data directory.
        val dir = resolveInSandbox(context, params.optString("path").takeIf { it.isNotEmpty() })
        if (!dir.exists()) throw CommandFailure(ErrCode.BAD_PARAMS, "路径不存在：${params.optString("path")}")
        if (!dir.isDirectory) throw CommandFailure(ErrCode.BAD_PARAMS, "不是目录：${params.optString("path")}")
        val entries = JSONArray()
        // listFiles can still return null on an I/O or permission error after the isDirectory
        // check; that case is reported as an empty listing.
        val files = dir.listFiles() ?: emptyArray()
        for (f in files) {
            entries.put(
                JSONObject()
                    .put("name", f.name)
                    .put("isDir", f.isDirectory)
                    .put("size", if (f.isDirectory) 0L else f.length())
                    .put("mtime", f.lastModified()),
            )
        }
        return JSONObject().put("entries", entries).put("total", files.size)
    }

    /** 读文件的一段：默认 offset 0、**length 128K**，`length` 封顶 4MB；
     *  要读更大就分页（offset 累加到 eof）。 */
    fun sandboxRead(context: Context, params: JSONObject): JSONObject {
        val f = resolveInSandbox(context, params.optString("path").takeIf { it.isNotEmpty() })
        if (!f.isFile) throw CommandFailure(ErrCode.BAD_PARAMS, "不是文件：${params.optString("path")}")
        // A negative offset becomes 0, and length is clamped to 1..4 MiB, so length 0 reads one
        // byte and 10 MiB reads 4 MiB.
        val offset = params.optLong("offset", 0L).coerceAtLeast(0L)
        val length = params.optInt("length", 128 * 1024).coerceIn(1, 4 * 1024 * 1024)
        val size = f.length()
        val bytes = java.io.RandomAccessFile(f, "r").use { raf ->
            if (offset >= size) {
                ByteArray(0)   // 越界段（读到 EOF 之后）：空字节 + eof=true
            } else {
                raf.seek(offset)
                // Capping at size - offset keeps readFully from hitting end of file: with size
                // 200000, offset 131072 and the default length, toRead is 68928 and eof is true,
                // while offset 0 reads 131072 bytes with eof false.
                val toRead = minOf(length.toLong(), size - offset).toInt()
                val buf = ByteArray(toRead)
                raf.readFully(buf)
                buf
            }
        }
        // encoding=base64 强制走 b64（二进制原文取证）；其它（含省略 / "auto"）按 UTF-8
        // 能 round-trip 就当文本。探测基于本段字节——段内随机二进制走 b64，不把 U+FFFD 替换掉。
        val requested = params.optString("encoding", "auto")
        // A multi-byte character cut at the segment boundary also fails the round trip, so that
        // segment is sent as base64 even when the whole file is text.
        val text = if (requested == "base64") null else
            runCatching { String(bytes, Charsets.UTF_8) }.getOrNull()?.takeIf {
                it.toByteArray(Charsets.UTF_8).contentEquals(bytes)
            }
        return JSONObject()
            .put("encoding", if (text != null) "utf8" else "base64")
            .put("content", text ?: android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
            .put("size", size)
            .put("eof", offset + bytes.size >= size)   // 本段读到文件末了吗（大文件分页好止尺用）
    }

    fun sandboxDelete(context: Context, params: JSONObject): JSONObject {
        val f = resolveInSandbox(context, params.optString("path").takeIf { it.isNotEmpty() })
        // existed is captured before deletion; deleteRecursively returns false if any entry could
        // not be removed, and part of the tree may already be gone by then.
        val existed = f.exists()
        // resolveInSandbox 钳根保证 f 在 App 沙盒内（也可能就是沙盒根本身）——这里删的是沙盒内的
        // 递归子树，不会越界到文件系统其它位置。
        val ok = if (existed) f.deleteRecursively() else false
        return JSONObject().put("existed", existed).put("deleted", ok)
    }

    // --- db.* --------------------------------------------------------------------

    /** 递归扫沙盒里看着像 SQLite 的文件（按文件头嗅，不只扫 databases/）。结果上限
     *  [DB_SCAN_CAP]，超出加 `truncated` 计数。 */
    fun dbFiles(context: Context): JSONObject {
        val root = sandboxRoot(context)
        val found = mutableListOf<String>()
        var total = 0

        // walk is a local function closing over found and total, so counts accumulate across the
        // whole recursion.
        fun walk(dir: File, depth: Int) {
            // The root is depth 0, so files in directories up to six levels below it are checked
            // and deeper ones are skipped without being counted.
            if (depth > 6) return   // 深度封顶
            // listFiles returns null for unreadable directories, which are skipped.
            val children = dir.listFiles() ?: return
            for (f in children) {
                if (f.isDirectory) {
                    walk(f, depth + 1)
                } else if (looksLikeSqlite(f)) {
                    total += 1
                    if (found.size < DB_SCAN_CAP) {
                        // Paths are stored relative to the root, e.g. "databases/app.db", the same
                        // form the path param of the other sandbox and db handlers accepts.
                        found.add(f.absolutePath.removePrefix(root.absolutePath).trimStart('/'))
                    }
                }
            }
        }
        walk(root, 0)
        return JSONObject()
            .put("files", JSONArray(found))
            .put("total", total)
            .also { json -> if (total > found.size) json.put("truncated", total - found.size) }
    }

    /** 嗅文件开头 16 字节——SQLite 文件以 `"SQLite format 3\u0000"` 起，后缀不可信，嗅头最稳。 */
    private fun looksLikeSqlite(f: File): Boolean {
        // runCatching turns any I/O or permission error into false; the inner return false exits
        // looksLikeSqlite itself because runCatching is inline.
        return runCatching {
            if (f.length() < 16L) return false
            val head = ByteArray(16)
            val read = FileInputStream(f).use { stream ->
                var filled = 0
                // read may return fewer bytes than requested, so the loop keeps filling the
                // 16-byte buffer until it is full or the stream ends.
                while (filled < head.size) {
                    val n = stream.read(head, filled, head.size - filled)
                    if (n <= 0) break
                    filled += n
                }
                filled
            }
            read == head.size && head.decodeToString().startsWith("SQLite format 3")
        }.getOrElse { false }
    }

    /** 以只读方式打开该 App 沙盒里的一个 SQLite。 */
    private fun openReadOnly(context: Context, path: String?): SQLiteDatabase {
        val f = resolveInSandbox(context, path)
        if (!f.isFile) throw CommandFailure(ErrCode.BAD_PARAMS, "不是文件：$path")
        return try {
            // OPEN_READONLY makes SQLite itself reject writes, which dbQuery relies on; any
            // exception from openDatabase becomes UNAVAILABLE carrying its message.
            SQLiteDatabase.openDatabase(f.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        } catch (t: Throwable) {
            throw CommandFailure(ErrCode.UNAVAILABLE, "打不开数据库：${t.message ?: t.javaClass.simpleName}")
        }
    }

    fun dbTables(context: Context, params: JSONObject): JSONObject {
        val path = params.optString("path")
        // optString gives "" for a missing key, so an absent path is rejected here rather than
        // resolving to the sandbox root.
        if (path.isEmpty()) throw CommandFailure(ErrCode.BAD_PARAMS, "db.tables 需要 path")
        openReadOnly(context, path).use { db ->
            val tables = JSONArray()
            var total = 0
            // Only type 'table' rows are listed, so views and indexes are left out while SQLite's
            // own tables such as sqlite_sequence appear when present.
            db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
                while (c.moveToNext()) {
                    total += 1
                    val name = c.getString(0)
                    // 顺便给个行数——够判断"这张表空不空"；数不出来就不给。
                    // 表名按 SQL 标识符转义（双引号加倍）。
                    val rows = runCatching {
                        // A table named a"b is queried as "a""b".
                        db.rawQuery("SELECT COUNT(*) FROM \"${name.replace("\"", "\"\"")}\"", null).use { rc ->
                            if (rc.moveToFirst()) rc.getLong(0) else null
                        }
                    }.getOrNull()
                    // rows is left out of the entry when the count failed or returned no row.
                    tables.put(JSONObject().put("name", name).also { if (rows != null) it.put("rows", rows) })
                }
            }
            return JSONObject().put("tables", tables).put("total", total)
        }
    }

    fun dbQuery(context: Context, params: JSONObject): JSONObject {
        val path = params.optString("path")
        val sql = params.optString("sql")
        if (path.isEmpty() || sql.isEmpty()) throw CommandFailure(ErrCode.BAD_PARAMS, "db.query 需要 path 与 sql")
        // limit defaults to 200 and is clamped to 1..5000, so 0 becomes 1 and 10000 becomes 5000.
        val limit = params.optInt("limit", 200).coerceIn(1, 5000)
        openReadOnly(context, path).use { db ->
            val cursor = try {
                // count 让语句当场执行：写库的错误在这里抛，而不是在读游标时
                db.rawQuery(sql, null).apply { count }
            } catch (t: Throwable) {
                // OPEN_READONLY 由引擎把关：写语句 / 非法 SQL 自然抛。映射成语义码，别让一条
                // 写 SQL 变成"服务端崩"。
                val msg = t.message ?: t.javaClass.simpleName
                // The write case is recognized only by the error message containing "readonly" or
                // "read-only"; every other failure, syntax errors included, becomes BAD_PARAMS.
                if (msg.contains("readonly", ignoreCase = true) || msg.contains("read-only", ignoreCase = true)) {
                    throw CommandFailure(ErrCode.REFUSED, "这条语句会写库，而 db.query 只读：$msg")
                }
                throw CommandFailure(ErrCode.BAD_PARAMS, "SQL 执行失败：$msg")
            }
            // cursor.use closes the cursor before the enclosing db.use closes the database.
            cursor.use { c ->
                val columns = JSONArray().also { arr -> c.columnNames.forEach { arr.put(it) } }
                val rows = JSONArray()
                var total = 0
                while (c.moveToNext()) {
                    total += 1
                    // With 12000 result rows and limit 200, rows holds the first 200 while total
                    // reports 12000.
                    if (rows.length() >= limit) continue   // 仍 drain 游标为了报真 total，但不堆内存
                    val row = JSONArray()
                    for (i in 0 until c.columnCount) {
                        // The type is checked per cell, since a SQLite column can hold different
                        // types in different rows.
                        when (c.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> row.put(JSONObject.NULL)
                            Cursor.FIELD_TYPE_INTEGER -> row.put(c.getLong(i))
                            Cursor.FIELD_TYPE_FLOAT -> row.put(c.getDouble(i))
                            Cursor.FIELD_TYPE_BLOB -> row.put(
                                android.util.Base64.encodeToString(c.getBlob(i), android.util.Base64.NO_WRAP),
                            )
                            else -> row.put(c.getString(i))   // STRING
                        }
                    }
                    rows.put(row)
                }
                return JSONObject().put("columns", columns).put("rows", rows).put("total", total)
            }
        }
    }

    /**
     * `db.files` 扫描结果封顶：超出时只返回前这么多条路径，另给 `truncated` 计数而非整列。
     */
    private const val DB_SCAN_CAP = 100
}
