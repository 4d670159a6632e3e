package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

val awaitingColor = Color(0xFFE08A00)
val runningColor = Color(0xFF1E6FD9)
val commandColor = Color(0xFF8E44AD)
val clearedColor = Color(0xFF7A7A7A)
val overLimitColor = Color(0xFFC62828)

/** Green while there is room, amber past half, red past four fifths. */
fun quotaColor(percent: Double): Color = when {
    percent >= 80 -> Color(0xFFC62828)
    percent >= 50 -> Color(0xFFE08A00)
    else -> Color(0xFF2E7D32)
}

const val REFRESH_GLYPH = "\u27F3"
const val SETTINGS_GLYPH = "\u2699"

enum class MainTab(val label: String) { Sessions("Sessions"), Import("Import"), Models("Models"), Setups("Setups") }

enum class Pointing { Up, Down }

@Composable
fun Chevron(pointing: Pointing, tint: Color = LocalContentColor.current) {
    Text(if (pointing == Pointing.Up) "\u25B2" else "\u25BC", color = tint, style = MaterialTheme.typography.labelSmall)
}

/** A glyph as a button, read out as [description]; [tint] colours the glyph. */
@Composable
fun GlyphButton(glyph: String, description: String, tint: Color = Color.Unspecified, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = description }) {
        Text(glyph, color = tint, style = MaterialTheme.typography.titleLarge)
    }
}

/** The content, dimmed and labelled while [label] is not null. */
@Composable
fun BusyItem(label: String?, content: @Composable () -> Unit) {
    Box {
        Box(Modifier.alpha(if (label != null) 0.4f else 1f)) { content() }
        label?.let { Text(it, Modifier.align(Alignment.Center), style = MaterialTheme.typography.labelLarge) }
    }
}

/** [items], with every item whose key was already seen dropped. */
fun <T> LazyListScope.uniqueItems(list: List<T>, key: (T) -> Any, content: @Composable LazyItemScope.(T) -> Unit) {
    val seen = HashSet<Any>()
    val unique = list.filter { seen.add(key(it)) }
    items(unique.size, key = { key(unique[it]) }) { content(unique[it]) }
}

/** A short label for a model: a file's name without its extension, or a model id without its vendor and date. */
fun modelLabel(model: String): String =
    model.substringAfterLast('/').substringBeforeLast(".gguf")
        .removePrefix("claude-").replace(Regex("-\\d{8}$"), "")
