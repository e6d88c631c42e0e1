/*
 * Flips a bill's paid flag and saves the result through the view model.
 */
package com.example.belladex.ui.screens.bills

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.ui.CasaViewModel

import java.time.LocalDate

internal class ToggleBillPaidAction(
    private val model: CasaViewModel,
    private val bill: BillEntity
) : () -> Unit {
    override fun invoke() {
        // An unpaid bill becomes paid with today's date; a paid bill becomes unpaid with paidDate
        // null.
        model.saveBill(
            bill.copy(
                isPaid = !bill.isPaid,
                paidDate = if (bill.isPaid) null else LocalDate.now()
            ),
            null
        )
    }
}
