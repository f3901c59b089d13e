package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import javax.swing.JComboBox
import javax.swing.JPanel

class PanelDePropiedades(
    private val estudio: Estudio,
    private val acciones: Acciones
) : JPanel() {

    /** Lo que al panel le hace falta que haga el resto del programa. */
    interface Acciones {
        /** Pide que se elija una imagen y devuelve la elegida, o null. */
        fun elegirImagen(actual: String): String?

        /** Pasa un aviso al usuario. */
        fun informar(texto: String)

        /** Abre la edición en la hoja del elemento indicado; por omisión no hace nada. */
        fun editarEnLaHoja(id: String) {}
    }

    /** Lo que tiene cualquier pieza: su nombre. */
    private fun comunes(f: Ficha, e: Elemento) {
        // Each handler reads the element again through actual; if it no longer exists, nothing
        // changes.
        f.texto("Nombre de la pieza", e.nombre) { v ->
            actual(e.id)?.let { cambiar(it.conBase(nombre = v), "nombre:${e.id}") }
        }
    }

    /** Dónde está, qué tamaño tiene y su estado, con botones para colocarla, duplicarla o eliminarla. */
    private fun posicion(f: Ficha, e: Elemento) {
        f.titulo("Posición y tamaño")
        f.numeros(
            listOf("X (mm)", "Y (mm)"), listOf(e.x, e.y),
        ) { i, v ->
            actual(e.id)?.let {
                // Only the edited coordinate is taken from the field; the other three values come
                // from the current element, not from the one the panel was built with.
                cambiar(
                    if (i == 0) it.enCaja(v, it.y, it.ancho, it.alto)
                    else it.enCaja(it.x, v, it.ancho, it.alto),
                    "pos:${e.id}",
                )
            }
        }
        // Sizes below 0.5 mm are ignored and the element keeps its size.
        f.numeros(
            listOf("Ancho (mm)", "Alto (mm)"), listOf(e.ancho, e.alto),
        ) { i, v ->
            if (v < .5) return@numeros
            actual(e.id)?.let {
                cambiar(
                    if (i == 0) it.enCaja(it.x, it.y, v, it.alto)
                    else it.enCaja(it.x, it.y, it.ancho, v),
                    "tam:${e.id}",
                )
            }
        }
        // The angle is wrapped into 0 to 360 even when negative: -90 becomes 270 and 450 becomes
        // 90.
        f.numero("Rotación (grados)", e.rotacion, 1) { v ->
            actual(e.id)?.let { cambiar(it.conBase(rotacion = ((v % 360) + 360) % 360), "rot:${e.id}") }
        }
        f.casilla(
            "Bloqueado", e.bloqueado,
            "Un elemento bloqueado no se mueve ni se borra por accidente",
        ) { v -> actual(e.id)?.let { cambiar(it.conBase(bloqueado = v), "blo:${e.id}") } }
        f.casilla("Visible", e.visible) { v ->
            actual(e.id)?.let { cambiar(it.conBase(visible = v), "vis:${e.id}") }
        }
        f.botones(
            "Centrar en la hoja" to {
                // Two separate alignments center the element horizontally and then vertically.
                estudio.alinear(Estudio.Alineacion.CENTRO_H)
                estudio.alinear(Estudio.Alineacion.CENTRO_V)
            },
            "Al frente" to { estudio.ordenar(true) },
            "Al fondo" to { estudio.ordenar(false) },
        )
        f.botones("Duplicar" to { estudio.duplicar() }, "Eliminar" to { estudio.borrarSeleccion() })
    }

    /** Las propiedades de un marco de mapa. */
    private fun marco(f: Ficha, e: Elemento.MarcoDeMapa) {
        f.titulo("Mapa")

        // El sistema de coordenadas.
        val sistemas = SistemaDeMapa.todas()
        f.combo(
            "Sistema de coordenadas",
            sistemas, SistemaDeMapa.de(e.sistema),
            { s: SistemaDeMapa -> s.descripcion }, false,
        ) { s ->
            val m = actual(e.id) as? Elemento.MarcoDeMapa ?: return@combo
            // Choosing the system already in use does nothing: no reprojection and no notice.
            if (s.codigo == m.sistema) return@combo
            // El lugar se conserva: se pasa por longitud y latitud y se proyecta
            // de nuevo. El mapa se redibuja, los datos no.
            val geo = SistemaDeMapa.de(m.sistema).desproyectar(m.centroX, m.centroY)
            val nuevo = s.proyectar(geo[0], geo[1])
            cambiar(
                m.copy(centroX = nuevo[0], centroY = nuevo[1], sistema = s.codigo),
                "sis:${e.id}",
            )
            acciones.informar(
                Idiomas.conValores("El mapa se dibuja ahora en %s. Los datos no cambian.", s.descripcion)
            )
        }

        // The current scale is appended and duplicates removed, so a scale outside the preset list
        // still shows. The box is editable, so any typed scale can be entered.
        val escalas = JComboBox(
            (Escalas.DEL_SELECTOR.map(Escalas::texto) + Escalas.texto(e.escala)).distinct().toTypedArray()
        ).apply {
            isEditable = true
            selectedItem = Escalas.texto(e.escala)
            addActionListener {
                // Text that Escalas.leer cannot read leaves the scale as it was.
                val v = Escalas.leer(selectedItem?.toString().orEmpty()) ?: return@addActionListener
                val m = actual(e.id) as? Elemento.MarcoDeMapa ?: return@addActionListener
                // Differences below 1e-6 are ignored, so selecting the scale already set records
                // no change.
                if (kotlin.math.abs(v - m.escala) > 1e-6) cambiar(m.copy(escala = v), "esc:${e.id}")
            }
        }
        f.componente(
            javax.swing.JPanel(java.awt.BorderLayout(0, 2)).apply {
                isOpaque = false
                add(Etiqueta("Escala"), java.awt.BorderLayout.NORTH); add(escalas, java.awt.BorderLayout.CENTER)
            }
        )
        f.botones(
            "Ajustar a las capas" to { ajustarALasCapas(e.id) },
            "Escala redonda" to {
                (actual(e.id) as? Elemento.MarcoDeMapa)?.let {
                    cambiar(it.copy(escala = Escalas.redondearHaciaArriba(it.escala)), "esc:${e.id}")
                }
            },
        )
        f.casilla("Conservar la escala al cambiar el tamaño", e.escalaFija) { v ->
            (actual(e.id) as? Elemento.MarcoDeMapa)?.let { cambiar(it.copy(escalaFija = v), "fija:${e.id}") }
        }
        cuadricula(f, e)

        val cl = estudio.composicion.capas
        // With no layers the whole section is left out.
        if (cl.isNotEmpty()) {
            f.titulo("Capas en este marco")
            f.nota("Un marco secundario puede enseñar solo algunas capas.")
            for (cm in cl) {
                // A layer is ticked when its id is absent from capasOcultas; unticking adds the id
                // and ticking removes it.
                f.casilla(cm.nombre(), e.capasOcultas.contains(cm.capaId) == false, compacta = false) { v ->
                    val mm = actual(e.id) as? Elemento.MarcoDeMapa ?: return@casilla
                    cambiar(
                        mm.copy(
                            capasOcultas = if (v) mm.capasOcultas - cm.capaId else mm.capasOcultas + cm.capaId
                        ), "ocultas:${e.id}",
                    )
                }
            }
        }
    }

}
