package com.telbevio.companion.ui.pairs

import androidx.compose.runtime.Composer

/**
 * Wraps `addPairPanelContent(...)` into a `(Composer, Int) -> Unit` function.
 */
internal class AddPairPanelContentLambda(
    private val items: List<InstrumentSpec>,
    private val onSelect: (InstrumentSpec) -> Unit,
    private val onDismiss: () -> Unit,
    private val pair: String,
    private val presets: List<PresetOption>,
    private val offset: Int,
    private val size: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards Compose's changed bitmask untouched; all other arguments are fixed when this
     * wrapper is built.
     */
    override fun invoke(composer: Composer, changed: Int) =
        addPairPanelContent(items, onSelect, onDismiss, pair, presets, offset, size, composer, changed)
}
