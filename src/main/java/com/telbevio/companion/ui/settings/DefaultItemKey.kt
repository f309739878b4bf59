package com.telbevio.companion.ui.settings

object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Returning null for every item leaves lazy list keys at their position-based default.
     */
    override operator fun invoke(it: Any?): Any? = null
}
