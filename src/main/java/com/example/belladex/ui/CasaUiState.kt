/*
 * Immutable screen state holding loaded properties, bills and deadlines, the selected property
 * filter and the saving and error flags.
 */
package com.example.belladex.ui

import com.example.belladex.data.local.entity.BillEntity
import com.example.belladex.data.local.entity.DeadlineEntity
import com.example.belladex.data.local.entity.PropertyEntity

data class CasaUiState(
    val properties: List<PropertyEntity> = emptyList(), val bills: List<BillEntity> = emptyList(),
    val deadlines: List<DeadlineEntity> = emptyList(), val propertyId: Long? = null, val saving: Boolean = false,
    val error: String? = null) {
    /**
     * A null propertyId keeps everything; propertyId 3 keeps only items of property 3. The list is
     * recomputed on each access.
     */
    val visibleBills get() = bills.filter { propertyId == null || it.propertyId == propertyId }
    val visibleDeadlines get() = deadlines.filter { propertyId == null || it.propertyId == propertyId }
}
