/*
 * Builds and shows a Swing form that edits the project-level settings of a circular multi-plot
 * inventory. It returns a copied inventory together with the chosen confidence level, or null when
 * the window is not accepted. Every field starts from the values of the inventory passed in.
 * Radius and area fields are kept in step by two document listeners that share one guard flag, and
 * both refresh a text block showing the per-hectare expansion factor. The confidence combo, with
 * the plot and stratum counts, drives a live explanation of the Student t value, and one area
 * field per stratum appears only when there are at least two strata. On acceptance the inputs are
 * parsed and validated in a fixed order before anything is copied into the result.
 */
package com.belleno.escritorio.modulos.circulares

import com.belleno.escritorio.modulos.parcelas.DialogoTStudent
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import com.talbetec.calc.TStudent
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularPlotGeometry
import com.talbetec.data.squareplot.SquareInventoryMetadata

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Formulario del inventario en parcelas circulares.
 *
 * Recoge identificacion, tamaño de la parcela (radio y superficie enlazados), clases
 * diametricas, confianza del intervalo, superficie de cada estrato y datos del
 * levantamiento. Devuelve el inventario editado, o null si se cancela.
 */
object FichaInventarioCircular {

    /**
     * Every field, the link flag and the captured result are local to this call, so nothing
     * carries over between openings. The result is assigned inside the accept callback and read
     * only after VentanaHerramienta.abrir returns its Boolean.
     */
    fun abrir(
        padre: Component?,
        base: CircularMultiPlotInventory,
        confianza: Double,
        titulo: String,
        aceptar: String
    ): InventarioCircularEditado? {
        val nombre = JTextField(base.projectId)
        // OBJETIVOS pairs a stored value (first) with its visible label (second). An objective
        // that is not found makes indexOfFirst return -1, which coerceAtLeast turns into the first
        // entry.
        val objetivo =
            JComboBox(OBJETIVOS.map { it.second }.toTypedArray()).apply {
                selectedIndex = OBJETIVOS.indexOfFirst { it.first == base.objective }.coerceAtLeast(0)
            }

        // The radius is shown with two decimals and the area with none, so a round trip rounds: a
        // radius of 11.28 gives 399.7, shown as 400.
        val radio = JTextField("%.2f".format(base.geometry.radiusM))
        val superficie = JTextField("%.0f".format(base.geometry.areaM2))
        // Entry 0 is the manual option, so combo index i maps to RADIOS_HABITUALES[i - 1]. Each
        // label shows the area PI * r * r of its radius.
        val habitual =
            JComboBox(
                (listOf("Escribir las medidas a mano") +
                        RADIOS_HABITUALES.map { r ->
                            "radio %.2f m  (%.0f m2)".format(r, PI * r * r)
                        }).toTypedArray()
            )
        val amplitud = JTextField("%.1f".format(base.diameterClassWidthCm))
        val origen = JTextField("%.1f".format(base.diameterClassOriginCm))
        // A single text block that both link listeners and refrescarExpansion write into.
        val expansion = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)

        // Enlace radio <-> superficie.
        var enlazando = false
        // The shared flag stops a ping-pong between the fields. Writing the area from the radius
        // fires the area listener, which would otherwise rewrite the radius, and so on. While one
        // field is being derived, the other field's listener does nothing, so an edit updates the
        // other field without echoing back.
        radio.document.addDocumentListener(
            alEscribir {
                if (!enlazando) {
                    enlazando = true
                    desdeRadio(radio, superficie, expansion)
                    enlazando = false
                }
            }
        )
        superficie.document.addDocumentListener(
            alEscribir {
                if (!enlazando) {
                    enlazando = true
                    desdeSuperficie(superficie, radio, expansion)
                    enlazando = false
                }
            }
        )
        // getOrNull returns null for the manual entry (index 0 minus 1 is -1), which leaves the
        // typed measures untouched.
        habitual.addActionListener {
            RADIOS_HABITUALES.getOrNull(habitual.selectedIndex - 1)?.let { r ->
                radio.text = "%.2f".format(r) // escribirlo tambien enlaza la superficie sola
            }
        }
        // Called once so the factor text matches the starting area before any typing.
        refrescarExpansion(superficie, expansion)

