package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.CommercialSpeciesCatalog

import java.awt.BorderLayout

import javax.swing.JPanel

import kotlin.math.pow

/* =====================================================================================
 * PanelInventarioCenso.kt
 *
 * EL PANEL DE UN INVENTARIO DE CENSO: botonera arriba + un folio de Resultados debajo.
 * Los datos se los pide a InventariosCenso y los enseña el lienzo.
 *
 * Lo que enseña, en orden:
 *  - Los metadatos y unos indicadores: unidades, arboles, superficie y cuantos arboles
 *    llevan ya altura medida.
 *  - Un recordatorio de lo que es un censo y los parametros del inventario.
 *  - La ecuacion de volumen y la curva de alturas en uso.
 *  - Los avisos (InventariosCenso.avisosDe).
 *  - La tabla de unidades.
 *  - La lista de especies MEDIDAS, con su nombre cientifico.
 *  - Que falta para poder calcular.
 * ===================================================================================== */

class PanelInventarioCenso(
    alEditar: () -> Unit,
    alNuevoRodal: () -> Unit,
    alImportar: () -> Unit,
    alCurva: () -> Unit,
    alCalcular: () -> Unit,
) : JPanel(BorderLayout()) {

    private val lienzo = Resultados()
    /**
     * Only the id is kept, so each repaint looks the inventory up again in InventariosCenso.lista
     * and shows its current state.
     */
    private var idAbierto: String? = null

    init {
        add(
            barra(
                botonCenso(
                    "Datos del inventario",
                    "Nombre, ecuacion de volumen, DAP minimo y defecto",
                    alEditar,
                ),
                botonCenso(
                    "Nueva unidad",
                    "Añade una unidad de corta a este inventario",
                    alNuevoRodal,
                ),
                botonCenso(
                    "Importar arboles",
                    "Lee un archivo de campo en Excel, CSV, TXT o DBF",
                    alImportar,
                ),
                botonCenso(
                    "Curva de altura",
                    "Ajusta la relacion diametro-altura de este inventario",
                    alCurva,
                ),
                botonCenso(
                    "Calcular inventario",
                    "Tabla de la unidad, especies y totales, con su informe",
                    alCalcular,
                ),
            ),
            BorderLayout.NORTH,
        )
        add(lienzo, BorderLayout.CENTER)
    }

    /** Pintar este inventario en el panel. */
    fun mostrar(inv: CensoInventario) {
        idAbierto = inv.id
        refrescar()
    }

    /** Se deja de mostrar. */
    fun olvidar() { idAbierto = null }

    /** El inventario que se esta mirando, buscado en la lista (o null si ya no esta). */
    fun inventarioAbierto(): CensoInventario? {
        val id = idAbierto ?: return null
        return InventariosCenso.lista.firstOrNull { it.id == id }
    }

    /** Repinta el panel con el estado actual del inventario. */
    fun refrescar() {
        // With nothing open, or once the open inventory is no longer in the list, this returns
        // before limpiar, leaving the previous drawing untouched.
        val inv = inventarioAbierto() ?: return
        val falta = InventariosCenso.faltaParaCalcular(inv)
        val avisos = InventariosCenso.avisosDe(inv)
        val conAltura = InventariosCenso.conAlturaMedida(inv)

        // Every section below is appended to the canvas, so the old content must be cleared first
        // or it would pile up on each repaint.
        lienzo.limpiar()

        lienzo.seccion(
            EtiquetasCenso.nombre(inv),
            listOf(inv.metadata.sitio, inv.metadata.municipio, inv.metadata.fecha)
                .filter { it.isNotBlank() }
                .joinToString(" · ").ifBlank { null },
        )

        lienzo.indicadores(
            "Unidades" to inv.rodales.size.toString(),
            "Arboles medidos" to inv.arboles.size.toString(),
            "Superficie" to if (inv.areaTotalHa > 0.0) "%.2f ha".format(inv.areaTotalHa) else "sin poner",
            "Con altura medida" to (
                "$conAltura" + if (inv.arboles.isNotEmpty()) " de ${inv.arboles.size}" else ""
            ),
        )

        lienzo.nota(
            "En un censo se mide la unidad entera, asi que no hay muestra y no hay error de muestreo: " +
                "lo que sale es la cuenta de lo que se midio. Clases diametricas de 2 cm desde " +
                "%.0f cm.".format(inv.dapMinimoCm) +
                "   ·   defecto general %.0f %% (se suma en clase III)".format(inv.defectoGeneralPct) +
                "   ·   rangos de diametro del informe: hasta %.1f cm y desde %.1f cm".format(
                    inv.r1Cm, inv.r4Cm,
                )
        )

        // La ecuacion de volumen y la curva de alturas en uso, a la vista.
        lienzo.formula(
            titulo = "Ecuacion de volumen en uso",
            expresion = InventariosCenso.ecuacionVisible(inv),
            explicacion = "Con D en centimetros y H en metros. " +
                "Las alturas que no se midieron salen de la curva del inventario: " +
                "${InventariosCenso.nombreDeLaCurva(inv)}. " +
                "Las dos cosas se cambian en Datos del inventario.",
        )

        avisos.forEach { lienzo.aviso(it, Resultados.Nivel.AVISO) }

        lienzo.seccion(
            "Unidades",
            "Pincha uno en el arbol de la izquierda para abrirlo.",
        )
        if (inv.rodales.isEmpty()) {
            lienzo.aviso(
                "Este inventario no tiene unidades todavia. Pulsa Nueva unidad.",
                Resultados.Nivel.AVISO,
            )
        } else {
            lienzo.tabla(
                columnas = listOf(
                    "Unidad", "Superficie (ha)", "Arboles", "Especies",
                    "Area basal (m2)", "Arboles/ha",
                ),
                filas = inv.rodales.map { r ->
                    val suyos = inv.arbolesDe(r)
                    // Area basal: pi/4 * (DAP en metros)^2, sumada por arbol
                    val ab = suyos.sumOf { Math.PI / 4 * (it.dapCm / 100.0).pow(2.0) }
                    listOf(
                        EtiquetasCenso.nombre(r),
                        if (r.areaHa > 0.0) r.areaHa else "falta",
                        suyos.size,
                        suyos.map { it.especie.trim().uppercase() }
                            .filter(String::isNotBlank).distinct().size,
                        ab,
                        if (r.areaHa > 0.0) suyos.size / r.areaHa else "-",
                    )
                },
                decimales = mapOf(1 to 2, 4 to 3, 5 to 0),
                altoMaximo = 320,
            )
        }

        val especies = InventariosCenso.especiesDe(inv)
        if (especies.isNotEmpty()) {
            lienzo.seccion(
                "Especies medidas",
                "El reparto con volumen sale al calcular; esto es solo lo que hay anotado.",
            )
            lienzo.tabla(
                columnas = listOf("Especie", "Nombre cientifico", "Arboles", "DAP medio (cm)", "DAP mayor (cm)"),
                filas = especies.map { e ->
                    val suyos = inv.arboles.filter { it.especie.trim().uppercase() == e }
                    // DAPs of zero or below are left out of the mean and maximum but the tree is
                    // still counted. With none left the cells show "-", which also keeps max() off
                    // an empty list.
                    val daps = suyos.map { it.dapCm }.filter { it > 0.0 }
                    listOf(
                        e,
                        CommercialSpeciesCatalog.detailOf(e)?.scientificName ?: "-",
                        suyos.size,
                        if (daps.isEmpty()) "-" else daps.average(),
                        if (daps.isEmpty()) "-" else daps.max(),
                    )
                },
                decimales = mapOf(3 to 1, 4 to 1),
                altoMaximo = 320,
            )
        }

        if (falta.isNotEmpty()) {
            lienzo.seccion("Falta para poder calcular")
            falta.forEach { lienzo.aviso(it, Resultados.Nivel.ERROR) }
        }

        lienzo.alPrincipio()
    }
}
