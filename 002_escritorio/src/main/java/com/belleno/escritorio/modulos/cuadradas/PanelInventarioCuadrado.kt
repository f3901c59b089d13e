/*
 * Shows one square-plot inventory: a bar of four action buttons on top and a Resultados canvas
 * below it. Only the open inventory's id is stored, and each redraw looks it up again in
 * InventariosCuadrados.lista, so the canvas always reflects whatever object currently carries that
 * id. mostrar sets the id and redraws; olvidar clears it, so later refrescar calls draw nothing.
 * refrescar rebuilds the canvas in order: summary, design note, strata table, plots table, missing
 * items, then alPrincipio.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.squareplot.SquarePlotInventory
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Todo lo de UN inventario de cuadradas: los botones de sus acciones, arriba, y
 * debajo el resumen del inventario con sus estratos y la tabla de sus parcelas.
 */
class PanelInventarioCuadrado(
    alEditar: () -> Unit,
    alNuevaParcela: () -> Unit,
    alImportar: () -> Unit,
    alCalcular: () -> Unit,
) : JPanel(BorderLayout()) {

    private val lienzo = Resultados()
    /**
     * Null means no inventory is open; the id rather than the object is kept so a replaced list
     * entry is still found.
     */
    private var idAbierto: String? = null

    init {
        // The buttons reach barra in this order; each click calls the matching constructor
        // callback.
        val botones = buildList {
            add(boton("Datos del inventario", "Nombre, tamano de parcela, clases y confianza", alEditar))
            add(boton("Nueva parcela", "Anade una parcela a este inventario", alNuevaParcela))
            add(boton("Importar parcelas", "Lee un archivo de campo con sus arboles", alImportar))
            add(boton("Calcular inventario", "Ejecuta el motor y abre el informe", alCalcular))
        }
        add(barra(*botones.toTypedArray()), BorderLayout.NORTH)
        add(lienzo, BorderLayout.CENTER)
    }

    fun mostrar(inv: SquarePlotInventory) {
        idAbierto = inv.id
        refrescar()
    }

    fun olvidar() { idAbierto = null }

    fun inventarioAbierto(): SquarePlotInventory? {
        // Returns null both when nothing is open and when the id is no longer in the list.
        val id = idAbierto ?: return null
        return InventariosCuadrados.lista.firstOrNull { it.id == id }
    }

    fun refrescar() {
        val inv = inventarioAbierto() ?: return
        val g = inv.geometry
        val estratos = InventariosCuadrados.estratosDe(inv)
        // Every refresh rebuilds all sections from scratch on the cleared canvas.
        lienzo.limpiar()

        // Blank site, municipality or date parts are dropped and the rest joined with " · ", for
        // example "Finca · Villa" with no date; if all are blank the subtitle is null.
        lienzo.seccion(
            EtiquetasCuadradas.nombre(inv),
            listOf(inv.metadata.site, inv.metadata.municipality, inv.metadata.date)
                .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { null },
        )

        // The same list feeds the Estado indicator count and the warnings at the end.
        val falta = InventariosCuadrados.faltaParaCalcular(inv)
        // Measured area is plot count times plot area, for example 10 plots of 0.04 ha gives
        // "0.4000 ha".
        lienzo.indicadores(
            "Parcelas" to inv.plots.size.toString(),
            "Arboles anotados" to inv.trees.size.toString(),
            "Superficie medida" to "%.4f ha".format(inv.plots.size * g.areaHa),
            "Estado" to if (falta.isEmpty()) "Listo" else "Faltan ${falta.size}",
        )

        // El diseno del muestreo de un vistazo.
        lienzo.nota(
            "Parcelas de %.2f x %.2f m (%.0f m2, factor %.1f)   ·   clases de %.0f cm desde %.0f cm   ·   intervalo al %.0f %%   ·   objetivo: %s"
                .format(
                    g.sideM, g.sideM, g.areaM2, g.expansionFactorHa,
                    inv.diameterClassWidthCm, inv.diameterClassOriginCm,
                    InventariosCuadrados.confianzaDe(inv) * 100,
                    if (inv.objective.name == "FOREST_STOCK") "existencias" else "diversidad y estructura",
                ),
        )

        // Los estratos, con sus parcelas, sus arboles y su superficie.
        if (estratos.isNotEmpty()) {
            // The explanatory text depends on whether there are two or more strata.
            lienzo.seccion(
                "Estratos",
                if (estratos.size >= 2)
                    "Con dos o mas estratos el calculo se hace dentro de cada uno y despues se pondera por superficie. Por eso la superficie de cada estrato es obligatoria."
                else "Un solo estrato: no hay nada que ponderar.",
            )
            val cabecera = listOf("Estrato", "Parcelas", "Arboles", "Superficie (ha)")
            // A plot belongs to a stratum when its trimmed stratum name matches; trees are counted
            // through their plotId, and a stratum with no area shows "falta".
            val filas = estratos.map { e ->
                val suyas = inv.plots.filter { it.stratum.trim() == e }
                val ids = suyas.map { it.id }.toSet()
                listOf(
                    e,
                    suyas.size,
                    inv.trees.count { it.plotId in ids },
                    inv.stratumAreasHa[e] ?: "falta",
                )
            }
            // Column 3, the area, is shown with 2 decimals.
            lienzo.tabla(cabecera, filas, decimales = mapOf(3 to 2))
        }

        // Las parcelas, una por linea, ordenadas por numero.
        lienzo.seccion("Parcelas", "Pincha una en el arbol de la izquierda para abrirla.")
        if (inv.plots.isEmpty()) {
            lienzo.aviso(
                "Este inventario no tiene parcelas todavia. Pulsa Nueva parcela, o importa un archivo de campo.",
                Resultados.Nivel.AVISO,
            )
        } else {
            val cabecera = listOf(
                "Parcela", "Estrato", "Arboles", "Especies",
                "Area basal (m2/ha)", "Coordenada",
            )
            // Basal area per hectare sums each tree's section, pi times (dbh/200) squared in m2,
            // then multiplies by the expansion factor; a 40 cm tree gives about 0.1257 m2, and
            // with factor 25 that is about 3.14 m2/ha.
            val filas = inv.plots.sortedBy { it.number }.map { p ->
                val suyos = InventariosCuadrados.arbolesDe(inv, p)
                listOf(
                    p.number,
                    p.stratum.ifBlank { "-" },
                    suyos.size,
                    suyos.map { it.speciesKey }.distinct().size,
                    suyos.sumOf { Math.PI * (it.dbhCm / 200.0) * (it.dbhCm / 200.0) } *
                        g.expansionFactorHa,
                    p.coordinate.ifBlank { "-" },
                )
            }
            // Column 4, the basal area, is shown with 2 decimals, and the table height is capped
            // at 420.
            lienzo.tabla(cabecera, filas, decimales = mapOf(4 to 2), altoMaximo = 420)
        }

        if (falta.isNotEmpty()) {
            lienzo.seccion("Falta para poder calcular")
            // Each missing item becomes its own warning.
            falta.forEach { lienzo.aviso(it, Resultados.Nivel.AVISO) }
        }

        lienzo.alPrincipio()
    }
}
