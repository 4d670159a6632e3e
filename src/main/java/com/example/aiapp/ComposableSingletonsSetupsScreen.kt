package com.example.aiapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text content reused by the setups screen's buttons, labels and dialogs.
internal object `ComposableSingletons$SetupsScreenKt` {

    /**
     * Each value is built once, when this object is first used, and then shared, so a slot gets
     * the same instance on every recomposition. None of these captures state, so text that depends
     * on runtime data cannot be placed here.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$746175238`: @Composable RowScope.() -> Unit = {
        Text(text = "Add machine")
    }

    /**
     * Has no RowScope receiver, unlike the button labels, so it only fits slots that take plain
     * content.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$2054069521`: @Composable () -> Unit = {
        Text(text = "The machine is left alone -- this only stops this app offering it. Sessions still running on it must be deleted first.")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1952259737`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    /**
     * "Cancel" is defined three times as separate values, so editing one leaves the other two
     * unchanged.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1361752745`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1058796113`: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$2139433638`: @Composable RowScope.() -> Unit = {
        Text(text = "Rediscover")
    }

    /**
     * A separate value from the "Remove" above, so the two labels can change independently.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-2097551385`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1611877573`: @Composable () -> Unit = {
        Text(text = "Add a machine")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$2097589706`: @Composable () -> Unit = {
        Text(text = "Name")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$1688926899`: @Composable () -> Unit = {
        Text(text = "user@host[:port]")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-894762030`: @Composable () -> Unit = {
        Text(text = "Key path on the backend")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$816516337`: @Composable () -> Unit = {
        Text(text = "Folder for attached files (optional)")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-1767172592`: @Composable () -> Unit = {
        Text(text = "Folder for models (optional)")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-541936158`: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$207968252`: @Composable RowScope.() -> Unit = {
        Text(text = "Test")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$243731557`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * This "Rename" has no receiver, so it cannot stand in for the RowScope "Rename" values.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-177335876`: @Composable () -> Unit = {
        Text(text = "Rename")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-2121983283`: @Composable () -> Unit = {
        Text(text = "Name")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$276155317`: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    @Suppress("ktlint:standard:property-naming")
    internal val `lambda$-762429257`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
