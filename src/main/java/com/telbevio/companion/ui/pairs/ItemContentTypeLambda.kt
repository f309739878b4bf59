package com.telbevio.companion.ui.pairs

/**
 * Maps an item index to the content type of the item at that position.
 */
internal class ItemContentTypeLambda(
    private val contentType: (InstrumentSpec) -> Any,
    private val items: List<InstrumentSpec>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
