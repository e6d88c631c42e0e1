/*
 * Fallback content-type function that returns null for every item.
 */
package com.example.belladex.ui.screens.dashboard

private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
