package com.telbevio.companion.ui.tour

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Rect

// Animates the spotlight's hole towards the target's rect, if there is one.
internal suspend fun animateHole(hole: Rect?, anim: Animatable<Rect, AnimationVector4D>) {
    // A null hole leaves the animation as it is. A damping ratio below 1 overshoots slightly.
    hole?.let { anim.animateTo(it, spring(dampingRatio = 0.82f, stiffness = 200f)) }
}
