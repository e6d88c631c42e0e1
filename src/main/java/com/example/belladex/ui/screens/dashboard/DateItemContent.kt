package com.example.belladex.ui.screens.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.LocalDate

/**
 * Elements must be a Pair of String and LocalDate; today is fixed when this is built and shared by
 * every card.
 */
private class DateItemContent(
    private val items: List<*>,
    private val today: LocalDate
) {
    // Draws the labelled date at the given list index inside an outlined card.
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        @Suppress("UNCHECKED_CAST")
        val (label, date) = items[index] as Pair<String, LocalDate>
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            DateCardContent(label = label, date = date, today = today)
        }
    }
}
