package com.example.aiapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps a tool name to the key holding its headline and the language to highlight it in. A null
 * language is passed to highlight as null.
 */
private val SUBJECTS = mapOf(
    "Bash" to ("command" to Language.SHELL),
    "Read" to ("file_path" to null),
    "Write" to ("file_path" to null),
    "Edit" to ("file_path" to null),
    "Glob" to ("pattern" to null),
    "Grep" to ("pattern" to null),
    "WebFetch" to ("url" to null),
)

// Keys tried, in order, for the call's description.
private val DESCRIPTIONS = listOf("description", "prompt")

/**
 * Breaks a tool call's input JSON into its headline, description, timeout and remaining fields.
 * Input that isn't a JSON object comes back whole as the only field, or with no field at all
 * when it is blank.
 */
fun parseToolInput(tool: String, input: String): ToolInput {
    // Throws JSONException for anything but an object, such as an array, a bare string or blank
    // input.
    val json = try {
        JSONObject(input)
    } catch (_: JSONException) {
        return ToolInput(null, null, null, null, listOfNotNull(input.ifBlank { null }))
    }
    val headline = SUBJECTS[tool]
    val headlineKey = headline?.first
    val language = headline?.second
    // optString gives an empty string for a missing key, so a missing key and a blank one both
    // leave headlineValue null.
    val headlineValue = headlineKey?.let { json.optString(it) }?.takeIf { it.isNotBlank() }
    val descriptionKey = DESCRIPTIONS.firstOrNull { json.optString(it).isNotBlank() }
    val description = descriptionKey?.let { json.optString(it) }
    val timeout = json.optString("timeout").takeIf { it.isNotBlank() }?.formatMillisText()
    // A key is dropped from the remaining fields only when its value was used, so a blank headline
    // still shows here. Sorting gives a fixed order.
    val rest = json.keys().asSequence()
        .filterNot { it == headlineKey && headlineValue != null }
        .filterNot { it == descriptionKey }
        .filterNot { it == "timeout" && timeout != null }
        .sorted()
        .map { "$it: ${json.get(it)}" }
        .toList()
    return ToolInput(headlineValue, language, description, timeout, rest)
}

/**
 * Pretty-prints a tool call's input: the tool's headline value in monospace, highlighted for its
 * language, then the remaining fields one per line. Shows nothing when there is neither.
 *
 * [whole] lifts the cap, so the entire input is shown.
 */
@Composable
fun ToolInputView(
    tool: String,
    input: String,
    modifier: Modifier = Modifier,
    whole: Boolean = false,
    onShowAll: () -> Unit = {},
) {
    val parsed = remember(tool, input) { parseToolInput(tool, input) }
    // A description or timeout alone draws nothing.
    if (parsed.subject == null && parsed.rest.isEmpty()) return

    // Cap before anything is styled, headline and fields each on their own.
    val subject = remember(parsed.subject, whole) { capped(parsed.subject, whole) }
    // An empty list of fields becomes null, so no empty block is drawn.
    val fields = remember(parsed.rest, whole) {
        capped(parsed.rest.takeIf { it.isNotEmpty() }?.joinToString("\n"), whole)
    }

    RawBlock(modifier = modifier) {
        subject.shown?.let { text ->
            val highlighted = remember(text, parsed.language) { highlight(text, parsed.language) }
            Text(
                highlighted,
                // Unwrapped and scrollable.
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        fields.shown?.let { text ->
            // plain text, never highlighted
            Text(
                text,
                modifier = Modifier.padding(top = 2.dp).fillMaxWidth().horizontalScroll(rememberScrollState()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        // The label adds both blocks' full line counts, whether or not each block was cut.
        if (subject.cut || fields.cut) ShowAllRow(subject.lines + fields.lines, onShowAll)
    }
}

/** One input block's worth of [cutText], defeated entirely by [whole]. */
private fun capped(text: String?, whole: Boolean): CappedBlock {
    if (text == null) return CappedBlock(null, 0, cut = false)
    // The caps are at most 80 lines and 4096 UTF-8 bytes, applied to each block separately.
    val cut = if (whole) null else cutText(text, TextCap.VERBATIM_LINES, TextCap.VERBATIM_BYTES)
    return if (cut == null) CappedBlock(text, lineCount(text), cut = false)
    else CappedBlock(cut.shown, cut.lines, cut = true)
}

/** A cut block's way to everything it is hiding. */
@Composable
fun ShowAllRow(lines: Int, onClick: () -> Unit) {
    // One string serves as both the shown text and the spoken description.
    val label = showAllLabel(lines)
    Text(
        label,
        // read out as its label
        modifier = Modifier.padding(top = 4.dp).clickable(onClick = onClick)
            .semantics { contentDescription = label },
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
