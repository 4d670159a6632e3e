/*
 * Shows the app's main screen: a header with refresh and settings buttons, an optional banner for
 * a pending share, a tab row, and the screen for the selected tab. The selected tab and a local
 * refresh counter are kept in composition state. The counter goes up on the refresh button and on
 * each return to the STARTED lifecycle state after the first. It is added to the caller's
 * reloadToken, and the sum is passed to whichever tab screen is showing, so either source can make
 * it reload.
 */
package com.example.aiapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.example.wgapplink.ServerSettings

/**
 * The caller raises reloadToken to force a reload from outside, and a non-null share only adds the
 * banner; the callbacks are passed unchanged to the Sessions and Import screens.
 */
@Composable
fun MainScreen(
    settings: ServerSettings,
    reloadToken: Int,
    share: ShareRequest? = null,
    onOpen: (SessionSummary) -> Unit,
    onOpenSubagent: (SessionSummary, SubagentSummary) -> Unit,
    onSpawn: () -> Unit,
    onImported: (SessionSummary) -> Unit,
    onSettings: () -> Unit,
) {
    // Held with plain remember, so the choice lasts across recompositions but resets to Sessions
    // if this composable leaves composition.
    var selectedTab by remember { mutableStateOf(MainTab.Sessions) }

    // Tapping refresh bumps this counter so the current tab reloads without
    // leaving the screen.
    val refreshToken = remember { mutableIntStateOf(0) }

    // Observe the real lifecycle and bump the refresh token on every STARTED,
    // skipping the first one.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner restarts the effect with firstStart reset to true.
    LaunchedEffect(lifecycleOwner) {
        var firstStart = true
        // The block runs again each time the lifecycle reaches STARTED; firstStart is declared
        // outside it so its value carries over between runs, e.g. STARTED, STOPPED, STARTED raises
        // the token from 0 to 1.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            if (firstStart) {
                firstStart = false
            } else {
                refreshToken.intValue += 1
            }
        }
    }

    // Back pressed from a non-default tab should return to Sessions instead of
    // leaving the app.
    BackHandler(enabled = selectedTab != MainTab.Sessions) {
        selectedTab = MainTab.Sessions
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("AI Sessions", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            Row {
                GlyphButton(REFRESH_GLYPH, "Refresh", onClick = { refreshToken.intValue += 1 })
                GlyphButton(SETTINGS_GLYPH, "Settings", onClick = onSettings)
            }
        }

        if (share != null) {
            Text(
                "${share.summary()} -- open the session it belongs in.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .background(
                        MaterialTheme.colorScheme.primaryContainer,
                        shape = MaterialTheme.shapes.small,
                    )
                    .padding(12.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Using the ordinal works because MainTab.entries lists tabs in declaration order, the
        // same order used to draw them below.
        PrimaryTabRow(selectedTabIndex = selectedTab.ordinal) {
            MainTab.entries.forEach { tab ->
                Tab(
                    selected = selectedTab == tab,
                    onClick = { selectedTab = tab },
                    text = { Text(tab.label) },
                )
            }
        }

        // A sum changes whenever either counter is raised, e.g. reloadToken 3 plus refreshToken 2
        // gives 5, and one more refresh tap gives 6.
        val combinedToken = reloadToken + refreshToken.intValue
        // The when covers every MainTab value, so adding a tab needs a new branch here.
        when (selectedTab) {
            MainTab.Sessions -> SessionListScreen(settings, combinedToken, onOpen, onOpenSubagent, onSpawn)
            MainTab.Import -> ImportScreen(settings, combinedToken, onImported)
            MainTab.Models -> ModelsScreen(settings, combinedToken)
            MainTab.Setups -> SetupsScreen(settings, combinedToken)
        }
    }
}
