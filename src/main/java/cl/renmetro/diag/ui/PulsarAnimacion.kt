/*
 * Plays a press animation on the given value, which dips to 0.94 and then springs back to 1.
 */
package cl.renmetro.diag.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** La teclilla que pulsas: breve al hundirse y con resorte al soltarse. */
internal suspend fun pulsarAnimacion(pulso: Animatable<Float, AnimationVector1D>) {
    pulso.animateTo(0.94f, tween(durationMillis = 90))
    // A damping ratio below 1 lets the value overshoot 1 before it settles.
    pulso.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 600f))
}
