package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Tema
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.data.CommercialSpeciesCatalog
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel

/** Barra de botones que envuelve. */
internal fun barra(vararg botones: JButton): JPanel = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
    background = Tema.PANEL
    border = Tema.separadorInferior()
    botones.forEach(::add)
}

fun botonAhusamiento(texto: String, ayuda: String, accion: () -> Unit): Boton =
    Boton(texto).apply { toolTipText = ayuda; addActionListener { accion() } }

/** Nombre con el que se ve una especie: el científico del catálogo comercial si se conoce. */
internal fun nombreDeEspecie(arbol: ArbolSeccionado): String {
    // Blank codes get a fixed label and never reach the catalog lookup.
    if (arbol.especie.isBlank()) return "sin especie"
    // Falls back to the stored species code when the catalog returns nothing, so an unlisted
    // species still shows a name.
    return CommercialSpeciesCatalog.detailOf(arbol.especie)?.scientificName ?: arbol.especie
}
