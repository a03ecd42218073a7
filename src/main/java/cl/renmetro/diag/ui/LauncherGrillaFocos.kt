/*
 * Chooses a target app from ultimoFoco or else from the remembered index, then repeats the focus
 * request on each frame until the grid or the bar has focus. The requester is stored in the shared
 * focos map, so later lookups with the same package get this same instance.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import x0.o_2

/** Con la grilla visible y sin foco en grilla ni barra, pide el foco para la app recordada
 *  durante 15 cuadros; en el segundo cuadro además lleva la grilla hasta esa app. Se detiene
 *  en cuanto la grilla o la barra tienen el foco. */
internal suspend fun launcherGrillaFocos(
    conGrilla: Boolean, memoria: MemoriaFoco,
    focos: HashMap<String, o_2>, apps: MutableState<List<AppLauncher>?>, visible: State<Boolean>,
    focoEnGrilla: MutableState<Boolean>, focoEnBarra: MutableState<Boolean>, estadoGrilla: w.w_2,
) {
    val listaApps = apps.value ?: return
    if (!conGrilla || !visible.value) return
    if (focoEnGrilla.value || focoEnBarra.value) return
    // An empty list leaves nothing to focus, so it returns before any indexing.
    if (listaApps.isEmpty()) return
    // Prefiere la app de ultimoFoco; si no está en la lista, usa el índice recordado acotado a la lista.
    var indice = listaApps.indexOfFirst { it.paquete == ultimoFoco }
    if (indice < 0) indice = f4.a_2.j(memoria.indice, 0, m2.a_2.A(listaApps))
    val paquete = listaApps[indice].paquete
    val fr = focos.getOrPut(paquete) { o_2() }
    repeat(15) {
        withFrameNanos { }
        // Checked after every frame, so focus that arrives by any route stops further requests,
        // including the scroll.
        if (focoEnGrilla.value || focoEnBarra.value) return
        if (it == 1) {
            try { estadoGrilla.i(indice) } catch (e: Throwable) { m2.a_2.v(e) }
        }
        try { o_2.b(fr) } catch (e: Throwable) { m2.a_2.v(e) }
    }
}
