/*
 * Turns a tool call's raw text into display pieces and draws its question cards. A shell command
 * is coloured by scanning it with one regex, and terminal output is coloured by walking its escape
 * sequences while carrying a running style. formatMillisText turns a millisecond timeout into
 * minutes and hours. AskUserQuestionBody keeps the pending picks per question id and reports them
 * through onAnswer. The callback it passes to onAnswer lets it clear its sending state, which
 * re-enables the options.
 */
package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** A tool call's input, broken up: the headline [subject], its [language], and the rest. */
data class ToolInput(
    val subject: String?,
    val language: Language?,
    val description: String?,
    val timeout: String?,
    val rest: List<String>,
) {
    /** The one-liner for a collapsed card: the description, else the headline's first line. */
    val title: String? get() = description ?: subject?.lineSequence()?.firstOrNull()
}

/**
 * highlight colours only SHELL; null is shown plain.
 */
enum class Language { SHELL }

/**
 * The alternatives are a comment to the end of the line, a single-quoted string, a double-quoted
 * string with backslash escapes, a flag of one or two dashes, and a run of operator characters.
 * The lookbehind colours a dash only at the start of the text or after whitespace or an operator,
 * so the dash in foo-bar stays plain.
 */
private val SHELL_TOKEN = Regex("""#[^\n]*|'[^']*'|"(?:[^"\\]|\\.)*"|(?<=^|[\s|;&])-{1,2}[\w-]+|[|;&<>]+""")

/** [text] coloured for [language]: for a shell command its comments, strings, flags and operators. */
fun highlight(text: String, language: Language?): AnnotatedString {
    // Without shell highlighting, the text comes back with no styles.
    if (language != Language.SHELL) return AnnotatedString(text)
    return buildAnnotatedString {
        // at marks the end of the last token, so the gaps between tokens are appended unstyled.
        var at = 0
        for (m in SHELL_TOKEN.findAll(text)) {
            append(text.substring(at, m.range.first))
            // A token's first character tells its kind: comment, string or flag. Anything else
            // matched is an operator run.
            val colour = when (m.value[0]) {
                '#' -> Color(0xFF7A7A7A)
                '\'', '"' -> Color(0xFF2E7D32)
                '-' -> Color(0xFF1E6FD9)
                else -> Color(0xFF8E44AD)
            }
            withStyle(SpanStyle(color = colour)) { append(m.value) }
            // range.last is inclusive, hence the plus one.
            at = m.range.last + 1
        }
        // This adds the tail after the last token, or the whole text when nothing matched.
        append(text.substring(at))
    }
}

/** A timeout in milliseconds as "2min", "45s" or "1h 5min"; anything else as it is. */
fun String.formatMillisText(): String {
    // Text that is not a whole number is returned unchanged.
    val millis = toLongOrNull() ?: return this
    // Integer division drops the sub-second part, so 1500 gives "1s".
    val seconds = millis / 1000
    // Worked examples: 45000 gives "45s", 90000 gives "1min 30s", 120000 gives "2min", and 3900000
    // gives "1h 5min". The hour form is reached only when the seconds are a multiple of 60.
    return when {
        seconds < 60 -> "${seconds}s"
        seconds % 60 != 0L -> "${seconds / 60}min ${seconds % 60}s"
        seconds < 3600 -> "${seconds / 60}min"
        else -> "${seconds / 3600}h" + if (seconds % 3600 != 0L) " ${seconds % 3600 / 60}min" else ""
    }
}

/** The sixteen terminal colours: the eight normal ones, then the eight bright. */
fun ansiPalette(): List<Color> = listOf(
    0xFF000000, 0xFFC62828, 0xFF2E7D32, 0xFFB58900, 0xFF1E6FD9, 0xFF8E44AD, 0xFF00838F, 0xFFBDBDBD,
    0xFF616161, 0xFFEF5350, 0xFF66BB6A, 0xFFFDD835, 0xFF42A5F5, 0xFFBA68C8, 0xFF26C6DA, 0xFFFFFFFF,
).map { Color(it) }

/**
 * Matches a CSI sequence: group 1 holds the parameters, digits, semicolons or "?", and group 2
 * holds the final letter.
 */
private val ESCAPE = Regex("\u001B\\[([0-9;?]*)([A-Za-z])")

