package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.IndicadorDeUbicacion
import com.belleno.escritorio.cartostudio.composicion.NivelDeUbicacion
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JPanel

internal class PanelDePropiedades(
    private val app: CartoStudioApp,
) : JPanel(BorderLayout()) {

    /** Mapa de ubicación: nivel, capa de referencia, indicador, colores y alrededores. */
    private fun ubicacion(f: Ficha, e: Elemento.MapaDeUbicacion) {
        f.titulo("Mapa de ubicación")
        // Each callback re-reads the element by id instead of using the captured e, so an edit
        // starts from the current state. If the element is no longer a MapaDeUbicacion, the edit
        // is dropped.
        f.combo(
            "Muestra el área dentro de",
            NivelDeUbicacion.entries,
            e.nivel,
            { it.etiqueta },
        ) { n ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(nivel = n), "niv:${e.id}") }
        }
        if (e.nivel == NivelDeUbicacion.CAPA_PROPIA) {
            // Solo las capas de polígonos sirven de capa de referencia.
            val posibles =
                Biblioteca.capas().filter { it.tipo.clase == Geometria.Clase.POLIGONO }
            // With no polygon layers, a hint is shown instead of an empty combo.
            if (posibles.isEmpty()) {
                f.nota(
                    "Importa primero una capa de polígonos (municipios, predios) " +
                        "a la biblioteca.",
                )
            } else {
                // Null when the stored reference is not among the polygon layers, so the combo
                // opens with nothing selected.
                val elegida = posibles.firstOrNull { it.id == e.capaReferencia }
                f.combo(
                    "Capa de referencia",
                    posibles,
                    elegida,
                    { "${it.nombre} · ${it.tipo.etiqueta}" },
                    false,
                ) { c ->
                    (actual(e.id) as? Elemento.MapaDeUbicacion)
                        ?.let { cambiar(it.copy(capaReferencia = c.id), "ref:${e.id}") }
                }
            }
        }
        f.combo(
            "Indicador",
            IndicadorDeUbicacion.entries,
            e.indicador,
            {
                // This `when` covers every entry, so a new IndicadorDeUbicacion entry won't
                // compile until it gets a label.
                when (it) {
                    IndicadorDeUbicacion.RELLENO -> "Relleno sólido"
                    IndicadorDeUbicacion.BORDE -> "Borde"
                    IndicadorDeUbicacion.NINGUNO -> "Sin indicador"
                }
            },
        ) { i ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(indicador = i), "ind:${e.id}") }
        }
        // A null color leaves the current color in place, here and in the three pickers below.
        f.color("Color del indicador", e.colorIndicador) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorIndicador = c ?: it.colorIndicador), "ci:${e.id}") }
        }
        f.color("Tierra", e.colorTierra) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorTierra = c ?: it.colorTierra), "ct:${e.id}") }
        }
        f.color("Vecinos", e.colorVecinos) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorVecinos = c ?: it.colorVecinos), "cv:${e.id}") }
        }
        f.color("Agua", e.colorAgua) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorAgua = c ?: it.colorAgua), "ca:${e.id}") }
        }
        f.casilla("Nombres de los lugares", e.rotulos) { v ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(rotulos = v), "rot:${e.id}") }
        }
        // The slider shows contexto as a whole percentage and writes it back as a fraction: 1.5
        // shows as 150 and 150 is stored as 1.5. The 20–400 range means 0.2 to 4.0, and toInt
        // truncates, so 0.255 shows as 25.
        f.deslizador(
            "Alrededores (%)", (e.contexto * 100).toInt(), 20, 400,
        ) { v ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(contexto = v / 100.0), "ctx:${e.id}") }
        }
        f.nota(
            "Límites de países y departamentos: Natural Earth (dominio público). " +
                "Los municipios no vienen incluidos: usa una capa propia.",
        )
    }

    /** Cuadro: sus ajustes están en Fondo, borde y sombra. */
    private fun rectangulo(f: Ficha, e: Elemento.Rectangulo) {
        f.titulo("Cuadro")
        f.nota(
            "Su fondo, su borde, la sombra y el encabezado con su texto " +
                "están en Fondo, borde y sombra, aquí debajo.",
        )
    }

}
