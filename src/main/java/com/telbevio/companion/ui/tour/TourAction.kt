package com.telbevio.companion.ui.tour

// ═══════════════════════════════════════════════════════════════
//  MODELO DEL TOUR
// ═══════════════════════════════════════════════════════════════

/** Qué espera el paso antes de poder avanzar. */
enum class TourAction {
    NEXT,   // el paso avanza manualmente
    TAP,    // el paso avanza al navegar a su ruta next
    /**
     * onRoute advances only TAP steps, so navigation never advances GO.
     */
    GO,
}
