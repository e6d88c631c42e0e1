package com.example.belladex.ui.screens.dashboard

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import com.example.belladex.ui.CasaUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every argument onDashboardImagePicked needs except the picked Uri, which is added as the
 * last argument on each call.
 */
private class DashboardUriLambda(
    private val scope: CoroutineScope,
    private val context: Context,
    private val map: Map<String, Any?>,
    private val state: CasaUiState,
    private val list: List<Any?>,
    private val year: MutableIntState,
) : (Uri) -> Unit {
    override fun invoke(p1: Uri) {
        onDashboardImagePicked(
            scope,
            context,
            map,
            state,
            list,
            year,
            p1,
        )
    }
}
