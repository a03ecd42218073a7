/*
 * A disposal result that unregisters a broadcast receiver from the activity when its effect is
 * disposed.
 */
package cl.renmetro.diag.ui

import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult

internal class DesregistrarReceptor(private val registrado: Boolean, private val actividad: MainActivity, private val receptor: BroadcastReceiver) : DisposableEffectResult {
    override fun dispose() {
        // The flag skips receivers that were never registered, and runCatching absorbs any
        // exception thrown while unregistering.
        if (registrado) {
            runCatching {
                actividad.unregisterReceiver(receptor)
            }
        }
    }
}
