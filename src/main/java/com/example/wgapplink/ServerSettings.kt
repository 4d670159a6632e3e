package com.example.wgapplink

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Where the backend is: its address as the user typed it, "host:port" or a full http URL. */
data class ServerSettings(val address: String) {
    /** The address as a base URL, without a trailing slash. */
    val baseUrl: String
        get() = address.trim().trimEnd('/').let { if ("://" in it) it else "http://$it" }
}

/** False only where Android has a local-network permission and this app does not hold it. */
fun localNetworkAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < 37 ||
        context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED
