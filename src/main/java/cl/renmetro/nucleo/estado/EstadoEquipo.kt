/*
 * Holds the device's identity and approval, read from the fn_nucleo_equipo preferences at
 * construction and published as a StateFlow. actualizar merges new values over the current ones,
 * writes them back, then emits; the read-only properties derive from the latest value.
 */
package cl.renmetro.nucleo.estado

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Estado del equipo, persistido en preferencias y expuesto como flujo. */
class EstadoEquipo(contexto: Context) {

    private val prefs = contexto.getSharedPreferences("fn_nucleo_equipo", Context.MODE_PRIVATE)

    /**
     * prefs is declared above, so it is initialised before cargar runs; an absent or unknown
     * aprobacion becomes Desconocido.
     */
    private val _equipo = MutableStateFlow(cargar())
    val equipo: StateFlow<Equipo> = _equipo.asStateFlow()

    private fun cargar(): Equipo = Equipo(
        prefs.getString("equipoId", null),
        prefs.getString("huellaSha256", null),
        Aprobacion.desde(prefs.getString("aprobacion", null)) ?: Aprobacion.Desconocido,
        prefs.getLong("actualizado", 0L),
    )

    /** Actualiza los campos dados; los nulos o en blanco conservan el valor actual. */
    @Synchronized
    fun actualizar(
        equipoId: String? = null,
        huellaSha256: String? = null,
        aprobacion: Aprobacion? = null,
    ) {
        // For example, actualizar(aprobacion = x) keeps the stored id and fingerprint, but the
        // timestamp always moves to now.
        val eq = Equipo(
            equipoId?.takeIf { it.isNotBlank() } ?: _equipo.value.equipoId,
            huellaSha256?.takeIf { it.isNotBlank() } ?: _equipo.value.huellaSha256,
            aprobacion ?: _equipo.value.aprobacion,
            System.currentTimeMillis(),
        )
        prefs.edit()
            .putString("equipoId", eq.equipoId)
            .putString("huellaSha256", eq.huellaSha256)
            .putString("aprobacion", eq.aprobacion.name)
            .putLong("actualizado", eq.actualizadoMs)
            .apply()
        // The flow is updated without waiting for the asynchronous preference write.
        _equipo.value = eq
    }

    val actual: Equipo get() = _equipo.value
    /** Bloqueado según lo que marque la aprobación actual. */
    val bloqueado: Boolean get() = actual.aprobacion.bloqueante
    val puedeOperar: Boolean get() = actual.aprobacion == Aprobacion.Aprobado
}
