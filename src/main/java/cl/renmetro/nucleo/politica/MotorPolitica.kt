/*
 * Keeps the device's installed apps in line with a signed policy fetched from the server.
 * descargar fetches the policy with a conditional GET, checks its signature and version, and
 * caches it. aplicar runs one pass at a time under a mutex. Each pass turns the policy into a plan
 * through Plan.planificar and, unless it is a simulation, runs each action through Instalador and
 * GestorApps. Between passes the object holds per-action backoff, recent install attempts, system
 * expulsions, APK hashes and an "up to date" snapshot that lets a later pass skip planning.
 * SharedPreferences persist the applied version, the raw verified policy and the hashes, and each
 * outcome is published through ultimo and rendidas.
 */
package cl.renmetro.nucleo.politica

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.admin.RenmetroAccesibilidad
import cl.renmetro.nucleo.admin.Kiosko
import cl.renmetro.nucleo.apps.GestorApps
import cl.renmetro.nucleo.apps.InfoApps
import cl.renmetro.nucleo.apps.Instalador
import cl.renmetro.nucleo.apps.Protegidos
import cl.renmetro.nucleo.apps.ResultadoAccion
import cl.renmetro.nucleo.base.ActividadControl
import cl.renmetro.nucleo.base.Util
import cl.renmetro.nucleo.comandos.ConfigEquipo
import cl.renmetro.nucleo.estado.Aprobacion
import cl.renmetro.nucleo.firma.Json
import cl.renmetro.nucleo.firma.JsonCanonico
import cl.renmetro.nucleo.firma.VerificadorFirma
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Comparación y aplicación de la política del equipo contra lo instalado.
 * La [Politica] firmada se convierte en [AccionPlan]s (instalar/actualizar/etc.) y, salvo simulación,
 * se ejecutan con las capacidades del núcleo (Instalador, GestorApps).
 *
 * - Sólo se aplica con el equipo Aprobado; una simulación puede correr en cualquier aprobación.
 * - El GET de la política se condiciona con If-None-Match contra el ETag de la última política verificada.
 */
object MotorPolitica {

    /**
     * Thirty minutes, used three ways: how long the up-to-date shortcut stays valid, the cap on
     * the failure backoff, and the longest a repeated log line stays silent.
     */
    private const val PLAN_COMPLETO_CADA_MS = 30 * 60 * 1000L

    // Tope del tiempo que se posponen las acciones con diálogo mientras se ve otra app.
    private const val POSPONER_MAX_MS = 6 * 60 * 60 * 1000L

    // Una aplicación a la vez.
    private val candado = Mutex()

    /**
     * Every return path of aplicarInterno writes here, including early refusals and failed
     * downloads.
     */
    private val _ultimo = MutableStateFlow<ResumenPolitica?>(null)
    /** Último resultado de aplicación, para la pantalla. */
    val ultimo: StateFlow<ResumenPolitica?> = _ultimo

    /**
     * Only non-simulated passes replace this list. They rebuild it from the pruned retry map, so
     * an action that leaves the plan also leaves the list.
     */
    private val _rendidas = MutableStateFlow<List<AppRendida>>(emptyList())
    /** Apps en pausa tras fallar repetidamente. */
    val rendidas: StateFlow<List<AppRendida>> = _rendidas

    // Clave de contenido y política del último JSON verificado válido.
    @Volatile private var cache: Pair<String, Politica>? = null
    /**
     * Written only after a response has passed signature, parse and anti-rollback checks.
     * descargar sends it only while a cached policy exists to fall back on.
     */
    @Volatile private var etagVerificado: String? = null

    // Backoff de reintentos por acción (tipo + paquete + sha del requerido), en memoria.
    class Reintento(val fallos: Int, val proximoMs: Long, val ultimoMensaje: String, val rendido: Boolean, val paquete: String)

    /**
     * Keyed by claveAccion and read and written inside synchronized(reintentos). An entry marked
     * rendido gets proximoMs = Long.MAX_VALUE. It is then skipped by every automatic pass until
     * the process restarts or the key drops out of the plan. Manual passes still try it.
     */
    private val reintentos = HashMap<String, Reintento>()
    // Último intento de instalación automática por paquete, para dar tiempo a que termine.
    private val intentoInstalarMs = HashMap<String, Long>()
    // SHA-256 del APK instalado por paquete, junto a su lastUpdateTime.
    private val cacheSha = ConcurrentHashMap<String, Pair<Long, String>>()

    // Versión aplicada, cruda y ETag se guardan aquí.
    private fun getPrefs() = Nucleo.app.getSharedPreferences("fn_nucleo_politica", Context.MODE_PRIVATE)

    // Paquetes instalados por el núcleo.
    private fun getPrefsNuestras() = Nucleo.app.getSharedPreferences("fn_nucleo_instaladas", Context.MODE_PRIVATE)

