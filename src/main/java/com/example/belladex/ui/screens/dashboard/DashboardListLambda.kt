package com.example.belladex.ui.screens.dashboard

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import com.example.belladex.ui.CasaUiState
import java.time.LocalDate

/**
 * Bundles the dashboard data for the LazyListScope builder, which forwards it to
 * buildDashboardItems with the scope last. year is kept as MutableIntState, so the built items
 * read and change the shared selected year, not a copy.
 */
private class DashboardListLambda(
    private val state: CasaUiState,
    private val categoryNames: Map<String, Any?>,
    private val monthly: List<Long>,
    private val openDates: List<Any?>,
    private val total: Long,
    private val expenses: List<Any?>,
    private val overdue: Int,
    private val items: List<Any?>,
    private val year: MutableIntState,
    private val onAction: Function1<Any?, Unit>,
    private val today: LocalDate,
    private val pickImage: ManagedActivityResultLauncher<Any?, Any?>,
    private val pickFile: ManagedActivityResultLauncher<Any?, Any?>,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        buildDashboardItems(state,
            categoryNames,
            monthly,
            openDates,
            total,
            expenses,
            overdue,
            items,
            year,
            onAction,
            today,
            pickImage,
            pickFile,
            p1,
        )
    }
}
