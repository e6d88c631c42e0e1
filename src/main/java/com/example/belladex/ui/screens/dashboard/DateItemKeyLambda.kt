/*
 * Turns a per-item key function into an index lookup over a list.
 */
package com.example.belladex.ui.screens.dashboard

private class DateItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
