package com.telbevio.companion.ui.tour

// ═══════════════════════════════════════════════════════════════
//  TOUR MODEL
// ═══════════════════════════════════════════════════════════════

/** What the step waits for before it can advance. */
enum class TourAction {
    NEXT,   // el paso avanza manualmente
    TAP,    // el paso avanza al navegar a su ruta next
    /**
     * onRoute advances only TAP steps, so navigation never advances GO.
     */
    GO,
}
