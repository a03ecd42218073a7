/*
 * Robolectric tests of the core against the panel served from the copied data. They cover applying
 * the config, clamping it and reusing it by SHA, then device reporting and how a Bloqueado
 * approval stops the policy. They also check that a stopped install, whether in its session or
 * during its download, ends only its own attempt so that the next one installs.
 */
package cl.renmetro

import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.apps.Instalador
import cl.renmetro.nucleo.comandos.ConfigEquipo
import cl.renmetro.nucleo.comandos.ServicioNucleo
import cl.renmetro.nucleo.estado.Aprobacion
import cl.renmetro.nucleo.politica.MotorPolitica
import cl.renmetro.stubs.Anfitrion
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class NucleoTest : Base() {

    @Test
    fun configDelPanelSeAplicaYGuarda() {
        // The value lies between 100 and 1099 and changes each run, so the written config always
        // differs from the stored block.
        val n = System.nanoTime() % 1000 + 100
        // appsManual holds a duplicate and a blank entry, and only "a" is expected to remain.
        escribir("config.json", """{"intervaloComandosSeg": $n, "appsManual": ["a", " ", "a"]}""")
        assertTrue(ConfigEquipo.revisar())
        // Seconds from the panel are stored as milliseconds, e.g. 350 becomes 350000.
        assertEquals(n * 1000, ConfigEquipo.intervaloComandosMs)
        assertEquals(setOf("a"), ConfigEquipo.appsManual)
        val prefs = Nucleo.app.getSharedPreferences("fn_config", 0)
        assertTrue(prefs.getString("json", "")!!.contains("$n"))
        // Same SHA: no new block, and the check counts as done.
        assertFalse(ConfigEquipo.revisar())
        assertFalse(ConfigEquipo.hayQueRevisar(60_000))
        // Panel down: the stored block stays.
        panel.parar()
        // With the panel stopped, revisar returns false and the interval from the earlier block
        // stays in force.
        assertFalse(ConfigEquipo.revisar())
        assertEquals(n * 1000, ConfigEquipo.intervaloComandosMs)
    }

    @Test
    fun valoresSeAcotanYTeclasSeFiltran() {
        // Every value is out of range or malformed. An interval of 2 s is raised to 5000 ms, 99
        // session minutes are capped at 3600000 ms, "x" and 400 are dropped from the keys, and a
        // blank theme falls back to auto. The nanoTime field makes the content new on each run.
        escribir("config.json", """{"intervaloComandosSeg": 2, "minutosSesion": 99, "teclasConfirmar": "23, 66,x,400", "tema": "  ", "x": ${System.nanoTime()}}""")
        assertTrue(ConfigEquipo.revisar())
        assertEquals(5_000L, ConfigEquipo.intervaloComandosMs)
        assertEquals(3_600_000L, ConfigEquipo.sesionMs)
        assertEquals(listOf(23, 66), ConfigEquipo.teclasConfirmar)
        assertEquals("auto", ConfigEquipo.tema.value)
        // A SHA handed in that equals the current one downloads nothing.
        val sha = Nucleo.app.getSharedPreferences("fn_config", 0).getString("sha", null)
        assertFalse(ConfigEquipo.conSha(sha))
    }

    @Test
    fun reporteGuardaIdYAprobacionYUnBloqueoFrenaLaPolitica() = runBlocking {
        File(datos, "politicas/eq-demo-01.json").delete()
        // With no id stored yet, pasada calls reportar, which stores the id and approval the panel
        // returns for this fingerprint.
        ServicioNucleo.pasada()
        assertEquals("eq-demo-01", Nucleo.estado.actual.equipoId)
        assertTrue(Nucleo.estado.puedeOperar)
        // The approval is also persisted by its name in its own preferences file.
        assertEquals("Aprobado", Nucleo.app.getSharedPreferences("fn_nucleo_equipo", 0).getString("aprobacion", null))

        escribir("equipos.json", equipos("Bloqueado"))
        // Pendiente makes the next pass report again, because pasada reports only while the device
        // is not Aprobado.
        Nucleo.estado.actualizar(aprobacion = Aprobacion.Pendiente)
        ServicioNucleo.pasada()
        assertTrue(Nucleo.estado.bloqueado)
        // aplicar refuses while the approval is blocking and gives the reason in its message.
        val r = MotorPolitica.aplicar(false, "UI")
        assertFalse(r.ok)
        assertTrue(r.mensaje, r.mensaje.contains("sólo se aplica con el equipo Aprobado"))
    }

    @Test
    fun unaInstalacionDetenidaTerminaSoloSuPasadaYLaSiguienteLaReintenta() {
        // Both install delays are set to zero, so neither holds back the first attempt or the
        // retry.
        escribir("config.json", """{"reposoInstalarSeg": 0, "reintentoInstalarSeg": 0}""")
        ConfigEquipo.revisar()
        // Starting the service launches its loop, and the first pass begins the install the policy
        // requires.
        val servicio = Robolectric.buildService(ServicioNucleo::class.java).create().startCommand(0, 1)
        // Without Anfitrion.esperar nobody answers the session, so the pass stays on "instalando".
        runBlocking { withTimeout(20_000) { Instalador.progreso.first { it?.etapa == "instalando" } } }
        // cancelarActual returns true because an install is running. The resulting
        // CancellationException ends only that pass, since the service loop catches it.
        assertTrue(Instalador.cancelarActual())
        // This wakes the loop at once instead of waiting intervaloComandosMs.
        ServicioNucleo.repasarAhora()
        assertTrue(Anfitrion.esperar { runCatching { Nucleo.app.packageManager.getPackageInfo("com.ejemplo.noticias", 0) }.isSuccess })
        servicio.destroy()
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun unaInstalacionDetenidaEnLaDescargaNoCreaSesionYLaSiguienteInstala() {
        // The slow server holds each request until this latch opens, so the install stays at the
        // descargando stage while it is stopped.
        val suelta = CountDownLatch(1)
        val lenta = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        lenta.createContext("/") { ex ->
            suelta.await()
            val b = File(datos, "apks/com.ejemplo.noticias.apk").readBytes()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        lenta.start()
        val pi = Nucleo.app.packageManager.packageInstaller
        val creadas = ArrayList<Int>()
        // Records each session that is created, to show that a download stopped midway never opens
        // an installer session.
        pi.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) { creadas += id }
            override fun onBadgingChanged(id: Int) = Unit
            override fun onActiveChanged(id: Int, active: Boolean) = Unit
            override fun onProgressChanged(id: Int, progress: Float) = Unit
            override fun onFinished(id: Int, success: Boolean) = Unit
        }, Handler(Looper.getMainLooper()))
        val detenida = GlobalScope.async { Instalador.instalar("http://127.0.0.1:${lenta.address.port}/n.apk", "", "com.ejemplo.noticias", 2) }
        runBlocking { withTimeout(20_000) { Instalador.progreso.first { it?.etapa == "descargando" } } }
        assertTrue(Instalador.cancelarActual())
        // Opening the latch after the stop lets the server's handler return and the stopped job
        // finish.
        suelta.countDown()
        // The main looper does not run until the stopped job has ended.
        runBlocking { detenida.join() }
        lenta.stop(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Int>(), creadas)

        // A relative route is joined to the panel base, and this install completes at version 2.
        val r = GlobalScope.async { Instalador.instalar("/apks/com.ejemplo.noticias.apk", "", "com.ejemplo.noticias", 2) }
        assertTrue(Anfitrion.esperar { r.isCompleted })
        assertEquals("com.ejemplo.noticias v2 instalada", r.getCompleted().mensaje)
        assertEquals(2L, Nucleo.app.packageManager.getPackageInfo("com.ejemplo.noticias", 0).longVersionCode)
    }

    private fun equipos(estado: String) =
        """{"228c24d95816addfb5e8ca38ae4f3c46f05b1d53a5771b9ea8f24f7007d96826": {"equipoId": "eq-demo-01", "estadoEquipo": "$estado"}}"""
}
