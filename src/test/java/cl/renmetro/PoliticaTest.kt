/*
 * Robolectric tests of MotorPolitica applying the signed policy and of the rules in Plan. They
 * cover simulating versus acting, anti-rollback, updating and then removing an app the core
 * installed, a foreign signature, 304 and 403 answers, failure backoff and giving up, and the
 * action planned for each kind of installed app.
 */
package cl.renmetro

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.apps.GestorApps
import cl.renmetro.nucleo.estado.Aprobacion
import cl.renmetro.nucleo.politica.AppMin
import cl.renmetro.nucleo.politica.AppRendida
import cl.renmetro.nucleo.politica.MotorPolitica
import cl.renmetro.nucleo.politica.Plan
import cl.renmetro.nucleo.politica.Politica
import cl.renmetro.nucleo.politica.Requerida
import cl.renmetro.nucleo.politica.ResumenPolitica
import cl.renmetro.nucleo.politica.TipoAccion
import cl.renmetro.stubs.Anfitrion
import cl.renmetro.stubs.PanelStub
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PoliticaTest : Base() {

    @OptIn(DelicateCoroutinesApi::class)
    private fun aplicar(simular: Boolean, origen: String = "UI"): ResumenPolitica {
        val r = GlobalScope.async { MotorPolitica.aplicar(simular, origen) }
        Anfitrion.esperar { r.isCompleted }
        return r.getCompleted()
    }

    /**
     * Writes the device's policy at the given version, requiring com.ejemplo.noticias at
     * versionCode 2.
     */
    private fun politica(version: Int) = escribir("politicas/eq-demo-01.json",
        """{"version": $version, "requeridas": [{"paquete": "com.ejemplo.noticias", "url": "/apks/com.ejemplo.noticias.apk", "versionCode": 2}]}""")

    @Test
    fun equipoAprobadoAplicaLaPoliticaFirmadaYSimularNoActua() {
        Nucleo.estado.actualizar("eq-demo-01", null, Aprobacion.Aprobado)
        politica(100)
        // A simulation labels each action "haría" and leaves the package uninstalled.
        val sim = aplicar(true)
        assertEquals(listOf("haría: Instalar"), sim.acciones.map { it.second })
        assertTrue(runCatching { Nucleo.app.packageManager.getPackageInfo("com.ejemplo.noticias", 0) }.isFailure)

        val r = aplicar(false)
        assertTrue(r.mensaje, r.ok)
        assertEquals(2L, Nucleo.app.packageManager.getPackageInfo("com.ejemplo.noticias", 0).longVersionCode)
        assertEquals(100L, MotorPolitica.ultimaPolitica()?.version)

        // Anti-rollback: an older version is refused once v100 is applied.
        politica(99)
        assertTrue(aplicar(true).mensaje.contains("anti-rollback"))
    }

    @Test
    fun unaActualizacionQuedaInstaladaYAlDiaYLaQueSaleSeElimina() {
        Nucleo.estado.actualizar("eq-demo-01", null, Aprobacion.Aprobado)
        Anfitrion.agregarApp("com.ejemplo.radio", "Radio")
        // The radio APK in the data is replaced by this text, and the policy requires version 3.
        // The assertions below expect v3 to be installed.
        escribir("apks/com.ejemplo.radio.apk", "versionCode 3")
        escribir("politicas/eq-demo-01.json", """{"version": 400, "requeridas": [{"paquete": "com.ejemplo.radio", "url": "/apks/com.ejemplo.radio.apk", "versionCode": 3}]}""")
        assertEquals(listOf("ok: com.ejemplo.radio v3 instalada"), aplicar(false).acciones.map { it.second })
        assertEquals(3L, Nucleo.app.packageManager.getPackageInfo("com.ejemplo.radio", 0).longVersionCode)
        // Applying the same version again, with nothing left to do, reports the policy as up to
        // date.
        assertEquals("Política v400 al día", aplicar(false, "periódica").mensaje)

        escribir("politicas/eq-demo-01.json", """{"version": 401, "requeridas": []}""")
        // v401 requires nothing, so the radio app that the core installed is planned as Eliminar,
        // the single action, and it succeeds.
        assertEquals("Política v401 aplicada: 1 ok, 0 con error", aplicar(false, "periódica").mensaje)
        assertTrue(runCatching { Nucleo.app.packageManager.getPackageInfo("com.ejemplo.radio", 0) }.isFailure)
        // Installed again by someone else, it is no longer the core's to remove.
        Anfitrion.agregarApp("com.ejemplo.radio", "Radio")
        // Plan removes only packages that nuestra accepts, so nothing is done here.
        assertEquals("Política v401 al día", aplicar(false, "periódica").mensaje)
    }

    @Test
    fun firmaAjenaSeRechazaUn304ReusaLaVerificadaYUn403ActualizaLaAprobacion() {
        Nucleo.estado.actualizar("eq-demo-01", null, Aprobacion.Aprobado)
        politica(200)
        assertTrue(aplicar(true).ok)
        // A second PanelStub provides another public key and is stopped at once, because only its
        // key is used.
        val otro = PanelStub(datos)
        Nucleo.app.getSharedPreferences("fn_ajustes", 0).edit().putString("clave_publica", otro.clavePublica).commit()
        otro.parar()
        // Unchanged content answers 304: the policy verified before is used, the new key is not asked.
        assertTrue(aplicar(true).mensaje.startsWith("Simulación v200"))
        politica(201)
        // New content must be verified, and its signature does not match the configured key.
        assertTrue(aplicar(true).mensaje.startsWith("Política rechazada"))

        // With the device listed only under key x, the fetch is expected to fail with HTTP 403 and
        // the stored approval to become Bloqueado.
        escribir("equipos.json", """{"x": {"equipoId": "eq-demo-01", "estadoEquipo": "Bloqueado"}}""")
        val r = aplicar(true)
        assertTrue(r.mensaje, r.mensaje.startsWith("HTTP 403"))
        assertEquals(Aprobacion.Bloqueado, Nucleo.estado.actual.aprobacion)
    }

    @Test
    fun losFallosRepetidosEsperanYQuedanEnRendidas() {
        Nucleo.estado.actualizar("eq-demo-01", null, Aprobacion.Aprobado)
        // A required app hidden while the device had an owner plans Mostrar, which fails without the role.
        val dpm = shadowOf(Nucleo.app.getSystemService(DevicePolicyManager::class.java))
        Anfitrion.agregarApp("com.ejemplo.oculta", "Oculta", 2)
        dpm.setDeviceOwner(ComponentName(Nucleo.app, "android.app.admin.DeviceAdminReceiver"))
        GestorApps.ocultar("com.ejemplo.oculta", true)
        dpm.setDeviceOwner(null)
        // The installed v2 meets versionCode 2, so the plan reaches the hidden check and picks
        // Mostrar.
        escribir("politicas/eq-demo-01.json", """{"version": 300, "requeridas": [{"paquete": "com.ejemplo.oculta", "url": "/apks/x.apk", "versionCode": 2}]}""")
        assertEquals("error: sin rol de dueño del equipo", aplicar(false).acciones.single().second)
        // The automatic pass waits out the backoff (3 min after the first failure); manual passes go on counting.
        assertTrue(aplicar(false, "periódica").acciones.single().second.matches(Regex("reintento en [1-4] min: sin rol.*")))
        // Another manual failure still leaves rendidas empty.
        aplicar(false)
        assertEquals(emptyList<AppRendida>(), MotorPolitica.rendidas.value)
        // This failure puts the package in rendidas with a count of 3 and its reason.
        aplicar(false)
        assertEquals(listOf(AppRendida("com.ejemplo.oculta", 3, "sin rol de dueño del equipo")), MotorPolitica.rendidas.value)
        // Once the app has been given up, the periodic pass skips it and reports the pause.
        assertTrue(aplicar(false, "periódica").acciones.single().second.startsWith("falló 3 veces: en pausa"))
        dpm.setDeviceOwner(ComponentName(Nucleo.app, "android.app.admin.DeviceAdminReceiver"))
        // With the role back, a manual pass shows the app despite the earlier failures.
        assertEquals("ok: com.ejemplo.oculta visible", aplicar(false).acciones.single().second)
    }

    @Test
    fun reglasDelPlan() {
        // Builds a required app at version 2, with an empty sha unless one is given; an empty sha
        // skips the sha comparison.
        fun req(p: String, v: Long = 2, sha: String = "") = Requerida(p, "/apks/$p.apk", sha, v)
        // There is one required app per rule: missing, older, different sha and ours, different
        // sha and not ours, hidden, and protected. The launcher also differs from the home passed
        // in.
        val pol = Politica(1, listOf(req("falta"), req("vieja"), req("distinta", sha = "aa"), req("ajena", sha = "aa"), req("oculta"), req("protegida")), null, "otro.home", null)
        val inst = listOf(
            AppMin("vieja", 1, false), AppMin("distinta", 2, false, "bb"), AppMin("ajena", 2, false, "bb"),
            AppMin("oculta", 2, true), AppMin("protegida", 1, false), AppMin("sobra", 1, false), AppMin("usuario", 1, false),
        )
        // Home is cl.renmetro, only "protegida" counts as protected, and nuestra covers "distinta"
        // and "sobra".
        fun plan(dueno: Boolean) = Plan.planificar(pol, inst, { it == "protegida" }, "cl.renmetro", dueno, { it in setOf("distinta", "sobra") })
            .associate { it.paquete to it.tipo }
        // Without a device owner, "ajena" is skipped as installed by another, the launcher cannot
        // be fixed, and "sobra" is removed as ours. "usuario" gets no action because it is not
        // ours.
        assertEquals(mapOf(
            "falta" to TipoAccion.Instalar, "vieja" to TipoAccion.Actualizar, "distinta" to TipoAccion.Reinstalar,
            "ajena" to TipoAccion.Omitir, "oculta" to TipoAccion.Mostrar, "protegida" to TipoAccion.Omitir,
            "otro.home" to TipoAccion.Omitir, "sobra" to TipoAccion.Eliminar,
        ), plan(false))
        // As device owner, the different-sha app that the core did not install is reinstalled too.
        assertEquals(TipoAccion.Reinstalar, plan(true)["ajena"])
        assertEquals(TipoAccion.Fijar, plan(true)["otro.home"])
        // A map without a version is rejected by parsear.
        assertFalse(runCatching { Plan.parsear(mapOf("requeridas" to emptyList<Any>())) }.isSuccess)
    }
}
