/*
 * Turns a per-unit content-type function into one that takes an index.
 */
package cl.renmetro.diag.ui

internal class TipoItem(private val contentType: (AppLauncher) -> Any, private val items: List<AppLauncher>) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
