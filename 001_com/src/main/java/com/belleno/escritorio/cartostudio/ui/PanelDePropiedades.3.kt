package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.EstiloDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.RotulosDeCuadricula
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import javax.swing.JPanel
import org.locationtech.jts.geom.Envelope

class PanelDePropiedades(private val estudio: Estudio) : JPanel() {

    private fun ajustarALasCapas(id: String) {
        // Does nothing if the id is not a map frame.
        val marco = actual(id) as? Elemento.MarcoDeMapa ?: return
        val sistema = SistemaDeMapa.de(marco.sistema)
        // Extensión conjunta, en el sistema del marco, de las capas que se ven y
        // que el marco no oculta.
        val caja = Envelope()
        estudio.composicion.capas
            .filter { estudio.composicion.seVe(it) && it.capaId !in marco.capasOcultas }
            .mapNotNull { Biblioteca.capa(it.capaId) }
            .forEach { caja.expandToInclude(GeometriasEnCache.extensionEn(it, sistema)) }
        // When no visible, non-hidden layer is found in the library, the box stays null and the
        // frame is left unchanged.
        if (caja.isNull) return
        estudio.cambiarElemento(VistaDeMarco.encuadrar(marco, caja))
    }

    private fun cuadricula(ficha: Ficha, marco: Elemento.MarcoDeMapa) {
        // Sustituye la cuadrícula del marco por la que devuelve [nueva].
        fun cambiarC(clave: String, nueva: (ConfigDeCuadricula) -> ConfigDeCuadricula) {
            // Each control passes its own key with the change.
            estudio.cambiarElemento(marco.copy(cuadricula = nueva(marco.cuadricula)), clave)
        }

        val config = marco.cuadricula
        ficha.titulo("Cuadrícula y coordenadas")
        ficha.casilla("Mostrar cuadrícula", config.activa) { v -> cambiarC("activa") { it.copy(activa = v) } }
        ficha.combo("Tipo", TipoDeCuadricula.entries, config.tipo, { it.etiqueta }) { t -> cambiarC("tipo") { it.copy(tipo = t) } }
        ficha.numero("Intervalo (0 = automático)", config.intervalo, 6,
            "En metros, o en grados si la cuadrícula es geográfica") { v -> cambiarC("int") { it.copy(intervalo = v) } }
        ficha.combo("Estilo", EstiloDeCuadricula.entries, config.estilo, { it.etiqueta }) { s -> cambiarC("estilo") { it.copy(estilo = s) } }
        ficha.combo("Coordenadas", RotulosDeCuadricula.entries, config.rotulos, { it.etiqueta }) { r -> cambiarC("rot") { it.copy(rotulos = r) } }
        ficha.combo("Formato", FormatoDeCoordenada.entries, config.formato, { it.etiqueta }) { fo -> cambiarC("fmt") { it.copy(formato = fo) } }
        ficha.casilla("Rótulos de los lados girados", config.rotulosGirados) { v -> cambiarC("gir") { it.copy(rotulosGirados = v) } }
        ficha.casilla("Línea discontinua", config.rayada) { v -> cambiarC("ray") { it.copy(rayada = v) } }
        // A null colour is ignored, so the grid keeps its previous colour.
        ficha.color("Color de la cuadrícula", config.color) { c -> if (c != null) cambiarC("col") { it.copy(color = c) } }
        ficha.numero("Grosor (mm)", config.grosorMm, 2) { v -> cambiarC("gro") { it.copy(grosorMm = v) } }
        // Opacity is kept as a fraction and shown as a percentage: 0.75 shows as 75, and a slider
        // value of 40 stores 0.4. toInt truncates, so 0.759 shows as 75.
        ficha.deslizador("Opacidad (%)", (config.opacidad * 100).toInt(), 5, 100) { v -> cambiarC("op") { it.copy(opacidad = v / 100.0) } }
        ficha.fuente("Letra de las coordenadas", config.fuente) { fu -> cambiarC("fu") { it.copy(fuente = fu) } }
        // The origin fields only appear for the custom grid type.
        if (config.tipo == TipoDeCuadricula.PERSONALIZADA) {
            // The index follows the label order: 0 sets the X origin, any other index sets Y.
            ficha.numeros(listOf("Origen X", "Origen Y"), listOf(config.origenX, config.origenY), 2) { i, v ->
                cambiarC("ori") { if (i == 0) it.copy(origenX = v) else it.copy(origenY = v) }
            }
        }
    }

}
