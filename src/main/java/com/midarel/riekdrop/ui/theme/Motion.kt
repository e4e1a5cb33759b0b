/*
 * Supplies generic animation specs: two springs and two tweens that share one ease-out curve, so
 * the same spec works for any animated type.
 */
package com.midarel.riekdrop.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Motion vocabulary: springs for physical elements, a single ease-out
 * curve for timed fades and transitions.
 */
object Motion {
    private val Ease: Easing = CubicBezierEasing(0.16f, 0.84f, 0.24f, 1f)

    /**
     * Damping 0.72 is below 1, so this spring overshoots slightly. The precise spring uses 1,
     * which is critically damped, and a higher stiffness so it lands fast without overshoot.
     */
    fun <T> physical(): FiniteAnimationSpec<T> = spring<T>(dampingRatio = 0.72f, stiffness = 400f)
    fun <T> precise(): FiniteAnimationSpec<T> = spring<T>(dampingRatio = 1f, stiffness = 1500f)

    fun <T> quick(): FiniteAnimationSpec<T> = tween<T>(durationMillis = 140, easing = Ease)
    fun <T> settle(): FiniteAnimationSpec<T> = tween<T>(durationMillis = 220, easing = Ease)
}
