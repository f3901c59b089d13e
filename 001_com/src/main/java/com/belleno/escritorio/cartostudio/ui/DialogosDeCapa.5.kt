package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.etiquetas.EstiloDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.render.DibujanteDeMapa
import com.belleno.escritorio.cartostudio.render.aHex
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeLinea
import com.belleno.escritorio.cartostudio.simbologia.EstiloDePoligono
import com.belleno.escritorio.cartostudio.simbologia.EstiloDePunto
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import java.awt.Color
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.RenderingHints
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.BorderFactory
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import kotlin.jvm.internal.Ref

object DialogosDeCapa {

    // ── Propiedades de una capa de la biblioteca ─────────────────────

    /**
     * Solo lo que uno puede saber de la capa en sí —nombre, descripción,
     * tipo— y de dónde vino.
     */
    fun propiedades(padre: Component, capaId: String, informar: (String) -> Unit) {
        // An unknown id closes without any dialog or message.
        val capa = Biblioteca.capa(capaId) ?: return

        val f = Formulario()
        val nombre = JTextField(capa.nombre)
        val descripcion = JTextField(capa.descripcion)
        val tipo = JComboBox(TipoDeCapa.entries.toTypedArray()).apply {
            selectedItem = capa.tipo
            renderer = nombres { it.nombre }
        }

        f.titulo("Capa")
        f.campo("Nombre", nombre, "El nombre en la biblioteca y, si no se cambia en el mapa, en la leyenda", 2)
        f.campo("Descripción", descripcion, "Una nota sobre la capa", 2)
        f.campo("Tipo", tipo, "Decide el icono de la lista y el estilo que se propone", 2)

        f.titulo("Origen")
        // When the CRS description is blank, the raw source CRS is shown instead.
        f.nota("${Idiomas.t(capa.origen.nombre)} · ${capa.crsDescripcion.ifBlank { capa.crsDeOrigen }}")
        f.nota(
            Idiomas.conValores(
                "%s elementos. Se guardan en WGS 84 (longitud y latitud), como en el teléfono; el mapa los dibuja en su sistema sin cambiarlos.",
                capa.numeroDeElementos,
            ),
        )
        // Metadata keys starting with "__" are hidden from this list.
        capa.metadatos.filterKeys { !it.startsWith("__") }.forEach { (k, v) ->
            f.nota("${Idiomas.t(k)}: $v")
        }

        val campos = CapaCarto.camposDeLaCapa(capa.elementos)
        if (campos.isNotEmpty()) {
            f.titulo("Campos")
            f.nota(campos.joinToString(", "))
        }

        if (capa.origen.vieneDelTelefono) {
            f.titulo("Sincronización con el teléfono")
            val estado = capa.estado()
            f.nota(Idiomas.t(estado.nombre) + ". " + Idiomas.t(estado.explicacion), Iconos.colorDe(estado))
            // A value of 0 means nothing has been received yet, so the date line is left out.
            if (capa.sincronia.recibidaMs > 0) {
                f.nota(
                    Idiomas.t("Última recepción:") + " " +
                        SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(capa.sincronia.recibidaMs))
                )
            }
        }

        // Cancelling stops here, so nothing is saved and informar is never called.
        if (!VentanaHerramienta.abrir(
                padre,
                Idiomas.t("Propiedades de la capa"),
                Idiomas.t("Lo que se sabe de la capa y de dónde vino."),
                f.conDesplazamiento(),
                largo = 640,
                alto = 520,
            )
        ) return