        // Metadatos.
        val sitio = JTextField(base.metadata.site)
        val municipio = JTextField(base.metadata.municipality)
        val tecnico = JTextField(base.metadata.technician)
        val fecha = JTextField(base.metadata.date)
        val datum = JTextField(base.metadata.crs)
        val notas = JTextField(base.metadata.notes)

        val confianzaItems = TStudent.CONFIANZAS.map { "%.0f %%".format(it * 100) }
        val comboConfianza =
            JComboBox(confianzaItems.toTypedArray()).apply {
                // Confidence levels are doubles, so the match uses a 1e-9 tolerance instead of
                // equality. A level not in the list falls back to the first entry.
                selectedIndex =
                    TStudent.CONFIANZAS.indexOfFirst { abs(it - confianza) < 1e-9 }.coerceAtLeast(0)
            }
        val explicaT = Texto.parrafo("", Tema.TINTA_SUAVE, 11.5f)
        // The strata list decides both the degrees of freedom and whether the per-stratum area
        // section exists.
        val estratos = InventariosCirculares.estratosDe(base)
        comboConfianza.addActionListener { refrescarT(base, estratos, comboConfianza, explicaT) }
        // Initial fill of the t explanation. Later refreshes come only from the combo, because the
        // plot and stratum counts do not change in this form.
        refrescarT(base, estratos, comboConfianza, explicaT)

        // Una superficie por estrato, en el mismo orden que los estratos.
        val camposEstrato = LinkedHashMap<String, JTextField>()
        // All stratum fields share this one total label. camposEstrato keeps insertion order, so
        // the messages and the saved map follow the order of estratos.
        val totalEstratos = Etiqueta(" ")

        val f = Formulario()
        f.titulo("Identificacion")
        f.campo("Nombre", nombre, "Como se llama este inventario. Suele ser el nombre de la finca, del rodal o del año de trabajo.", ancho = 2)
        f.campo("Objetivo", objetivo, "Para que se levanta. Decide que sale destacado en el informe; el calculo se hace entero igual.", ancho = 2)

        f.titulo("Tamaño de la parcela")
        f.campo("Medida habitual", habitual, "Rellena el radio con uno de los tamaños que se replantean en campo.", ancho = 2)
        f.campo("Radio (m)", radio, "Radio que se replantea con la cinta desde el centro.")
        f.campo("Superficie (m2)", superficie, "De aqui sale el factor de expansion. Va enlazada con el radio.")
        f.bloque(
            JPanel(BorderLayout()).apply {
                background = Tema.REALCE
                border = Tema.margen(10, 12, 10, 12)
                add(expansion, BorderLayout.CENTER)
            }
        )
        f.nota(
            "En este diseño TODAS las parcelas tienen el mismo radio. Es lo que permite " +
                "promediar entre parcelas sin ponderar por tamaño; si una midiera distinto, " +
                "su valor por hectarea pesaria mas de lo que le toca en la media."
        )

        f.titulo("Clases diametricas")
        f.campo("Amplitud (cm)", amplitud, "Ancho de cada clase. Lo habitual es 10 cm, y 5 cm en bosque joven.")
        f.campo("Origen (cm)", origen, "Donde empieza la primera clase. Con origen 0 y amplitud 10: 0-10, 10-20...")

