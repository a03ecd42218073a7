package cl.renmetro.nucleo.base

import android.os.SystemClock

/** When the remote was last used; MainActivity records each key press. */
object ActividadControl {
    @Volatile private var ultimaTeclaMs: Long? = null

    fun tecla() { ultimaTeclaMs = SystemClock.elapsedRealtime() }

    /** True when no key came for [ms] (or none at all). */
    fun enReposo(ms: Long): Boolean {
        val u = ultimaTeclaMs ?: return true
        return SystemClock.elapsedRealtime() - u >= ms
    }
}
