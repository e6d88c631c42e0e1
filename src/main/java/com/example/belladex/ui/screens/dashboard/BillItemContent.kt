package com.example.belladex.ui.screens.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.domain.analytics.BillComparison

/**
 * Every element of items must be a Pair of BillEntity and a nullable BillComparison; the cast
 * checks only Pair, so wrong contents fail later.
 */
private class BillItemContent(
    private val items: List<*>
) {
    // Draws the bill at the given list index inside a tertiary-coloured card.
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        @Suppress("UNCHECKED_CAST")
        val (entity, comparison) = items[index] as Pair<BillEntity, BillComparison?>
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)
        ) {
            // A null comparison is passed through unchanged.
            BillCardContent(entity = entity, comparison = comparison)
        }
    }
}
