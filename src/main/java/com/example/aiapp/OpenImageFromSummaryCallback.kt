/*
 * Function object passing each received image key and the fullImage state to openImage.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState

internal class OpenImageFromSummaryCallback(val fullImage: MutableState<String>) : (String) -> Unit {
    override fun invoke(key: String) = openImage(fullImage, key)
}