        f.titulo("Intervalo de confianza")
        f.campo("Confianza", comboConfianza, "Confianza del intervalo. El t que le corresponde lo calcula el programa con los grados de libertad que haya.")
        f.bloque(
            JPanel(BorderLayout(10, 0)).apply {
                background = Tema.PANEL
                add(
                    Boton("Ver la tabla de t de Student").apply {
                        font = Tema.fuente(12f)
                        toolTipText = Idiomas.t("La tabla completa, con el renglon de esta muestra marcado")
                        addActionListener {
                            // The degrees of freedom follow the same rule as refrescarT, n - L
                            // with two or more strata and n - 1 otherwise. Here they are floored
                            // at 1 so a t value can always be looked up: 3 plots in 3 strata give
                            // 0, which is sent as 1.
                            DialogoTStudent.elegir(
                                padre,
                                base.plots.size,
                                estratos.size,
                                TStudent.valor(
                                    (if (estratos.size >= 2) base.plots.size - estratos.size else base.plots.size - 1)
                                        .coerceAtLeast(1),
                                    TStudent.CONFIANZAS[comboConfianza.selectedIndex]
                                )
                            )
                        }
                    },
                    BorderLayout.WEST
                )
                add(explicaT, BorderLayout.CENTER)
            },
            46
        )

        // With a single stratum no area fields are built and camposEstrato stays empty. Both the
        // missing-area check and the area mapping on accept then have nothing to do.
        if (estratos.size >= 2) {
            f.titulo("Superficie de cada estrato")
            estratos.forEach { nombreEstrato ->
                val campo =
                    JTextField(base.stratumAreasHa[nombreEstrato]?.let { "%.2f".format(it) } ?: "")
                campo.document.addDocumentListener(alEscribir { sumar(camposEstrato, totalEstratos) })
                camposEstrato[nombreEstrato] = campo
                f.campo(
                    "Estrato $nombreEstrato (ha)",
                    campo,
                    "Hectareas de este estrato en el rodal. De aqui sale su peso: en muestreo " +
                        "estratificado se pondera por superficie, no por numero de parcelas."
                )
            }
            totalEstratos.font = Tema.fuente(12.5f, true)
            f.bloque(totalEstratos)
            // Run once so the total reflects the loaded areas before any edit.
            sumar(camposEstrato, totalEstratos)
        }

        f.titulo("Levantamiento")
        f.campo("Sitio", sitio, "Nombre del sitio o de la finca.")
        f.campo("Municipio", municipio, "Municipio donde cae el trabajo.")
        f.campo("Tecnico", tecnico, "Quien levanto el inventario.")
        f.campo("Fecha", fecha, "Fecha del levantamiento.")
        f.campo("Datum", datum, "Sistema de referencia de las coordenadas. Por defecto WGS84.")
        f.campo("Observaciones", notas, "Lo que haya que dejar dicho del trabajo.", ancho = 2)

