/*
 * Draws one launcher grid cell by index. It looks up the unit, then takes its position, its
 * install progress and whether it is opening from shared state, and hands them to TileApp. Focus
 * requesters are kept per package in a shared map, so a unit gets the same requester for as long
 * as that map lives.
 */
package cl.renmetro.diag.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import cl.renmetro.nucleo.apps.ProgresoInstalacion

internal class ItemLauncher(private val items: List<AppLauncher>, private val clavesApps: List<String>?, private val progresoEstado: State<ProgresoInstalacion?>, private val focos: HashMap<String, FocusRequester>, private val alEnfocar: (Int, AppLauncher) -> Unit, private val alPulsar: (AppLauncher) -> Unit, private val abriendo: MutableState<String?>) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val app: AppLauncher = items[index]
        // This is the unit's position in clavesApps. It is -1 when the package is absent and 0
        // when the list is null.
        val i: Int = (clavesApps?.indexOf(app.paquete) ?: 0)

        // Solo el progreso de la instalación de esta unidad
        val progEste: ProgresoInstalacion? =
            progresoEstado.value?.takeIf { it.paquete == app.paquete }
        val abriendoEsta: Boolean =
            (abriendo.value == app.paquete)

        TileApp(
            app,
            progEste,
            abriendoEsta,
            (focos.getOrPut(app.paquete)
                { FocusRequester() }),
            i,
            alEnfocar,
            alPulsar)
    }
}
