/*
 * Builds the yearly summary dashboard for the year chosen with a stepper. Bills and deadlines are
 * kept when their period-end or purchase date, or else their due date, falls in that year. They
 * become report rows, which feed a grand total, per-property totals, a cumulative monthly series
 * and up to three alert cards. Unpaid bills and open deadlines of any year feed the upcoming list
 * and the overdue count. The same rows go to CSV or PDF export once the user picks a file through
 * the system document creator, and SpendingTrend plots the cumulative series.
 */
package com.example.belladex.ui.screens.dashboard

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.belladex.domain.analytics.compareBills
import com.example.belladex.domain.model.ReportRow
import com.example.belladex.ui.CasaUiState
import com.example.belladex.ui.components.Stat
import com.example.belladex.ui.components.Stepper
import com.example.belladex.ui.components.dateLabel
import com.example.belladex.ui.components.label
import com.example.belladex.ui.components.money
import com.example.belladex.ui.navigation.Page
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
fun DashboardScreen(state: CasaUiState, newBill: (Boolean) -> Unit) {
    // Read on each composition and used both for the overdue count and for colouring past dates
    // red.
    val today = LocalDate.now()
    // rememberSaveable keeps the chosen year across configuration changes, starting from the
    // current year.
    var year by rememberSaveable { mutableIntStateOf(today.year) }
    // A bill whose property id is not in this map gets an empty property name, while a deadline
    // falls back to "Scadenza generale".
    val names = state.properties.associate { it.id to it.name }
    // A bill belongs to the year of its period end, or of its due date if there is none, so a bill
    // ending 31 December 2023 but due in January 2024 counts in 2023. Non-finite consumption
    // values become null.
    val detailedRows = state.visibleBills
        .filter { (it.periodEnd ?: it.dueDate).year == year }
        .map {
            ReportRow(
                names[it.propertyId].orEmpty(),
                it.utilityType.label(),
                it.providerName,
                it.amountCents,
                it.dueDate,
                it.isPaid,
                periodStart = it.periodStart,
                periodEnd = it.periodEnd,
                consumption = it.consumptionValue?.takeIf(Double::isFinite),
                consumptionUnit = it.consumptionUnit?.name
            )
        }
    // Deadlines are placed by purchase date first, then by due date.
    val deadlineRows = state.visibleDeadlines
        .filter { (it.purchaseDate ?: it.dueDate).year == year }
        .map { ReportRow(names[it.propertyId] ?: "Scadenza generale", it.category.label(), it.title, it.estimatedAmountCents, it.dueDate, it.isCompleted) }
    val rows = detailedRows + deadlineRows
    // Missing amounts count as zero in every sum here.
    val total = rows.sumOf { it.amountCents ?: 0L }
    // Recomputed only when one of the four keys changes. Twelve monthly buckets are indexed by
    // monthValue - 1, and runningReduce turns them into spend to date, e.g. [100, 0, 50, …]
    // becomes [100, 100, 150, …].
    val monthly = remember(state.bills, state.deadlines, state.propertyId, year) {
        val totals = LongArray(12)
        state.visibleBills.filter { (it.periodEnd ?: it.dueDate).year == year }.forEach { totals[(it.periodEnd ?: it.dueDate).monthValue - 1] += it.amountCents ?: 0L }
        state.visibleDeadlines.filter { (it.purchaseDate ?: it.dueDate).year == year }.forEach { totals[(it.purchaseDate ?: it.dueDate).monthValue - 1] += it.estimatedAmountCents ?: 0L }
        totals.asList().runningReduce { acc, value -> acc + value }
    }
    // Grouping is by display name, so properties sharing a name are summed together.
    val byProperty = rows.groupBy { it.property }.mapValues { entry -> entry.value.sumOf { row -> row.amountCents ?: 0L } }
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // The launcher passes a null uri when the user cancels, and then nothing is exported. The
    // export runs in this composition's coroutine scope.
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri -> uri?.let { scope.launch { exportDashboardCsv(context, it, rows) } } }
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri -> uri?.let { scope.launch { exportPdf(context, names, state, rows, it, year) } } }
    // Unlike the rows, this list is not limited to the selected year. Sorting ascending by due
    // date puts the earliest item, possibly already overdue, first.
    val upcoming = (state.visibleBills.filter { !it.isPaid }.map { it.providerName to it.dueDate } + state.visibleDeadlines.filter { !it.isCompleted }.map { it.title to it.dueDate }).sortedBy { it.second }
    val nextDeadlines = upcoming.take(8)
    // Counts every pending item dated before today, not only the eight shown.
    val overdue = upcoming.count { it.second < today }
    // Most recent bills first, keeping at most three with a cost or consumption alert
    val anomalies = remember(state.bills, state.propertyId, year) {
        // compareBills receives all of state.bills, not just the visible ones. Bills it returns
        // null for are dropped, and because later steps are lazy, comparisons stop once three
        // alerts are found.
        state.visibleBills.asSequence()
            .filter { (it.periodEnd ?: it.dueDate).year == year }
            .sortedByDescending { it.periodEnd ?: it.dueDate }
            .mapNotNull { b -> compareBills(b, state.bills)?.let { b to it } }
            .filter { (_, c) -> c.anomaly || c.consumptionAlert }
            .take(3)
            .toList()
    }
    Page {
        item { Text("Clôture annuelle", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Stepper("Anno di clôture", year.toString(), 1, { year-- }, { year++ })
                Text("KPI", fontWeight = FontWeight.Bold)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) { Stat("Totale spese", money(total), Modifier.weight(1f)); Stat("In ritardo", "$overdue", Modifier.weight(1f)) }
                Stat("Prossima", upcoming.firstOrNull()?.first.orEmpty(), Modifier.fillMaxWidth())
                Text("Andamento spesa — $year", fontWeight = FontWeight.Bold)
                SpendingTrend(monthly)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) { Stat("Da pagare", "${state.visibleBills.count { !it.isPaid }}", Modifier.weight(1f)); Stat("Scadenze", "${state.visibleDeadlines.count { !it.isCompleted }}", Modifier.weight(1f)) }
                Button({ newBill(false) }, Modifier.fillMaxWidth()) { Text("Nuova bolletta") }
            }
        }
        // The per-house card appears only when no single property is selected.
        if (state.propertyId == null && byProperty.isNotEmpty()) {
            item { Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text("Spesa per casa") ; byProperty.forEach { (p, v) -> Row { Text(p, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis); Text(money(v)) } } } } }
        }
        if (anomalies.isNotEmpty()) {
            item { Text("Avvisi", fontWeight = FontWeight.Bold) }
            // Keys built from the bill id keep each card's identity stable. The cost message wins
            // when both flags are set. The matching percentage is asserted non-null and truncated
            // by toInt, so 23.9 shows as 23.
            items(anomalies, key = { "alert-${it.first.id}" }) { (b, c) -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp)) { Text("${b.utilityType.label()}: ${b.amountCents?.let(::money).orEmpty()}", fontWeight = FontWeight.Bold); Text(if (c.anomaly) "Costo +${c.spendingChangePercent!!.toInt()}% rispetto allo stesso mese dell'anno precedente." else "Consumo +${c.consumptionChangePercent!!.toInt()}% rispetto allo stesso periodo.") } } }
        }
        item { Text("Prossime scadenze", fontWeight = FontWeight.Bold) }
        // Placeholder shown when nothing is pending in any year.
        if (nextDeadlines.isEmpty()) item { Text("Nessuna scadenza imminente.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(nextDeadlines) { (n, d) -> Card(Modifier.fillMaxWidth()) { Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween) { Text(n, Modifier.weight(1f)); Text(dateLabel(d), color = if (d < today) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) } } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Genera report", fontWeight = FontWeight.Bold)
                // The suggested file name carries the selected year; the user can still change it
                // in the picker.
                Button({ csvLauncher.launch("report-$year.csv") }, Modifier.fillMaxWidth()) { Text("Esporta CSV") }
                Button({ pdfLauncher.launch("report-$year.pdf") }, Modifier.fillMaxWidth()) { Text("Esporta PDF") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({}, Modifier.fillMaxWidth()) { Text("Storico PDF in arrivo (endpoint dedicato)") }
                OutlinedButton({}, Modifier.fillMaxWidth()) { Text("Richiedi report annuale casa (endpoint dedicato)") }
            }
        }
    }
}

