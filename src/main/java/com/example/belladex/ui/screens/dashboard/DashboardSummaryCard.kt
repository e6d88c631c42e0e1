/*
 * Shows a dashboard card for one year: the year heading, a formatted total, an optional monthly
 * trend, a count of open and overdue deadlines, and two buttons that step the year. The caller
 * owns the year state. The buttons write to it, and anything that reads it recomposes, so the
 * caller must derive total, monthly, overdue and openDates from that year. Because it is an
 * extension on LazyItemScope, it is meant to be emitted as an item of a lazy list.
 */
package com.example.belladex.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.belladex.ui.components.money
import java.time.LocalDate

@Composable
internal fun LazyItemScope.DashboardSummaryCard(
    total: Long,
    monthly: List<Long>,
    overdue: Int,
    openDates: List<Pair<String, LocalDate>>,
    year: MutableIntState,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF142440),
            contentColor = Color(0xFFFAF8F4),
        ),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The heading reads year.intValue, so it updates as soon as either button changes the
            // state.
            Text(
                "Spesa registrata \u00b7 " + year.intValue,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                money(total),
                style = MaterialTheme.typography.displayMedium,
            )
            // The trend is drawn only when at least one month has spending
            if (monthly.any { it != 0L }) {
                SpendingTrend(monthly)
            }
            // The open count comes from openDates.size and the overdue count is passed in
            // separately, so for example 3 dates with 1 overdue reads "3 aperte · 1 scadute",
            // while 0 overdue uses the shorter wording.
            Text(
                if (overdue == 0) {
                    "${openDates.size} scadenze aperte"
                } else {
                    "${openDates.size} aperte \u00b7 $overdue scadute"
                }
            )
            Row {
                // One colors value is built once and shared, so both buttons look the same.
                val colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFBCD0FF))
                TextButton(
                    onClick = { year.intValue = year.intValue - 1 },
                    colors = colors,
                ) {
                    Text("Anno precedente")
                }
                TextButton(
                    onClick = { year.intValue = year.intValue + 1 },
                    colors = colors,
                ) {
                    Text("Anno successivo")
                }
            }
        }
    }
}
