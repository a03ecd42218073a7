/*
 * Keeps the device's behaviour settings in memory. They are loaded once from the fn_config
 * preferences and replaced whenever the panel reports a different SHA-256. revisar asks
 * /v1/diag/config/sha, while conSha receives a SHA from its caller. Both call cargar first, so
 * shaActual reflects disk, and both hand a changed SHA to bajar, which downloads, applies and
 * persists the block. aplicar is the one path that turns a JSON block into clamped fields and
 * pushes kiosk and VPN lists to Kiosko and VpnDns. verificadaEn feeds hayQueRevisar, and
 * ultimoFallo suppresses repeated warnings.
 */
package cl.renmetro.nucleo.comandos

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.admin.Kiosko
import cl.renmetro.nucleo.base.Util
import cl.renmetro.nucleo.red.RespuestaHttp
import cl.renmetro.nucleo.red.VpnDns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Config de comportamiento enviada desde el panel.
 *
 * Se compara el SHA-256 de la config del servidor con el guardado en disco. Solo si cambió, se
 * baja y se aplica en el acto, sin reiniciar la app. En un arranque en frío se usa el último
 * bloque guardado (o los valores por defecto si no hay ninguno).
 *
 * Al cambiar la config se loguea una línea "Config general nueva:". Si el panel no sirve la
 * config o falla, no rompe nada: se queda con lo guardado.
 */
object ConfigEquipo {

    /** Sondeo de comandos y su intervalo, en ms. */
    @Volatile var sondeoComandos = true; private set
    @Volatile var intervaloComandosMs = 15_000L; private set

    /** Cadencia de sondeo mientras hay una sesión viva, en ms. */
    @Volatile var intervaloSesionMs = 3_000L; private set

    /** Duración de la ventana de sesión, en ms. */
    @Volatile var sesionMs = 180_000L; private set

    /** Keycodes para confirmar el diálogo de instalación (rango 0..300, tope 12). */
    @Volatile var teclasConfirmar: List<Int> = listOf(20, 23)
        private set

    /** Reposo tras instalar y piso entre reintentos de instalación, en ms. */
    @Volatile var reposoInstalarMs = 60_000L; private set
    @Volatile var reintentoInstalarMs = 120_000L; private set

    /** Paquetes que se administran a mano. */
    @Volatile var appsManual: Set<String> = emptySet(); private set

    /** Tema del panel como flujo observable. Se normaliza (trim, minúsculas); vacío = `auto`. */
    private val _tema = MutableStateFlow("auto")
    /**
     * Collectors receive each theme set by aplicar; StateFlow does not emit again when the
     * normalised value equals the current one.
     */
    val tema: StateFlow<String> get() = _tema

    /** Si se autoconfirma el diálogo de instalación. */
    @Volatile var autoConfirmarInstalacion = false; private set

    /** Verificación por reloj: cuándo se revisó el SHA por última vez, y la última razón de falla
     *  ya logueada (para no repetir el mismo aviso en cada vuelta). */
    @Volatile private var verificadaEn = 0L
    @Volatile private var ultimoFallo: String? = null

    /** Arranque con el último bloque guardado (pref `json`), o los valores por defecto si el
     *  equipo nunca recibió uno. */
    @Synchronized
    fun cargar() {
        // Only the first call reads disk; being synchronized, concurrent first calls still load
        // once.
        if (cargada) return
        val guardado = prefs().getString("json", null)
        aplicar(guardado)
        // The SHA and the block are written together in bajar, so after a cold start they describe
        // the same config.
        shaActual = prefs().getString("sha", null)
        cargada = true
    }

    /** Aplica un bloque de config; uno ilegible o ausente deja todos los valores por defecto. */
    private fun aplicar(guardado: String?) {
        // An unparsable saved string falls back to an empty object, so every opt call below
        // returns its default.
        val bloque = guardado?.let {
            try {
                JSONObject(it)
            } catch (_: Exception) {
                null
            }
        } ?: JSONObject()
        sondeoComandos = bloque.optBoolean("sondeoComandos", true)
        // Values are clamped before scaling; intervaloComandosSeg 2 becomes 5, giving 5 000 ms,
        // and 7200 becomes 3600, giving 3 600 000 ms.
        intervaloComandosMs = bloque.optInt("intervaloComandosSeg", 15)
            .coerceIn(5, 3600) * 1000L
        intervaloSesionMs = bloque.optInt("intervaloSesionSeg", 3)
            .coerceIn(2, 60) * 1000L
        // A minutosSesion of 0 yields a sesionMs of 0; the default 3 yields 180 000 ms.
        sesionMs = bloque.optInt("minutosSesion", 3)
            .coerceIn(0, 60) * 60_000L
        _tema.value = bloque.optString("tema", "auto").trim().lowercase().ifEmpty { "auto" }

        autoConfirmarInstalacion = bloque.optBoolean("autoConfirmarInstalacion", false)
        // Splitting on commas and spaces with non-numbers dropped, "23, 66,x,400" gives [23, 66].
        // A string with no valid code leaves an empty list, not the default.
        teclasConfirmar = bloque.optString("teclasConfirmar", "20,23").split(',', ' ')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 0..300 }
            .take(12)
        reposoInstalarMs = bloque.optInt("reposoInstalarSeg", 60).coerceIn(0, 600) * 1000L
        reintentoInstalarMs = bloque.optInt("reintentoInstalarSeg", 120).coerceIn(0, 3600) * 1000L
        // Blank entries are skipped, and duplicates collapse because the result is a set.
        val arrManual = bloque.optJSONArray("appsManual")
        appsManual = buildSet {
            if (arrManual != null) for (i in 0 until arrManual.length())
                arrManual.optString(i)?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
        }

