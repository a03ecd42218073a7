/*
 * Stand-in for the Android device that hosts the launcher, on top of Robolectric: registers apps
 * in its package manager, runs the service that the activity started, completes the package
 * installer's sessions the way the device would (the app ends installed) and reads what the
 * Compose screen shows.
 */
package cl.renmetro.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import cl.renmetro.nucleo.comandos.ServicioNucleo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

object Anfitrion {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Installs [paquete] with a launcher activity, as the device's package manager would. */
    fun agregarApp(paquete: String, nombre: String, versionCode: Long = 1) {
        val pm = shadowOf(app.packageManager)
        val ai = ApplicationInfo().apply { packageName = paquete; name = nombre; nonLocalizedLabel = nombre; flags = ApplicationInfo.FLAG_INSTALLED; sourceDir = app.packageCodePath }
        pm.installPackage(PackageInfo().apply { packageName = paquete; longVersionCode = versionCode; applicationInfo = ai; lastUpdateTime = System.currentTimeMillis() })
        val actividad = ComponentName(paquete, "$paquete.Principal")
        pm.addActivityIfNotPresent(actividad)
        pm.addIntentFilterForActivity(actividad, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$paquete")))
    }

    /** Runs the service that MainActivity asked to start. */
    fun iniciarServicio() {
        val intent = shadowOf(app).nextStartedService ?: return
        Robolectric.buildService(ServicioNucleo::class.java, intent).create().startCommand(0, 1)
    }

    /** Lets the main looper and the core's threads run until [listo] or [ms] pass; completes install sessions. */
    fun esperar(ms: Long = 20_000, listo: () -> Boolean): Boolean {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            completarSesiones()
            if (listo()) return true
            Thread.sleep(20)
        }
        return false
    }

    private val creadas = ArrayList<String>()
    private var respondidas = 0
    private var vigilando: PackageInstaller? = null

    /**
     * Robolectric ends a committed session at once but sends its status without EXTRA_STATUS; the
     * device installs the package and answers with the status, which is done here.
     */
    private fun completarSesiones() {
        val pi = app.packageManager.packageInstaller
        if (vigilando !== pi) {
            vigilando = pi; creadas.clear(); respondidas = 0
            pi.registerSessionCallback(object : PackageInstaller.SessionCallback() {
                override fun onCreated(id: Int) { pi.getSessionInfo(id)?.appPackageName?.let { creadas += it } }
                override fun onBadgingChanged(id: Int) = Unit
                override fun onActiveChanged(id: Int, active: Boolean) = Unit
                override fun onProgressChanged(id: Int, progress: Float) = Unit
                override fun onFinished(id: Int, success: Boolean) = Unit
            }, Handler(Looper.getMainLooper()))
        }
        val estados = shadowOf(app).broadcastIntents.filter { it.action?.startsWith("cl.renmetro.INSTALACION.") == true && !it.hasExtra(PackageInstaller.EXTRA_STATUS) }
        while (respondidas < estados.size && respondidas < creadas.size) {
            val paquete = creadas[respondidas]
            if (runCatching { app.packageManager.getPackageInfo(paquete, 0) }.isFailure) agregarApp(paquete, paquete.substringAfterLast('.').replaceFirstChar { it.uppercase() }, 2)
            app.sendBroadcast(Intent(estados[respondidas]).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, paquete))
            respondidas++
        }
    }

    /** The texts on the Compose screen, in order. */
    fun textos(raiz: View): List<String> {
        val compose = buscar(raiz) ?: return emptyList()
        // Robolectric runs no view traversal here; drawing lays the screen out as the device's frame would.
        raiz.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        val r = ArrayList<String>()
        fun rec(n: SemanticsNode) {
            if (SemanticsProperties.Text in n.config) n.config[SemanticsProperties.Text].forEach { r += it.text }
            n.children.forEach(::rec)
        }
        rec(compose.semanticsOwner.rootSemanticsNode)
        return r
    }

    /** Presses the first control that shows [texto], as a click on the device would. */
    fun pulsar(raiz: View, texto: String) {
        textos(raiz)
        fun rec(n: SemanticsNode): SemanticsNode? =
            if (SemanticsActions.OnClick in n.config && SemanticsProperties.Text in n.config && n.config[SemanticsProperties.Text].any { texto in it.text }) n
            else n.children.firstNotNullOfOrNull(::rec)
        val nodo = rec(buscar(raiz)!!.semanticsOwner.rootSemanticsNode) ?: error("nada que pulse: $texto")
        nodo.config[SemanticsActions.OnClick].action?.invoke()
    }

    private fun buscar(v: View): RootForTest? = (v as? RootForTest)
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }
}
