/*
 * Shows one census unit of an inventory in a Swing panel: a toolbar of four buttons wired to the
 * callbacks passed in, and a results canvas with totals, a missing-area warning and the table of
 * measured trees. mostrar stores only the two ids and redraws. inventarioAbierto and rodalAbierto
 * look those ids up again in InventariosCenso.lista on every call, so refrescar draws the current
 * data. It does nothing once the inventory or unit is gone, or after olvidar. Callers must call
 * refrescar again after edits, because nothing here redraws on its own.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.CommercialSpeciesCatalog

import java.awt.BorderLayout

import javax.swing.JPanel

import kotlin.math.pow

/** Una unidad por dentro: totales y la tabla de arboles. */
class PanelRodalCenso(
    alEditar: () -> Unit,
    alAnotarArboles: () -> Unit,
    alImportar: () -> Unit,
    alBorrar: () -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Cleared and fully redrawn on each refrescar, so no earlier content survives a refresh.
     */
    private val lienzo = Resultados()
    /**
     * Only the ids are kept, not the objects, so each lookup sees whatever the list holds at that
     * moment.
     */
    private var idInventario: String? = null
    private var idRodal: String? = null

    init {
        add(
            barra(
                botonCenso(
                    "Anotar arboles",
                    "Abre la tabla de arboles de esta unidad",
                    alAnotarArboles,
                ),
                botonCenso("Datos de la unidad", "Nombre y superficie", alEditar),
                botonCenso(
                    "Importar aqui",
                    "Lee un archivo de campo y mete sus arboles en esta unidad",
                    alImportar,
                ),
                botonCenso("Borrar unidad", "Quita la unidad y sus arboles", alBorrar),
            ),
            BorderLayout.NORTH,
        )
        add(lienzo, BorderLayout.CENTER)
    }

    fun mostrar(inv: CensoInventario, r: CensoRodal) {
        idInventario = inv.id
        idRodal = r.id
        refrescar()
    }

    /**
     * Only the ids are cleared: the canvas keeps its last drawing, and a later refrescar returns
     * before touching it.
     */
    fun olvidar() {
        idInventario = null
        idRodal = null
    }

    /**
     * The return inside the lambda is a non-local return from this function, so a null id yields
     * null without comparing anything.
     */
    fun inventarioAbierto(): CensoInventario? =
        InventariosCenso.lista.firstOrNull { it.id == (idInventario ?: return null) }

    fun rodalAbierto(): CensoRodal? =
        inventarioAbierto()?.rodales?.firstOrNull { it.id == (idRodal ?: return null) }

    fun refrescar() {
        val inv = inventarioAbierto() ?: return
        val r = rodalAbierto() ?: return
        val arboles = inv.arbolesDe(r).sortedBy { it.numero }
        // Each tree adds its cross-section area, pi/4 times the squared diameter, with DAP
        // converted from cm to m. For example, 40 cm becomes 0.4 m, and 0.7854 × 0.16 gives about
        // 0.126 m2.
        val areaBasal = arboles.sumOf {
            Math.PI / 4.0 * (it.dapCm / 100.0).pow(2)
        }

        // La curva de ESTA unidad si la tiene; si no, la aplicada al inventario.
        val ajuste = InventariosCenso.curvasPorRodal(inv)[r.id]
        // Wraps the unit's own fit as a function of diameter, so either source can be handed to
        // alturaDe the same way. curva stays null when neither exists.
        val curva = ajuste?.let { suya -> { dap: Double -> suya.altura(dap) } }
            ?: InventariosCenso.curvaAplicada(inv)

        lienzo.limpiar()
        // The subtitle holds the area with two decimals, or "sin superficie", plus the notes only
        // when they are not blank, joined by a middle dot.
        lienzo.seccion(
            "${EtiquetasCenso.nombre(r)} de ${EtiquetasCenso.nombre(inv)}",
            listOf(
                if (r.areaHa > 0) "%.2f ha".format(r.areaHa) else "sin superficie",
                r.notas.takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString(" · "),
        )
        // Species are trimmed and uppercased before being counted, so "pino " and "Pino" count
        // once, and blanks are skipped. The per-hectare figures need area > 0, which avoids
        // dividing by zero. For example, 120 trees on 2.5 ha give 48 arb/ha.
        lienzo.indicadores(
            "Arboles" to arboles.size.toString(),
            "Especies" to arboles.mapNotNull { it.especie.trim().uppercase().takeIf(String::isNotBlank) }
                .distinct().size.toString(),
            "Area basal" to "%.3f m2".format(areaBasal) +
                if (r.areaHa > 0) "  (%.2f m2/ha)".format(areaBasal / r.areaHa) else "",
            "Densidad" to (
                if (r.areaHa > 0) "%.0f arb/ha".format(arboles.size / r.areaHa)
                else "sin superficie"
                ),
        )

        if (r.areaHa <= 0) lienzo.aviso(
            "Esta unidad no tiene superficie. El volumen total sale igual, pero sin ella no " +
                "hay densidad ni volumen por hectarea, que es lo que se lleva al plan de manejo. " +
                "Se pone en Datos de la unidad.",
            Resultados.Nivel.AVISO,
        )

        lienzo.seccion("Arboles medidos", "Se editan con el boton Anotar arboles, arriba.")
        if (arboles.isEmpty()) {
            lienzo.aviso(
                "Esta unidad todavia no tiene arboles. En un censo el dato es el arbol: cada uno " +
                    "con su especie y su diametro. Se pueden importar de un archivo de campo o " +
                    "teclear a mano.",
                Resultados.Nivel.AVISO,
            )
        } else {
            // An optional column appears only when some tree has a value for it. The rows below
            // test the same flags, so headers and cells stay aligned.
            val hayClase = arboles.any { it.clase != null }
            val hayDefecto = arboles.any { it.defectoPct != null }
            val hayNotas = arboles.any { it.observacion.isNotBlank() }

            // La altura se muestra resuelta y dice de donde salio: medida,
            // de la curva o falta.
            val columnas = listOfNotNull(
                "N",
                "Especie",
                "Nombre",
                "DAP (cm)",
                "Altura (m)",
                "Origen de la altura",
                if (hayClase) "Clase" else null,
                if (hayDefecto) "Defecto (%)" else null,
                if (hayNotas) "Observacion" else null,
            )
            val filas = arboles.map { a ->
                val m = InventariosCenso.alturaDe(a, curva)
                // A disabled column yields null, which listOfNotNull drops. An enabled column with
                // no value yields "-", which keeps the cell in place.
                listOfNotNull(
                    a.numero,
                    a.especie.ifBlank { "-" },
                    CommercialSpeciesCatalog.detailOf(a.especie)?.scientificName ?: "-",
                    a.dapCm,
                    m.metros ?: "-",
                    when (m.origen) {
                        InventariosCenso.Origen.MEDIDA -> "medida"
                        InventariosCenso.Origen.CURVA -> "de la curva"
                        InventariosCenso.Origen.FALTA -> "falta"
                    },
                    if (hayClase) a.clase ?: "-" else null,
                    if (hayDefecto) a.defectoPct ?: "-" else null,
                    if (hayNotas) a.observacion.ifBlank { "-" } else null,
                )
            }
            // Keys 3 and 4 are the zero-based positions of the DAP and height columns, shown with
            // one decimal.
            lienzo.tabla(columnas, filas, decimales = mapOf(3 to 1, 4 to 1), altoMaximo = 460)

            // This counts trees without a positive measured height, whether or not the curve then
            // supplies one.
            val sinAltura = arboles.count { (it.alturaM ?: 0.0) <= 0.0 }
            if (sinAltura > 0) lienzo.nota(
                if (curva != null) {
                    // Se nombra como se obtuvo la curva.
                    val comoSeObtuvo = ajuste?.comoSeObtuvo
                        ?: InventariosCenso.nombreDeLaCurva(inv)
                    "$sinAltura arbol(es) sin altura medida. La suya sale de la curva " +
                        "diametro-altura de ESTA unidad: $comoSeObtuvo. En la tabla se ve " +
                        "cual altura es medida y cual de curva."
                } else {
                    // No se confirma una curva que no existe.
                    "$sinAltura arbol(es) sin altura medida y todavia sin curva que la estime: " +
                        "esos quedan fuera del volumen. Hacen falta al menos " +
                        "5 arboles con altura " +
                        "medida en el inventario."
                },
            )
        }

        lienzo.alPrincipio()
    }
}
