package com.example.belladex.ui.screens.bills

/** Maps a lazy-list index to the content type of the item at that position. */
class BillsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in the items captured at construction.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
