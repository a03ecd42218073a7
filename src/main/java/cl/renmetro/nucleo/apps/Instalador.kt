/*
 * Installs an APK from the panel: download, sha256 check, then a PackageInstaller session whose
 * result comes back as a broadcast. One install at a time; its progress is published for the
 * launcher tiles and cancelarActual stops it.
 */
package cl.renmetro.nucleo.apps

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.base.Util
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

object Instalador {

    /**
     * Null while no install runs. Each stage replaces the value, and the finally block clears it.
     */
    private val _progreso = MutableStateFlow<ProgresoInstalacion?>(null)
    val progreso: StateFlow<ProgresoInstalacion?> = _progreso

    /**
     * Only one install runs at a time; a second caller suspends until the first one returns.
     */
    private val candado = Mutex()
    /**
     * The job that holds the lock, so cancelarActual can stop it; cleared in the finally block.
     */
    @Volatile private var actual: Job? = null
    /**
     * Gives each wait its own broadcast action.
     */
    private val secuencia = AtomicInteger()

    /** Stops the running install, if any. */
    fun cancelarActual(): Boolean {
        val j = actual ?: return false
        // A finished job reports false, like no job at all.
        if (!j.isActive) return false
        j.cancel()
        return true
    }

    suspend fun instalar(url: String, sha256: String, paquete: String, versionCode: Long?): ResultadoAccion = candado.withLock {
        actual = currentCoroutineContext().job
        // One file per package in the cache. The finally block deletes it on success, failure or
        // cancellation.
        val apk = File(Nucleo.app.cacheDir, "$paquete.apk")
        try {
            _progreso.value = ProgresoInstalacion(paquete, "descargando", 0f)
            try {
                Nucleo.cliente.bajar(url, apk)
            } catch (e: Exception) {
                // A download error becomes a failed result, not an exception.
                return@withLock ResultadoAccion(false, "Descarga: ${Util.motivo(e)}")
            }
            // The blocking download does not see a stop; it ends the install here.
            currentCoroutineContext().ensureActive()
            val sha = Util.sha256Archivo(apk)
            // An empty expected hash skips the check. The comparison ignores case.
            if (sha256.isNotEmpty() && !sha.equals(sha256, ignoreCase = true)) {
                return@withLock ResultadoAccion(false, "Descarga: SHA-256 distinto del asignado", JSONObject().put("sha256", sha))
            }
            _progreso.value = ProgresoInstalacion(paquete, "instalando", 0.5f)
            val pi = Nucleo.app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(paquete) }
            // The session is abandoned only when an exception is thrown. A failure reported by the
            // installer returns through r.
            val id = pi.createSession(params)
            val r = try {
                pi.openSession(id).use { s ->
                    s.openWrite("base.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
                    esperarResultado { s.commit(it) }
                }
            } catch (e: Exception) {
                runCatching { pi.abandonSession(id) }
                throw e
            }
            val v = versionCode?.let { " v$it" } ?: ""
            // For example "pkg v12 instalada"; with a null versionCode the suffix is empty.
            if (r.ok) ResultadoAccion(true, "$paquete$v instalada") else r
        } finally {
            _progreso.value = null
            actual = null
            apk.delete()
        }
    }

    /**
     * Runs [accion] with a status receiver and waits for PackageInstaller's answer. A pending user
     * action opens the system dialog and keeps waiting.
     */
    internal suspend fun esperarResultado(accion: (IntentSender) -> Unit): ResultadoAccion {
        val app = Nucleo.app
        // A distinct action per call keeps concurrent waits from receiving each other's answers.
        // It also makes each PendingIntent distinct despite the shared request code 0.
        val nombre = "cl.renmetro.INSTALACION." + secuencia.incrementAndGet()
        val resultado = CompletableDeferred<ResultadoAccion>()
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Only the installer's answer carries a status.
                if (!i.hasExtra(PackageInstaller.EXTRA_STATUS)) return
                val estado = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "estado $estado"
                when (estado) {
                    // The system dialog is started but the deferred is not completed, so the wait
                    // goes on until the final status arrives.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        (i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let {
                            runCatching { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS -> resultado.complete(ResultadoAccion(true, msg))
                    else -> {
                        val datos = JSONObject().put("estado", estado)
                        // A conflict status, or a message mentioning "signature", is tagged with
                        // motivo firma in the result's data.
                        if (estado == PackageInstaller.STATUS_FAILURE_CONFLICT || msg.contains("signature", true)) datos.put("motivo", "firma")
                        resultado.complete(ResultadoAccion(false, msg, datos))
                    }
                }
            }
        }
        // The receiver is registered before accion runs, so an answer cannot arrive before anyone
        // listens.
        app.registerReceiver(receptor, IntentFilter(nombre), Context.RECEIVER_NOT_EXPORTED)
        try {
            // FLAG_MUTABLE lets the installer add its status extras to the intent it sends back.
            val pi = PendingIntent.getBroadcast(app, 0, Intent(nombre).setPackage(app.packageName), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            accion(pi.intentSender)
            // An answer that never comes is a failure, not a stop of the caller.
            return withTimeoutOrNull(10 * 60 * 1000L) { resultado.await() } ?: ResultadoAccion(false, "sin respuesta del instalador en 10 min")
        } finally {
            // Unregistered on every exit, including the timeout and cancellation.
            runCatching { app.unregisterReceiver(receptor) }
        }
    }
}
