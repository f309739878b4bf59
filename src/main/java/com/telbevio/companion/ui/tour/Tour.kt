package com.telbevio.companion.ui.tour

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

// ═══════════════════════════════════════════════════════════════
//  ESTADO GLOBAL DEL TOUR — singleton
//  Motor del tour: estado global, persistencia y control de avance.
// ═══════════════════════════════════════════════════════════════
object Tour {

    /**
     * All tour progress is kept in this preferences file under the two keys below.
     */
    private const val PREFS     = "tour"
    private const val K_DONE    = "done"      // recorrido completado alguna vez
    private const val K_RESUME  = "resume"    // paso en el que quedó

    // ── Estado ──
    var active by mutableStateOf(false)
        /**
         * Only start, finish and stop change this. While it is false, step is null.
         */
        private set
    var index by mutableIntStateOf(0)
        /**
         * Stays within TOUR_STEPS bounds: start clamps it, next stops at the last step, and back
         * stops at 0.
         */
        private set
    var intro by mutableStateOf(false)        // welcome screen activa
    var finale by mutableStateOf(false)       // completion screen activa

    /** true si el tour aún no se ha completado nunca. */
    fun shouldOffer(ctx: Context): Boolean =
        !ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_DONE, false)

    /** Paso donde retomar (0 si no hay). Coerce a steps válidos. */
    fun resumeIndex(ctx: Context): Int {
        // The stored value may not fit the current step list, so it is clamped. An empty
        // TOUR_STEPS makes coerceIn throw.
        val last = com.telbevio.companion.ui.tour.TOUR_STEPS.lastIndex
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(K_RESUME, 0).coerceIn(0, last)
    }

    /** Todos los objetivos registrados (id -> rect). */
    val targets: SnapshotStateMap<String, Rect> = mutableStateMapOf()

    /** Paso actual, o null si no hay tour activo. */
    val step: TourStep? get() = if (active) TOUR_STEPS.getOrNull(index) else null

    /** Callback de navegación. */
    var navigate: (String) -> Unit = {}

    fun start(from: Int = 0) {
        // Clears rects left over from an earlier run before the new run uses them.
        targets.clear()
        index = from.coerceIn(0, TOUR_STEPS.lastIndex)
        intro = false
        finale = false
        active = true
        navigate(TOUR_STEPS[index].route)
    }

    /** Avanza. En el último paso termina el tour. */
    fun next() {
        // On the last step this finishes instead of incrementing, so index never passes lastIndex.
        if (index >= TOUR_STEPS.lastIndex) return finish()
        index++
    }

    fun back() {
        if (index == 0) return
        val prev = TOUR_STEPS[index - 1]
        val cur  = TOUR_STEPS[index]
        index--
        // Si al retroceder cambia de ruta, navega a la ruta del paso anterior.
        if (prev.route != cur.route) navigate(prev.route)
    }

    /** Al cambiar de ruta, avanza un paso TAP que esperaba esa ruta. */
    fun onRoute(route: String?) {
        val s = step ?: return
        // A prefix match, so routes that extend waitRoute also count. A null route never matches.
        if (s.action == TourAction.TAP && s.waitRoute != null && route?.startsWith(s.waitRoute) == true) {
            next()
        }
    }

    /** Termina el recorrido y muestra la pantalla final. */
    fun finish() { active = false; finale = true }

    /** Detiene el tour sin completarlo. */
    fun stop() {
        // Unlike finish, this leaves finale false and saves nothing. Call remember to keep
        // progress.
        active = false; intro = false
    }

    /**
     * Marca el tour como COMPLETADO: ya no se volverá a ofrecer.
     */
    fun markDone(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_DONE, true).putInt(K_RESUME, 0).apply()
    }

    /**
     * Recuerda el paso actual para RETOMAR luego.
     */
    fun remember(ctx: Context) {
        // Sets done back to false, so shouldOffer offers the tour again.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_DONE, false).putInt(K_RESUME, index).apply()
    }
}
