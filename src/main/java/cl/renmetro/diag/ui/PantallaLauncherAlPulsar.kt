/*
 * Waits, then resets the shared opening marker.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Respaldo tras abrir la unidad: pasados tres segundos libera el botón si la
 * unidad sigue marcada como abriéndose.
 */
internal suspend fun alPulsarAbriendo(a: AppLauncher, abriendo: MutableState<String?>) {
    delay(3000)
    // Checking the package leaves the marker alone if another unit started opening in the
    // meantime.
    if (abriendo.value == a.paquete) {
        abriendo.value = null
    }
}
