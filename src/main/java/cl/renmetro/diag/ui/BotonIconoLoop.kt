/*
 * Never returns, because the loop has no exit; only an escaping exception ends it.
 */
package cl.renmetro.diag.ui

import i1.a_2
import i1.h_2
import x0.o_2

/** Bucle del botón de cada ícono del Home: espera sin fin el siguiente evento del scope y,
 *  cada vez que llega uno de tipo 4, pide el foco para fr. */
internal suspend fun botonIconoLoop(scope: a_2, fr: o_2) {
    while (true) {
        val estado = a_2.r(scope)
        if ((estado as h_2).b == 4) {
            try { o_2.b(fr) } catch (e: Throwable) { m2.a_2.v(e) }
        }
    }
}
