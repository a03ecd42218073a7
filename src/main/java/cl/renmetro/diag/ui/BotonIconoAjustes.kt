package cl.renmetro.diag.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Dibujo del ícono de ajustes que recibe BotonIcono.
internal val BotonIconoAjustes: DrawScope.(Color) -> Unit = { color -> iconoAjustes(color) }
