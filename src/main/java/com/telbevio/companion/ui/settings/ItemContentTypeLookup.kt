package com.telbevio.companion.ui.settings

class ItemContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's content type, and an index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
