/*
 * Fallback key function: every item maps to a null key.
 */
package com.example.belladex.ui.screens.dashboard

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
