/*
 * Draws a Monday-first month grid in Compose with Italian labels, marking today, the selected date
 * and days whose count is above zero. The composable keeps no state of its own. The month, the
 * selected date and the per-day counts all come in as parameters. The arrows, the "Oggi" button,
 * day taps and the reset button only pass new values to onMonthChange and onDayChange, so the
 * caller must store those values for the grid to change. The grid's shape comes from the weekday
 * of the month's first day and the month's length.
 */
package com.example.belladex.ui.screens.deadlines

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// Italian month and day labels
private val italianMonth = DateTimeFormatter.ofPattern("MMMM uuuu", Locale.ITALY)
/**
 * Spells out the full weekday, day, month and year for screen readers, and the day cells add the
 * Italian deadline count after it.
 */
private val accessibleDay = DateTimeFormatter.ofPattern("EEEE d MMMM uuuu", Locale.ITALY)

@Composable
fun MonthCalendar(
    month: YearMonth,
    date: LocalDate?,
    counts: Map<LocalDate, Int>,
    onMonthChange: (YearMonth) -> Unit,
    onDayChange: (LocalDate?) -> Unit,
) {
    // Read again on every composition and never remembered, so both the today highlight and the
    // "Oggi" target move to a new date only when the calendar recomposes.
    val today = LocalDate.now()
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a month that starts on a Sunday
    // gets 6 leading blank cells.
    val firstColumn = month.atDay(1).dayOfWeek.value - 1 // Monday = 0
    // Ceiling division of leading blanks plus days by 7. A 31-day month that starts on a Sunday
    // gives (6 + 31 + 6) / 7 = 6 rows, while a 28-day month that starts on a Monday gives (0 + 28
    // + 6) / 7 = 4 rows.
    val weekRows = (firstColumn + month.lengthOfMonth() + 6) / 7

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // minusMonths rolls the year over, so stepping back from January reports December
                // of the year before.
                IconButton(
                    onClick = { onMonthChange(month.minusMonths(1)) },
                    modifier = Modifier.semantics { contentDescription = "Mese precedente" },
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }

                // The Italian "MMMM" pattern gives a lowercase month name, so only its first
                // letter is titlecased. The weight makes the title fill the space between the back
                // arrow and the right-hand buttons.
                Text(
                    month.format(italianMonth).replaceFirstChar { it.titlecase(Locale.ITALY) },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )

                // Reports the month that contains today and leaves the selected date untouched.
                TextButton(onClick = { onMonthChange(YearMonth.from(today)) }) { Text("Oggi") }

                IconButton(
                    onClick = { onMonthChange(month.plusMonths(1)) },
                    modifier = Modifier.semantics { contentDescription = "Mese successivo" },
                ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }
            }

            Row(modifier = Modifier.fillMaxWidth()) {
                // Initials from Monday to Sunday, in the same column order that firstColumn uses.
                listOf("L", "M", "M", "G", "V", "S", "D").forEach { label ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }

            repeat(weekRows) { week ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(7) { column ->
                        val dayNumber = week * 7 + column - firstColumn + 1
                        if (dayNumber in 1..month.lengthOfMonth()) {
                            val day = month.atDay(dayNumber)
                            val selected = day == date
                            val current = day == today
                            // A day missing from counts is treated as having no deadlines.
                            val count = counts[day] ?: 0
                            // The when branches are checked in order. A selected day or today that
                            // also has deadlines gets the error container before the plain
                            // selected or today colors are tried.
                            val containerColor = when {
                                count > 0 && (selected || current) -> MaterialTheme.colorScheme.errorContainer
                                selected -> MaterialTheme.colorScheme.primary
                                current -> MaterialTheme.colorScheme.primaryContainer
                                else -> MaterialTheme.colorScheme.surfaceContainerLow
                            }
                            // A day with deadlines that is neither selected nor today keeps the
                            // card's background, but its number and dot turn error-colored.
                            val contentColor = when {
                                count > 0 && (selected || current) -> MaterialTheme.colorScheme.onErrorContainer
                                count > 0 -> MaterialTheme.colorScheme.error
                                selected -> MaterialTheme.colorScheme.onPrimary
                                else -> MaterialTheme.colorScheme.onSurface
                            }

                            // Tapping the selected day again reports null to clear the selection,
                            // and tapping any other day reports that day.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(44.dp)
                                    .clip(CircleShape)
                                    .background(containerColor)
                                    .then(
                                        if (selected && count > 0) {
                                            // A selected day with deadlines and today with
                                            // deadlines share the same container color, so only
                                            // this border marks which one is selected.
                                            Modifier.border(2.dp, MaterialTheme.colorScheme.error, CircleShape)
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .clickable { onDayChange(if (selected) null else day) }
                                    .semantics {
                                        // Adds nothing when the count is 0, the singular phrase
                                        // when it is 1, and the plural with the number for any
                                        // other count.
                                        contentDescription =
                                            day.format(accessibleDay) +
                                                if (count == 0) "" else if (count == 1) ", una scadenza" else ", $count scadenze"
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(
                                        dayNumber.toString(),
                                        color = contentColor,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // Puts the same gap above the dot and above the empty spacer.
                                    Spacer(modifier = Modifier.height(2.dp))
                                    if (count > 0) {
                                        Box(
                                            modifier = Modifier
                                                .size(4.dp)
                                                .clip(CircleShape)
                                                .background(contentColor),
                                        )
                                    } else {
                                        // This spacer is as tall as the 4 dp dot, so day numbers
                                        // line up whether or not a dot is shown.
                                        Spacer(modifier = Modifier.height(4.dp))
                                    }
                                }
                            }
                        } else {
                            // Blank cells before and after the month keep weight 1, so the seven
                            // columns stay aligned with the header.
                            Spacer(modifier = Modifier.weight(1f).height(42.dp))
                        }
                    }
                }
            }

            if (date != null) {
                // Shown only while a day is selected. It reports null so the caller can go back to
                // the whole month.
                TextButton(onClick = { onDayChange(null) }) { Text("Mostra tutto il mese") }
            }
        }
    }
}
