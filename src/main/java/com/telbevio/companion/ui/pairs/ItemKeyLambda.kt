package com.telbevio.companion.ui.pairs

/**
 * Maps an item index to the key of the item at that position.
 */
internal class ItemKeyLambda(
    private val key: (InstrumentSpec) -> Any,
    private val items: List<InstrumentSpec>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int) = key(items[i])
}
