package com.example.aiapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text content reused by the setups screen's buttons, labels and dialogs.
internal object SetupsScreenTexts {

    /**
     * Each value is built once, when this object is first used, and then shared, so a slot gets
     * the same instance on every recomposition. None of these captures state, so text that depends
     * on runtime data cannot be placed here.
     */
    internal val addMachineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add machine")
    }

    /**
     * Has no RowScope receiver, unlike the button labels, so it only fits slots that take plain
     * content.
     */
    internal val removeWarning: @Composable () -> Unit = {
        Text(text = "The machine is left alone -- this only stops this app offering it. Sessions still running on it must be deleted first.")
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    /**
     * "Cancel" is defined three times as separate values, so editing one leaves the other two
     * unchanged.
     */
    internal val cancelRemoveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val renameLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    internal val rediscoverLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rediscover")
    }

    /**
     * A separate value from the "Remove" above, so the two labels can change independently.
     */
    internal val confirmRemoveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    internal val addDialogTitle: @Composable () -> Unit = {
        Text(text = "Add a machine")
    }

    internal val nameFieldLabel: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val addressFieldLabel: @Composable () -> Unit = {
        Text(text = "user@host[:port]")
    }

    internal val identityFieldLabel: @Composable () -> Unit = {
        Text(text = "Key path on the backend")
    }

    internal val attachmentsDirFieldLabel: @Composable () -> Unit = {
        Text(text = "Folder for attached files (optional)")
    }

    internal val modelsDirFieldLabel: @Composable () -> Unit = {
        Text(text = "Folder for models (optional)")
    }

    internal val addLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }

    internal val testLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Test")
    }

    internal val cancelAddLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * This "Rename" has no receiver, so it cannot stand in for the RowScope "Rename" values.
     */
    internal val renameDialogTitle: @Composable () -> Unit = {
        Text(text = "Rename")
    }

    internal val renameFieldLabel: @Composable () -> Unit = {
        Text(text = "Name")
    }

    internal val confirmRenameLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Rename")
    }

    internal val cancelRenameLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