    // SHA persistido por paquete ("lastUpdateTime:sha").
    private fun getPrefsSha() = Nucleo.app.getSharedPreferences("fn_nucleo_politica_sha", Context.MODE_PRIVATE)

    // Secuencia de cambios de paquetes del PackageManager (-1 si no se puede leer).
    private fun secuenciaPaquetes(): Int = try {
        Nucleo.app.packageManager.getChangedPackages(0)?.sequenceNumber ?: 0
    } catch (_: Exception) {
        -1
    }

    // Cruda, home efectiva y secuencia de paquetes con las que la política quedó al día.
    // Mientras no cambien, el plan completo se recalcula sólo cada PLAN_COMPLETO_CADA_MS.
    @Volatile private var crudaAlDia: String? = null

    /**
     * Together with crudaAlDia and seqAlDia, this is the state the shortcut in aplicarInterno
     * compares against.
     */
    @Volatile private var homeAlDia: String? = null

    /**
     * -1 turns the shortcut off. A pass that finds work resets it to -1, and only marcarAlDia sets
     * a real sequence.
     */
    @Volatile private var seqAlDia: Int = -1

    /**
     * Time of the last full plan. Once it is older than PLAN_COMPLETO_CADA_MS, a full plan is
     * forced even if nothing else changed.
     */
    @Volatile private var planCompletoMs = 0L

    // Desde cuándo se vienen posponiendo acciones con diálogo (0 = no se pospone).
    @Volatile private var pospuestoDesdeMs = 0L

    // Últimos registros emitidos, para no repetir la misma línea en cada pasada.
    @Volatile private var ultimoRegistroAplicacion: String? = null

    /**
     * Pairs with ultimoRegistroAplicacion: the same key is logged again only after
     * PLAN_COMPLETO_CADA_MS.
     */
    @Volatile private var ultimoRegistroAplicacionMs = 0L

    /**
     * Key built from the summary message plus each action's first result word, so changing
     * countdowns do not count as a change.
     */
    @Volatile private var ultimoRegistroResumen: String? = null

    /**
     * Time the summary was last logged, compared against PLAN_COMPLETO_CADA_MS.
     */
    @Volatile private var ultimoRegistroResumenMs = 0L

    // True si no hubo cambios de paquetes desde la secuencia dada; sin poder saberlo, false.
    private fun sinCambiosDesde(seq: Int): Boolean {
        // A negative sequence means it was never set or could not be read, so the answer is
        // "changed" and the shortcut is not taken.
        if (seq < 0) return false
        // getChangedPackages returns null when no package changed since that sequence number; any
        // other answer or an exception counts as a change.
        return try { Nucleo.app.packageManager.getChangedPackages(seq) == null } catch (_: Exception) { false }
    }

    // Expulsiones del sistema del equipo: una app instalada con éxito que se desinstala poco después.
    class Expulsion(val veces: Int, val ultimaMs: Long)

    // Instante de la última instalación OK por paquete.
    private val instaladaOkMs = ConcurrentHashMap<String, Long>()

    /**
     * Each counted expulsion raises veces by one, which doubles the next wait in esperaExpulsion.
     */
    private val expulsiones = ConcurrentHashMap<String, Expulsion>()

    // Ventana tras una instalación OK en la que una desinstalación cuenta como expulsión.
    private const val VENTANA_EXPULSION_MS = 90_000L

    // Fallos seguidos tras los que una acción queda en pausa y se emite la alerta.
    private const val UMBRAL_ALERTA_FALLOS = 3

    /**
     * Put in the log data of the warning emitted on exactly the third consecutive failure.
     */
    private const val ALERTA_FALLA_PERSISTENTE = "instalacion_falla_persistente"

    // Espera tras una expulsión: 3 min duplicando por vez, tope 6 h.
    private fun esperaExpulsion(veces: Int): Long =
        (3 * 60 * 1000L shl (veces - 1).coerceIn(0, 7)).coerceAtMost(POSPONER_MAX_MS)

    // Backoff tras un fallo: 3 min duplicando por fallo, tope 30 min; una falla de descarga reintenta a los 3 min.
    private fun espera(fallos: Int, mensaje: String): Long {
        // Failures whose message starts with "Descarga:" always wait a flat 3 minutes and never
        // escalate.
        if (mensaje.startsWith("Descarga:")) return 3 * 60 * 1000L
        val b = 3 * 60 * 1000L
        // The shift is clamped to 0..4: failures 1,2,3,4 give 3, 6, 12, 24 min. Five or more would
        // give 48 min, which the next line caps at 30.
        val e = (b shl (fallos - 1).coerceIn(0, 4))
        return if (e > PLAN_COMPLETO_CADA_MS) PLAN_COMPLETO_CADA_MS else e
    }

