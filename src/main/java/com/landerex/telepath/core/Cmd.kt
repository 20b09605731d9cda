/*
 * Gathers the protocol's command names as compile-time constants, each prefixed with "agent.", so
 * senders and handlers share one spelling.
 */
package com.landerex.telepath.core

/** Wire `cmd` strings used across the envelope protocol. */
object Cmd {
    const val HELLO = "agent.hello"
    const val HEARTBEAT = "agent.heartbeat"
    const val INVOKE = "agent.invoke"
    const val EVENT = "agent.event"
    const val WATCHERS = "agent.watchers"
    /**
     * Four feedback commands follow, told apart only by their camelCase suffix.
     */
    const val FEEDBACK = "agent.feedback"
    const val FEEDBACK_MINE = "agent.feedbackMine"
    const val FEEDBACK_REPLY = "agent.feedbackReply"
    const val FEEDBACK_UPDATED = "agent.feedbackUpdated"
}