        // A blank name keeps the previous name, but a blank description does replace the old one.
        Biblioteca.guardar(
            capa.copy(
                nombre = nombre.text.trim().ifBlank { capa.nombre },
                descripcion = descripcion.text.trim(),
                tipo = tipo.selectedItem as TipoDeCapa,
            )
        )
        informar(Idiomas.t("Capa guardada."))
    }

    /**
     * Se ofrecen las capas de la biblioteca que todavía no están en el mapa:
     * una capa ya añadida no se añade dos veces.
     */
    fun elegirCapas(padre: Component, yaEnElMapa: Set<String>): List<String> {
        // Layers are matched by id, so a renamed layer that is already on the map is still left
        // out.
        val disponibles = Biblioteca.capas().filter { it.id !in yaEnElMapa }
        if (disponibles.isEmpty()) {
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.t("Todas las capas de la biblioteca ya están en este mapa."),
                Idiomas.t("Añadir capas"),
                JOptionPane.INFORMATION_MESSAGE,
            )
            return emptyList()
        }
        val lista = ListaDeCapas(disponibles, emptySet())
        val ok = VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Añadir capas al mapa"),
            Idiomas.t("Marca las capas de la biblioteca que quieres en este mapa."),
            JScrollPane(lista),
            largo = 520,
            alto = 440,
            botonPrincipal = "Añadir",
        )
        // Cancelling returns an empty list, the same as choosing nothing.
        return if (ok) lista.elegidas() else emptyList()
    }

    // ── Ayudas ────────────────────────────────────────────────────────

    /** El color en hexadecimal. */
    private fun hex(c: Color): String = aHex(c)

    @Suppress("UNUSED_PARAMETER")
    private fun sinUso(
        capaEnMapa: CapaEnMapa,
        configuracion: ConfiguracionDeEtiquetas,
        estiloDeEtiqueta: EstiloDeEtiqueta,
        estiloDePunto: EstiloDePunto,
        estiloDeLinea: EstiloDeLinea,
        estiloDePoligono: EstiloDePoligono,
        dibujante: DibujanteDeMapa,
        selectorDeArchivos: JFileChooser,
        modeloDeSeleccion: ListSelectionModel,
        pistas: RenderingHints,
        bordes: BorderFactory,
    ) = Unit

    // ── Las etiquetas ─────────────────────────────────────────────────

    /**
     * Lee la expresión y muestra cómo queda con los primeros elementos de la capa,
     * avisando de los campos que la capa no tiene.
     */
    private fun actualizarPrevia(expresion: JTextField, previa: JTextArea, capa: CapaCarto, campos: List<String>) {
        runCatching { Expresion.leer(expresion.text) }
            .onFailure {
                previa.text = Idiomas.t("La expresión tiene un error:") + " " + (it.message ?: "")
                // The success branch sets the colour back to Tema.TINTA, because an earlier parse
                // error leaves this colour on the preview.
                previa.foreground = Tema.ERROR
            }
            .onSuccess { ex ->
                previa.foreground = Tema.TINTA
                // Both sides are passed through Expresion.normal, so a field matches whenever the
                // normalised forms are equal.
                val desconocidos = ex.campos.filter { c ->
                    campos.none { Expresion.normal(it) == Expresion.normal(c) }
                }
                // The preview evaluates at most the first six elements.
                val muestras = capa.elementos.take(6).map { f ->
                    val norm = CapaCarto.camposDe(f).entries.associate { Expresion.normal(it.key) to it.value }
                    // If one element fails to evaluate it yields "", and that shows as "—" without
                    // stopping the other samples.
                    runCatching {
                        ex.evaluar(object : Expresion.Contexto {
                            override fun campo(nombre: String): String? = norm[nombre]

                            // Any special name not listed falls back to the element's tipo.
                            override fun especial(nombre: String): String = when (nombre) {
                                "descripcion" -> f.descripcion
                                "nombre" -> f.nombre
                                "id" -> f.id
                                "capa" -> capa.nombre
                                else -> f.tipo
                            }

                            override fun geometrica(funcion: String): Double? {
                                // Geometry that cannot be read turns every geometric function into
                                // null.
                                val g = Geometria.deGeoJson(f.geometryJson) ?: return null
                                // area_m2 is derived from hectares, so 1.5 ha gives 15000 m².
                                // GeoJSON stores longitude first, which is why lon reads centroid
                                // x and lat reads centroid y.
                                return when (funcion) {
                                    "area_ha" -> MedidasGeodesicas.areaHa(g)
                                    "area_m2" -> MedidasGeodesicas.areaHa(g) * 10000
                                    "longitud_m" -> MedidasGeodesicas.perimetroM(g)
                                    "lat" -> g.centroid.y
                                    "lon" -> g.centroid.x
                                    "perimetro_m" -> MedidasGeodesicas.perimetroM(g)
                                    else -> null
                                }
                            }
                        })
                    }.getOrDefault("")
                }
                // The unknown-fields warning goes on its own line, above the samples.
                previa.text = (
                    if (desconocidos.isNotEmpty()) {
                        Idiomas.t("Campos que la capa no tiene:") + " " + desconocidos.joinToString(", ") + "\n"
                    } else {
                        ""
                    }
                    ) + muestras.joinToString("\n") { it.ifBlank { "—" } }
            }
    }

    /** Añade al editor de estilo un rótulo y su control; caben dos pares por fila. */
    private fun campo(
        gc: GridBagConstraints,
        fila: Ref.IntRef,
        editorEstilo: JPanel,
        rotulo: String,
        componente: JComponent,
    ) {
        // Two label and control pairs share each row. Counter 0 uses columns 0 and 1 of row 0,
        // counter 1 uses columns 2 and 3 of row 0, and counter 2 starts row 1.
        gc.gridx = fila.element % 2 * 2
        gc.gridy = fila.element / 2
        // The label gets weight 0 and the control weight 1, so any extra width goes to the
        // controls.
        gc.weightx = 0.0
        editorEstilo.add(Etiqueta(rotulo), gc)
        gc.gridx = fila.element % 2 * 2 + 1
        gc.weightx = 1.0
        editorEstilo.add(componente, gc)
        // The counter moves forward on the shared IntRef, so the next call places its pair in the
        // next slot.
        fila.element++
    }
}
