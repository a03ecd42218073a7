package cl.renmetro.nucleo.admin

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** Follows the window in front, so the policy can postpone dialogs while another app is shown. */
class RenmetroAccesibilidad : AccessibilityService() {

    override fun onAccessibilityEvent(evento: AccessibilityEvent?) {
        if (evento?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val paquete = evento.packageName?.toString() ?: return
        paqueteAlFrente = paquete
        instaladorAlFrente = paquete.contains("packageinstaller")
    }

    override fun onInterrupt() = Unit

    companion object {
        @Volatile var paqueteAlFrente: String? = null
        @Volatile var instaladorAlFrente = false
    }
}
