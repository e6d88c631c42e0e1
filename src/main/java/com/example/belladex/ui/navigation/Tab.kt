package com.example.belladex.ui.navigation

/**
 * Private, so these tabs are usable only within this file.
 */
private enum class Tab(val title: String) {
    HOME("Cruscotto"),
    BILLS("Bollette"),
    DEADLINES("Scadenze"),
    PROPERTIES("Immobili"),
}
