package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.Plantillas
import com.belleno.escritorio.cartostudio.composicion.RevisionDelMapa
import com.belleno.escritorio.cartostudio.composicion.Sugerencia
import com.belleno.escritorio.cartostudio.composicion.Sugerencias
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import java.util.concurrent.ExecutionException
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.SwingWorker

/** El módulo de CartoStudio: arma el mapa a partir de las capas de la biblioteca. */
class ModuloCartoStudio(override val id: String, val estudio: Estudio) : Modulo {

    internal var raiz: JComponent? = null

    internal lateinit var biblioteca: PanelBiblioteca

    fun crearAutomatico() {
        val c = estudio.composicion
        // Sin capas en el mapa se toman las vigentes del proyecto, del primer sitio.
        val capas = c.capas.map { it.capaId }.ifEmpty {
            val delProyecto = Automatizacion.vigentes(
                Biblioteca.capas().filter { Proyectos.seVe(Proyectos.ref("capa", it.id)) }
            )
            val sitios = ComposicionAutomatica.sitios(delProyecto)
            if (sitios.size > 1) {
                informar(
                    Idiomas.conValores(
                        "Las capas son de %s sitios distintos: el mapa se hizo con «%s». Para otro sitio, abre su proyecto o agrega sus capas.",
                        sitios.size, ComposicionAutomatica.nombreDeSitio(sitios.first())
                    )
                )
            }
            // Only the first site's layers are used, as the message above tells the user.
            sitios.first().map { it.id }
        }
        if (capas.isEmpty()) {
            JOptionPane.showMessageDialog(
                raiz,
                Idiomas.t("Todavía no hay capas. Recíbelas del teléfono o importa un archivo desde la pestaña Biblioteca."),
                Idiomas.t("Crear mapa automáticamente"), JOptionPane.INFORMATION_MESSAGE
            )
            return
        }
        val plantilla = Plantillas.de(
            c.plantilla.substringBefore("|").takeIf { it.isNotBlank() } ?: sugerirPlantilla(capas)
        )
        // A map that already has layers and elements keeps its content and only gets the template
        // reapplied. crear runs here only for its analysis, and its composition is discarded.
        val (nueva, analisis) = if (c.capas.isNotEmpty() && c.elementos.isNotEmpty()) {
            ComposicionAutomatica.reaplicar(c, plantilla) to
                ComposicionAutomatica.crear(ComposicionAutomatica.Pedido(capas, plantilla)).second
        } else {
            ComposicionAutomatica.crear(
                ComposicionAutomatica.Pedido(
                    capas, plantilla,
                    variables = c.variables,
                    nombre = c.nombre.takeIf { it != Idiomas.t("Mapa sin título") } ?: ""
                )
            )
        }
        val (mejorada, aplicadas) = Sugerencias.aplicarAutomaticas(nueva)
        val revisada = RevisionDelMapa.arreglar(mejorada)
        // Keeps the open map's id, so the result replaces it, and the id check in alLlegarCapas
        // still matches.
        estudio.cambiar(revisada.copy(id = c.id))
        mapaGenerado(analisis, aplicadas)
    }

    private fun sugerirPlantilla(capas: List<String>): String =
        ComposicionAutomatica.plantillaSugerida(capas.mapNotNull { Biblioteca.capa(it) })

    private fun revisarElMapa() {
        DialogosDeDiseno.revisarYMejorar(raiz!!, estudio) { informar(it) }
    }

    private fun mapaRapido() {
        DialogosDeMapa.mapaRapido(raiz!!, estudio.composicion) { c0, analisis ->
            val (c, aplicadas) = Sugerencias.aplicarAutomaticas(c0)
            estudio.cambiar(RevisionDelMapa.arreglar(c).copy(id = estudio.composicion.id))
            mapaGenerado(analisis, aplicadas)
        }
    }

