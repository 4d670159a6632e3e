package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** A divider line labeled by [text], for marking an event in the transcript. */
@Composable
internal fun TranscriptDivider(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both dividers take equal weight, so the label stays centered between two lines of the
        // same length.
        HorizontalDivider(modifier = Modifier.weight(1f), color = color)
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(modifier = Modifier.weight(1f), color = color)
    }
}

/** Separates messages before this point from those typed after a context clear. */
@Composable
fun ClearedRow(modifier: Modifier = Modifier) {
    TranscriptDivider("Context cleared", color = clearedColor, modifier = modifier)
}

/** Marks that the user hit their usage limit. */
@Composable
fun LimitRow(
    item: TranscriptItem.LimitNote,
    modifier: Modifier = Modifier,
) {
    // The device's current zone is read here; limitSummary itself takes the zone as a parameter.
    TranscriptDivider(limitSummary(item.resetsAt, ZoneId.systemDefault()), color = overLimitColor, modifier = modifier)
}

/** Text for the limit divider: the reset time when known, else a plain notice. */
internal fun limitSummary(
    resetsAt: Double?,
    zone: ZoneId,
): String {
    val at =
        resetsAt
            ?.let {
                try {
                    // resetsAt is epoch seconds; toLong drops any fraction. The SHORT localized
                    // style shows only the time of day, not the date.
                    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(zone).format(Instant.ofEpochSecond(it.toLong()))
                } catch (e: Exception) {
                    null
                }
            }
    return if (at == null) "Usage limit reached" else "Usage limit reached \u2022 resets $at"
}
