package com.example.belladex.ui.screens.bills

/** Default lazy-list content type: every item has none. */
object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item makes all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
