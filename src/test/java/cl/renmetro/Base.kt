package cl.renmetro

import android.provider.Settings
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.stubs.Anfitrion
import cl.renmetro.stubs.PanelStub
import org.junit.After
import java.io.File
import java.nio.file.Files

/** A copy of stubs/datos that a test may change, served by the panel stand-in, with the app pointed at it. */
abstract class Base {
    val datos: File = Files.createTempDirectory("datos").toFile().also { File("stubs/datos").copyRecursively(it) }
    val panel = PanelStub(datos)

    init {
        val app = Anfitrion.app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "caja-demo-01")
        app.getSharedPreferences("fn_ajustes", 0).edit().putString("url_panel", panel.url).putString("clave_publica", panel.clavePublica).commit()
        Nucleo.iniciar(app)
    }

    fun escribir(nombre: String, texto: String) = File(datos, nombre).writeText(texto)

    @After fun parar() { panel.parar() }
}
