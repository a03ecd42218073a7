package cl.renmetro.diag.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Una app vista desde el launcher propio:
 *   - paquete: nombre del paquete.
 *   - nombre: nombre visible.
 *   - imagen: imagen a mostrar, si hay.
 *   - esBanner: la imagen es un banner.
 *   - instalada: la app está instalada.
 *   - color: color de acento.
 */
data class AppLauncher(
    val paquete: String,
    val nombre: String,
    val imagen: ImageBitmap?,
    val esBanner: Boolean,
    val instalada: Boolean,
    val color: Color,
)
