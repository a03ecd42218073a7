/*
 * Runs an endless pointer loop that moves focus to a unit when the pointer hovers over it.
 */
package cl.renmetro.diag.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/** Pide el foco para la unidad cada vez que el puntero entra en ella. */
internal suspend fun AwaitPointerEventScope.vigilarFoco(fr: FocusRequester) {
    while (true) {
        val evento = awaitPointerEvent()
        if (evento.type == PointerEventType.Enter) {
            // A failed focus request is ignored so the loop keeps running.
            runCatching {
                fr.requestFocus()
            }
        }
    }
}