    private fun mapaGenerado(a: ComposicionAutomatica.Analisis, aplicadas: List<Sugerencia> = emptyList()) {
        informar(Idiomas.t("Mapa generado:") + " " + a.lineas().joinToString(" · "))
        // Deferred to the event queue, so the remaining suggestions are counted on the composition
        // after cambiar.
        SwingUtilities.invokeLater {
            val quedan = Sugerencias.para(estudio.composicion).size
            val texto = StringBuilder(
                Idiomas.t("Mapa generado.") + "\n\n" + a.lineas().joinToString("\n") { "• $it" }
            )
            if (aplicadas.isNotEmpty()) {
                texto.append(
                    "\n\n" + Idiomas.t("Mejorado solo:") + "\n" + aplicadas.joinToString("\n") { "• ${it.titulo}" }
                )
            }
            if (quedan > 0) {
                texto.append("\n\n" + Idiomas.conValores("Hay %s sugerencia(s) más en Revisar y mejorar.", quedan))
            }
            val opciones = if (quedan > 0) {
                arrayOf(Idiomas.t("Personalizar"), Idiomas.t("Exportar"), Idiomas.t("Revisar y mejorar"))
            } else {
                arrayOf(Idiomas.t("Personalizar"), Idiomas.t("Exportar"))
            }
            val r = JOptionPane.showOptionDialog(
                raiz, texto.toString(), Idiomas.t("Mapa generado"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opciones, opciones[0]
            )
            // Indexes follow the order of opciones. Closing the dialog gives -1, and
            // "Personalizar" (0) takes no further action here.
            when (r) {
                1 -> DialogosDeMapa.exportar(raiz!!, estudio) { informar(it) }
                2 -> revisarElMapa()
                else -> {}
            }
        }
    }

    internal fun ponerEnElMapa(h: AutomatizacionDelProyecto.Hecho) {
        val c = AutomatizacionDelProyecto.enElMapa(estudio.composicion, h.guardado, h.resultado.datos)
        // cambiar is only called when enElMapa returned a different instance.
        if (c !== estudio.composicion) estudio.cambiar(c)
        biblioteca.refrescar()
    }

    internal fun alLlegarCapas() {
        val id = Proyectos.activo()?.id
        if (!AutomatizacionDelProyecto.automatico(id)) return
        informar(Idiomas.t("Aplicando el criterio del proyecto a lo que llegó"))
        // Captured before the background work so done() can tell whether another map was opened
        // meanwhile.
        val abierto = estudio.composicion.id
        object : SwingWorker<AutomatizacionDelProyecto.Hecho?, Unit>() {
            override fun doInBackground(): AutomatizacionDelProyecto.Hecho? =
                AutomatizacionDelProyecto.aplicar(id)

            override fun done() {
                try {
                    val h = get()

                    // Si mientras tanto se abrió otro mapa, ya no procede.
                    if (h != null && estudio.composicion.id == abierto) ponerEnElMapa(h)
                } catch (e: ExecutionException) {
                    informar(
                        Idiomas.t("No pude armar la librería del proyecto") + ". " + (e.cause?.message ?: "")
                    )
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag that get() cleared.
                    Thread.currentThread().interrupt()
                }
            }
        }.execute()
    }

    internal fun ofrecerAgregar(ids: List<String>) {
        if (ids.isEmpty()) return
        if (estudio.composicion.elementos.isEmpty()) {
            val (c0, a) = ComposicionAutomatica.crear(
                ComposicionAutomatica.Pedido(ids, Plantillas.de(sugerirPlantilla(ids)))
            )
            val (c, aplicadas) = Sugerencias.aplicarAutomaticas(c0)
            estudio.cambiar(RevisionDelMapa.arreglar(c).copy(id = estudio.composicion.id))
            mapaGenerado(a, aplicadas)
        } else {
            agregarCapas(ids)
        }
    }

    internal fun agregarCapas(ids: List<String>) {
        if (ids.isEmpty()) return
        val c = estudio.composicion
        // Duplicates are dropped before indexing, but an id missing from the library still uses up
        // an index, so symbology slots can skip numbers. With 3 layers already on the map and two
        // new ids, the slots are 3 and 4.
        val nuevas = ids.filter { id -> c.capas.none { it.capaId == id } }
            .mapIndexedNotNull { i, id ->
                Biblioteca.capa(id)?.let { capa ->
                    CapaEnMapa(
                        id,
                        simbologia = Simbologia.propuestaPara(capa, c.capas.size + i),
                        etiquetas = ComposicionAutomatica.etiquetasPropuestas(capa)
                    )
                }
            }
        // Returns before the empty-map check: if every id is already on the map or missing from
        // the library, nothing happens even when the map has no elements.
        if (nuevas.isEmpty()) return
        // A map without elements gets built in full from all the ids. This cannot loop, because
        // ofrecerAgregar only calls back here when elements are not empty.
        if (c.elementos.isEmpty()) {
            ofrecerAgregar(ids)
            return
        }
        // The new layers go before the existing ones in the list.
        estudio.cambiar(c.copy(capas = nuevas + c.capas))
        informar(Idiomas.conValores("Añadidas al mapa: %s", nuevas.joinToString(", ") { it.capaId }))
    }
}
