/*
 * Has no exit: it ends only when an exception escapes the loop.
 */
package cl.renmetro.diag.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Bucle del botón "Cambiar red": espera sin fin el siguiente evento del scope y, cada vez que
 *  el puntero entra (Enter), pide el foco para fr. */
internal suspend fun AwaitPointerEventScope.botonCambiarRedLoop(fr: FocusRequester) {
    while (true) {
        val evento = awaitPointerEvent()
        if (evento.type == PointerEventType.Enter) {
            // Focus failures are ignored, so the loop keeps running.
            try { fr.requestFocus() } catch (_: Throwable) { }
        }
    }
}
