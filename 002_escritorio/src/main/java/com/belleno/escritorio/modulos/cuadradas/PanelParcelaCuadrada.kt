/*
 * Shows a read-only sheet for one square plot: a toolbar whose four buttons run callbacks given by
 * the caller, above a Resultados canvas. mostrar stores only the inventory and plot ids and calls
 * refrescar, which looks both up again in InventariosCuadrados.lista, so a later refrescar shows
 * changes made elsewhere. After olvidar clears the ids, refrescar does nothing. refrescar rebuilds
 * the canvas in this order: heading, per-hectare indicators, plot notes, the tree table and a note
 * on trees with no height.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord

import java.awt.BorderLayout

import javax.swing.JPanel

/**
 * La hoja de UNA parcela cuadrada: cabecera, indicadores por hectarea y la tabla de sus arboles.
 *
 * La hoja es de solo lectura: los arboles se editan en el dialogo de anotar arboles.
 */
class PanelParcelaCuadrada(
    alEditar: () -> Unit,
    alAnotarArboles: () -> Unit,
    alDuplicar: () -> Unit,
    alBorrar: () -> Unit,
) : JPanel(BorderLayout()) {

    private val lienzo = Resultados()

    /** Se guardan las claves y no los objetos; inventario y parcela se buscan de nuevo en cada lectura. */
    private var idInventario: String? = null
    private var idParcela: String? = null

    init {
        add(
            barra(
                boton("Anotar arboles", "Abre la tabla de arboles de esta parcela", alAnotarArboles),
                boton("Datos de la parcela", "Numero, estrato y coordenada", alEditar),
                boton("Duplicar parcela", "Copia la cabecera con un numero nuevo, sin los arboles", alDuplicar),
                boton("Borrar parcela", "Quita la parcela y sus arboles", alBorrar),
            ),
            BorderLayout.NORTH,
        )
        add(lienzo, BorderLayout.CENTER)
    }

    fun mostrar(inv: SquarePlotInventory, p: SquarePlotRecord) {
        idInventario = inv.id
        idParcela = p.id
        refrescar()
    }

    fun olvidar() {
        idInventario = null
        idParcela = null
    }

    /** El inventario y la parcela abiertos, leidos en el momento y nunca guardados. */
    fun inventarioAbierto(): SquarePlotInventory? =
        InventariosCuadrados.lista.firstOrNull { it.id == idInventario }

    fun parcelaAbierta(): SquarePlotRecord? =
        inventarioAbierto()?.plots?.firstOrNull { it.id == idParcela }

    fun refrescar() {
        // If either lookup fails, for example after olvidar or after the plot is removed from the
        // list, the method returns and leaves the canvas untouched.
        val inv = inventarioAbierto() ?: return
        val p = parcelaAbierta() ?: return
        val arboles = InventariosCuadrados.arbolesDe(inv, p)
        val factor = inv.geometry.expansionFactorHa
        // dbhCm / 200 turns the diameter in centimetres into a radius in metres, and pi r² gives
        // the tree's basal area. For example, 20 cm gives r = 0.1 m and about 0.0314 m². The plot
        // total is scaled to a hectare below.
        val areaBasal = arboles.sumOf { Math.PI * (it.dbhCm / 200.0) * (it.dbhCm / 200.0) }

        // The canvas is cleared first so that repeated refreshes replace the content rather than
        // adding to it.
        lienzo.limpiar()
        lienzo.seccion(
            "Parcela ${p.number} de ${EtiquetasCuadradas.nombre(inv)}",
            listOfNotNull(
                p.stratum.takeIf { it.isNotBlank() }?.let { "Estrato $it" },
                p.coordinate.takeIf { it.isNotBlank() },
                "%.0f m2".format(inv.geometry.areaM2),
            ).joinToString(" · "),
        )
        // Per-hectare values are plot totals times expansionFactorHa. For example, 12 trees with a
        // factor of 10 show "120 arb/ha". Species counts distinct speciesKey values.
        lienzo.indicadores(
            "Arboles" to "${arboles.size}",
            "Especies" to "${arboles.map { it.speciesKey }.distinct().size}",
            "Densidad" to "%.0f arb/ha".format(arboles.size * factor),
            "Area basal" to "%.2f m2/ha".format(areaBasal * factor),
        )

        if (p.notes.isNotBlank()) lienzo.nota(p.notes)

        lienzo.seccion("Arboles anotados", "Se editan con el boton Anotar arboles, arriba.")

        // With no trees there is only a warning, and the table and height note are skipped.
        if (arboles.isEmpty()) {
            lienzo.aviso(
                "Esta parcela todavia no tiene arboles. En este diseno el dato es el arbol: cada uno con su especie y su diametro.",
                Resultados.Nivel.AVISO,
            )
            lienzo.alPrincipio()
            return
        }

        val hayEdad = arboles.any { it.ageYears != null }
        val hayEstado = arboles.any { it.status.isNotBlank() }

        // Las columnas de edad y estado solo aparecen si algun arbol tiene el dato.
        val columnas = listOfNotNull(
            "#", "Especie", "Nombre", "DAP (cm)", "Altura (m)",
            if (hayEdad) "Edad (años)" else null,
            if (hayEstado) "Estado" else null,
        )
        // Each row's cells follow the order of columnas. listOfNotNull drops the age and status
        // cells exactly when their headers are dropped, so the cells stay aligned. The name comes
        // from the catalog entry for speciesCode, then speciesName, then "-".
        val filas = arboles.mapIndexed { i, a ->
            val sp = CommercialSpeciesCatalog.detailOf(a.speciesCode)
            listOfNotNull<Any>(
                i + 1,
                a.speciesCode,
                sp?.scientificName ?: a.speciesName.ifBlank { "-" },
                a.dbhCm,
                a.heightM ?: "-",
                if (hayEdad) (a.ageYears ?: "-") else null,
                if (hayEstado) a.status.ifBlank { "-" } else null,
            )
        }
        // The map's keys are column indices 3, 4 and 5: DAP, Altura, and then Edad if present,
        // otherwise Estado.
        lienzo.tabla(columnas, filas, mapOf(3 to 1, 4 to 1, 5 to 0), altoMaximo = 460)

        val sinAltura = arboles.count { it.heightM == null }
        if (sinAltura > 0) {
            lienzo.nota(
                "$sinAltura arbol(es) sin altura medida. No es un error: el volumen de esos sale de la relacion altura-diametro del inventario, no de una altura inventada.",
            )
        }
        lienzo.alPrincipio()
    }
}
