/*
 * The launcher's activity: sets up the core, starts ServicioNucleo, records the remote's keys for
 * ActividadControl, follows the kiosk mode and shows the launcher screen. MENU opens the
 * maintenance menu, whose keys (up/down/OK/BACK) are handled here before Compose sees them.
 */
package cl.renmetro.diag.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import cl.renmetro.nucleo.Nucleo
import cl.renmetro.nucleo.admin.Kiosko
import cl.renmetro.nucleo.base.ActividadControl
import cl.renmetro.nucleo.comandos.ServicioNucleo
import kotlinx.coroutines.launch

/**
 * Holds the Compose state that PantallaLauncher reads and writes, and turns remote keys into
 * changes of that state before Compose sees them.
 */
class MainActivity : ComponentActivity() {

    /**
     * Stays null until the first load finishes; until then PantallaLauncher draws no grid.
     */
    internal val apps = mutableStateOf<List<AppLauncher>?>(null)
    /** Grows on each HOME press, which brings focus back to the first app. */
    internal val inicio = mutableIntStateOf(0)
    /**
     * While true, dispatchKeyEvent takes every key for the maintenance menu.
     */
    internal val menuAbierto = mutableStateOf(false)
    /**
     * Index into OPCIONES_MENU, kept between 0 and its last index.
     */
    internal val menuSeleccion = mutableIntStateOf(0)
    /**
     * Shows the events screen over the grid; HOME, BACK and the "Salir" entry clear it.
     */
    internal val enEventos = mutableStateOf(false)
    /** Set by the screen: runs a menu entry. */
    internal var alElegir: (String) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the service starts and before the kiosk collector calls
        // Nucleo.esDeviceOwner, which reads Nucleo.app.
        Nucleo.iniciar(this)
        startService(Intent(this, ServicioNucleo::class.java))
        // The collector runs for the activity's lifecycle and applies each kiosk change. Any
        // exception from the lock-task calls is dropped so that later changes are still applied.
        lifecycleScope.launch {
            Kiosko.activo.collect { activo ->
                runCatching {
                    if (activo) {
                        // Only a device owner can allow its own package for lock task; without
                        // that role startLockTask is still called.
                        if (Nucleo.esDeviceOwner()) getSystemService(DevicePolicyManager::class.java)!!
                            .setLockTaskPackages(ComponentName(this@MainActivity, "android.app.admin.DeviceAdminReceiver"), arrayOf(packageName))
                        startLockTask()
                    } else stopLockTask()
                }
            }
        }
        setContent { PantallaLauncher(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A HOME press while the activity already runs arrives here. Bumping inicio restarts the
        // focus effect keyed on it in PantallaLauncher, and the events screen closes.
        if (intent.hasCategory(Intent.CATEGORY_HOME)) { inicio.intValue++; enEventos.value = false }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key press is reported, including those the menu or BACK handling consumes below.
        if (event.action == KeyEvent.ACTION_DOWN) ActividadControl.tecla()
        if (menuAbierto.value) {
            // The open menu consumes key-up events too; only key-down acts.
            if (event.action != KeyEvent.ACTION_DOWN) return true
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> menuSeleccion.intValue = (menuSeleccion.intValue - 1).coerceAtLeast(0)
                // With five entries, DOWN on index 4 stays at 4, and UP on 0 stays at 0.
                KeyEvent.KEYCODE_DPAD_DOWN -> menuSeleccion.intValue = (menuSeleccion.intValue + 1).coerceAtMost(OPCIONES_MENU.lastIndex)
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // The menu closes before the entry runs, so an action that opens a screen
                    // starts with the menu gone.
                    menuAbierto.value = false
                    alElegir(OPCIONES_MENU[menuSeleccion.intValue])
                }
                KeyEvent.KEYCODE_BACK -> menuAbierto.value = false
            }
            // Keys the menu does not use are still consumed.
            return true
        }
        if (event.keyCode == KeyEvent.KEYCODE_MENU) {
            // Each opening starts on the first entry; the key-up of MENU is consumed as well.
            if (event.action == KeyEvent.ACTION_DOWN) { menuSeleccion.intValue = 0; menuAbierto.value = true }
            return true
        }
        if (enEventos.value && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK acts on key-up, and its key-down is consumed too, so the activity's own back
            // handling never runs here.
            if (event.action == KeyEvent.ACTION_UP) enEventos.value = false
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /**
         * alElegir in PantallaLauncher matches these exact strings. A changed text must change
         * there too, and the list order is the menu order.
         */
        internal val OPCIONES_MENU = listOf("Revisar actualización", "Eventos", "Ajustes", "Cambiar red", "Salir")
    }
}