        // Kiosk mode and the VPN lists are pushed on every apply, including the first load, so a
        // block without these keys sets them to off and empty.
        Kiosko.fijarGlobal(bloque.optBoolean("kiosko", false))

        // Lista de textos no vacíos bajo la clave dada.
        fun textos(clave: String): List<String> {
            val arr = bloque.optJSONArray(clave)
            return buildList {
                if (arr != null) for (i in 0 until arr.length())
                    arr.optString(i)?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
            }
        }
        VpnDns.fijarAppsGlobal(Nucleo.app, textos("appsDirecto"))
        VpnDns.fijarTunelGlobal(Nucleo.app, textos("appsTunel"))
        VpnDns.fijarDominiosGlobal(Nucleo.app, textos("dominios"))
    }

    /** SHA de la config aplicada y si ya se cargó lo guardado. */
    @Volatile private var shaActual: String? = null
    @Volatile private var cargada = false

    private fun prefs(): SharedPreferences =
        Nucleo.app.getSharedPreferences("fn_config", Context.MODE_PRIVATE)

    /** Log de una falla de verificación, sin repetir el mismo motivo dos veces seguidas. */
    private fun fallo(motivo: String) {
        // Success paths in revisar and bajar reset ultimoFallo to null, so a reason seen again
        // after a recovery is logged once more.
        if (motivo == ultimoFallo) return
        ultimoFallo = motivo
        Nucleo.log.w(
            "CONFIG",
            "No se pudo revisar la config general: $motivo " +
                "(se reintentará; no se vuelve a avisar mientras siga igual)"
        )
    }

    /** Baja y aplica la config solo si [shaNuevo] difiere del guardado. Devuelve si hubo bloque
     *  nuevo. */
    fun conSha(shaNuevo: String?): Boolean {
        cargar()
        // With no SHA there is nothing to compare, so nothing is downloaded and verificadaEn stays
        // as it was.
        if (shaNuevo.isNullOrEmpty()) return false
        // A match counts as a successful check for hayQueRevisar without any network call.
        if (shaNuevo == shaActual) { verificadaEn = SystemClock.elapsedRealtime(); return false }
        return bajar(shaNuevo)
    }

    /** Baja `GET /v1/diag/config`, la aplica y la persiste. El SHA guardado es el que trae la
     *  respuesta, o [shaNuevo] si no trae uno. Devuelve si hubo bloque nuevo. */
    @Synchronized
    private fun bajar(shaNuevo: String): Boolean {
        // Rechecked under the lock: when two callers race with the same new SHA, the second sees
        // shaActual already updated and skips the download.
        if (shaNuevo == shaActual) return false
        return try {
            val r: RespuestaHttp = Nucleo.cliente.get("/v1/diag/config")
            if (!r.ok) { fallo("HTTP ${r.codigo}"); return false }
            val json = JSONObject(r.cuerpo)
            // getJSONObject throws if config is missing; the catch then logs the reason and the
            // current values stay.
            val guardado = json.getJSONObject("config").toString()
            // A response without sha256 stores shaNuevo, so the next comparison against that same
            // server SHA matches.
            val sha = json.optString("sha256", shaNuevo).ifEmpty { shaNuevo }
            aplicar(guardado)
            // apply writes asynchronously; the in-memory values were already applied one line
            // earlier.
            prefs().edit().putString("sha", sha).putString("json", guardado).apply()
            shaActual = sha
            verificadaEn = SystemClock.elapsedRealtime()
            ultimoFallo = null
            Nucleo.log.i(
                "CONFIG",
                "Config general nueva: comandos " +
                    if (sondeoComandos) "cada ${intervaloComandosMs / 1000} s" else "apagados"
            )
            true
        } catch (e: Exception) {
            fallo(Util.motivo(e))
            false
        }
    }

    /** ¿Hace más de [intervaloMs] que no se revisa el SHA? Si nunca se revisó, sí. */
    fun hayQueRevisar(intervaloMs: Long): Boolean =
        verificadaEn == 0L || SystemClock.elapsedRealtime() - verificadaEn >= intervaloMs

    /** Pregunta al panel por el SHA y, si cambió, baja el bloque ([bajar]). */
    fun revisar(): Boolean {
        cargar()
        return try {
            val r: RespuestaHttp = Nucleo.cliente.get("/v1/diag/config/sha")
            if (!r.ok) { fallo("HTTP ${r.codigo}"); return false }
            val sha = JSONObject(r.cuerpo).optString("sha256")
            // A missing or empty sha256 is treated as neither success nor failure: nothing is
            // logged and verificadaEn is unchanged.
            if (sha.isEmpty()) return false
            if (sha == shaActual) {
                verificadaEn = SystemClock.elapsedRealtime(); ultimoFallo = null
                return false
            }
            // bajar rechecks the SHA under its lock and catches its own failures.
            bajar(sha)
        } catch (e: Exception) {
            fallo(Util.motivo(e))
            false
        }
    }
}
