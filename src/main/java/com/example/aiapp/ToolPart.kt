/*
 * Declares a two-value enum whose constants tell input apart from output.
 */
package com.example.aiapp

enum class ToolPart { INPUT, OUTPUT }
