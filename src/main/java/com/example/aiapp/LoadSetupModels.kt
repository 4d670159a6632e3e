/*
 * Runs fetchSetupModels for a setup id on the IO dispatcher, suspending until the list returns.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSetupModels(settings: ServerSettings, id: String): List<LocalModel> =
    withContext(Dispatchers.IO) { fetchSetupModels(settings, id) }
