/*
 * Makes the hero package follow the focused one, but only after focus has stayed on the same
 * package for 140 ms.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** Copia cada valor de enfocadaPaquete en heroePaquete; si ya había otro héroe, espera 140 ms
 *  antes (un valor nuevo cancela la espera pendiente). */
internal suspend fun launcherHeroeSync(enfocadaPaquete: MutableState<String?>, heroePaquete: MutableState<String?>) {
    snapshotFlow { enfocadaPaquete.value }
        .collectLatest { paquete ->
            if (heroePaquete.value != null && paquete != heroePaquete.value) {
                delay(140)
            }
            heroePaquete.value = paquete
        }
}
