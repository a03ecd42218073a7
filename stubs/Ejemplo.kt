/*
 * The README's start (mvn -q test -Pstart): plays the host's part. Starts the panel stand-in with
 * stubs/datos, points the app's settings at it, builds MainActivity through Robolectric with a few
 * apps, lets the core's first pass run, then prints the screen and saves target/pantalla.png.
 */
package cl.renmetro.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import cl.renmetro.diag.ui.MainActivity
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.comandos.ConfigEquipo
import cl.renmetro.nucleo.politica.MotorPolitica
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Ejemplo {
    @Test
    fun inicio() {
        val panel = PanelStub(File("stubs/datos"))
        val app = Anfitrion.app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "caja-demo-01")
        app.getSharedPreferences("fn_ajustes", 0).edit().putString("url_panel", panel.url).putString("clave_publica", panel.clavePublica).commit()
        Anfitrion.agregarApp("com.ejemplo.video", "Video")
        Anfitrion.agregarApp("com.ejemplo.musica", "Música")
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Anfitrion.iniciarServicio()
        Anfitrion.esperar { MotorPolitica.ultimo.value?.version != null }
        Anfitrion.esperar(3000) { Anfitrion.textos(actividad.window.decorView).contains("Noticias") }
        val e = Nucleo.estado.actual
        println("Panel: ${panel.url}")
        println("Equipo: ${e.equipoId} ${e.aprobacion}")
        println("Config: comandos cada ${ConfigEquipo.intervaloComandosMs / 1000} s, tema ${ConfigEquipo.tema.value}")
        println("Política: ${MotorPolitica.ultimo.value?.mensaje}")
        println("Pantalla: ${Anfitrion.textos(actividad.window.decorView).joinToString(" | ")}")
        val v = actividad.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/pantalla.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: target/pantalla.png")
        panel.parar()
    }
}
