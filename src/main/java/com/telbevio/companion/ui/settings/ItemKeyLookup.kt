package com.telbevio.companion.ui.settings

class ItemKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's key, and an index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
