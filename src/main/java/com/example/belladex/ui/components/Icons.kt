package com.example.belladex.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.belladex.data.local.entity.UtilityType

/** One icon per utility. */
fun utilityIcon(type: UtilityType): ImageVector = when (type) {
    UtilityType.LUCE -> Icons.Default.Lightbulb
    UtilityType.GAS -> Icons.Default.LocalFireDepartment
    UtilityType.ACQUA -> Icons.Default.WaterDrop
    UtilityType.INTERNET -> Icons.Default.Wifi
    UtilityType.RIFIUTI_TARI -> Icons.Default.Delete
    UtilityType.CONDOMINIO -> Icons.Default.Apartment
    UtilityType.ALTRO -> Icons.Default.Receipt
}
