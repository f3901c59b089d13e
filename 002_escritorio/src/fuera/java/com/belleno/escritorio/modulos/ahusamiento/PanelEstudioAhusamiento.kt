/*
 * Shows a single taper study as a button bar above a rebuilt report, and keeps only the study's id
 * rather than the study itself. Every lookup goes through InventariosAhusamiento.lista, so each
 * repaint uses whatever study currently carries that id. The caller passes in all button actions
 * as callbacks. It calls mostrar to choose a study and refrescar after changing its data.
 * refrescar recomputes the results once and then writes the header, the demo-tree warning, the
 * suspicious-slice table, the missing-data notice, the tree table and the configuration note, in
 * that order.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.automatizacion.motivoEnPalabras
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Resultados
import com.talbetec.calc.AhusamientoDeEjemplo
import com.talbetec.calc.StemSectionEngine
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * El panel de UN estudio de ahusamiento: una barra de botones arriba y el
 * informe debajo.
 */
class PanelEstudioAhusamiento(
    alEditar: () -> Unit,
    alNuevoArbol: () -> Unit,
    alImportar: () -> Unit,
    alEjemplo: () -> Unit,
    private val alQuitarEjemplo: () -> Unit,
    alCalcular: () -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Report canvas; refrescar fills it again from scratch on each call.
     */
    private val lienzo = Resultados()

    /** Se guarda el boton porque CAMBIA DE TEXTO segun haya ejemplos o no. */
    private val botonEjemplo = botonAhusamiento(
        "Arboles de ejemplo",
        "Treinta arboles de demostracion, para ver el modulo funcionando",
    ) {
        // The choice is made at click time through a fresh lookup of the study, so the action does
        // not depend on the button's label, which only changes on refresh.
        if (tieneEjemplo()) alQuitarEjemplo() else alEjemplo()
    }

    /** Que estudio enseña: se guarda el ID y el estudio se busca en la lista
     *  cada vez que hace falta. */
    private var idAbierto: String? = null

    init {
        // Four buttons run their callbacks directly; botonEjemplo is built beforehand because
        // refrescar has to change its text later.
        val barra = barra(
            botonAhusamiento(
                "Datos del estudio",
                "Nombre, nota, corteza, troza, punta y tocon",
                alEditar,
            ),
            botonAhusamiento(
                "Apear un arbol",
                "Mide un arbol nuevo rodaja a rodaja",
                alNuevoArbol,
            ),
            botonAhusamiento(
                "Importar seccionamiento",
                "Lee un archivo de Excel, CSV, TXT o DBF",
                alImportar,
            ),
            botonEjemplo,
            botonAhusamiento(
                "Curva y ecuacion",
                "Ajusta el perfil del fuste y saca la ecuacion de volumen",
                alCalcular,
            ),
        )
        // BorderLayout gives the centre the leftover space, so the report grows with the panel and
        // the bar keeps its height.
        add(barra, BorderLayout.NORTH)
        add(lienzo, BorderLayout.CENTER)
    }

    private fun tieneEjemplo(): Boolean {
        // With no study open, or an id no longer in the list, the example button treats the study
        // as having no demo trees and calls alEjemplo.
        val e = estudioAbierto() ?: return false
        return AhusamientoDeEjemplo.hayEjemplo(e.arboles)
    }

    /**
     * Repaints immediately, so the report belongs to this study as soon as the call returns.
     */
    fun mostrar(estudio: EstudioAhusamiento) {
        idAbierto = estudio.id
        refrescar()
    }

    /**
     * Only drops the id and does not repaint; refrescar then returns early, so the last report
     * stays on screen until mostrar is called.
     */
    fun olvidar() {
        idAbierto = null
    }

    fun estudioAbierto(): EstudioAhusamiento? {
        val id = idAbierto ?: return null
        // Returns null if the study was removed from the list, which makes every caller here stop
        // quietly.
        return InventariosAhusamiento.lista.firstOrNull { it.id == id }
    }

    /** Vuelve a PINTAR el informe entero y pone al dia el texto del boton de
     *  los arboles de ejemplo. */
    fun refrescar() {
        // Nothing is cleared or repainted when no study is found, so the previous report remains.
        val estudio = estudioAbierto() ?: return
        val d = estudio.datos
        // Computed once per refresh; the indicators, the suspicion table and the tree-table footer
        // all read this same result.
        val res = InventariosAhusamiento.calcular(estudio)
        val conEjemplo = AhusamientoDeEjemplo.hayEjemplo(estudio.arboles)

        // El botón cuenta lo que hay: quitar si ya estan dentro, anadir si no.
        botonEjemplo.text = if (conEjemplo)
            "Quitar los arboles de ejemplo" else "Arboles de ejemplo"
        botonEjemplo.toolTipText = if (conEjemplo)
            "Borra del estudio los arboles de demostracion y deja los medidos en campo"
        else "Anade treinta arboles de demostracion, para ver el modulo funcionando"

        // Everything below is added after this call, so repeated refreshes rebuild the report
        // rather than appending to it.
        lienzo.limpiar()
        lienzo.seccion(
            EtiquetasAhusamiento.nombre(estudio),
            estudio.nota.ifBlank { null },
        )
        lienzo.indicadores(
            "Arboles apeados" to "${estudio.arboles.size}",
            "Rodajas medidas" to "${d.nSecciones}",
            "Volumen medido" to String.format("%.4f m3", res.volumenMedidoTotal),
            "Medicion" to if (d.conCorteza) "Con corteza" else "Sin corteza",
        )

        // --- Los arboles de demostracion estan aqui -----------------------
        //
        //  Se cuentan por el PREFIJO EJ- de su id, y se ofrece quitarlos
        //  desde el propio informe.
        if (AhusamientoDeEjemplo.hayEjemplo(estudio.arboles)) {
            // The count is taken by the EJ- id prefix, and the warning and the extra button both
            // show it; for example, 30 demo trees gives "Quitar los 30 arboles de ejemplo".
            val n = estudio.arboles.count { it.id.startsWith("EJ-") }
            lienzo.aviso(
                "Este estudio tiene $n ARBOLES DE DEMOSTRACION, con el " +
                    "prefijo EJ-. No fueron medidos en campo: los numeros de " +
                    "abajo estan contaminados por ellos. Quitalos antes de " +
                    "entregar nada.",
                Resultados.Nivel.ERROR,
            )
            // This button calls the same alQuitarEjemplo as the bar button, so both removal paths
            // behave the same way.
            lienzo.acciones(
                botonAhusamiento(
                    "Quitar los $n arboles de ejemplo",
                    "Los borra del estudio y deja intactos los medidos en campo",
                    alQuitarEjemplo,
                ),
            )
        }

        lienzo.nota(
            "Lo que se guarda aqui es el DATO CRUDO: cada altura con su " +
                "diametro. La curva y la ecuacion se recalculan cuando haga " +
                "falta; las mediciones, no: para volver a tomarlas habria que " +
                "apear otro arbol.",
        )

        // --- Sospechas: se ENSEÑAN, no se corrigen -------------------------
        if (res.nSospechas > 0) {
            // Two counts are shown: nSospechas is the number of slices, and sospechas.size is the
            // number of trees that have an entry in the map.
            lienzo.aviso(
                "Hay ${res.nSospechas} rodajas que conviene volver a mirar, " +
                    "en ${res.sospechas.size} arboles. Estan marcadas en amarillo " +
                    "en la lista de la izquierda. No se corrige nada solo: un " +
                    "fuste puede tener una horqueta o un tumor de verdad, y eso " +
                    "lo decide quien tuvo el arbol delante.",
                Resultados.Nivel.AVISO,
            )
            // Rows follow the study's tree order. A tree without an entry in res.sospechas adds no
            // rows.
            lienzo.tabla(
                columnas = listOf("Arbol", "Altura (m)", "Diametro (cm)", "Esperado (cm)", "Motivo", "Sugerencia"),
                filas = estudio.arboles.flatMap { a ->
                    (res.sospechas[a.id] ?: emptyList()).map { s ->
                        listOf<Any?>(
                            a.id,
                            s.alturaM,
                            s.diametroCm,
                            s.esperadoCm,
                            motivoEnPalabras(s.motivo),
                            when {
                                // The digit-too-many check comes first, so a slice with both flags
                                // only shows this suggestion.
                                s.pareceUnDigitoDeMas -> "Parece un digito de mas"
                                s.pareceUnDigitoDeMenos -> "Parece una coma fuera de sitio"
                                else -> ""
                            },
                        )
                    }
                },
                alinear = mapOf(1 to 2, 2 to 1, 3 to 1),
            )
        }

        // --- Lo que falta para AJUSTAR la curva y la ecuacion ---------------
        val faltanSecciones = d.faltanSecciones()
        val faltanArboles = InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)
        // The notice is built from one or two lines. For example, 0 missing slices and 5 missing
        // trees produce only the volume-equation line.
        if (faltanSecciones > 0 || faltanArboles > 0) {
            val lineas = buildList {
                if (faltanSecciones > 0) {
                    add(
                        "Para la CURVA del fuste faltan $faltanSecciones rodajas " +
                            "${if (d.conCorteza) "con" else "sin"} corteza. " +
                            "El minimo son 60.",
                    )
                }
                if (faltanArboles > 0) {
                    add(
                        "Para la ECUACION DE VOLUMEN faltan $faltanArboles " +
                            "arboles con volumen medido. El minimo son " +
                            "20, porque " +
                            "se elige la forma por validacion dejando uno fuera " +
                            "y con menos no hay con que validar.",
                    )
                }
            }
            // Lines are joined with a newline, so each shortfall appears on its own line inside a
            // single warning.
            lienzo.aviso(lineas.joinToString("\n"), Resultados.Nivel.AVISO)
        }

        // --- Lista de arboles ---------------------------------------------
        if (estudio.arboles.isNotEmpty()) {
            // Rows are sorted by tree id. Nullable results such as v and k6 become empty cells
            // instead of invented values.
            lienzo.tabla(
                columnas = listOf(
                    "Arbol", "Especie", "DAP (cm)", "Altura (m)",
                    "Rodajas", "Hasta (m)", "Volumen (m3)", "d6 (cm)", "Revisar",
                ),
                filas = estudio.arboles.sortedBy { it.id }.map { a ->
                    val v = StemSectionEngine.volumenPorSecciones(a, d.conCorteza)
                    // d6: el cociente de forma a 6 m por el DAP. Si no hay
                    // cociente, la celda queda VACIA.
                    val k6 = StemSectionEngine.cocienteDeForma(a, 6.0, d.conCorteza)
                    // Rodajas counts only sections with the study's bark setting. Hasta takes the
                    // highest section of any bark setting and is null when the tree has no
                    // sections. d6 is k6 times DAP; for example, 0.7 × 30 cm gives 21 cm. Revisar
                    // shows the suspicion count as text and is empty when there is none.
                    listOf<Any?>(
                        a.id,
                        nombreDeEspecie(a),
                        a.dapCm,
                        a.alturaTotalM,
                        a.secciones.count { s -> s.conCorteza == d.conCorteza },
                        a.secciones.maxOfOrNull { it.alturaM },
                        v?.volumenM3,
                        k6?.times(a.dapCm),
                        res.sospechas[a.id]?.takeIf { it.isNotEmpty() }?.size?.toString() ?: "",
                    )
                },
                alinear = mapOf(2 to 1, 3 to 1, 5 to 2, 6 to 5, 7 to 1),
                pie = listOf(
                    listOf<Any?>(
                        "TOTAL", "",
                        null, null,
                        estudio.arboles.sumOf { a -> a.secciones.count { it.conCorteza == d.conCorteza } },
                        null, res.volumenMedidoTotal, null, "",
                    ),
                ),
            )

            // The footer volume comes from res.volumenMedidoTotal and is not a sum of the cells
            // above. The slice total uses the same bark filter as the row column, so the two
            // agree.
            lienzo.nota(
                "El volumen de esta tabla es el MEDIDO por Smalian entre " +
                    "rodajas, con cono en la punta. No interviene ninguna " +
                    "ecuacion: es contra estos numeros contra lo que despues " +
                    "se ajusta la ecuacion de volumen.",
            )
            lienzo.nota(
                "La columna d6 es el diametro del fuste a 6 m, interpolado " +
                    "del propio seccionamiento. Es la tercera variable de las " +
                    "formas que mejor predicen el volumen: describe la FORMA " +
                    "del fuste, que el DAP y la altura por si solos no dicen. " +
                    "Los arboles que no llegan a 6 m la dejan vacia y no " +
                    "compiten por esas formas, en vez de rellenarse con un " +
                    "valor supuesto.",
            )

        }

        // String.format follows the default locale, so the decimal separator depends on the
        // machine; for example, a log length of 2.5 prints as 2.50 or 2,50.
        lienzo.nota(
            ("Aprovechamiento configurado: trozas de %.2f m, punta minima %.1f cm, " +
                "tocon a %.2f m. Se cambia en Datos del estudio y afecta a los " +
                "surtidos, no al volumen medido.").format(
                    d.largoTrozaM, d.diametroMinimoCm, d.alturaToconM,
                ),
        )

        // Called after all content has been added, so it acts on the finished report.
        lienzo.alPrincipio()
    }

}
