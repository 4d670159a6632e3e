package com.example.aiapp

import androidx.compose.runtime.MutableState

/** Opens a tapped inline image full-size. */
internal class OpenImageCallbackAlt(private val fullImage: MutableState<String?>) : (String) -> Unit {
    /**
     * Same delegation as OpenImageCallback, writing into its own fullImage state.
     */
    override fun invoke(key: String) = SessionScreen.openImage(fullImage, key)
}
