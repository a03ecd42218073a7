/*
 * The core's shared parts: the application context, the log with its recent entries, the panel
 * client, the device state, the policy verifier and the core's settings. MainActivity calls
 * iniciar once at start; a new context (a new process or test) gets a new EstadoEquipo.
 */
package cl.renmetro.nucleo

import android.app.admin.DevicePolicyManager
import android.content.Context
import cl.renmetro.R
import cl.renmetro.nucleo.estado.EstadoEquipo
import cl.renmetro.nucleo.firma.VerificadorFirma
import cl.renmetro.nucleo.red.ClientePanel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object Nucleo {

    lateinit var app: Context
        private set
    lateinit var estado: EstadoEquipo
        private set

    val log = Registro()
    val config = Ajustes()
    val cliente = ClientePanel { config.urlPanel }
    val verificador = VerificadorFirma { config.clavePublica }

    @Synchronized
    fun iniciar(contexto: Context) {
        val a = contexto.applicationContext ?: contexto
        if (::app.isInitialized && app === a) return
        app = a
        estado = EstadoEquipo(a)
    }

    fun esDeviceOwner(): Boolean = try {
        app.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(app.packageName) == true
    } catch (_: Exception) {
        false
    }

    /** Settings of the core: string resources, each overridable in the prefs file fn_ajustes. */
    class Ajustes {
        private fun valor(clave: String, recurso: Int): String =
            app.getSharedPreferences("fn_ajustes", Context.MODE_PRIVATE).getString(clave, null)
                ?: app.getString(recurso)

        val urlPanel: String get() = valor("url_panel", R.string.url_panel)
        val clavePublica: String get() = valor("clave_publica", R.string.clave_publica)
        val protegidosExtra: Set<String>
            get() = valor("protegidos_extra", R.string.protegidos_extra)
                .split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /** Log to android.util.Log plus the last entries, for the events screen. */
    class Registro {
        data class Entrada(val ms: Long, val nivel: Char, val tag: String, val mensaje: String, val json: JSONObject?)

        private val _recientes = MutableStateFlow<List<Entrada>>(emptyList())
        val recientes: StateFlow<List<Entrada>> = _recientes

        fun i(tag: String, msg: String, json: JSONObject? = null) = registrar('I', tag, msg, json)
        fun w(tag: String, msg: String, json: JSONObject? = null) = registrar('W', tag, msg, json)

        fun registrar(nivel: Char, tag: String, msg: String, json: JSONObject?) {
            val texto = if (json != null) "$msg $json" else msg
            when (nivel) {
                'E' -> android.util.Log.e(tag, texto)
                'W' -> android.util.Log.w(tag, texto)
                else -> android.util.Log.i(tag, texto)
            }
            synchronized(this) {
                _recientes.value = (_recientes.value + Entrada(System.currentTimeMillis(), nivel, tag, msg, json)).takeLast(100)
            }
        }
    }
}
