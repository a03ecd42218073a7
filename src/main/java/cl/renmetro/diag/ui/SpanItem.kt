/*
 * Adapts a per-unit span function into an index-based span callback, looking the unit up in the
 * list before asking for its span.
 */
package cl.renmetro.diag.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Qué celdas ocupa cada unidad en la rejilla. */
internal class SpanItem(private val span: (LazyGridItemSpanScope, AppLauncher) -> GridItemSpan, private val items: List<AppLauncher>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return spanEnPosicion(scope, index)
    }

    /** Span de la unidad en la posición dada. */
    fun spanEnPosicion(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The index must fall within items, or the lookup throws.
        return span(scope, items[index])
    }
}
