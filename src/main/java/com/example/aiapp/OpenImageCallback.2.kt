package com.example.aiapp

import androidx.compose.runtime.MutableState

/** Opens a tapped inline image full-size. */
internal class OpenImageCallback(private val fullImage: MutableState<String?>) : (String) -> Unit {
    /**
     * Delegates to SessionScreen.openImage with the tapped string u unchanged.
     */
    override fun invoke(u: String) = SessionScreen.openImage(fullImage, u)
}