@Composable
internal fun SpendingTrend(data: List<Long>) {
    // Extending the range to include zero keeps the bottom edge at zero when all values are
    // non-negative. The caller passes twelve values, so min and max always have data.
    val min = minOf(0L, data.min()).toDouble()
    val max = maxOf(0L, data.max()).toDouble()
    val color = Color(0xFFADC7FF)
    Canvas(Modifier.fillMaxWidth().height(45.dp).semantics { contentDescription = "Andamento mensile cumulativo della spesa" }) {
        // Points are spaced size.width / (data.size - 1) apart, and y is inverted so larger values
        // sit higher. For example, with min 0 and max 300, a value of 150 lands at half height. If
        // max equals min, as when every month is zero, the line stays flat on the bottom edge.
        val path = Path(); data.forEachIndexed { i, v -> val x = size.width * i / (data.size - 1); val y = size.height * (1f - if (max > min) ((v - min) / (max - min)).toFloat() else 0f); if (i == 0) path.moveTo(x, y) else path.lineTo(x, y) }
        // A faint baseline is drawn under the series before the path itself.
        drawLine(color.copy(alpha = 0.35f), Offset(0f, size.height), Offset(size.width, size.height)); drawPath(path, color, style = Stroke(2.dp.toPx()))
    }
    // Five labels are spread evenly under the chart and mark only the approximate position of
    // their months.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { listOf("Gen", "Apr", "Lug", "Ott", "Dic").forEach { Text(it, style = MaterialTheme.typography.labelSmall, color = color) } }
}
