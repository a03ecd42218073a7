package cl.renmetro.nucleo.apps

import android.content.Context
import android.content.pm.PackageManager
import cl.renmetro.nucleo.politica.AppMin

object InfoApps {
    /** The package that installed [paquete], or null. */
    fun instalador(pm: PackageManager, paquete: String): String? = try {
        pm.getInstallSourceInfo(paquete).installingPackageName
    } catch (_: Exception) {
        null
    }

    /** Installed packages, with hidden ones marked. */
    fun listarMin(contexto: Context): List<AppMin> =
        contexto.packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES).map {
            val instalada = (it.applicationInfo?.flags ?: 0) and android.content.pm.ApplicationInfo.FLAG_INSTALLED != 0
            AppMin(it.packageName, it.longVersionCode, oculta = it.applicationInfo != null && !instalada)
        }
}
