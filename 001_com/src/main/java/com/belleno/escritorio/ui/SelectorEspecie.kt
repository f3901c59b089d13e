package com.belleno.escritorio.ui

import com.belleno.escritorio.cartostudio.ui.Iconos
import com.talbetec.data.CommercialSpeciesCatalog
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * Selector de especie reutilizable: el campo de texto, y junto a él un botón
 * de lupa que abre el buscador del catálogo de especies, para que no haga
 * falta conocer el código. Al elegir una especie se mete su código en el
 * campo y salta "alCambiar". Al confirmar o dejar el campo se normaliza lo
 * escrito: si el catálogo completo da una sola coincidencia, se sustituye
 * por su código.
 */
class SelectorEspecie(
    private val alCambiar: (String) -> Unit = {},
) : JPanel(BorderLayout(4, 0)) {

    private val campo = JTextField()
    private val boton = Boton().apply { icon = Iconos.herramienta("lupa", 16) }

    init {
        background = Tema.PANEL
        campo.toolTipText = Idiomas.t(
            "Escribe el código o el nombre, o pulsa el botón para buscar en el catálogo",
        )
        boton.toolTipText = Idiomas.t("Buscar en el catálogo de especies")
        boton.preferredSize = Dimension(34, 28)
        boton.addActionListener {
            // Cancelling the dialog gives null, so the field and alCambiar stay untouched. The
            // dialog starts from the trimmed text.
            val elegida = DialogoEspecies.elegir(this, campo.text.trim())?.code ?: return@addActionListener
            fijar(elegida)
        }
        campo.addActionListener { normalizar() }
        campo.addFocusListener(object : FocusAdapter() {
            // Enter and then leaving the field both normalise, so alCambiar can fire twice for one
            // edit.
            override fun focusLost(e: FocusEvent) = normalizar()
        })
        add(campo, BorderLayout.CENTER)
        add(boton, BorderLayout.EAST)
    }

    /** Código escrito en el campo, sin espacios en los extremos. */
    var codigo: String
        get() = campo.text.trim()
        set(v) {
            // Unlike fijar, this does not call alCambiar, so values loaded from code are not
            // echoed back as user changes.
            campo.text = v
            actualizarPista()
        }

    private fun fijar(nuevo: String) {
        campo.text = nuevo
        actualizarPista()
        alCambiar(nuevo)
    }

    /** Normaliza lo que haya en el campo a un código del catálogo, cuando es inequívoco. */
    private fun normalizar() {
        val texto = campo.text.trim()
        // Empty text still reports "" so callers can clear the species.
        if (texto.isEmpty()) {
            actualizarPista()
            alCambiar("")
            return
        }
        // An exact code is kept first, so a full-catalogue search can never replace it with
        // another species.
        if (CommercialSpeciesCatalog.detailOf(texto) != null) {
            actualizarPista()
            alCambiar(texto)  // ya es un código exacto del catálogo
            return
        }
        // Until the catalogue is loaded, the text is passed on as typed.
        if (CommercialSpeciesCatalog.estaCargado) {
            val coincidencias = CommercialSpeciesCatalog.buscarCatalogoCompleto(texto)
            if (coincidencias.size == 1) {  // sólo sustituimos si es inequívoco
                // fijar already calls alCambiar, so returning here avoids a second call.
                fijar(coincidencias.first().first)
                return
            }
            // varias o ninguna: el texto libre se conserva
        }
        actualizarPista()
        alCambiar(texto)
    }

    /** Pista con el nombre científico de la especie que el código describe, si se conoce. */
    private fun actualizarPista() {
        val detalle = CommercialSpeciesCatalog.detailOf(campo.text.trim())
        campo.toolTipText = if (detalle != null) {
            "${detalle.scientificName}${detalle.commonNames.firstOrNull()?.let { " ($it)" } ?: ""}" +
                " - ${detalle.family}"
        } else {
            Idiomas.t("Especie fuera del catálogo. Pulsa el botón para buscarla.")
        }
        campo.foreground = when {
            detalle != null -> Tema.TINTA
            // Blank text is not shown as a warning, even though it has no catalogue entry.
            campo.text.isBlank() -> Tema.TINTA
            else -> Tema.AVISO  // escrita a mano y sin correspondencia en el catálogo
        }
    }
}
