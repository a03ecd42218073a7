package cl.renmetro

import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.estado.Aprobacion
import cl.renmetro.nucleo.politica.AppMin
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

@RunWith(RobolectricTestRunner::class)
class PoliticaTest : Base() {

    @OptIn(DelicateCoroutinesApi::class)
    private fun aplicar(simular: Boolean): ResumenPolitica {
        val r = GlobalScope.async { MotorPolitica.aplicar(simular, "UI") }
        Anfitrion.esperar { r.isCompleted }
        return r.getCompleted()
    }

    private fun politica(version: Int) = escribir("politicas/eq-demo-01.json",
        """{"version": $version, "requeridas": [{"paquete": "com.ejemplo.noticias", "url": "/apks/com.ejemplo.noticias.apk", "versionCode": 2}]}""")

    @Test
    fun equipoAprobadoAplicaLaPoliticaFirmadaYSimularNoActua() {
        Nucleo.estado.actualizar("eq-demo-01", null, Aprobacion.Aprobado)
        politica(100)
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
    fun firmaAjenaSeRechazaYUn403ActualizaLaAprobacion() {
        Nucleo.estado.actualizar("eq-demo-01", null, Aprobacion.Aprobado)
        politica(200)
        val otro = PanelStub(datos)
        Nucleo.app.getSharedPreferences("fn_ajustes", 0).edit().putString("clave_publica", otro.clavePublica).commit()
        otro.parar()
        assertTrue(aplicar(true).mensaje.startsWith("Política rechazada"))

        escribir("equipos.json", """{"x": {"equipoId": "eq-demo-01", "estadoEquipo": "Bloqueado"}}""")
        val r = aplicar(true)
        assertTrue(r.mensaje, r.mensaje.startsWith("HTTP 403"))
        assertEquals(Aprobacion.Bloqueado, Nucleo.estado.actual.aprobacion)
    }

    @Test
    fun reglasDelPlan() {
        fun req(p: String, v: Long = 2, sha: String = "") = Requerida(p, "/apks/$p.apk", sha, v)
        val pol = Politica(1, listOf(req("falta"), req("vieja"), req("distinta", sha = "aa"), req("ajena", sha = "aa"), req("oculta"), req("protegida")), null, "otro.home", null)
        val inst = listOf(
            AppMin("vieja", 1, false), AppMin("distinta", 2, false, "bb"), AppMin("ajena", 2, false, "bb"),
            AppMin("oculta", 2, true), AppMin("protegida", 1, false), AppMin("sobra", 1, false), AppMin("usuario", 1, false),
        )
        fun plan(dueno: Boolean) = Plan.planificar(pol, inst, { it == "protegida" }, "cl.renmetro", dueno, { it in setOf("distinta", "sobra") })
            .associate { it.paquete to it.tipo }
        assertEquals(mapOf(
            "falta" to TipoAccion.Instalar, "vieja" to TipoAccion.Actualizar, "distinta" to TipoAccion.Reinstalar,
            "ajena" to TipoAccion.Omitir, "oculta" to TipoAccion.Mostrar, "protegida" to TipoAccion.Omitir,
            "otro.home" to TipoAccion.Omitir, "sobra" to TipoAccion.Eliminar,
        ), plan(false))
        assertEquals(TipoAccion.Reinstalar, plan(true)["ajena"])
        assertEquals(TipoAccion.Fijar, plan(true)["otro.home"])
        assertFalse(runCatching { Plan.parsear(mapOf("requeridas" to emptyList<Any>())) }.isSuccess)
    }
}
