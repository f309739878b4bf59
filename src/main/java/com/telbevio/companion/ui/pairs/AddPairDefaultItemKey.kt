package com.telbevio.companion.ui.pairs

/**
 * Default item key: returns null for every item.
 */
internal object NullItemLambda : Function1<Any?, Any?> {
    /**
     * Every item gets the same null key, whatever is passed in.
     */
    override fun invoke(p1: Any?) = null
}