    // Espera pendiente por una expulsión del sistema, si la hay (0 = se puede actuar).
    private fun esperaPorExpulsion(paquete: String, ahora: Long): Long {
        // Packages never expelled have no entry and can act at once.
        val e = expulsiones[paquete] ?: return 0L
        // Example: two expulsions give a 6 min wait. Two minutes after the last one, this leaves
        // 240 000 ms.
        val restante = e.ultimaMs + esperaExpulsion(e.veces) - ahora
        // A wait that has already passed clamps to 0 instead of going negative.
        return if (restante < 0L) 0L else restante
    }

    // Identidad de una acción entre corridas: un cambio de tipo o de artefacto (nuevo sha) reinicia la cuenta de fallos.
    private fun claveAccion(p: AccionPlan): String = "${p.tipo}|${p.paquete}|${p.requerida?.sha256 ?: ""}"

    // Contenido canónico de la política sin la firma.
    private fun claveContenido(map: Map<String, Any?>): String {
        // Copies the map so the caller's object keeps its signature. Two payloads that differ only
        // in signature then give the same key.
        val sinFirma = LinkedHashMap(map)
        sinFirma.remove("firma")
        return JsonCanonico.texto(sinFirma)
    }

    /**
     * Manual passes skip the expulsion wait, backoff, idle-remote, manual-list and recent-install
     * gates, and always log.
     */
    private fun esManual(origen: String) = origen == "UI" || origen.startsWith("comando")

    // Acciones que muestran un diálogo del sistema.
    private fun abreDialogo(p: AccionPlan): Boolean = when (p.tipo) {
        // Only these types can be postponed while another app is in front or the remote is in use.
        // Mostrar and Fijar always go ahead.
        TipoAccion.Instalar, TipoAccion.Actualizar, TipoAccion.Reinstalar, TipoAccion.Eliminar -> true
        else -> false
    }

    private fun anotarNuestra(paquete: String) {
        // getStringSet's result must not be modified, so a new set is built with plus and stored.
        val actuales = getPrefsNuestras().getStringSet("paquetes", emptySet()) ?: emptySet()
        if (paquete !in actuales) {
            getPrefsNuestras().edit().putStringSet("paquetes", actuales + paquete).apply()
        }
    }

    // Once the core has removed the package, a later install of it is someone else's.
    private fun olvidarNuestra(paquete: String) {
        val actuales = getPrefsNuestras().getStringSet("paquetes", emptySet()) ?: emptySet()
        if (paquete in actuales) getPrefsNuestras().edit().putStringSet("paquetes", actuales - paquete).apply()
    }

    // Instalada por el núcleo: el instalador registrado es esta app o quedó anotada.
    private fun nuestra(paquete: String): Boolean {
        val app = Nucleo.app
        // Matches when the installer reported by InfoApps is this app itself.
        if (InfoApps.instalador(app.packageManager, paquete) == app.packageName) return true
        val anotadas = getPrefsNuestras().getStringSet("paquetes", emptySet())
        return anotadas != null && paquete in anotadas
    }

    // Sólo con una app ajena en pantalla (y la pantalla encendida) en la pasada periódica, hasta POSPONER_MAX_MS.
    private fun hayQuePosponer(origen: String, dueno: Boolean): Boolean {
        // Device-owner passes and every origin other than "periódica" are never postponed.
        if (dueno || origen != "periódica") return false
        // With no known foreground package, nothing is postponed.
        val alFrente = RenmetroAccesibilidad.paqueteAlFrente ?: return false
        val app = Nucleo.app
        // This app, the installer's own screen or System UI in front do not count as "another
        // app".
        if (alFrente == app.packageName || RenmetroAccesibilidad.instaladorAlFrente || alFrente == "com.android.systemui") {
            return false
        }
        val interactiva = try {
            // If power state can't be read, the screen is assumed on, so postponing stays
            // possible.
            app.getSystemService(PowerManager::class.java)?.isInteractive ?: true
        } catch (_: Exception) {
            true
        }
        // With the screen off nobody is watching, so dialog actions run right away.
        if (!interactiva) return false
        val ahora = SystemClock.elapsedRealtime()
        // Starts the postponement clock on the first postponed pass. aplicarInterno clears it
        // whenever a pass does not postpone.
        if (pospuestoDesdeMs == 0L) pospuestoDesdeMs = ahora
        // After 6 hours of continuous postponement this returns false, and the actions run even
        // over the other app.
        return ahora - pospuestoDesdeMs < POSPONER_MAX_MS
    }

    // Apps instaladas, con el SHA calculado sólo para las requeridas.
    private fun instaladasMin(paquetes: Set<String>): List<AppMin> = Util.conPrioridadBaja {
        // Only required packages get hashed (through shaInstalado's caches); other apps are listed
        // without a hash.
        InfoApps.listarMin(Nucleo.app).map {
            if (it.paquete in paquetes) it.copy(sha256 = shaInstalado(it.paquete)) else it
        }
    }

