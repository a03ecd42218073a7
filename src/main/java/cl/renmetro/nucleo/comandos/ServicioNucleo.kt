/*
 * The core's service, started by MainActivity. Each pass of its loop reports the device while it
 * has no id or is not approved yet, checks the config when due, then applies the policy. It waits
 * intervaloComandosMs between passes while sondeoComandos is on; repasarAhora wakes it at once.
 */
package cl.renmetro.nucleo.comandos

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.provider.Settings
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.base.Util
import cl.renmetro.nucleo.estado.Aprobacion
import cl.renmetro.nucleo.politica.MotorPolitica
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException

class ServicioNucleo : Service() {

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var bucle: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Nucleo.iniciar(this)
        if (bucle?.isActive != true) bucle = alcance.launch {
            while (isActive) {
                // A stopped install ends only its pass; the next one retries it. onDestroy ends the loop.
                try { pasada() } catch (_: CancellationException) { ensureActive() }
                if (ConfigEquipo.sondeoComandos) withTimeoutOrNull(ConfigEquipo.intervaloComandosMs) { despertar.receive() }
                else despertar.receive()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        alcance.cancel()
        super.onDestroy()
    }

    companion object {
        private val despertar = Channel<Unit>(Channel.CONFLATED)

        /** Wakes the loop for an immediate pass. */
        fun repasarAhora() { despertar.trySend(Unit) }

        internal suspend fun pasada() {
            try {
                val e = Nucleo.estado.actual
                if (e.equipoId == null || e.aprobacion != Aprobacion.Aprobado) reportar()
                if (ConfigEquipo.hayQueRevisar(ConfigEquipo.intervaloComandosMs)) ConfigEquipo.revisar()
                MotorPolitica.aplicar(false, "periódica")
            } catch (c: CancellationException) {
                throw c
            } catch (x: Exception) {
                Nucleo.log.w("NUCLEO", "Pasada fallida: ${Util.motivo(x)}")
            }
        }

        /** Reports the device to the panel and stores its id and approval. */
        private fun reportar() {
            val estado = Nucleo.estado
            val huella = estado.actual.huellaSha256
                ?: Util.sha256(Settings.Secure.getString(Nucleo.app.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
            val r = Nucleo.cliente.get("/v1/diag/equipo?huella=${URLEncoder.encode(huella, "UTF-8")}")
            val cuerpo = runCatching { JSONObject(r.cuerpo) }.getOrNull()
            if (cuerpo == null) {
                estado.actualizar(huellaSha256 = huella)
                Nucleo.log.w("NUCLEO", "Reporte del equipo: HTTP ${r.codigo}")
                return
            }
            val aprobacion = Aprobacion.desde(cuerpo.optString("estadoEquipo"))
            estado.actualizar(cuerpo.optString("equipoId"), huella, aprobacion)
            Nucleo.log.i("NUCLEO", "Equipo ${estado.actual.equipoId}: ${estado.actual.aprobacion}")
        }
    }
}