        var salida: InventarioCircularEditado? = null
        // alAceptar returns false after showing a message on each failed check, and true only once
        // salida has been set.
        val aceptadoOk =
            VentanaHerramienta.abrir(
                padre = padre,
                titulo = titulo,
                explicacion = "Los datos del trabajo completo. Las parcelas y sus arboles se añaden despues.",
                contenido = f.conDesplazamiento(),
                ancho = 760,
                alto = 640,
                aceptar = aceptar,
                alAceptar = {
                    val n = nombre.text.trim()
                    val areaParcela = decimal(superficie.text)
                    val amplitudClase = decimal(amplitud.text)
                    val origenClases = decimal(origen.text)
                    val sinArea = camposEstrato.filter { (decimal(it.value.text) ?: 0.0) <= 0.0 }.keys

                    when {
                        // The checks run in this order, and the first failure stops the rest. A
                        // text that does not parse gives null from decimal and fails in the same
                        // way as an out-of-range value.
                        n.isBlank() -> {
                            JOptionPane.showMessageDialog(padre, Idiomas.t("El inventario necesita un nombre."))
                            false
                        }

                        // The area field is what is checked here and later stored through
                        // CircularPlotGeometry.fromArea. The radius only reaches this point
                        // through the link, which writes the area only when the radius is
                        // positive.
                        areaParcela == null || areaParcela <= 0.0 -> {
                            JOptionPane.showMessageDialog(
                                padre,
                                "El radio de la parcela tiene que ser mayor que cero." +
                                    System.lineSeparator() + System.lineSeparator() +
                                    "Sin el no hay superficie ni factor de expansion, y el inventario no puede calcularse."
                            )
                            false
                        }

                        amplitudClase == null || amplitudClase <= 0.0 -> {
                            JOptionPane.showMessageDialog(padre, Idiomas.t("La amplitud de clase diametrica tiene que ser mayor que cero."))
                            false
                        }

                        // Unlike the width, zero is a valid origin: origin 0 with width 10 gives
                        // classes 0-10, 10-20.
                        origenClases == null || origenClases < 0.0 -> {
                            JOptionPane.showMessageDialog(padre, Idiomas.t("El origen de las clases diametricas no puede ser negativo."))
                            false
                        }

                        // sinArea treats blank, unparseable, zero and negative areas alike. With a
                        // single stratum the map is empty and this branch never triggers.
                        sinArea.isNotEmpty() -> {
                            JOptionPane.showMessageDialog(
                                padre,
                                "Falta la superficie de " +
                                    sinArea.joinToString(", ") { "\"$it\"" } + "." +
                                    System.lineSeparator() + System.lineSeparator() +
                                    "En muestreo estratificado el peso de un estrato es su superficie. Sin ella el programa " +
                                    "tendria que inventarsela, y de esos pesos salen la media ponderada, el error y el volumen " +
                                    "total del rodal.",
                                Idiomas.t("Superficie por estrato"),
                                JOptionPane.WARNING_MESSAGE
                            )
                            false
                        }

                        else -> {
                            // copy keeps every field of base not named here, plots included. The
                            // stratum tag in the metadata is carried over from base because the
                            // form has no field for it.
                            val inventario =
                                base.copy(
                                    projectId = n,
                                    objective = OBJETIVOS[objetivo.selectedIndex].first,
                                    geometry = CircularPlotGeometry.fromArea(areaParcela),
                                    diameterClassWidthCm = amplitudClase,
                                    diameterClassOriginCm = origenClases,
                                    metadata =
                                        SquareInventoryMetadata(
                                            site = sitio.text.trim(),
                                            municipality = municipio.text.trim(),
                                            technician = tecnico.text.trim(),
                                            date = fecha.text.trim(),
                                            stratum = base.metadata.stratum,
                                            crs = datum.text.trim().ifBlank { "WGS84" },
                                            notes = notas.text.trim()
                                        ),
                                    stratumAreasHa =
                                        if (camposEstrato.isEmpty()) {
                                            base.stratumAreasHa // muestreo aleatorio: un solo estrato
                                        } else {
                                            // On this path every value has already passed the
                                            // sinArea check, so each one parses to a positive
                                            // number.
                                            camposEstrato.mapValues { decimal(it.value.text) ?: 0.0 }
                                        }
                                )
                            // The confidence is returned beside the inventory rather than inside
                            // it, and it is read from the combo at the moment of acceptance.
                            salida =
                                InventarioCircularEditado(
                                    inventario = inventario,
                                    confianza = TStudent.CONFIANZAS[comboConfianza.selectedIndex]
                                )
                            true
                        }
                    }
                }
            )
        // Null unless the window reports acceptance.
        return if (aceptadoOk) salida else null
    }

    /**
     * The factor is 10,000 m2 per hectare divided by the plot area: 400 m2 gives 25.0, so each
     * measured tree stands for 25 trees per hectare. An unparseable or non-positive area shows the
     * explanatory message instead, which also avoids dividing by zero.
     */
    private fun refrescarExpansion(
        superficie: JTextField,
        expansion: JTextArea
    ) {
        val area = decimal(superficie.text) ?: 0.0
        expansion.text =
            if (area > 0.0) {
                ("Factor de expansion a la hectarea: %.1f  (10 000 / %.0f m2). Cada arbol medido en una parcela " +
                    "representa ese numero de arboles por hectarea.").format(10_000.0 / area, area)
            } else {
                "Sin superficie no hay factor de expansion, y ninguna parcela aportaria nada al inventario."
            }
    }

    /**
     * Only a positive parsed radius rewrites the area, as PI * r * r rounded to whole m2. Partial
     * input, such as an empty field, leaves the area as it was, but the factor text is refreshed
     * either way.
     */
    private fun desdeRadio(
        radio: JTextField,
        superficie: JTextField,
        expansion: JTextArea
    ) {
        decimal(radio.text)?.takeIf { it > 0.0 }?.let {
            superficie.text = "%.0f".format(PI * it * it)
        }
        refrescarExpansion(superficie, expansion)
    }

    /**
     * Inverse of desdeRadio, r = sqrt(A / PI): 500 m2 gives 12.62 m. A non-positive or unparseable
     * area leaves the radius unchanged.
     */
    private fun desdeSuperficie(
        superficie: JTextField,
        radio: JTextField,
        expansion: JTextArea
    ) {
        decimal(superficie.text)?.takeIf { it > 0.0 }?.let {
            radio.text = "%.2f".format(sqrt(it / PI))
        }
        refrescarExpansion(superficie, expansion)
    }

    /**
     * Degrees of freedom are n - L with two or more strata and n - 1 otherwise: 12 plots in 3
     * strata give 9, and 12 unstratified plots give 11. Below 1 the text says there are too few
     * plots instead of calling TStudent.valor.
     */
    private fun refrescarT(
        base: CircularMultiPlotInventory,
        estratos: List<String>,
        comboConfianza: JComboBox<String>,
        explicaT: JTextArea
    ) {
        val n = base.plots.size
        val estratosUsados = estratos.size
        val gl = if (estratosUsados >= 2) n - estratosUsados else n - 1
        val confianza = TStudent.CONFIANZAS[comboConfianza.selectedIndex]
        explicaT.text =
            when {
                gl < 1 -> "Todavia no hay parcelas suficientes para que el t signifique algo."
                // The stratified text presents n - L as an upper bound on the degrees of freedom
                // used later, so the t shown here is a lower bound.
                estratosUsados >= 2 ->
                    ("Con %d parcelas repartidas en %d estratos, n - L da %d grados de libertad y al %.0f %% " +
                        "corresponde t = %.3f. Ese es el techo: el calculo final usa los grados efectivos de " +
                        "Satterthwaite, que nunca pasan de n - L, asi que el t definitivo puede salir algo mayor " +
                        "y el intervalo algo mas ancho.").format(
                            n,
                            estratosUsados,
                            gl,
                            confianza * 100,
                            TStudent.valor(gl, confianza)
                        )
                else ->
                    "Con %d parcelas hay %d grados de libertad, y al %.0f %% corresponde t = %.3f."
                        .format(n, gl, confianza * 100, TStudent.valor(gl, confianza))
            }
    }

    /**
     * Recomputed on every keystroke in any stratum field. A field counts as missing when it is
     * blank, unparseable, zero or negative. With 12.5, 8 and a blank field, faltan is 1 and the
     * label reads "Faltan 1 de 3". The summed area is shown only when none is missing.
     */
    private fun sumar(
        camposEstrato: LinkedHashMap<String, JTextField>,
        totalEstratos: Etiqueta
    ) {
        val total = camposEstrato.values.sumOf { decimal(it.text) ?: 0.0 }
        val faltan = camposEstrato.values.count { (decimal(it.text) ?: 0.0) <= 0.0 }
        totalEstratos.text =
            if (faltan > 0) {
                "Faltan $faltan de ${camposEstrato.size} estratos. Sin todas las superficies no se puede ponderar."
            } else {
                "Superficie del rodal: %.2f ha  (suma de los estratos)".format(total)
            }
        // The colour follows the same missing count, so the label keeps the error tint until every
        // stratum has a positive area.
        totalEstratos.foreground = if (faltan > 0) Tema.ERROR else Tema.TINTA
    }
}
