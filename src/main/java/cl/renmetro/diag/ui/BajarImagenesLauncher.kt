package cl.renmetro.diag.ui

// Descarga de las imágenes de las apps del lanzador.
internal suspend fun bajarImagenesLauncher(actividad: MainActivity) = bajarImagenes(actividad)
