/*
 * Runs fetchDefaultEffort on the IO dispatcher, suspending until its nullable result returns.
 */
package com.example.aiapp

import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDefaultEffort(settings: ServerSettings): String? =
    withContext(Dispatchers.IO) { fetchDefaultEffort(settings) }
