package cl.renmetro.nucleo.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import cl.renmetro.nucleo.politica.AppMin

object InfoApps {
    /** The package that installed [paquete], or null. */
    fun instalador(pm: PackageManager, paquete: String): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(paquete).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(paquete)
    } catch (_: Exception) {
        null
    }

    /** Installed packages; a hidden one is listed only with MATCH_UNINSTALLED_PACKAGES, and is marked. */
    fun listarMin(contexto: Context): List<AppMin> {
        val visibles = contexto.packageManager.getInstalledPackages(0).map { it.packageName }.toSet()
        return contexto.packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES).filter {
            // An app removed with its data kept is listed too, without FLAG_INSTALLED: it is not installed.
            (it.applicationInfo?.flags ?: ApplicationInfo.FLAG_INSTALLED) and ApplicationInfo.FLAG_INSTALLED != 0
        }.map { AppMin(it.packageName, PackageInfoCompat.getLongVersionCode(it), oculta = it.packageName !in visibles) }
    }
}
