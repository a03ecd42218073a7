package cl.renmetro.nucleo.apps

import androidx.core.content.pm.PackageInfoCompat
import cl.renmetro.nucleo.Nucleo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Self-update: the panel offers a build of this app at /v1/diag/launcher; a newer one is pendiente until the next check. */
object AutoActualizacion {

    data class Actualizacion(val versionCode: Long, val url: String, val sha256: String)

    private val _pendiente = MutableStateFlow<Actualizacion?>(null)
    val pendienteFlujo: StateFlow<Actualizacion?> = _pendiente
    val pendiente: Actualizacion? get() = _pendiente.value

    fun revisar(origen: String) {
        val r = Nucleo.cliente.get("/v1/diag/launcher")
        // Each answer decides anew: an offer the panel no longer makes is not pending.
        _pendiente.value = null
        if (!r.ok) return
        val o = JSONObject(r.cuerpo)
        val propia = PackageInfoCompat.getLongVersionCode(Nucleo.app.packageManager.getPackageInfo(Nucleo.app.packageName, 0))
        val v = o.optLong("versionCode", 0L)
        if (v > propia && o.optString("url").isNotEmpty()) {
            _pendiente.value = Actualizacion(v, o.getString("url"), o.optString("sha256"))
            Nucleo.log.i("ACTUALIZACION", "Actualización v$v disponible ($origen)")
        }
    }

    suspend fun instalarPendiente(): ResultadoAccion {
        val p = pendiente ?: return ResultadoAccion(false, "sin actualización pendiente")
        val r = Instalador.instalar(p.url, p.sha256, Nucleo.app.packageName, p.versionCode)
        if (r.ok) _pendiente.value = null
        Nucleo.log.registrar(if (r.ok) 'I' else 'E', "ACTUALIZACION", r.mensaje, null)
        return r
    }
}
