/*
 * Shows one sectioned tree of a study: a results column with figures, suspect-slice warnings, a
 * per-slice table and the fitted curve, beside a drawing of the stem. The panel keeps only the
 * study and tree ids. Each refrescar looks both up again in InventariosAhusamiento.lista,
 * recomputes the study and rebuilds the results from scratch. mostrar sets the ids and repaints,
 * and olvidar clears them. When the ids are cleared, or the study or tree is no longer in the
 * list, refrescar returns without drawing.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.automatizacion.motivoEnPalabras
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Resultados
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.StemSectionEngine
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JSplitPane

/**
 * La vista de un árbol: el detalle a un lado y el fuste trazado al otro.
 */
class PanelArbolAhusamiento(
    alEditar: () -> Unit,
    alBorrar: () -> Unit,
) : JPanel(BorderLayout()) {

    private val lienzo = Resultados()
    /**
     * Receives the tree together with the study's fitted curve, which may be null.
     */
    private val dibujo = DibujoDelFuste()

    /** Qué árbol enseña ahora mismo. */
    private var idEstudio: String? = null
    /**
     * Keeping ids rather than objects means changes stored in the inventory appear on the next
     * refrescar without calling mostrar again.
     */
    private var idArbol: String? = null

    init {
        add(
            barra(
                botonAhusamiento(
                    "Corregir mediciones", "Vuelve a abrir este árbol para revisarlo",
                    alEditar,
                ),
                botonAhusamiento("Borrar este árbol", "Lo quita del estudio", alBorrar),
            ),
            BorderLayout.NORTH,
        )

        // With resizeWeight 0.68, the results column takes 68% of any extra width and the drawing
        // takes the rest.
        val partido = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lienzo, dibujo).apply {
            resizeWeight = 0.68
            border = null
            dividerSize = 6
        }

        add(partido, BorderLayout.CENTER)
    }

    /** Representa un árbol concreto y lo enseña por el principio. */
    fun mostrar(estudio: EstudioAhusamiento, arbol: ArbolSeccionado) {
        idEstudio = estudio.id
        idArbol = arbol.id
        refrescar()
    }

    /** Deja de tener nada que enseñar. */
    fun olvidar() {
        idEstudio = null
        idArbol = null
    }

    /** El estudio del árbol que se está viendo, si sigue en la lista. */
    fun estudioAbierto(): EstudioAhusamiento? {
        val id = idEstudio ?: return null
        return InventariosAhusamiento.lista.firstOrNull { it.id == id }
    }

    fun arbolAbierto(): ArbolSeccionado? {
        val estudio = estudioAbierto() ?: return null
        val id = idArbol ?: return null
        return InventariosAhusamiento.arbol(estudio, id)
    }

    /** Repinta lo que se está mirando. */
    fun refrescar() {
        val estudio = estudioAbierto() ?: return
        val arbol = arbolAbierto() ?: return

        val d = estudio.datos
        // The whole study is recalculated, giving the curve and the suspect slices keyed by tree
        // id; a tree with no entry gets an empty list.
        val res = InventariosAhusamiento.calcular(estudio)
        // Measured volume counts only the study's bark mode; a null result shows as "sin rodajas"
        // and makes the form factor "-".
        val v = StemSectionEngine.volumenPorSecciones(arbol, d.conCorteza)
        val sospechas = res.sospechas[arbol.id].orEmpty()

        dibujo.mostrar(arbol, res.curva)

        lienzo.limpiar()
        lienzo.seccion(
            "Árbol ${arbol.id}",
            "${nombreDeEspecie(arbol)} · en ${EtiquetasAhusamiento.nombre(estudio)}",
        )

        // Form factor is measured volume over this cylinder, so 0.45 m3 over 0.90 m3 gives 0.500;
        // the cilindro > 0 check avoids dividing by zero.
        val cilindro = StemSectionEngine.areaM2(arbol.dapCm) * arbol.alturaTotalM

        lienzo.indicadores(
            "DAP" to "%.1f cm".format(arbol.dapCm),
            "Altura total" to "%.2f m".format(arbol.alturaTotalM),
            "Volumen medido" to (v?.let { "%.4f m3".format(it.volumenM3) }
                ?: "sin rodajas"),
            if (v != null && cilindro > 0.0) {
                "Factor de forma" to "%.3f".format(v.volumenM3 / cilindro)
            } else "Factor de forma" to "-",
        )

        // Each suspect slice becomes one warning line. The expected-diameter part appears only
        // when esperadoCm is set. When both flags are set, the extra-digit text wins over the
        // misplaced-comma text.
        sospechas.forEach {
            lienzo.aviso(
                "A %.2f m: %.1f cm. %s%s%s".format(
                    it.alturaM, it.diametroCm, motivoEnPalabras(it.motivo),
                    it.esperadoCm?.let { e -> ". Las de al lado marcan unos %.1f cm".format(e) } ?: "",
                    when {
                        it.pareceUnDigitoDeMas -> ". Parece un dígito de más"
                        it.pareceUnDigitoDeMenos -> ". Parece una coma fuera de sitio"
                        else -> ""
                    },
                ),
                Resultados.Nivel.AVISO,
            )
        }

        v?.avisos?.forEach { lienzo.aviso(it, Resultados.Nivel.AVISO) }

        // Sorting by height lets each row use the slice just below it. The first row has no
        // section length or Smalian volume. A row at 3.30 m after one at 1.30 m gets a 2.00 m
        // section. Slices of both bark modes are listed.
        val orden = arbol.secciones.sortedBy { it.alturaM }

        lienzo.tabla(
            listOf(
                "N.º", "Altura (m)", "Diámetro (cm)", "h/H", "Tramo (m)",
                "Smalian (m3)", "Medición",
            ),
            orden.mapIndexed { i, sec ->
                val anterior = orden.getOrNull(i - 1)
                val tramo = anterior?.let { sec.alturaM - it.alturaM }
                listOf<Any?>(
                    i + 1,
                    sec.alturaM,
                    sec.diametroCm,
                    if (arbol.alturaTotalM > 0) {
                        // Left empty when total height is zero.
                        sec.alturaM / arbol.alturaTotalM
                    } else null,
                    tramo,
                    anterior?.let {
                        StemSectionEngine.volumenSmalian(
                            it.diametroCm, sec.diametroCm, sec.alturaM - it.alturaM,
                        )
                    },
                    if (sec.conCorteza) "Con corteza" else "Sin corteza",
                )
            },
            mapOf(1 to 2, 2 to 1, 3 to 4, 4 to 2, 5 to 5),
        )

        lienzo.nota(
            "El volumen de cada tramo es Smalian: la media de las dos áreas por el " +
                "largo. La punta, desde la última rodaja hasta la altura total, se cubica " +
                "como un cono. Por eso la suma de esta columna no llega al volumen total: " +
                "le falta la punta.",
        )

        val curva = res.curva
        if (curva != null) {
            // A non-finite validation error, such as NaN, is shown as "sin validar".
            val rmse = if (curva.rmseValidacionCm.isFinite()) {
                "%.3f cm".format(curva.rmseValidacionCm)
            } else "sin validar"
            lienzo.formula(
                "La curva del estudio, aplicada a este árbol",
                "(d/D)² = b1(x−1) + b2(x²−1) + b3(a1−x)²·[x≤a1] + b4(a2−x)²·[x≤a2],  con x = h/H",
                "La línea de puntos del dibujo. Si se separa del fuste medido por " +
                    "la punta, ahí es donde la curva no describe a este árbol, y es " +
                    "justo donde esta el volumen comercial. Error prediciendo árboles " +
                    "no vistos: $rmse.",
                "Max y Burkhart (1976)",
            )
        }

        lienzo.alPrincipio()
    }
}
