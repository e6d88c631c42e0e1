package com.example.belladex.ui.screens.bills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder item shown when the list has no bills to display.
internal fun billsEmptyMessage(
    search: String
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = if (search.isEmpty()) "Nessuna bolletta registrata." else "Nessuna bolletta corrisponde alla ricerca.",
    )
}
