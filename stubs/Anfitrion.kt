/*
 * Stand-in for the Android device that hosts the launcher, on top of Robolectric: registers apps
 * in its package manager, runs the service that the activity started, completes the package
 * installer's sessions and uninstalls the way the device would (the committed APK ends installed,
 * with the versionCode that its placeholder text names; an uninstalled app is gone) and reads what
 * the Compose screen shows.
 */
package cl.renmetro.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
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
import java.io.File
import java.util.concurrent.TimeUnit

object Anfitrion {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Installs [paquete] with a launcher activity, as the device's package manager would. */
    fun agregarApp(paquete: String, nombre: String, versionCode: Long = 1, apk: File? = null) {
        val pm = shadowOf(app.packageManager)
        val ai = ApplicationInfo().apply { packageName = paquete; name = nombre; nonLocalizedLabel = nombre; flags = ApplicationInfo.FLAG_INSTALLED; sourceDir = apk?.path ?: app.packageCodePath }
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
    private val desinstalaciones = HashMap<String, IntentSender>()
    private var vigilando: PackageInstaller? = null

    /**
     * Robolectric ends a committed session at once but sends its status without EXTRA_STATUS, and
     * only records an uninstall; the device installs or removes the package and answers with the
     * status, which is done here.
     */
    private fun completarSesiones() {
        val pi = app.packageManager.packageInstaller
        if (vigilando !== pi) {
            vigilando = pi; creadas.clear(); respondidas = 0; desinstalaciones.clear()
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
            // The package gets the bytes that Instalador staged for the session (there until it is answered,
            // gone when the install was stopped).
            val subido = File(app.cacheDir, "$paquete.apk")
            if (subido.isFile) {
                val apk = File(app.getDir("instaladas", 0), "$paquete.apk").also { subido.copyTo(it, true) }
                val version = Regex("versionCode (\\d+)").find(apk.readText())?.groupValues?.get(1)?.toLong() ?: 1
                val nombre = runCatching { app.packageManager.getApplicationInfo(paquete, 0).loadLabel(app.packageManager).toString() }
                    .getOrElse { paquete.substringAfterLast('.').replaceFirstChar { it.uppercase() } }
                agregarApp(paquete, nombre, version, apk)
            }
            app.sendBroadcast(Intent(estados[respondidas]).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, paquete))
            respondidas++
        }
        for (paquete in app.packageManager.getInstalledPackages(0).map { it.packageName }) {
            val receptor = shadowOf(pi).getLastUninstalledStatusReceiver(paquete) ?: continue
            if (desinstalaciones.put(paquete, receptor) === receptor) continue
            shadowOf(app.packageManager).removePackage(paquete)
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$paquete")))
            receptor.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, paquete), null, null)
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
