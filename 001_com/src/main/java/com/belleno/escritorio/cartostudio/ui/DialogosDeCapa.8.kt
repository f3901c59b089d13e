package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.simbologia.EfectoDePunto
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.MarcadorDeLinea
import com.belleno.escritorio.cartostudio.simbologia.PlacaDePunto
import com.belleno.escritorio.cartostudio.simbologia.Simbolos
import com.belleno.escritorio.cartostudio.simbologia.TipoDeLineaCarto
import com.belleno.escritorio.cartostudio.simbologia.TipoDeRelleno
import java.awt.Color
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.SwingUtilities

object DialogosDeCapa {

    /**
     * Panel que edita el estilo de una capa con los campos propios de su
     * clase de geometría (punto, línea o polígono).
     */
    class EditorDeEstilo(
        private val clase: Geometria.Clase,
        estilo: EstiloDeElemento,
    ) : JPanel() {

        /**
         * This is replaced with a new copy on every change, never edited in place.
         */
        private var estilo = estilo
        private val formulario = JPanel()
        private var fila = 0

        /**
         * The whole form is rebuilt from the current estilo, and the row counter starts again at
         * zero.
         */
        private fun rellenar() {
            formulario.removeAll()
            fila = 0
            // Initial values come from this snapshot, but every listener reads the current estilo,
            // because each change replaces it and the form is not rebuilt in between; using e in a
            // listener would undo earlier edits.
            val e = estilo
            when (clase) {
                Geometria.Clase.PUNTO -> {
                    val simbolos = JComboBox(Simbolos.todos().toTypedArray())
                    simbolos.maximumRowCount = 16
                    simbolos.renderer = RendererDeSimbolos()
                    // The selection is set before the listener is added, so filling the form does
                    // not call cambiar; the other combos follow the same order.
                    simbolos.selectedItem = Simbolos.de(e.punto.simbolo)
                    simbolos.addActionListener {
                        (simbolos.selectedItem as? Simbolos.Simbolo)?.let {
                            cambiar(estilo.copy(punto = estilo.punto.copy(simbolo = it.clave)))
                        }
                    }
                    campo("Símbolo", simbolos)
                    val placas = JComboBox(PlacaDePunto.entries.toTypedArray())
                    placas.renderer = nombres(NombreDePlaca)
                    placas.selectedItem = e.punto.placa
                    placas.addActionListener {
                        val pl = placas.selectedItem as PlacaDePunto
                        var punto = estilo.punto
                        // Only the step from no plate to a plate swaps the colours. Switching from
                        // one plate to another keeps them as they are. Example: a size of 2.0
                        // becomes 3.6, while 5.0 stays 5.0.
                        if (punto.placa == PlacaDePunto.NINGUNA
                            && pl != PlacaDePunto.NINGUNA) {
                            punto = punto.copy(
                                placa = pl,
                                // EL COLOR DEL DIBUJO PASA A SER EL COLOR DE LA PLACA...
                                colorPlaca = punto.color,
                                // ...Y EL DIBUJO PASA A BLANCO, CON UN TAMAÑO MÍNIMO DE 3,6 MM.
                                color = Color.WHITE,
                                tamanoMm = kotlin.math.max(punto.tamanoMm, 3.6),
                            )
                        } else if (pl == PlacaDePunto.NINGUNA
                            && punto.placa != pl) {
                            // Y al revés: al quitar la placa, el dibujo recupera
                            // el color que tenía la placa.
                            punto = punto.copy(placa = pl, color = punto.colorPlaca)
                        } else {
                            punto = punto.copy(placa = pl)
                        }
                        cambiar(estilo.copy(punto = punto))
                        // EL COLOR DE LA PLACA PASA A SER EDITABLE O DEJA DE
                        // SERLO, Y ESO SE VE RECONSTRUYENDO EL FORMULARIO.
                        SwingUtilities.invokeLater { rellenar() }
                    }
                    campo("Placa de fondo", placas)
                    // The plate colour only exists as a field while there is a plate, which is why
                    // changing the plate rebuilds the form.
                    if (e.punto.placa != PlacaDePunto.NINGUNA) {
                        campo("Color de la placa", botonColor("Color de la placa", e.punto.colorPlaca) {
                            cambiar(estilo.copy(punto = estilo.punto.copy(colorPlaca = it)))
                        })
                    }
                    val efectos = JComboBox(EfectoDePunto.entries.toTypedArray())
                    efectos.renderer = nombres(NombreDeEfecto)
                    efectos.selectedItem = e.punto.efecto
                    efectos.addActionListener {
                        cambiar(estilo.copy(punto = estilo.punto.copy(
                            efecto = efectos.selectedItem as EfectoDePunto)))
                    }
                    campo("Efecto", efectos)
                    // Sizes outside 0.3 to 40 mm are clamped, not rejected.
                    campo("Tamaño (mm)",
                        numero(e.punto.tamanoMm) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            tamanoMm = it.coerceIn(0.3, 40.0)))) })
                    // The label changes with the plate, because a plate turns this colour into the
                    // drawing colour.
                    campo(if (e.punto.placa == PlacaDePunto.NINGUNA) "Color" else "Color del dibujo",
                        botonColor("Color", e.punto.color) {
                        cambiar(estilo.copy(punto = estilo.punto.copy(color = it)))
                    })
                    campo("Borde", botonColor("Borde", e.punto.borde) {
                        cambiar(estilo.copy(punto = estilo.punto.copy(borde = it)))
                    })
                    campo("Grosor del borde (mm)",
                        numero(e.punto.grosorBordeMm) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            grosorBordeMm = it.coerceIn(0.0, 3.0)))) })
                    campo("Giro (grados)",
                        numero(e.punto.rotacion) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            rotacion = it))) })
                    // Opacity is edited as a percentage. 0.75 shows as 75, and entering 150 is
                    // stored as 1.0.
                    campo("Opacidad (%)",
                        numero(e.punto.opacidad * 100) { cambiar(estilo.copy(punto = estilo.punto.copy(
                            opacidad = (it / 100).coerceIn(0.0, 1.0)))) })
                }
                Geometria.Clase.LINEA -> {
                    val tipos = JComboBox(TipoDeLineaCarto.entries.toTypedArray())
                    tipos.maximumRowCount = 14
                    // The lambda reads the current line style at paint time, so the list previews
                    // use the latest colour and width.
                    tipos.renderer = rendererDeLineas { estilo.linea }
                    tipos.selectedItem = e.linea.tipo
                    tipos.addActionListener {
                        (tipos.selectedItem as? TipoDeLineaCarto)?.let {
                            cambiar(estilo.copy(linea = estilo.linea.copy(tipo = it)))
                        }
                    }
                    campo("Tipo de línea", tipos)
                    campo("Color", botonColor("Color", e.linea.color) {
                        cambiar(estilo.copy(linea = estilo.linea.copy(color = it)))
                    })
                    campo("Grosor (mm)",
                        numero(e.linea.grosorMm) { cambiar(estilo.copy(linea = estilo.linea.copy(
                            grosorMm = it.coerceIn(0.05, 10.0)))) })
                    campo("Opacidad (%)",
                        numero(e.linea.opacidad * 100) { cambiar(estilo.copy(linea = estilo.linea.copy(
                            opacidad = (it / 100).coerceIn(0.0, 1.0)))) })
                    // HALO: TIRA DE COLOR ALREDEDOR DEL TRAZO.
                    colorOpcional("Halo alrededor", e.linea.halo, Color.WHITE) { c ->
                        cambiar(estilo.copy(linea = estilo.linea.copy(halo = c)))
                    }
                    campo("Ancho del halo (mm)",
                        numero(e.linea.grosorHaloMm) { cambiar(estilo.copy(linea = estilo.linea.copy(
                            grosorHaloMm = it.coerceIn(0.05, 5.0)))) })
                    casilla("Sombra", e.linea.sombra) { v ->
                        cambiar(estilo.copy(linea = estilo.linea.copy(sombra = v)))
                    }
                    casilla("Suavizar las esquinas", e.linea.suavizar) { v ->
                        cambiar(estilo.copy(linea = estilo.linea.copy(suavizar = v)))
                    }
                    // MARCADORES A LO LARGO DEL TRAZO (NULL = SIN MARCADORES).
                    val ss = arrayOf<String?>(null, "flecha", "triangulo", "circulo", "cruz",
                        "equis", "rombo", "arbol", "conifera", "estrella")
                    val marcas = JComboBox(ss)
                    marcas.renderer = nombres(NombreDeMarca)
                    marcas.selectedItem = e.linea.marcador?.simbolo
                    marcas.addActionListener {
                        // The null entry means no markers. Any other entry builds a new marker
                        // with the fixed values 2.0 and 12.0, so values from the previous marker
                        // are not kept.
                        val k = marcas.selectedItem as String?
                        cambiar(estilo.copy(linea = estilo.linea.copy(
                            marcador = k?.let { k ->
                                MarcadorDeLinea(k, 2.0, 12.0)
                            },
                        )))
                    }
                    campo("Marcadores sobre la línea", marcas)
                }
                else -> {
                    val rellenos = JComboBox(TipoDeRelleno.entries.toTypedArray())
                    rellenos.renderer = RendererDeRelleno()
                    rellenos.selectedItem = e.poligono.relleno
                    rellenos.addActionListener {
                        (rellenos.selectedItem as? TipoDeRelleno)?.let {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(relleno = it)))
                        }
                    }
                    campo("Relleno", rellenos)
                    campo("Color de relleno", botonColor("Color de relleno", e.poligono.color) {
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(color = it)))
                    })
                    // The field shows transparency, the opposite of the stored opacity. An
                    // opacidad of 0.8 shows as 20. Entering 30 stores 0.7, and values outside 0 to
                    // 100 are clamped.
                    campo("Transparencia del relleno (%)",
                        numero((1 - e.poligono.opacidad) * 100) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(opacidad = (1 - it / 100).coerceIn(0.0, 1.0)))) })
                    campo("Color de la trama", botonColor("Color de la trama", e.poligono.colorTrama) {
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(colorTrama = it)))
                    })
                    campo("Separación de la trama (mm)",
                        numero(e.poligono.separacionMm) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(separacionMm = it.coerceIn(0.4, 30.0)))) })
                    // ÁNGULO DE LAS LÍNEAS DE LA TRAMA.
                    campo("Ángulo de la trama",
                        numero(e.poligono.anguloTrama) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(anguloTrama = it))) })
                    // SÍMBOLO QUE SE REPITE DENTRO DEL POLÍGONO.
                    val patron = JComboBox(Simbolos.todos().toTypedArray())
                    patron.renderer = nombres(NombreDeSimbolo)
                    patron.selectedItem = Simbolos.de(e.poligono.simboloPatron)
                    patron.addActionListener {
                        (patron.selectedItem as? Simbolos.Simbolo)?.let {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(simboloPatron = it.clave)))
                        }
                    }
                    campo("Símbolo del patrón personalizado", patron)
                    val tipos = JComboBox(TipoDeLineaCarto.entries.toTypedArray())
                    tipos.maximumRowCount = 14
                    // The previews use the current outline of the polygon, not the line style.
                    tipos.renderer = rendererDeLineas { estilo.poligono.contorno }
                    tipos.selectedItem = e.poligono.contorno.tipo
                    tipos.addActionListener {
                        (tipos.selectedItem as? TipoDeLineaCarto)?.let {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(
                                contorno = estilo.poligono.contorno.copy(tipo = it))))
                        }
                    }
                    campo("Contorno", tipos)
                    campo("Color del contorno",
                        botonColor("Color del contorno", e.poligono.contorno.color) {
                            cambiar(estilo.copy(poligono = estilo.poligono.copy(
                                contorno = estilo.poligono.contorno.copy(color = it))))
                        })
                    // Zero is allowed, so the outline can be turned off by its width.
                    campo("Grosor del contorno (mm)",
                        numero(e.poligono.contorno.grosorMm) { cambiar(estilo.copy(poligono =
                            estilo.poligono.copy(contorno = estilo.poligono.contorno.copy(
                                grosorMm = it.coerceIn(0.0, 10.0))))) })
                    colorOpcional("Halo del contorno", e.poligono.contorno.halo, Color.WHITE) { c ->
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(
                            contorno = estilo.poligono.contorno.copy(halo = c))))
                    }
                    casilla("Sombra", e.poligono.sombra) { v ->
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(sombra = v)))
                    }
                    casilla("Brillo por dentro del borde", e.poligono.brilloInterior) { v ->
                        cambiar(estilo.copy(poligono = estilo.poligono.copy(brilloInterior = v)))
                    }
                }
            }
            // After removeAll and the new fields, the layout has to be recomputed and redrawn, or
            // the old fields stay on screen.
            formulario.revalidate()
            formulario.repaint()
        }

    }
}
