/*
 * Never returns, because the loop has no exit; only an escaping exception ends it.
 */
package cl.renmetro.diag.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Bucle del botón de cada ícono del Home: espera sin fin el siguiente evento del scope y,
 *  cada vez que el puntero entra (Enter), pide el foco para fr. */
internal suspend fun AwaitPointerEventScope.botonIconoLoop(fr: FocusRequester) {
    while (true) {
        val evento = awaitPointerEvent()
        if (evento.type == PointerEventType.Enter) {
            try { fr.requestFocus() } catch (_: Throwable) { }
        }
    }
}
