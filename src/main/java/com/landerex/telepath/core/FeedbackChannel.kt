package com.landerex.telepath.core

import android.util.Log
import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * 反馈通道客户端：「发 plat → onPlat 解析 → 主线程回调」链，请求-响应按 FIFO 配对。
 *
 * 三路：
 *  - [submit]   agent.feedback
 *  - [fetchMine] agent.feedbackMine（按本地 id 集拉状态）
 *  - [reply]    agent.feedbackReply
 *  - agent.feedbackUpdated：服务端广播提示 → [onUpdated]。
 *
 * 所有等待者挂在实例里；[failAllInFlight] 批量失败全部在途请求。
 *
 * 线程模型：[submit]/[fetchMine]/[reply] 与 [onPlat] 可从任意线程调用；所有 done 回调统一经
 * [postToMain] 回到主线程触发。
 *
 * @param send      整包 envelope → wire 发射（未连接返回 false）。
 * @param postToMain 把回调投到主线程：`block(delayMs, fn)`，delayMs=0 立即、>0 延时。
 */
class FeedbackChannel(
    private val send: (Envelope) -> Boolean,
    private val postToMain: (Long, () -> Unit) -> Unit,
) {
    private class Waiter(
        val at: Long,
        /** 回调：成功 (data, null, null)；超时/断线/非 OK code → (null, code, msg)。*/
        val done: (JSONObject?, String?, String?) -> Unit,
    )

    private val lock = Any()
    private val submitWaiters = ArrayDeque<Waiter>()   // agent.feedback
    private val mineWaiters = ArrayDeque<Waiter>()     // agent.feedbackMine
    private val replyWaiters = ArrayDeque<Waiter>()    // agent.feedbackReply

    /** agent.feedbackUpdated 广播到达时回调（在主线程）。*/
    @Volatile
    var onUpdated: (() -> Unit)? = null

    companion object {
        private const val TAG = "Telepath"
        const val ACK_TIMEOUT_MS = 20_000L
        /** feedbackMine 每次上送的 id 上限。*/
        const val MAX_MINE_IDS = 50
    }

    /**
     * agent.feedback：done 在主线程回 (data.id, code, msg)；应答未带非空 id 时 id 为 null；
     * 超时/断线/非 OK → (null, code, msg)。
     */
    fun submit(body: JSONObject, done: (String?, String?, String?) -> Unit) {
        enqueue(submitWaiters, Cmd.FEEDBACK, body) { data, code, msg ->
            val id = data?.optString("id")?.takeIf { it.isNotEmpty() }
            done(id, code, msg)
        }
    }

    /**
     * agent.feedbackMine：按本地 id 集拉状态。ids 上限 [MAX_MINE_IDS]（只取前面的）。
     * done 在主线程回 (feedback 数组, code, msg)；ids 为空时直接回空数组；无应答时 [ACK_TIMEOUT_MS] 后超时失败。
     */
    fun fetchMine(ids: List<String>, done: (JSONArray?, String?, String?) -> Unit) {
        if (ids.isEmpty()) {
            // Empty ids never reach the wire, but the result is still delivered asynchronously on
            // the main thread.
            postToMain(0) { done(JSONArray(), null, null) }
            return
        }
        // Ids beyond the first 50 are dropped without notice.
        val body = JSONObject().put("ids", JSONArray(ids.take(MAX_MINE_IDS)))
        enqueue(mineWaiters, Cmd.FEEDBACK_MINE, body) { data, code, msg ->
            done(data?.optJSONArray("feedback"), code, msg)
        }
    }

    /**
     * agent.feedbackReply：rejects=true 时附带 rejects 字段。done 主线程回 (code, msg)。
     */
    fun reply(id: String, text: String, rejects: Boolean, done: (String?, String?) -> Unit) {
        val body = JSONObject().put("id", id).put("text", text)
        if (rejects) body.put("rejects", true)
        enqueue(replyWaiters, Cmd.FEEDBACK_REPLY, body) { _, code, msg -> done(code, msg) }
    }

    private fun enqueue(
        queue: ArrayDeque<Waiter>,
        cmd: String,
        body: JSONObject,
        done: (JSONObject?, String?, String?) -> Unit,
    ) {
        // Wrapping done here means every path that fires a waiter (reply, timeout, send failure,
        // failAllInFlight) lands on the main thread, whatever thread it starts on.
        val waiter = Waiter(System.currentTimeMillis()) { d, c, m -> postToMain(0) { done(d, c, m) } }
        // Queued before send so that a reply arriving on another thread before send returns still
        // finds its waiter.
        synchronized(lock) { queue.addLast(waiter) }
        if (!send(EnvelopeCodec.makeMsg(cmd, MsgType.PLAT, body))) {
            // Removed only if still queued. A reply or failAllInFlight may already have taken it,
            // so done fires at most once.
            val orphan = synchronized(lock) { if (queue.remove(waiter)) waiter else null }
            orphan?.done?.invoke(null, ErrCode.UNAVAILABLE, "尚未连接到服务端")
            return
        }
        // If the waiter was already resolved, remove returns false and the timer does nothing.
        postToMain(ACK_TIMEOUT_MS) {
            val expired = synchronized(lock) { if (queue.remove(waiter)) waiter else null }
            expired?.done?.invoke(null, ErrCode.UNAVAILABLE, "等待服务端确认超时")
        }
    }

    /**
     * 消费 cmd ∈ {agent.feedbackReply, agent.feedback, agent.feedbackMine, agent.feedbackUpdated} 的 env；
     * 非本通道 cmd 返回 false。
     */
    fun onPlat(env: Envelope): Boolean {
        return when (env.cmd) {
            Cmd.FEEDBACK_REPLY -> { resolve(replyWaiters, env); true }
            Cmd.FEEDBACK -> { resolve(submitWaiters, env); true }
            Cmd.FEEDBACK_UPDATED -> { onUpdated?.let { cb -> postToMain(0) { cb() } }; true }
            Cmd.FEEDBACK_MINE -> { resolve(mineWaiters, env); true }
            else -> false
        }
    }

    private fun resolve(queue: ArrayDeque<Waiter>, env: Envelope) {
        // Pairing is strictly FIFO per cmd. Nothing in the envelope links a reply to its request,
        // so replies must arrive in request order.
        val waiter = synchronized(lock) { queue.pollFirst() }
        if (waiter == null) {
            Log.w(TAG, "收到无人等待的 ${env.cmd} 应答，已丢弃")
            return
        }
        // 错误用 env.code（非 OK 即错）+ env.error；payload 在 env.data。
        val code = env.code
        // A missing code counts as success, and only a present non-"0" code is an error.
        if (code != null && code != ErrCode.OK) {
            waiter.done(null, code, env.error ?: "服务端返回 $code")
            return
        }
        // Data that is absent or not a JSON object still reports success with null data. submit
        // then yields a null id.
        waiter.done(EnvelopeCodec.decodeData(env), null, null)
    }

    /**
     * 所有在途请求一律以 unavailable 失败，并清空等待队列。
     */
    fun failAllInFlight(reason: String) {
        // Queues are snapshotted and cleared under the lock, and the callbacks run outside it.
        val pending = synchronized(lock) {
            val all = submitWaiters.toList() + mineWaiters.toList() + replyWaiters.toList()
            submitWaiters.clear(); mineWaiters.clear(); replyWaiters.clear()
            all
        }
        for (w in pending) w.done(null, ErrCode.UNAVAILABLE, reason)
    }
}
