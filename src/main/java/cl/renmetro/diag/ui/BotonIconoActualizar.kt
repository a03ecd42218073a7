package cl.renmetro.diag.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Dibujo del ícono de actualizar que recibe BotonIcono.
internal val BotonIconoActualizar: DrawScope.(Color) -> Unit = { color -> iconoActualizar(color) }
