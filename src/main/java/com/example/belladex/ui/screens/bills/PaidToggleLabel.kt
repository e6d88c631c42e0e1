package com.example.belladex.ui.screens.bills

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.belladex.data.local.entity.BillEntity

// Label of the button that toggles a bill between paid and unpaid.
internal fun paidToggleLabel(
    bill: BillEntity
): @Composable RowScope.() -> Unit = {
    Text(if (bill.isPaid) "Segna da pagare" else "Segna come pagata")
}
