package com.example.belladex.ui.screens.bills

/** Maps a lazy-list index to the key of the item at that position. */
class BillsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in the items captured at construction.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
