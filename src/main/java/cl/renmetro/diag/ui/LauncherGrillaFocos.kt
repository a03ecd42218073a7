/*
 * Chooses a target app from ultimoFoco or else from the remembered index, then repeats the focus
 * request on each frame until the grid or the bar has focus. The requester is stored in the shared
 * focos map, so later lookups with the same package get this same instance.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester

/** Con la grilla visible y sin foco en grilla ni barra, pide el foco para la app recordada
 *  durante 15 cuadros; en el segundo cuadro además lleva la grilla hasta esa app. Se detiene
 *  en cuanto la grilla o la barra tienen el foco. */
internal suspend fun launcherGrillaFocos(
    conGrilla: Boolean, memoria: MemoriaFoco,
    focos: HashMap<String, FocusRequester>, apps: MutableState<List<AppLauncher>?>, visible: State<Boolean>,
    focoEnGrilla: MutableState<Boolean>, focoEnBarra: MutableState<Boolean>, estadoGrilla: LazyGridState,
) {
    val listaApps = apps.value ?: return
    if (!conGrilla || !visible.value) return
    if (focoEnGrilla.value || focoEnBarra.value) return
    // An empty list leaves nothing to focus, so it returns before any indexing.
    if (listaApps.isEmpty()) return
    // Prefiere la app de ultimoFoco; si no está en la lista, usa el índice recordado acotado a la lista.
    var indice = listaApps.indexOfFirst { it.paquete == ultimoFoco }
    if (indice < 0) indice = memoria.indice.coerceIn(0, listaApps.lastIndex)
    val paquete = listaApps[indice].paquete
    val fr = focos.getOrPut(paquete) { FocusRequester() }
    repeat(15) {
        withFrameNanos { }
        // Checked after every frame, so focus that arrives by any route stops further requests,
        // including the scroll.
        if (focoEnGrilla.value || focoEnBarra.value) return
        if (it == 1) {
            try { estadoGrilla.scrollToItem(indice) } catch (_: Throwable) { }
        }
        try { fr.requestFocus() } catch (_: Throwable) { }
    }
}
