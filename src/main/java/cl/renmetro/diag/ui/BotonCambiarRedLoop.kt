/*
 * Has no exit: it ends only when an exception escapes the loop.
 */
package cl.renmetro.diag.ui

import i1.a_2
import i1.h_2
import x0.o_2

/** Bucle del botón "Cambiar red": espera sin fin el siguiente evento del scope y, cada vez que
 *  llega uno de tipo 4, pide el foco para fr. */
internal suspend fun botonCambiarRedLoop(scope: a_2, fr: o_2) {
    while (true) {
        val estado = a_2.r(scope)
        // A value that is not an h_2 fails the cast and ends the loop.
        if ((estado as h_2).b == 4) {
            // Focus failures go to m2.a_2.v, so the loop keeps running.
            try { o_2.b(fr) } catch (e: Throwable) { m2.a_2.v(e) }
        }
    }
}
