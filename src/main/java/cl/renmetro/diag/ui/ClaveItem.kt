/*
 * Turns a per-unit key function into one that takes an index.
 */
package cl.renmetro.diag.ui

internal class ClaveItem(private val key: (AppLauncher) -> Any, private val items: List<AppLauncher>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
