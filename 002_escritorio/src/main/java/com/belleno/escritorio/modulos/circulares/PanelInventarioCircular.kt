/*
 * Builds the right-hand side of the circular-plot module: a toolbar whose four buttons only run
 * the callbacks passed in, above a Resultados canvas that is redrawn from scratch. The panel keeps
 * just the id of the open inventory and looks it up again in InventariosCirculares.lista on every
 * refresh, so changes made to that list appear once refrescar runs. mostrar sets the id and
 * redraws. olvidar clears the id, after which refrescar returns at once and leaves the last
 * drawing on screen.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * La parte fija de la derecha del módulo circular: datos del inventario, tabla de
 * parcelas y los botones de edición, importación y cálculo.
 */
internal class PanelInventarioCircular(
    alEditar: () -> Unit,
    alNuevaParcela: () -> Unit,
    alImportar: () -> Unit,
    alCalcular: () -> Unit
): JPanel(BorderLayout()) {

    private val lienzo = Resultados()
    /**
     * Only the id is held, not the inventory object, so an entry replaced in the project list
     * under the same id is still found.
     */
    private var idAbierto: String? = null

    init {
        add(barra(
            boton("Datos del inventario", "Nombre, radio de parcela, clases y confianza", alEditar),
            boton("Nueva parcela", "Añade una parcela a este inventario", alNuevaParcela),
            boton("Importar parcelas", "Lee un archivo de campo con sus arboles", alImportar),
            boton("Calcular inventario", "Ejecuta el motor y abre el informe", alCalcular)
        ), BorderLayout.NORTH)
        add(lienzo, BorderLayout.CENTER)
    }

    @Suppress("SpellCheckingInspection")
    fun mostrar(inv: CircularMultiPlotInventory) {
        idAbierto = inv.id
        refrescar()
    }

    fun olvidar() { idAbierto = null }

    /** El inventario abierto, buscado por su id en la lista del proyecto. */
    fun inventarioAbierto(): CircularMultiPlotInventory? {
        val id = idAbierto ?: return null
        // Yields null once the id is gone from the list; if ids repeat, the first match is used.
        return InventariosCirculares.lista.firstOrNull { it.id == id }
    }

    @Suppress("LongMethod")
    fun refrescar() {
        val inv = inventarioAbierto() ?: return
        val g = inv.geometry
        val estratos = InventariosCirculares.estratosDe(inv)
        val falta = InventariosCirculares.faltaParaCalcular(inv)

        // The canvas is emptied first so repeated refreshes do not stack sections on top of each
        // other.
        lienzo.limpiar()

        // The subtitle joins whichever of site, municipality and date are not blank with " · ";
        // when all three are blank it becomes null rather than an empty string.
        lienzo.seccion(
            EtiquetasCirculares.nombre(inv),
            listOf(inv.metadata.site, inv.metadata.municipality, inv.metadata.date)
                .filter { it.isNotBlank() }
                .ifEmpty { null }
                ?.joinToString(" · ")
        )
        // Measured area is plot count times the area of one plot, e.g. 12 plots of 0.0314 ha show
        // "0.3768 ha"; Estado reports how many items faltaParaCalcular returned.
        lienzo.indicadores(*arrayOf(
            "Parcelas" to inv.plots.size.toString(),
            "Arboles anotados" to inv.trees.size.toString(),
            "Superficie medida" to "%.4f ha".format(inv.plots.size * g.areaHa),
            "Estado" to if (falta.isEmpty()) "Listo" else "Faltan ${falta.size}"
        ))

        // Confidence is shown as a percentage, so 0.95 prints "95 %". The objective is compared by
        // enum name, and any value other than FOREST_STOCK is labelled as diversity and structure.
        lienzo.nota(
            ("Parcelas circulares de radio %.2f m (%.0f m2, factor %.1f)   " +
            "·   clases de %.0f cm desde %.0f cm   ·   intervalo al %.0f %%   ·   objetivo: %s").format(
                g.radiusM, g.areaM2, g.expansionFactorHa,
                inv.diameterClassWidthCm, inv.diameterClassOriginCm,
                InventariosCirculares.confianzaDe(inv) * 100,
                if (inv.objective.name == "FOREST_STOCK") "existencias"
                else "diversidad y estructura"
            )
        )

        val conCentro = InventariosCirculares.conCentro(inv)
        // The warning needs at least one plot, so an empty inventory never shows it.
        if (inv.plots.isNotEmpty() && conCentro < inv.plots.size) {
            lienzo.aviso(
                "${inv.plots.size - conCentro} de ${inv.plots.size} parcela(s) no tienen su centro tomado. " +
                "El calculo sale igual, pero sin el centro no se puede volver a la parcela al año siguiente " +
                "ni llevarla a un plano.",
                Resultados.Nivel.AVISO
            )
        }

        if (estratos.isNotEmpty()) {
            lienzo.seccion(
                "Estratos",
                if (estratos.size >= 2)
                    "Con dos o mas estratos el calculo se hace dentro de cada uno y despues se pondera por " +
                    "superficie. Por eso la superficie de cada estrato es obligatoria."
                else "Un solo estrato: no hay nada que ponderar."
            )
            val cabeceras = listOf("Estrato", "Parcelas", "Arboles", "Superficie (ha)")
            val filas = estratos.map { e ->
                val suyas = inv.plots.filter { it.stratum.trim() == e }
                val ids = suyas.map { it.id }.toSet()
                listOf(
                    e,
                    suyas.size,
                    inv.trees.count { it.plotId in ids },
                    inv.stratumAreasHa[e] ?: "falta"
                )
            }
            lienzo.tabla(cabeceras, filas, mapOf(3 to 2))
        }

        lienzo.seccion("Parcelas", "Pincha una en el arbol de la izquierda para abrirla.")
        if (inv.plots.isEmpty()) {
            lienzo.aviso(
                "Este inventario no tiene parcelas todavia. Pulsa Nueva parcela, o importa un archivo de campo.",
                Resultados.Nivel.AVISO
            )
        } else {
            val cabeceras = listOf(
                "Parcela", "Estrato", "Arboles", "Especies",
                "Area basal (m2/ha)", "Centro"
            )
            // Rows are ordered by plot number, not by insertion order.
            val filas = inv.plots.sortedBy { it.number }.map { p ->
                val suyos = InventariosCirculares.arbolesDe(inv, p)
                val especies = suyos.map { it.speciesKey }.distinct().size
                // Área basal por hectárea: suma de pi*(d/200)^2 por el factor de expansión.
                val d = suyos.sumOf { Math.PI * (it.dbhCm / 200.0) * (it.dbhCm / 200.0) }
                // Coordinates are printed to five decimals; a plot with no center shows "sin
                // tomar".
                val centro = p.center?.let { "%.5f, %.5f".format(it.latitude, it.longitude) }
                    ?: "sin tomar"
                listOf(
                    p.number,
                    p.stratum.ifBlank { "-" },
                    suyos.size,
                    especies,
                    d * g.expansionFactorHa,
                    centro
                )
            }
            lienzo.tabla(cabeceras, filas, mapOf(4 to 2))
        }

        if (falta.isNotEmpty()) {
            lienzo.seccion("Falta para poder calcular")
            for (f in falta) lienzo.aviso(f, Resultados.Nivel.AVISO)
        }
        lienzo.alPrincipio()
    }
}
