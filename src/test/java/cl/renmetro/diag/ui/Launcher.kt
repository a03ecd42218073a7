/*
 * Robolectric UI tests for the launcher's MainActivity on a 960×540 dp landscape screen. The
 * Lanzador base registers two launchable apps through Anfitrion, builds the activity and waits for
 * both labels; each subclass then drives the screen by clicking texts, dispatching keys or sending
 * package broadcasts. Every check reads the visible texts with ver and waits through
 * Anfitrion.esperar, which idles the main looper in 50 ms steps until the condition holds or the
 * time runs out.
 */
package cl.renmetro.diag.ui

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import cl.renmetro.Base
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.estado.Aprobacion
import cl.renmetro.stubs.Anfitrion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Compose binds its main dispatcher to the first test's Choreographer, so each class below runs in its own JVM (surefire reuseForks=false). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class Lanzador : Base() {

    fun lanzador(): MainActivity {
        Anfitrion.agregarApp("com.ejemplo.video", "Video")
        Anfitrion.agregarApp("com.ejemplo.musica", "Música")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // esperar returns false on timeout, so the test fails here instead of going on with an
        // empty grid.
        assertTrue(Anfitrion.esperar(30_000) { ver(a).containsAll(listOf("Video", "Música")) })
        return a
    }

    fun ver(a: MainActivity) = Anfitrion.textos(a.window.decorView)

    /**
     * Sends a full key press, down then up, so a handler that reacts to either event sees it.
     */
    fun tecla(a: MainActivity, codigo: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, codigo))
        // The condition is never true, so this idles the looper for 300 ms and lets Compose
        // recompose before the next read; the false result is ignored.
        Anfitrion.esperar(300) { false }
    }

}

class LauncherAbrirTest : Lanzador() {
    @Test
    fun pulsarUnaAppLaAbreYLaMarcaSeLiberaTras3s() {
        val a = lanzador()
        Anfitrion.pulsar(a.window.decorView, "Video")
        // pulsar runs the click action at once, so the start intent is already recorded and
        // nextStartedActivity returns it.
        assertEquals("com.ejemplo.video", shadowOf(a).nextStartedActivity.component?.packageName)
        assertTrue(Anfitrion.esperar(1000) { "Abriendo…" in ver(a) })
        assertTrue(Anfitrion.esperar(10_000) { "Abriendo…" !in ver(a) })
    }

}

class LauncherActualizarTest : Lanzador() {
    @Test
    fun botonRevisarActualizacionTerminaTodoAlDia() {
        escribir("politicas/eq-demo-01.json", """{"version": 1000, "requeridas": []}""")
        // The device eq-demo-01 gets a policy with an empty required list and is marked approved
        // before the activity is built.
        Nucleo.estado.actualizar("eq-demo-01", null, Aprobacion.Aprobado)
        // A build offered, failing to install, then withdrawn is not tried again.
        escribir("launcher.json", """{"versionCode": 99, "url": "/apks/falta.apk"}""")
        val a = lanzador()
        Anfitrion.pulsar(a.window.decorView, "Revisar actualización")
        assertTrue(Anfitrion.esperar(10_000) { "Instalando la actualización…" in ver(a) })
        assertTrue(Anfitrion.esperar(15_000) { "Instalando la actualización…" !in ver(a) })
        // Deleting launcher.json withdraws the offered build before the second check.
        File(datos, "launcher.json").delete()
        Anfitrion.pulsar(a.window.decorView, "Revisar actualización")
        assertTrue(Anfitrion.esperar(10_000) { "Todo al día" in ver(a) })
    }

}

class LauncherMenuTest : Lanzador() {
    @Test
    fun menuSeAbreSeMueveYMuestraLosEventos() {
        val a = lanzador()
        // The entry is logged before the menu opens, so the events view can show it as "PRUEBA:
        // entrada de prueba".
        Nucleo.log.i("PRUEBA", "entrada de prueba")
        tecla(a, KeyEvent.KEYCODE_MENU)
        assertTrue("Mantenimiento" in ver(a))
        tecla(a, KeyEvent.KEYCODE_DPAD_DOWN)
        // One DPAD_DOWN leaves the selection index at 1.
        assertEquals(1, a.menuSeleccion.intValue)
        tecla(a, KeyEvent.KEYCODE_DPAD_CENTER)
        // DPAD_CENTER opens the entry at index 1, which lists the logged events.
        assertTrue(ver(a).any { it.contains("PRUEBA: entrada de prueba") })
        tecla(a, KeyEvent.KEYCODE_BACK)
        assertTrue("Eventos" !in ver(a))
    }

}

class LauncherPaqueteTest : Lanzador() {
    @Test
    fun paqueteQuitadoRecargaLaGrilla() {
        val a = lanzador()
        // Deleting from the shadow package manager sends no broadcast, so the test sends
        // ACTION_PACKAGE_REMOVED itself.
        shadowOf(Anfitrion.app.packageManager).deletePackage("com.ejemplo.video")
        Anfitrion.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.ejemplo.video")))
        assertTrue(Anfitrion.esperar(5000) { "Video" !in ver(a) && "Música" in ver(a) })
    }
}

class LauncherFocoTest : Lanzador() {
    @Test
    fun elFocoVaAUltimoFocoYSiFaltaAlIndiceRecordado() {
        // In touch mode nothing holds focus, so launcherGrillaFocos runs and its scroll shows which app it chose.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // Adds 30 apps; for example, n = 5 gives package com.ejemplo.z05 and label "Zona 05".
        // Together with Música, this makes more apps than fit on the screen.
        for (n in 0..29) Anfitrion.agregarApp("com.ejemplo.z%02d".format(n), "Zona %02d".format(n))
        Anfitrion.agregarApp("com.ejemplo.musica", "Música")
        // The remembered app is set before the activity is built.
        ultimoFoco = "com.ejemplo.z29"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // "Zona 29" is visible and "Música" is not, which shows that the grid scrolled to the
        // remembered app.
        assertTrue(Anfitrion.esperar(30_000) { "Zona 29" in ver(a) && "Música" !in ver(a) })
        // Both z28 and z29 are removed, but a single broadcast triggers the reload. The remembered
        // app is now gone, so the screen moves back to show "Música" and "Zona 00".
        for (p in listOf("com.ejemplo.z28", "com.ejemplo.z29")) shadowOf(Anfitrion.app.packageManager).deletePackage(p)
        Anfitrion.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.ejemplo.z29")))
        assertTrue(Anfitrion.esperar(5000) { "Música" in ver(a) && "Zona 00" in ver(a) })
    }
}
