/*
 * Runs the update check behind a button and reports each stage through the aviso state. It first
 * stops any running install, then asks for an update. A pending update is installed. Otherwise the
 * policy is applied, the core service re-checks and the despertar channel is signalled. The
 * finally block always clears actualizando.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.MutableState
import cl.renmetro.nucleo.apps.AutoActualizacion
import cl.renmetro.nucleo.apps.Instalador
import cl.renmetro.nucleo.comandos.ServicioNucleo
import cl.renmetro.nucleo.politica.MotorPolitica
import cl.renmetro.nucleo.politica.ResumenPolitica
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

// Botón "Revisar actualización": detiene una instalación en curso, busca una
// actualización y la instala si quedó pendiente; si no, aplica la política
// desde la UI y despierta el lanzador.
internal suspend fun actualizarLauncher(
    despertar: Channel<Unit>, aviso: MutableState<String?>, actualizando: MutableState<Boolean>) {
    try {
        if (Instalador.cancelarActual()) {
            aviso.value = "Instalación detenida · se reintentará"
            // Leaves the stop notice visible for 1.8 s before the next message replaces it.
            delay(1800)
        }
        aviso.value = "Buscando actualizaciones…"
        withContext(Dispatchers.IO) { AutoActualizacion.revisar("botón") }
        // ¿Quedó un pendiente? Instalarlo directo.
        if (AutoActualizacion.pendiente != null) {
            aviso.value = "Instalando la actualización…"
            withContext(Dispatchers.IO) { AutoActualizacion.instalarPendiente() }
        } else {
            val r: ResumenPolitica = withContext(Dispatchers.IO) { MotorPolitica.aplicar(false, "UI") }
            ServicioNucleo.repasarAhora()
            // trySend does not suspend; if the channel cannot take the signal, it is dropped.
            despertar.trySend(Unit)
            aviso.value = if (r.ok) "Todo al día" else r.mensaje
        }
    } catch (c: CancellationException) {
        throw c  // no tragarse la cancelación
    } catch (e: Exception) {
        aviso.value = "No se pudo revisar · inténtalo de nuevo"
    } finally {
        actualizando.value = false
    }
}
