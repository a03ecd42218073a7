package cl.renmetro.nucleo.admin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Kiosk mode: on when the config or the device's policy says so; MainActivity follows [activo]. */
object Kiosko {
    @Volatile private var global = false
    @Volatile private var equipo = false
    private val _activo = MutableStateFlow(false)
    val activo: StateFlow<Boolean> = _activo

    fun fijarGlobal(v: Boolean) { global = v; _activo.value = global || equipo }
    fun fijarEquipo(v: Boolean) { equipo = v; _activo.value = global || equipo }
}
