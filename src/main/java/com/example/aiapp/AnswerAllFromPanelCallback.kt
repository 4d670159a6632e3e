/*
 * Holds settings, summary, coroutine scope and error state, and forwards each call's answers and
 * completion callback to answerAll together with them, unchanged.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings

internal class AnswerAllFromPanelCallback(
    val settings: ServerSettings,
    val summary: SessionSummary,
    val scope: kotlinx.coroutines.CoroutineScope,
    val actionError: MutableState<String>,
) : (List<QuestionAnswer>, () -> Unit) -> Unit {
    override fun invoke(answers: List<QuestionAnswer>, onDone: () -> Unit) =
        answerAll(settings, summary, scope, actionError, answers, onDone)
}
