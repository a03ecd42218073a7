/*
 * Removes packages, hides or unhides them, fixes which activity answers HOME and reports which one
 * does. Removal waits for PackageInstaller's answer through Instalador.esperarResultado, so it
 * needs no device-owner role. Hiding and fixing the home activity check Nucleo.esDeviceOwner first
 * and go through DevicePolicyManager with this app's admin component. Every operation except
 * homeEfectivo returns a ResultadoAccion, with a message in Spanish.
 */
package cl.renmetro.nucleo.apps

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import cl.renmetro.nucleo.Nucleo

/** Removing, unhiding and fixing the home app; the last two need the device-owner role. */
object GestorApps {

    private fun admin() = ComponentName(Nucleo.app, "android.app.admin.DeviceAdminReceiver")
    private fun dpm() = Nucleo.app.getSystemService(DevicePolicyManager::class.java)!!

    suspend fun eliminar(paquete: String): ResultadoAccion {
        val r = Instalador.esperarResultado { Nucleo.app.packageManager.packageInstaller.uninstall(paquete, it) }
        return if (r.ok) ResultadoAccion(true, "$paquete eliminada") else r
    }

    fun ocultar(paquete: String, oculta: Boolean): ResultadoAccion {
        if (!Nucleo.esDeviceOwner()) return ResultadoAccion(false, "sin rol de dueño del equipo")
        val hecho = dpm().setApplicationHidden(admin(), paquete, oculta)
        return ResultadoAccion(hecho, if (hecho) "$paquete ${if (oculta) "oculta" else "visible"}" else "no se pudo cambiar la visibilidad")
    }

    fun fijarLauncher(paquete: String, actividad: String?): ResultadoAccion {
        if (!Nucleo.esDeviceOwner()) return ResultadoAccion(false, "sin rol de dueño del equipo")
        val componente = if (actividad != null) ComponentName(paquete, actividad)
        else Nucleo.app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(paquete), 0)
            .firstOrNull()?.activityInfo?.let { ComponentName(it.packageName, it.name) }
            ?: return ResultadoAccion(false, "$paquete no tiene actividad de inicio")
        val filtro = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        dpm().addPersistentPreferredActivity(admin(), filtro, componente)
        return ResultadoAccion(true, "launcher fijado: ${componente.flattenToShortString()}")
    }

    /** The package that answers HOME now. */
    fun homeEfectivo(): String? =
        Nucleo.app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
}
