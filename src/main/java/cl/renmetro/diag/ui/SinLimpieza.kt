/*
 * A disposal result whose dispose does nothing, for effects needing no cleanup.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.DisposableEffectResult

/** Sin limpieza. */
internal class SinLimpieza : DisposableEffectResult {
    override fun dispose() = Unit
}