    /**
     * Called only when a real plan found nothing to do and the stored version matches. The next
     * pass can then take the shortcut.
     */
    private fun marcarAlDia(seq: Int, home: String?) {
        seqAlDia = seq
        // Stores the canonical key of the cached policy, which the shortcut compares with
        // cache?.first.
        crudaAlDia = cache?.first
        homeAlDia = home
    }

    // Reinstalación: se elimina la instalada y se instala la asignada.
    private suspend fun reinstalar(requerida: Requerida): ResultadoAccion {
        Nucleo.log.w("POLITICA", "Reinstalando ${requerida.paquete}: la instalada no es la asignada (v${requerida.versionCode})")
        // If the uninstall fails, that result is returned and no install is attempted.
        val eliminada = GestorApps.eliminar(requerida.paquete)
        if (!eliminada.ok) return eliminada
        // A versionCode of 0 or less is passed as null.
        return Instalador.instalar(requerida.url, requerida.sha256, requerida.paquete, requerida.versionCode.takeIf { it > 0 })
    }

    /**
     * Compara la política disponible contra lo instalado y aplica el plan.
     * @param simular true: sólo computa y reporta el plan (no instala ni graba la versión).
     * @param origen etiqueta para el registro (p. ej. "periódica").
     */
    suspend fun aplicar(simular: Boolean, origen: String): ResumenPolitica = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher; the mutex makes overlapping callers wait instead of running
        // passes at the same time.
        candado.withLock { aplicarInterno(simular, origen) }
    }

    private suspend fun aplicarInterno(simular: Boolean, origen: String): ResumenPolitica {
        val log = Nucleo.log
        // Simulations skip this gate, but descargar still refuses when the approval state is
        // blocking.
        if (!simular && !Nucleo.estado.puedeOperar) {
            val r = ResumenPolitica(ok = false, simulacion = false, version = null, mensaje = "Equipo ${Nucleo.estado.actual.aprobacion}: la política sólo se aplica con el equipo Aprobado", acciones = emptyList())
            log.w("POLITICA", r.mensaje)
            _ultimo.value = r
            return r
        }

        // Exactly one side of the pair is non-null. politica is null on any download or
        // verification failure, with problema explaining why.
        val (politica, problema) = descargar()
        if (politica == null) {
            val r = ResumenPolitica(ok = false, simulacion = simular, version = null, mensaje = problema ?: "Sin política", acciones = emptyList())
            // Sólo se registra si cambió el problema.
            if (_ultimo.value?.mensaje != r.mensaje) log.w("POLITICA", r.mensaje, JSONObject().put("origen", origen))
            _ultimo.value = r
            return r
        }

        val ahora = SystemClock.elapsedRealtime()
        // Long.MIN_VALUE means no version has been applied yet, so it never equals a policy
        // version.
        val verApp = getPrefs().getLong("version", Long.MIN_VALUE)
        val home = GestorApps.homeEfectivo()
        // Atajo: misma versión, misma cruda, misma home y sin cambios de paquetes desde que quedó al día.
        if (!simular && seqAlDia >= 0 && politica.version == verApp && crudaAlDia != null && crudaAlDia == cache?.first && home == homeAlDia && ahora - planCompletoMs < PLAN_COMPLETO_CADA_MS && sinCambiosDesde(seqAlDia)) {
            val r = ResumenPolitica(ok = true, simulacion = false, version = politica.version, mensaje = "Política v${politica.version} al día", acciones = emptyList())
            _ultimo.value = r
            return r
        }

        val dueno = Nucleo.esDeviceOwner()
        val secuencia = secuenciaPaquetes()
        val propio = Nucleo.app.packageName
        // The two lambdas let the planner ask, per package, whether it is protected and whether
        // this app installed it.
        val plan = Plan.planificar(
            politica,
            instaladasMin(politica.requeridas.map { it.paquete }.toSet()),
            { paquete -> Protegidos.esProtegido(paquete, propio, Nucleo.config.protegidosExtra) },
            home,
            dueno,
            { paquete -> nuestra(paquete) }
        )
        // Set only when a full plan is computed, which restarts the shortcut's 30-minute window.
        planCompletoMs = ahora
        val activas = plan.filter { it.tipo != TipoAccion.Omitir }

        // Needs the stored version to match. A new version with nothing to do still goes through
        // the loop so the version gets stored below.
        if (!simular && activas.isEmpty() && politica.version == verApp) {
            marcarAlDia(secuencia, home)
            val r = ResumenPolitica(ok = true, simulacion = false, version = politica.version, mensaje = "Política v${politica.version} al día", acciones = emptyList())
            _ultimo.value = r
            return r
        }
        // Turns the shortcut off until a later pass finds nothing to do.
        seqAlDia = -1

        // Decided once per pass. If it holds, every dialog action in this pass is postponed
        // together.
        val posponer = !simular && activas.any { abreDialogo(it) } && hayQuePosponer(origen, dueno)
        // Resetting here makes the 6-hour limit in hayQuePosponer count only unbroken
        // postponement.
        if (!posponer) pospuestoDesdeMs = 0L

        val esManual = esManual(origen)
        // Diff completo para el registro; la línea se repite sólo si cambió, es manual o pasó PLAN_COMPLETO_CADA_MS.
        val diffArr = JSONArray()
        for (p in plan) diffArr.put(JSONObject().put("tipo", p.tipo.name).put("paquete", p.paquete).put("motivo", p.motivo))
        // Built from version, mode and active actions only, not from reasons, so a changed motive
        // alone does not log again.
        val claveAplicacion = "${politica.version}|$simular|${activas.joinToString(",") { "${it.tipo}:${it.paquete}" }}"
        if (esManual || claveAplicacion != ultimoRegistroAplicacion || ahora - ultimoRegistroAplicacionMs > PLAN_COMPLETO_CADA_MS) {
            ultimoRegistroAplicacion = claveAplicacion
            ultimoRegistroAplicacionMs = ahora
            log.i(
                "POLITICA",
                "${if (simular) "Simulación" else "Aplicación"} de política v${politica.version} ($origen): ${activas.size} acciones",
                JSONObject().put("version", politica.version).put("simulacion", simular).put("diff", diffArr)
            )
        }

        var fallidas = 0
        var pospuestas = 0
        val accionesHechas = ArrayList<Pair<AccionPlan, String>>()
        // Each non-simulated action passes these gates in order: postponement, expulsion wait,
        // backoff, idle remote, manual list, recent install. The first gate that stops an action
        // counts it as postponed, and the loop moves on to the next action.
        for (p in plan) {
            // Simulations record what they would do; Omitir entries are recorded as skipped in
            // every mode.
            if (simular || p.tipo == TipoAccion.Omitir) {
                accionesHechas.add(p to if (p.tipo == TipoAccion.Omitir) "omitido" else "haría: ${p.tipo}")
                continue
            }
            if (posponer && abreDialogo(p)) {
                accionesHechas.add(p to "pospuesto: hay otra app en pantalla (se aplica al volver al launcher)")
                pospuestas++
                continue
            }
            // Uninstalling or unhiding does not trigger the system's removal, so those two types
            // and manual passes ignore the expulsion wait.
            val esperaExpulsion = if (esManual || p.tipo == TipoAccion.Eliminar || p.tipo == TipoAccion.Mostrar) 0L else esperaPorExpulsion(p.paquete, ahora)
            // Worked example: 240 000 ms left shows as 240000/60000 + 1 = 5 min.
            if (esperaExpulsion > 0L) {
                pospuestas++
                accionesHechas.add(p to "el sistema del equipo la desinstala sola: reintento en ${esperaExpulsion / 60000 + 1} min")
                continue
            }
            // Una acción en backoff no frena al resto; lo manual la ignora.
            val clave = claveAccion(p)
            // Read once here. The update after the action builds its count from this snapshot.
            val reintento = synchronized(reintentos) { reintentos[clave] }
            // Manual passes skip this check but still add to the existing failure count below.
            if (!esManual && reintento != null && ahora < reintento.proximoMs) {
                pospuestas++
                val msg = if (reintento.rendido) "falló ${reintento.fallos} veces: en pausa hasta reiniciar la caja o forzar con Actualizar — ${reintento.ultimoMensaje}" else "reintento en ${(reintento.proximoMs - ahora) / 60000 + 1} min: ${reintento.ultimoMensaje}"
                accionesHechas.add(p to msg)
                continue
            }
            // Sin rol de dueño, los diálogos automáticos esperan a que el control remoto esté en reposo.
            if (!esManual && !dueno && abreDialogo(p) && !ActividadControl.enReposo(ConfigEquipo.reposoInstalarMs)) {
                pospuestas++
                accionesHechas.add(p to "control remoto en uso: se aplica con la caja en reposo (${ConfigEquipo.reposoInstalarMs / 1000} s sin tocar)")
                continue
            }

            // The install-like types. Only these use the manual list and the recent-attempt gate,
            // and only these record instaladaOkMs on success.
            val esInstalacion = p.tipo == TipoAccion.Instalar || p.tipo == TipoAccion.Actualizar || p.tipo == TipoAccion.Reinstalar
            // Las apps de la lista manual no se instalan solas; cuenta como pospuesta.
            if (!esManual && esInstalacion && p.paquete in ConfigEquipo.appsManual) {
                pospuestas++
                accionesHechas.add(p to "sólo se instala a mano: mueve el control y pulsa «Actualizar» en el diálogo (o usa el botón Actualizar)")
                continue
            }
            // Una instalación automática reciente del mismo paquete tiene tiempo de terminar antes de reintentar.
            if (!esManual && esInstalacion && ConfigEquipo.reintentoInstalarMs > 0L) {
                val ultimaInstalacion = synchronized(intentoInstalarMs) { intentoInstalarMs[p.paquete] }
                if (ultimaInstalacion != null && ahora - ultimaInstalacion < ConfigEquipo.reintentoInstalarMs) {
                    pospuestas++
                    accionesHechas.add(p to "instalación reciente: se le da tiempo a terminar, se reintenta en ${(ConfigEquipo.reintentoInstalarMs - (ahora - ultimaInstalacion)) / 1000 + 1} s")
                    continue
                }
                // The attempt time is recorded before the install starts, so a slow or failing
                // attempt still blocks a repeat within the window.
                synchronized(intentoInstalarMs) { intentoInstalarMs[p.paquete] = SystemClock.elapsedRealtime() }
            }
            val r = try {
                when (p.tipo) {
                    TipoAccion.Instalar, TipoAccion.Actualizar -> {
                        val requerida = p.requerida!!
                        val instalado = Instalador.instalar(requerida.url, requerida.sha256, requerida.paquete, requerida.versionCode.takeIf { it > 0 })
                        // Si la instalada tiene otra firma, se reinstala.
                        if (!instalado.ok && instalado.datos.optString("motivo") == "firma") reinstalar(requerida) else instalado
                    }
                    TipoAccion.Reinstalar -> reinstalar(p.requerida!!)
                    TipoAccion.Eliminar -> GestorApps.eliminar(p.paquete)
                    TipoAccion.Mostrar -> GestorApps.ocultar(p.paquete, false)
                    TipoAccion.Fijar -> GestorApps.fijarLauncher(p.paquete, p.actividad)
                    // Omitir entries are handled at the top of the loop and never get here.
                    TipoAccion.Omitir -> throw IllegalStateException("inalcanzable")
                }
            } catch (x: CancellationException) {
                // Cancellation is rethrown so the coroutine can stop. Any other exception becomes
                // a failed ResultadoAccion that enters backoff like any failure.
                throw x
            } catch (x: Exception) {
                ResultadoAccion(false, "${p.tipo}: ${Util.motivo(x)}")
            }
            // A successful install-like action starts the expulsion window for notarDesinstalada
            // and marks the package as ours; a successful removal unmarks it.
            if (!r.ok) fallidas++ else if (esInstalacion) { instaladaOkMs[p.paquete] = SystemClock.elapsedRealtime(); anotarNuestra(p.paquete) }
            else if (p.tipo == TipoAccion.Eliminar) olvidarNuestra(p.paquete)
            val resultado = (if (r.ok) "ok: " else "error: ") + r.mensaje
            accionesHechas.add(p to resultado)

            var rendido = false
            var fallos = 0
            val registrar = synchronized(reintentos) {
                if (r.ok) {
                    reintentos.remove(clave)
                    true
                } else {
                    // Example: the same error three times in a row gives fallos 1 (retry in 3 min,
                    // logged), 2 (6 min, not logged), then 3 (paused with no retry time).
                    fallos = (reintento?.fallos ?: 0) + 1
                    // Download failures never pause, however many times they repeat.
                    rendido = !r.mensaje.startsWith("Descarga:") && fallos >= UMBRAL_ALERTA_FALLOS
                    val proximo = if (rendido) Long.MAX_VALUE else SystemClock.elapsedRealtime() + espera(fallos, r.mensaje)
                    reintentos[clave] = Reintento(fallos, proximo, r.mensaje, rendido, p.paquete)
                    // El mismo error repetido no se vuelve a registrar, salvo en lo manual.
                    esManual || reintento?.ultimoMensaje != r.mensaje
                }
            }
            if (registrar) {
                // The action's own data object gets a "tipo" field added before logging.
                log.registrar(if (r.ok) 'I' else 'E', "POLITICA", "${p.tipo} ${p.paquete}: ${r.mensaje}", r.datos.put("tipo", p.tipo.name))
            }
            // Only the failure that reaches the threshold raises the alert. Later manual failures
            // on a paused action reach 4 or more and do not repeat it.
            if (rendido && fallos == UMBRAL_ALERTA_FALLOS) {
                log.registrar(
                    'W',
                    "POLITICA",
                    "${p.tipo} ${p.paquete}: no se pudo tras $fallos intentos — en pausa hasta reiniciar o forzar (${r.mensaje})",
                    JSONObject().put("tipo", p.tipo.name).put("paquete", p.paquete).put("intentos", fallos)
                        .put("ultimoMensaje", r.mensaje).put("alerta", ALERTA_FALLA_PERSISTENTE)
                )
            }
        }

        // La versión sólo se asienta si no hubo fallos ni pospuestas.
        if (!simular && fallidas == 0 && pospuestas == 0) getPrefs().edit().putLong("version", politica.version).apply()
        // Poda del estado de lo que ya no está en el plan.
        val clavesPlan = plan.map { claveAccion(it) }.toSet()
        val appsRendidas = synchronized(reintentos) {
            // Removes backoff entries for actions no longer in the plan before the paused list is
            // built from what remains.
            reintentos.keys.retainAll(clavesPlan)
            reintentos.values.filter { it.rendido }.map { AppRendida(it.paquete, it.fallos, it.ultimoMensaje) }
        }
        val paquetesPlan = plan.map { it.paquete }.toSet()
        // Recent-attempt times are pruned by package, not by action key.
        synchronized(intentoInstalarMs) { intentoInstalarMs.keys.retainAll(paquetesPlan) }
        if (!simular) _rendidas.value = appsRendidas

        // Counts only results that start with "ok: ", so skipped, waiting and simulated entries
        // are left out.
        val exitosas = accionesHechas.count { it.second.startsWith("ok: ") }
        val resumenLog = ResumenPolitica(
            ok = fallidas == 0 && pospuestas == 0,
            simulacion = simular,
            version = politica.version,
            mensaje = if (simular) "Simulación v${politica.version}: ${activas.size} acciones"
            else if (posponer && fallidas == 0 && exitosas == 0) "Política v${politica.version}: $pospuestas acciones pospuestas mientras se ve otra app"
            else "Política v${politica.version} aplicada: $exitosas ok, $fallidas con error${if (pospuestas > 0) ", $pospuestas en espera" else ""}",
            acciones = accionesHechas
        )
        // El resumen se registra si es manual, hubo algo OK, cambió o pasó PLAN_COMPLETO_CADA_MS.
        val claveResumen = "${resumenLog.mensaje}|${accionesHechas.joinToString(",") { "${it.first.tipo}:${it.first.paquete}:${it.second.substringBefore(' ').substringBefore(':')}" }}"
        // Any pass with at least one success always logs its summary.
        if (esManual || exitosas > 0 || claveResumen != ultimoRegistroResumen || ahora - ultimoRegistroResumenMs > PLAN_COMPLETO_CADA_MS) {
            ultimoRegistroResumen = claveResumen
            ultimoRegistroResumenMs = ahora
            log.registrar(if (resumenLog.ok) 'I' else 'W', "POLITICA", "Resumen: ${resumenLog.mensaje}", JSONObject().put("version", politica.version).put("simulacion", simular).put("acciones", JSONArray(accionesHechas.map { "${it.first.tipo} ${it.first.paquete} → ${it.second}" })))
        }
        _ultimo.value = resumenLog
        return resumenLog
    }

    /**
     * Descarga y verifica la política del equipo. No devuelve el contenido si la firma
     * no valida ni si la versión es menor a la aplicada (anti-rollback).
     * @return (política válida o null, explicación si falló).
     */
    fun descargar(): Pair<Politica?, String?> {
        val e = Nucleo.estado.actual
        // Without an equipoId no request is made.
        val equipoId = e.equipoId ?: return null to "Sin equipoId: primero hay que enviar un reporte"
        if (e.aprobacion.bloqueante) {
            return null to "Equipo bloqueado (${e.aprobacion}): no se pide política"
        }
        val path = "/v1/diag/politica?equipoId=${URLEncoder.encode(equipoId, "UTF-8")}"
        // Sin cache no se puede aprovechar un 304.
        val cacheActual = cache
        // Without a cached policy, a 304 would leave nothing to return, so no If-None-Match is
        // sent.
        val etag = etagVerificado.takeIf { cacheActual != null }
        val http = try {
            if (etag != null) Nucleo.cliente.get(path, mapOf("If-None-Match" to etag)) else Nucleo.cliente.get(path)
        } catch (x: Exception) {
            return null to "GET politica: ${Util.motivo(x)}"
        }
        // A 304 returns the policy already in memory, which passed verification when it was
        // cached.
        if (http.noModificado && cacheActual != null && etag != null) return cacheActual.second to null
        // 403/409: el servidor informa el estado del equipo.
        if (http.codigo == 403 || http.codigo == 409) {
            val estado = try {
                // A body without valid JSON or estadoEquipo leaves estado null, and the local
                // approval state is left alone.
                Aprobacion.desde(JSONObject(http.cuerpo).optString("estadoEquipo"))
            } catch (_: Exception) {
                null
            }
            if (estado != null) Nucleo.estado.actualizar(aprobacion = estado)
            // Unknown bodies are cut to 200 characters in the message.
            return null to "HTTP ${http.codigo}: ${if (estado != null) "equipo $estado" else http.cuerpo.take(200)}"
        }
        if (http.codigo == 204 || http.codigo == 404) return null to "Sin política para este equipo (HTTP ${http.codigo})"
        if (!http.ok) return null to "HTTP ${http.codigo}: ${http.cuerpo.take(200)}"

        val obj = try {
            Json.objeto(http.cuerpo)
        } catch (x: Exception) {
            return null to "Política no es JSON válido: ${x.message}"
        }
        // The signature is checked on the parsed object before Plan.parsear runs. A rejected
        // response never reaches the cache or the ETag.
        when (val verificado = Nucleo.verificador.verificar(obj)) {
            is VerificadorFirma.Resultado.Invalida -> return null to "Política rechazada: ${verificado.motivo}"
            VerificadorFirma.Resultado.Valida -> Unit
        }
        val politica = try {
            Plan.parsear(obj)
        } catch (x: Exception) {
            return null to "Política mal formada: ${x.message}"
        }
        val verAplicada = getPrefs().getLong("version", Long.MIN_VALUE)
        // Equal versions pass, so the applied version can be fetched and applied again. Example:
        // with 7 applied, v6 is rejected and v7 is accepted.
        if (politica.version < verAplicada) {
            return null to "Política v${politica.version} es anterior a la ya aplicada v$verAplicada (anti-rollback)"
        }
        // La cruda se persiste sólo si cambió el contenido.
        val claveNueva = claveContenido(obj)
        // The canonical key ignores the signature, so re-signed content with the same body neither
        // rewrites the raw text nor replaces the cached Politica.
        if (cache?.first != claveNueva) {
            getPrefs().edit().putString("cruda", http.cuerpo).apply()
            cache = claveNueva to politica
        }
        // Updated even when content is unchanged; a response without an ETag stores null and turns
        // off conditional requests.
        etagVerificado = http.etag
        politica.kiosko?.let { Kiosko.fijarEquipo(it) }
        return politica to null
    }

    /** Una desinstalación poco después de una instalación OK cuenta como expulsión del sistema del equipo. */
    fun notarDesinstalada(paquete: String): Boolean {
        // remove makes each install count at most once. A package with no recorded install returns
        // false.
        val ultimo = instaladaOkMs.remove(paquete) ?: return false
        val ahora = SystemClock.elapsedRealtime()
        val duracion = ahora - ultimo
        // Example: uninstalled 40 s after installing counts (wait 3 min); 120 s after does not.
        if (duracion > VENTANA_EXPULSION_MS) return false
        // The count only ever grows; every counted expulsion doubles the next wait, up to 6 hours.
        val veces = (expulsiones[paquete]?.veces ?: 0) + 1
        expulsiones[paquete] = Expulsion(veces, ahora)
        Nucleo.log.registrar(
            'E',
            "POLITICA",
            "El sistema del equipo desinstaló $paquete ${duracion / 1000} s después de instalarla " +
                "(bloqueo del fabricante): próximo intento en ${esperaExpulsion(veces) / 60000} min",
            JSONObject().put("paquete", paquete).put("veces", veces)
        )
        return true
    }

    /** SHA-256 del APK instalado, cacheado por lastUpdateTime; null si no se puede leer. */
    internal fun shaInstalado(paquete: String): String? {
        return try {
            val info = Nucleo.app.packageManager.getPackageInfo(paquete, 0)
            val actualizada = info.lastUpdateTime
            // The in-memory hash is reused only while lastUpdateTime is unchanged; any update
            // invalidates it.
            val enMemoria = cacheSha[paquete]?.takeIf { it.first == actualizada }?.second
            if (enMemoria != null) return enMemoria
            val guardado = getPrefsSha().getString(paquete, null)
                ?.split(':', limit = 2)
                ?.takeIf { it.size == 2 && it[0] == actualizada.toString() && it[1].length == 64 }
                ?.get(1)
            if (guardado != null) {
                cacheSha[paquete] = actualizada to guardado
                return guardado
            }
            // Hashes the base APK at sourceDir and stores it in memory and in preferences as
            // "time:sha".
            val sha = Util.sha256Archivo(File(info.applicationInfo!!.sourceDir))
            cacheSha[paquete] = actualizada to sha
            getPrefsSha().edit().putString(paquete, "$actualizada:$sha").apply()
            sha
        } catch (_: Exception) {
            // A missing package or an unreadable file gives null.
            null
        }
    }

    /** Última política verificada; si no está en memoria se reconstruye desde la cruda persistida. */
    fun ultimaPolitica(): Politica? {
        // The in-memory copy is returned without reading preferences.
        cache?.let { (_, p) -> return p }
        return try {
            // The raw text is written only by descargar, after signature, parse and anti-rollback
            // checks, so it is parsed here without checking the signature again.
            val cruda = getPrefs().getString("cruda", null) ?: return null
            val obj = Json.objeto(cruda)
            val p = Plan.parsear(obj)
            // Fills the cache again, so later calls and descargar's 304 path can use it.
            cache = claveContenido(obj) to p
            p
        } catch (_: Exception) {
            null
        }
    }
}
