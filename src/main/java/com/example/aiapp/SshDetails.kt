package com.example.aiapp

/** A saved SSH machine's connection target. */
data class SshDetails(
    /** "user@host" or "host". */
    val address: String,
    /** Explicit port, if any. */
    val port: Int? = null,
    /** Identity file, if one is set. */
    val identityFile: String? = null,
    /** Remote attachments directory, if configured. */
    val attachmentsDir: String? = null,
    /** Remote models directory, if any. */
    val modelsDir: String? = null,
)
