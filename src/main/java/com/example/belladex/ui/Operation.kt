package com.example.belladex.ui

/**
 * Defaults describe an idle operation: not saving and no error.
 */
private data class Operation(val saving: Boolean = false, val error: String? = null)