/** [text] with its SGR escapes (bold, colours, reset) turned into styles and every other escape dropped. */
fun ansiStyled(text: String, palette: List<Color>): AnnotatedString = buildAnnotatedString {
    // at is where the unemitted text begins, and style is the style in force for that text.
    var at = 0
    var style = SpanStyle()
    fun emit(until: Int) {
        // An empty gap, as between two adjacent escapes, adds nothing.
        if (until > at) withStyle(style) { append(text.substring(at, until)) }
    }
    for (m in ESCAPE.findAll(text)) {
        // Text before the escape is added in the style that held until now. at then moves past the
        // escape, so the escape itself never appears.
        emit(m.range.first)
        at = m.range.last + 1
        // Only an "m" sequence changes the style; every other sequence is dropped.
        if (m.groupValues[2] != "m") continue
        // Parameters are applied left to right, and an empty or non-numeric one counts as 0, a
        // reset. So ESC[m resets the style, and "1;31" gives bold and then palette index 1.
        for (code in m.groupValues[1].split(';').map { it.toIntOrNull() ?: 0 }) {
            style = when (code) {
                0 -> SpanStyle()
                1 -> style.copy(fontWeight = FontWeight.Bold)
                22 -> style.copy(fontWeight = null)
                in 30..37 -> style.copy(color = palette[code - 30])
                in 90..97 -> style.copy(color = palette[code - 90 + 8])
                39 -> style.copy(color = Color.Unspecified)
                else -> style
            }
        }
    }
    // This adds the text after the last escape.
    emit(text.length)
}

/** A boxed block for verbatim text. */
@Composable
fun RawBlock(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first; the fill, background and padding follow it.
    Column(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
            .padding(8.dp),
        content = content,
    )
}

/** The user's answer to one question: the labels chosen. */
data class QuestionAnswer(val id: String, val labels: List<String>)

/** A question's options; the [selected] ones marked, each tappable while [onSelect] is given. */
@Composable
fun AnswerOptions(options: List<QuestionOption>, selected: List<String>, onSelect: ((String) -> Unit)?) {
    /**
     * Each option is a card, and a chosen one gets a tinted background and a mark before its
     * label.
     */
    Column(Modifier.padding(top = 4.dp)) {
        options.forEach { option ->
            val chosen = option.label in selected
            OutlinedCard(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .let { if (onSelect != null) it.clickable { onSelect(option.label) } else it },
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(if (chosen) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .padding(8.dp),
                ) {
                    Text((if (chosen) "\u2713 " else "") + option.label, style = MaterialTheme.typography.bodyMedium)
                    option.description?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * The questions an AskUserQuestion call asks. A lone single-choice question is answered by a tap;
 * otherwise the choices are gathered and sent together with "Send answers".
 */
@Composable
fun AskUserQuestionBody(
    asks: List<TranscriptItem.QuestionCard>,
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
) {
    // Maps a question id to the labels picked so far. Keying on the list of ids resets both picks
    // and sending when the set of questions changes.
    val picks = remember(asks.map { it.id }) { mutableStateOf(mapOf<String, List<String>>()) }
    val sending = remember(asks.map { it.id }) { mutableStateOf(false) }
    // open holds the unanswered questions; a single open single-choice question is sent on its
    // first tap.
    val open = asks.filter { it.answers.isEmpty() }
    val immediate = open.size == 1 && !open[0].multiSelect
    asks.forEach { ask ->
        Spacer(Modifier.height(8.dp))
        ask.header?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = awaitingColor) }
        Text(ask.prompt, style = MaterialTheme.typography.bodyMedium)
        // The local picks are shown only while the question has no recorded answers.
        val mine = picks.value[ask.id].orEmpty()
        AnswerOptions(
            ask.options,
            ask.answers.ifEmpty { mine },
            onSelect = if (ask.answers.isEmpty() && !sending.value) {
                { label ->
                    val next = when {
                        // A single-choice tap replaces the pick, while a multi-choice tap adds the
                        // label or removes it.
                        !ask.multiSelect -> listOf(label)
                        label in mine -> mine - label
                        else -> mine + label
                    }
                    picks.value = picks.value + (ask.id to next)
                    // The callback handed to onAnswer clears both sending and picks.
                    if (immediate) {
                        sending.value = true
                        onAnswer(listOf(QuestionAnswer(ask.id, next))) { sending.value = false; picks.value = emptyMap() }
                    }
                }
            } else null,
        )
    }
    // Only open questions are sent, and the button stays disabled until each of them has at least
    // one pick. Its callback clears sending but keeps the picks.
    if (!immediate && open.isNotEmpty()) {
        TextButton(
            enabled = !sending.value && open.all { picks.value[it.id].orEmpty().isNotEmpty() },
            onClick = {
                sending.value = true
                onAnswer(open.map { QuestionAnswer(it.id, picks.value[it.id].orEmpty()) }) { sending.value = false }
            },
        ) { Text("Send answers") }
    }
}

/** [text] with the cursor after its last character. */
fun atEnd(text: String): TextFieldValue = TextFieldValue(text, TextRange(text.length))
