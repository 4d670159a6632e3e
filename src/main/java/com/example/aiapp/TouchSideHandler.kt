/*
 * For each gesture on a transcript row, records the row's key and whether the first press landed
 * in the row's upper half.
 */
package com.example.aiapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TouchSideHandler(val lastTouch: LastTouch, val row: TranscriptRow) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass and requireUnconsumed = false record the press before child
            // handlers see it, even if they consume it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            lastTouch.key = row.key
            // y is measured from the row's top, so on a 100 px row a press at y = 30 sets high to
            // true.
            lastTouch.high = down.position.y < size.height / 2f
        }
    }
}
