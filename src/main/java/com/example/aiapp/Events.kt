package com.example.aiapp

import org.json.JSONObject

// A string array field, or an empty list when the field is absent.
private fun JSONObject.stringList(name: String): List<String> {
    // optJSONArray gives null when the field is absent or not an array, so both cases give an
    // empty list.
    val array = optJSONArray(name) ?: return emptyList()
    return (0 until array.length()).map { array.getString(it) }
}

/** Parses one event line from the wire. */
fun parseSeqEvent(json: String): SeqEvent {
    // Malformed JSON, or a missing required field read with get*, throws a JSONException out of
    // this function.
    val o = JSONObject(json)
    // An unrecognised type still parses, as Unknown, rather than throwing.
    val event: SessionEvent = when (o.getString("type")) {
        "userMessage" -> SessionEvent.UserMessage(
            text = o.getString("text"),
            id = o.optString("id").ifEmpty { null },
            attachments = o.stringList("attachments"),
        )
        "messageQueued" -> SessionEvent.MessageQueued(o.getString("id"), o.getString("text"), o.stringList("attachments"))
        "messageDropped" -> SessionEvent.MessageDropped(o.getString("id"))
        "commandQueued" -> SessionEvent.CommandQueued(o.getString("id"), o.getString("text"))
        "commandSent" -> SessionEvent.CommandSent(o.getString("id"), o.getString("text"))
        "compacted" -> SessionEvent.Compacted(
            preTokens = if (o.has("preTokens")) o.getLong("preTokens") else null,
            postTokens = if (o.has("postTokens")) o.getLong("postTokens") else null,
            trigger = o.optString("trigger").ifEmpty { null },
        )
        "cleared" -> SessionEvent.Cleared
        // The session's model and permission mode; either may be absent on the wire.
        "settings" -> SessionEvent.Settings(
            model = o.optString("model").ifEmpty { null },
            permissionMode = o.optString("permissionMode").ifEmpty { null },
        )
        // A token usage delta; `context` is optional.
        "usageDelta" -> SessionEvent.UsageDelta(
            tokens = o.getLong("tokens"),
            context = if (o.has("context")) o.getLong("context") else null,
        )
        "status" -> SessionEvent.Status(o.getString("state"))
        "assistantText" -> SessionEvent.AssistantText(o.getString("delta"))
        "toolStart" -> SessionEvent.ToolStart(o.getString("id"), o.getString("tool"), o.get("input").toString())
        "toolUpdate" -> SessionEvent.ToolUpdate(o.getString("id"), o.getString("output"))
        "image" -> SessionEvent.Image(o.getString("ref"), o.optString("about").ifEmpty { null })
        "peerMessage" -> SessionEvent.PeerMessage(
            from = o.getString("from"),
            text = o.getString("text"),
            turnStart = if (o.has("turnStart")) o.getLong("turnStart") else null,
        )
        "toolEnd" -> SessionEvent.ToolEnd(o.getString("id"), o.getString("output"))
        "question" -> {
            val qs = o.getJSONArray("options")
            val options = (0 until qs.length()).map { i ->
                val q = qs.getJSONObject(i)
                QuestionOption(q.getString("label"), q.optString("description").ifEmpty { null }, q.optString("preview").ifEmpty { null })
            }
            // multiSelect is false when absent.
            SessionEvent.Question(o.getString("id"), o.getString("prompt"), o.optString("header").ifEmpty { null }, options, o.optBoolean("multiSelect", false), o.optString("about").ifEmpty { null })
        }
        "answered" -> {
            val answers = o.getJSONArray("answers")
            SessionEvent.Answered(o.getString("id"), (0 until answers.length()).map { answers.getString(it) })
        }
        // `resetsAt` is optional.
        "limitReached" -> SessionEvent.LimitReached(if (o.has("resetsAt")) o.getDouble("resetsAt") else null)
        "error" -> SessionEvent.Error(o.getString("message"))
        else -> SessionEvent.Unknown(o.getString("type"))
    }
    // seq and ts are read after the type branch, so even an Unknown event throws without them.
    return SeqEvent(o.getLong("seq"), o.getDouble("ts"), event)
}

/** True while the server has work in progress. */
fun sessionWorking(state: String): Boolean = state == "running" || state == "compacting"

/**
 * Where the context meter sits after one event.
 *
 * A `usageDelta` with a context value replaces the current one. A `compacted` carries
 * the new size; a `cleared` empties it. Nothing else moves the number.
 */
fun contextAfter(current: Long?, event: SessionEvent): Long? = when (event) {
    is SessionEvent.UsageDelta -> event.context ?: current
    is SessionEvent.Compacted -> event.postTokens
    is SessionEvent.Cleared -> null
    else -> current
}
