/*
 * Records each inicio value in memoria. Only when the stored value is not -1 and differs from the
 * new one does it scroll the grid and then focus the chosen app.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import g0.d3_2
import x0.o_2

/** Cuando inicio cambia, lleva la grilla al comienzo y, un cuadro después, pide el foco para
 *  la app tomada de la lista. */
internal suspend fun launcherInicioFocos(
    memoria: MemoriaFoco, inicio: MutableState<Int>,
    apps: MutableState<List<AppLauncher>?>, estadoGrilla: w.w_2, focos: HashMap<String, o_2>,
) {
    val anterior = memoria.inicio
    // Stored before the checks below, so the next call compares against this value even when this
    // call returns early.
    memoria.inicio = inicio.value
    if (anterior == -1 || anterior == inicio.value) return
    val listaApps = apps.value ?: return
    val app: AppLauncher = q3.l_2.e0(listaApps) ?: return
    try { estadoGrilla.e(o.l0_2.Default, d3_2(estadoGrilla, null, 10)) } catch (e: Throwable) { m2.a_2.v(e) }
    withFrameNanos { }
    try { o_2.b(focos.getOrPut(app.paquete) { o_2() }) } catch (e: Throwable) { m2.a_2.v(e) }
}
