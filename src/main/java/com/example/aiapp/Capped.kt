package com.example.aiapp

/**
 * One tool call's output part.
 *
 * @param call the call's id
 * @param part what to write for that call
 */
internal data class Capped(val call: String, val part: ToolPart)
