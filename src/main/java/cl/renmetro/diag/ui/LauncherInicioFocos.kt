/*
 * Records each inicio value in memoria. Only when the stored value is not -1 and differs from the
 * new one does it scroll the grid and then focus the chosen app.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

/** Cuando inicio cambia, lleva la grilla al comienzo y, un cuadro después, pide el foco para
 *  la app tomada de la lista. */
internal suspend fun launcherInicioFocos(
    memoria: MemoriaFoco, inicio: MutableState<Int>,
    apps: MutableState<List<AppLauncher>?>, estadoGrilla: LazyGridState, focos: HashMap<String, FocusRequester>,
) {
    val anterior = memoria.inicio
    // Stored before the checks below, so the next call compares against this value even when this
    // call returns early.
    memoria.inicio = inicio.value
    if (anterior == -1 || anterior == inicio.value) return
    val listaApps = apps.value ?: return
    val app: AppLauncher = listaApps.firstOrNull() ?: return
    try { estadoGrilla.scrollToItem(0) } catch (_: Throwable) { }
    withFrameNanos { }
    try { focos.getOrPut(app.paquete) { FocusRequester() }.requestFocus() } catch (_: Throwable) { }
}
