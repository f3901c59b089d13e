/*
 * Shows one tree of a taper study in a Swing panel, with a toolbar that calls the edit and delete
 * callbacks and a split pane holding the results canvas and the stem drawing. Only the study and
 * tree ids are kept, and both objects are looked up again in InventariosAhusamiento on every
 * access. mostrar stores the ids and calls refrescar. refrescar recomputes the whole study, passes
 * the tree and fitted curve to the drawing, then rebuilds the canvas in a fixed order: header,
 * indicators, warnings, section table, note and curve formula.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.automatizacion.motivoEnPalabras
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Resultados
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.StemSectionEngine
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JSplitPane

/**
 * La vista de un arbol: el fuste dibujado, los indicadores y la tabla de
 * volumenes y ahusamientos.
 */
class PanelArbolAhusamiento(
    alEditar: () -> Unit,
    alBorrar: () -> Unit,
) : JPanel(BorderLayout()) {

    private val lienzo = Resultados()
    private val dibujo = DibujoDelFuste()

    /**
     * Ids rather than objects, so each lookup sees the current inventory and yields null once the
     * study or tree is gone.
     */
    private var idEstudio: String? = null
    private var idArbol: String? = null

    init {
        val arriba = barra(
            botonAhusamiento("Corregir mediciones", "Vuelve a abrir este arbol para revisarlo", alEditar),
            botonAhusamiento("Borrar este arbol", "Lo quita del estudio", alBorrar),
        )
        add(arriba, BorderLayout.NORTH)

        // Resultados a la izquierda y el dibujo del fuste a la derecha, en proporcion 68/32
        val partido = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lienzo, dibujo)
        // resizeWeight decides how extra width is shared when the panel is resized: 68% to the
        // results and 32% to the drawing.
        partido.resizeWeight = 0.68
        partido.border = null
        partido.dividerSize = 6
        add(partido, BorderLayout.CENTER)
    }

    // ---- estado -----------------------------------------------------------

    fun mostrar(estudio: EstudioAhusamiento, arbol: ArbolSeccionado) {
        idEstudio = estudio.id
        idArbol = arbol.id
        refrescar()
    }

    /** Olvida el arbol abierto. */
    fun olvidar() {
        // Only the ids are cleared; the canvas and drawing keep their last content, and later
        // refrescar calls return early.
        idEstudio = null
        idArbol = null
    }

    fun estudioAbierto(): EstudioAhusamiento? {
        val id = idEstudio ?: return null
        // With duplicate ids the first match wins; null if the study was removed.
        return InventariosAhusamiento.lista.firstOrNull { it.id == id }
    }

    fun arbolAbierto(): ArbolSeccionado? {
        val estudio = estudioAbierto() ?: return null
        val id = idArbol ?: return null
        return InventariosAhusamiento.arbol(estudio, id)
    }

    // ---- dibujo -----------------------------------------------------------

    fun refrescar() {
        // Returns before clearing anything, so a vanished study or tree leaves the previous view
        // on screen.
        val estudio = estudioAbierto() ?: return
        val arbol = arbolAbierto() ?: return
        val d = estudio.datos
        // Computed over the whole study; it supplies the shared curve and the suspicious readings
        // keyed by tree id.
        val res = InventariosAhusamiento.calcular(estudio)

        // A null result is shown as "sin rodajas", and the form factor then shows "-".
        val v = StemSectionEngine.volumenPorSecciones(arbol, d.conCorteza)
        val sospechas = res.sospechas[arbol.id].orEmpty()

        dibujo.mostrar(arbol, res.curva)

        lienzo.limpiar()
        lienzo.seccion("Arbol ${arbol.id}", "${nombreDeEspecie(arbol)} · en ${EtiquetasAhusamiento.nombre(estudio)}")

        // Reference cylinder: area at DAP times total height. If it is 1.0 m3 and the measured
        // volume is 0.45 m3, the factor reads 0.450; the positive check avoids dividing by zero
        // when DAP or height is zero.
        val cilindro = StemSectionEngine.areaM2(arbol.dapCm) * arbol.alturaTotalM
        val volumen = v?.let { "%.4f m3".format(it.volumenM3) } ?: "sin rodajas"
        val factor = if (v != null && cilindro > 0.0) "%.3f".format(v.volumenM3 / cilindro) else "-"
        lienzo.indicadores(
            arrayOf(
                "DAP" to "%.1f cm".format(arbol.dapCm),
                "Altura total" to "%.2f m".format(arbol.alturaTotalM),
                "Volumen medido" to volumen,
                "Factor de forma" to factor,
            ),
        )

        for (s in sospechas) {
            val texto = "A %.2f m: %.1f cm. %s".format(s.alturaM, s.diametroCm, motivoEnPalabras(s.motivo))
            // The hint is added only when an expected diameter from the neighbouring sections
            // exists.
            val pista = s.esperadoCm?.let { ". Las de al lado marcan unos %.1f cm".format(it) }.orEmpty()
            lienzo.aviso(
                texto + pista + when {
                    s.pareceUnDigitoDeMas -> ". Parece un digito de mas"
                    s.pareceUnDigitoDeMenos -> ". Parece una coma fuera de sitio"
                    else -> ""
                },
                Resultados.Nivel.AVISO,
            )
        }
        v?.avisos?.forEach { lienzo.aviso(it, Resultados.Nivel.AVISO) }

        // Sorting by height makes each row's predecessor the next lower section; the lowest row
        // has none, so its segment and Smalian cells stay null. Sections at 0.3 m and 1.3 m give a
        // 1.0 m segment.
        val orden = arbol.secciones.sortedBy { it.alturaM }
        val filas = orden.mapIndexed { i, s ->
            val anterior = orden.getOrNull(i - 1)
            listOf<Any?>(
                i + 1,
                s.alturaM,
                s.diametroCm,
                if (arbol.alturaTotalM > 0.0) s.alturaM / arbol.alturaTotalM else null,
                anterior?.let { s.alturaM - it.alturaM },
                anterior?.let { StemSectionEngine.volumenSmalian(it.diametroCm, s.diametroCm, s.alturaM - it.alturaM) },
                if (s.conCorteza) "Con corteza" else "Sin corteza",
            )
        }
        lienzo.tabla(
            listOf("N.º", "Altura (m)", "Diametro (cm)", "h/H", "Tramo (m)", "Smalian (m3)", "Medicion"),
            filas,
            mapOf(1 to 2, 2 to 1, 3 to 4, 4 to 2, 5 to 5),
        )
        lienzo.nota(
            "El volumen de cada tramo es Smalian: la media de las dos areas por el largo. " +
                "La punta, desde la ultima rodaja hasta la altura total, se cubica como un cono. " +
                "Por eso la suma de esta columna no llega al volumen total: le falta la punta.",
        )

        // The formula block appears only when the study produced a curve.
        res.curva?.let { c ->
            // Un error infinito o NaN se muestra como curva sin validar
            val rmse = c.rmseValidacionCm
            val error = if (rmse.isInfinite() || rmse.isNaN()) "sin validar" else "%.3f cm".format(rmse)
            lienzo.formula(
                "La curva del estudio, aplicada a este arbol",
                "(d/D)² = b1(x−1) + b2(x²−1) + b3(a1−x)²·[x≤a1] + b4(a2−x)²·[x≤a2],  con x = h/H",
                "La linea de puntos del dibujo. Si se separa del fuste medido por la punta, ahi es donde la " +
                    "curva no describe a este arbol, y es justo donde esta el volumen comercial. " +
                    "Error prediciendo arboles no vistos: $error.",
                "Max y Burkhart (1976)",
            )
        }

        lienzo.alPrincipio()
    }
}
