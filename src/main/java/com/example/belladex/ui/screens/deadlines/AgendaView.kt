/*
 * Lists the agenda's view modes, each with its Italian display label.
 */
package com.example.belladex.ui.screens.deadlines

internal enum class AgendaView(val label: String) {
    CALENDAR("Calendario"),
    ALL("Tutte le scadenze"),
    WARRANTIES("Garanzie")
}
