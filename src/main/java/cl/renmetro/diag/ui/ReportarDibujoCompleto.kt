/*
 * Reports full drawing once, after the list has loaded and one more frame has passed.
 */
package cl.renmetro.diag.ui

import androidx.compose.runtime.withFrameNanos

// Avisa una sola vez a Android que la primera pantalla ya quedó dibujada,
// esperando antes al siguiente cuadro.
internal suspend fun reportarDibujoCompleto(lista: List<AppLauncher>?, actividad: MainActivity) {
    if (lista == null || dibujadoInformado) return
    // The flag is set before suspending, so overlapping calls return early.
    dibujadoInformado = true
    withFrameNanos { }
    runCatching { actividad.reportFullyDrawn() }
}
