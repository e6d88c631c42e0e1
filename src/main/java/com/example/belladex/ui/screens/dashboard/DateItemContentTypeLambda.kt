/*
 * Turns a per-item content-type function into an index lookup over a fixed list.
 */
package com.example.belladex.ui.screens.dashboard

private class DateItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
