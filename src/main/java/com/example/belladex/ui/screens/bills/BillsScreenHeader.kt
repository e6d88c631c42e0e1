package com.example.belladex.ui.screens.bills

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.example.belladex.data.local.entity.BillEntity

@Composable
private fun LazyItemScope.BillsScreenHeader(
    propertyId: Long?,
    query: MutableState<String>,
    openCamera: MutableState<Boolean>,
    editor: MutableState<BillEntity?>,
) {
    Text("Archivio bollette", style = MaterialTheme.typography.headlineSmall)
    // Disabled until a property is selected, so this button never calls newBill with a null
    // propertyId.
    Button(onClick = { newBill(propertyId, openCamera, editor, showError = false) }, enabled = propertyId != null) { newBillLabel() }
    OutlinedTextField(
        value = query.readQuery(),
        onValueChange = { query.writeQuery(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { queryLabel() },
        trailingIcon = { if (query.readQuery().isNotEmpty()) TextButton(onClick = { query.writeQuery("") }) { clearButtonContent() } },
        singleLine = true,
    )
}
