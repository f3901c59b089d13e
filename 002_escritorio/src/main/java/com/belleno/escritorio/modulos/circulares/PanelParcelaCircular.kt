/*
 * Shows one circular plot in a Swing panel, with a wrapping bar of four action buttons at the top
 * and a results canvas below. The buttons only call the callbacks the caller passes in. The panel
 * keeps just the inventory and plot ids, which mostrar sets and olvidar clears. Each time
 * refrescar runs, it looks both up again in InventariosCirculares.lista, so it draws from the
 * current list. It then rebuilds the canvas: header, per-hectare indicators, plot centre, notes
 * and tree table.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.GeoPoint
import com.talbetec.data.formatUtmFull
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

import java.awt.BorderLayout

import javax.swing.JPanel

/**
 * Una parcela circular con su centro y sus arboles.
 */
class PanelParcelaCircular(
    alEditar: () -> Unit,
    alAnotarArboles: () -> Unit,
    alDuplicar: () -> Unit,
    alBorrar: () -> Unit
) : JPanel(BorderLayout()) {

    private val lienzo = Resultados()
    /**
     * Only ids are kept, not objects, so that a plot edited or replaced in the shared list is
     * found again by id on the next lookup.
     */
    private var idInventario: String? = null
    private var idParcela: String? = null

    /**
     * The panel never acts on these buttons itself; editing, duplicating or deleting is done by
     * the caller, which should then call refrescar or olvidar.
     */
    init {
        add(
            barra(
                boton("Anotar arboles", "Abre la tabla de arboles de esta parcela", alAnotarArboles),
                boton("Datos de la parcela", "Numero, estrato y centro", alEditar),
                boton("Duplicar parcela", "Copia la cabecera con un numero nuevo, sin los arboles", alDuplicar),
                boton("Borrar parcela", "Quita la parcela y sus arboles", alBorrar)
            ),
            BorderLayout.NORTH
        )
        add(lienzo, BorderLayout.CENTER)
    }

    fun mostrar(inv: CircularMultiPlotInventory, p: CircularMultiPlotRecord) {
        idInventario = inv.id
        idParcela = p.id
        refrescar()
    }

    /**
     * This clears the ids but not the canvas, so the last plot drawn stays visible until mostrar
     * is called again; refrescar does nothing until then.
     */
    fun olvidar() {
        idInventario = null
        idParcela = null
    }

    fun inventarioAbierto(): CircularMultiPlotInventory? {
        val id = idInventario ?: return null
        return InventariosCirculares.lista.firstOrNull { it.id == id }
    }

    /**
     * Returns null if the inventory is gone, if no plot id is set, or if that id is no longer
     * among the inventory's plots.
     */
    fun parcelaAbierta(): CircularMultiPlotRecord? {
        val inv = inventarioAbierto() ?: return null
        val id = idParcela ?: return null
        return inv.plots.firstOrNull { it.id == id }
    }

    fun refrescar() {
        // If either lookup fails, this returns before limpiar, so the previous content stays on
        // screen.
        val inv = inventarioAbierto() ?: return
        val p = parcelaAbierta() ?: return
        val arboles = InventariosCirculares.arbolesDe(inv, p)
        // Plot totals are multiplied by this factor to give values per hectare; for example, 12
        // trees with a factor of 31.83 show as about 382 arb/ha.
        val factor = inv.geometry.expansionFactorHa
        val areaBasal = arboles.sumOf {
            // Dividing the diameter in cm by 200 gives the radius in metres, so 30 cm gives r =
            // 0.15 and about 0.0707 m2 of basal area per tree.
            val r = it.dbhCm / 200.0
            Math.PI * r * r
        }

        lienzo.limpiar()
        lienzo.seccion(
            "Parcela ${p.number} de ${EtiquetasCirculares.nombre(inv)}",
            listOfNotNull(
                p.stratum.takeIf { it.isNotBlank() }?.let { "Estrato $it" },
                "radio %.2f m".format(inv.geometry.radiusM),
                "%.0f m2".format(inv.geometry.areaM2)
            ).joinToString(" · ")
        )

        // The species count uses distinct speciesKey values, while the table below shows
        // speciesCode.
        lienzo.indicadores(*arrayOf(
            "Arboles" to arboles.size.toString(),
            "Especies" to arboles.map { it.speciesKey }.distinct().size.toString(),
            "Densidad" to "%.0f arb/ha".format(arboles.size * factor),
            "Area basal" to "%.2f m2/ha".format(areaBasal * factor)
        ))

        // Se ve aqui para poder volver a el cuando toque remedir esta parcela.
        lienzo.seccion(
            "Centro de la parcela",
            "El punto desde el que se replanteo el radio."
        )
        val centro = p.center
        // A plot without a centre still gets all its figures; only a warning is added.
        if (centro == null) {
            lienzo.aviso(
                "Esta parcela no tiene centro tomado. El calculo sale igual, pero sin el no se puede volver a ella para remedirla ni situarla en un plano. Se añade en Datos de la parcela.",
                Resultados.Nivel.AVISO
            )
        } else {
            // Zone, easting and northing rows appear only when those values are present, and a
            // missing hemisphere prints as an empty string.
            lienzo.tabla(
                listOf("Concepto", "Valor"),
                listOfNotNull(
                    listOf("Latitud", "%.6f".format(centro.latitude)),
                    listOf("Longitud", "%.6f".format(centro.longitude)),
                    listOf("Lectura UTM", formatUtmFull(GeoPoint(centro.latitude, centro.longitude))),
                    centro.utmZone?.let { listOf("Zona y hemisferio", "$it ${centro.hemisphere ?: ""}") },
                    centro.easting?.let { listOf("Este (m)", "%.1f".format(it)) },
                    centro.northing?.let { listOf("Norte (m)", "%.1f".format(it)) },
                    listOf("Sistema de referencia", centro.crsCode)
                )
            )
        }

        if (p.notes.isNotBlank()) lienzo.nota(p.notes)

        lienzo.seccion("Arboles anotados", "Se editan con el boton Anotar arboles, arriba.")
        if (arboles.isEmpty()) {
            lienzo.aviso(
                "Esta parcela todavia no tiene arboles. En este diseño el dato es el arbol: cada uno con su especie y su diametro.",
                Resultados.Nivel.AVISO
            )
        } else {
            // Age and status columns are added only when at least one tree has a value, and each
            // row uses the same flags so the cells line up with the headers.
            val hayEdad = arboles.any { it.ageYears != null }
            val hayEstado = arboles.any { it.status.isNotBlank() }
            lienzo.tabla(
                columnas = listOfNotNull(
                    "#", "Especie", "Nombre", "DAP (cm)", "Altura (m)",
                    if (hayEdad) "Edad (años)" else null,
                    if (hayEstado) "Estado" else null
                ),
                filas = arboles.mapIndexed { i, a ->
                    listOfNotNull(
                        i + 1,
                        a.speciesCode,
                        CommercialSpeciesCatalog.detailOf(a.speciesCode)?.scientificName
                            ?: a.speciesName.ifBlank { "-" },
                        a.dbhCm,
                        a.heightM ?: "-",
                        if (hayEdad) (a.ageYears ?: "-") else null,
                        if (hayEstado) (a.status.ifBlank { "-" }) else null
                    )
                },
                decimales = mapOf(3 to 1, 4 to 1, 5 to 0),
                altoMaximo = 460
            )
            // Trees without a height are counted only to explain the blanks in the height column.
            val sinAltura = arboles.count { it.heightM == null }
            if (sinAltura > 0) {
                lienzo.nota(
                    "$sinAltura arbol(es) sin altura medida. No es un error: el volumen de esos sale de la relacion altura-diametro del inventario, no de una altura inventada."
                )
            }
        }
        lienzo.alPrincipio()
    }
}
