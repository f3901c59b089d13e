/*
 * Builds and shows a form for the general data of a square-plot inventory, pre-filled from `base`,
 * and returns an edited copy plus the chosen confidence, or null when the window is not accepted.
 * Side and area fields are linked by two listeners that share the `enlazando` flag, and the
 * expansion-factor text follows the area. The t explanation is rebuilt from the plot and stratum
 * counts whenever the confidence changes. Stratum area fields exist only with two or more strata,
 * and a running sum flags any left empty. On accept, checks run in a fixed order; the first
 * failure shows a message and rejects, otherwise `base.copy` builds the result.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.belleno.escritorio.modulos.parcelas.DialogoTStudent
import com.belleno.escritorio.proyecto.InventariosCuadrados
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
import com.talbetec.data.squareplot.SquareInventoryMetadata
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotInventory

import java.awt.BorderLayout
import java.awt.Component
import java.util.LinkedHashMap

import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Cuadro con los datos generales de un inventario de parcelas cuadradas: nombre,
 * objetivo, tamano de parcela, clases diametricas, confianza, superficie de cada
 * estrato y datos del levantamiento. Devuelve null si se cancela.
 */
object FichaInventarioCuadrado {

    fun abrir(
        padre: Component?,
        base: SquarePlotInventory,
        confianza: Double,
        titulo: String,
        aceptar: String,
    ): InventarioEditado? {
        // ── Dialogo ─────────────────────────────────────────────────────

        val nombre = JTextField(base.projectId)
        // The combo lists `OBJETIVOS` in order, so its selected index later indexes `OBJETIVOS`
        // directly; an unknown `base.objective` gives -1 from `indexOfFirst`, which
        // `coerceAtLeast(0)` turns into the first entry.
        val objetivo = JComboBox(OBJETIVOS.map { it.second }.toTypedArray()).apply {
            selectedIndex = OBJETIVOS.indexOfFirst { it.first == base.objective }.coerceAtLeast(0)
        }

        val lado = JTextField("%.2f".format(base.geometry.sideM))
        val superficie = JTextField("%.0f".format(base.geometry.areaM2))
        // Entry 0 is the manual option, so combo index i corresponds to `LADOS_HABITUALES[i - 1]`;
        // a side of 20 is shown as "20 x 20 m  (400 m2)".
        val habitual = JComboBox(
            (listOf("Escribir las medidas a mano") +
                LADOS_HABITUALES.map { "%.0f x %.0f m  (%.0f m2)".format(it, it, it * it) }).toTypedArray(),
        )
        val amplitud = JTextField("%.1f".format(base.diameterClassWidthCm))
        val origen = JTextField("%.1f".format(base.diameterClassOriginCm))

        val expansion = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)
        // Los dos campos se enlazan sin que se sobrescriban entre si.
        var enlazando = false
        // Unparseable area text counts as 0, which selects the no-expansion message; an area of
        // 400 m2 gives 10000 / 400 = 25.0 trees per hectare per measured tree.
        fun refrescarExpansion() {
            val a = decimal(superficie.text) ?: 0.0
            expansion.text = if (a > 0)
                "Factor de expansion a la hectarea: %.1f  (10 000 / %.0f m2). Cada arbol medido en una parcela representa ese numero de arboles por hectarea."
                    .format(10000.0 / a, a)
            else "Sin superficie no hay factor de expansion, y ninguna parcela aportaria nada al inventario."
        }
        // Writing `superficie.text` here fires the area listener, and the flag makes that nested
        // call return at once. Without it the area listener would rewrite the side from the
        // rounded area, e.g. side 17.5 gives area "306", whose square root would turn the side
        // into 17.49.
        lado.document.addDocumentListener(alEscribir {
            if (enlazando) return@alEscribir
            enlazando = true
            // Only a positive parse propagates; zero, negative or invalid input leaves the area
            // text untouched but still refreshes the expansion text.
            decimal(lado.text)?.let { if (it > 0) superficie.text = "%.0f".format(it * it) }
            refrescarExpansion()
            enlazando = false
        })
        superficie.document.addDocumentListener(alEscribir {
            if (enlazando) return@alEscribir
            enlazando = true
            // An area of 400 sets the side to "20.00"; as above, the flag stops the side listener
            // from writing the area back.
            decimal(superficie.text)?.let { if (it > 0) lado.text = "%.2f".format(sqrt(it)) }
            refrescarExpansion()
            enlazando = false
        })
        habitual.addActionListener {
            // The manual entry gives `getOrNull(-1)`, which is null, so nothing changes; any other
            // entry sets the side, and the side listener then fills in the area.
            LADOS_HABITUALES.getOrNull(habitual.selectedIndex - 1)?.let { l -> lado.text = "%.2f".format(l) }
        }
        // Runs once so the text matches the pre-filled area before any typing.
        refrescarExpansion()

        val sitio = JTextField(base.metadata.site)
        val municipio = JTextField(base.metadata.municipality)
        val tecnico = JTextField(base.metadata.technician)
        val fecha = JTextField(base.metadata.date)
        val datum = JTextField(base.metadata.crs)
        val notas = JTextField(base.metadata.notes)

        // Confianza. El valor REAL se calcula despues con los grados efectivos de
        // Satterthwaite y puede superar este techo; aqui se muestra el indicativo.
        val comboConfianza = JComboBox(TStudent.CONFIANZAS.map { "%.0f %%".format(it * 100) }.toTypedArray())
            .apply { selectedIndex = TStudent.CONFIANZAS.indexOfFirst { abs(it - confianza) < 1e-9 }.coerceAtLeast(0) }
        val explicaT = Texto.parrafo("", Tema.TINTA_SUAVE, 11.5f)
        // Computed once from `base`; the stratum count used for degrees of freedom and the stratum
        // fields below stays fixed while the form is open.
        val estratos = InventariosCuadrados.estratosDe(base)
        fun refrescarT() {
            val n = base.plots.size
            val ne = estratos.size
            // Degrees of freedom are n - L with two or more strata, otherwise n - 1. For example,
            // 12 plots in 3 strata give 9, and 12 plots in a single stratum give 11. No plots, or
            // as many plots as strata, give fewer than 1, which selects the "not enough plots"
            // message.
            val gl = if (ne >= 2) n - ne else n - 1
            val c = TStudent.CONFIANZAS[comboConfianza.selectedIndex]
            explicaT.text = when {
                gl < 1 -> "Todavia no hay parcelas suficientes para que el t signifique algo."
                ne >= 2 -> "Con %d parcelas repartidas en %d estratos, n - L da %d grados de libertad y al %.0f %% corresponde t = %.3f. Ese es el techo: el calculo final usa los grados efectivos de Satterthwaite, que nunca pasan de n - L, asi que el t definitivo puede salir algo mayor y el intervalo algo mas ancho.".format(n, ne, gl, c * 100, TStudent.valor(gl, c))
                else -> "Con %d parcelas hay %d grados de libertad, y al %.0f %% corresponde t = %.3f.".format(n, gl, c * 100, TStudent.valor(gl, c))
            }
        }
        comboConfianza.addActionListener { refrescarT() }
        refrescarT()

        // Insertion order follows `estratos`, so the missing-area list and the `mapValues` result
        // keep the strata in that order.
        val camposEstrato = LinkedHashMap<String, JTextField>()
        val totalEstratos = Etiqueta(" ")
        fun sumar() {
            val suma = camposEstrato.values.sumOf { decimal(it.text) ?: 0.0 }
            // A blank, invalid, zero or negative field counts as missing; with 3 strata and one
            // blank, the label reads "Faltan 1 de 3" in the error colour.
            val faltan = camposEstrato.values.count { (decimal(it.text) ?: 0.0) <= 0.0 }
            totalEstratos.text = if (faltan > 0)
                "Faltan $faltan de ${camposEstrato.size} estratos. Sin todas las superficies no se puede ponderar."
            else "Superficie del rodal: %.2f ha  (suma de los estratos)".format(suma)
            totalEstratos.foreground = if (faltan > 0) Tema.ERROR else Tema.TINTA
        }

        // Sections appear in the order the `titulo`, `campo`, `bloque` and `nota` calls are made
        // below.
        val f = Formulario()
        f.titulo("Identificacion")
        f.campo("Nombre", nombre,
            "Como se llama este inventario. Suele ser el nombre de la finca, del rodal o del ano de trabajo.", 2, true)
        f.campo("Objetivo", objetivo,
            "Para que se levanta. Decide que sale destacado en el informe; el calculo se hace entero igual.", 2)

        f.titulo("Tamano de la parcela")
        f.campo("Medida habitual", habitual,
            "Rellena el lado con uno de los tamanos que se replantean en campo.", 2)
        f.campo("Lado (m)", lado, "Lado de la parcela cuadrada. Va enlazado con la superficie.")
        f.campo("Superficie (m2)", superficie, "De aqui sale el factor de expansion a la hectarea.")
        f.bloque(JPanel(BorderLayout()).apply {
            background = Tema.REALCE; border = Tema.margen(10, 12, 10, 12); add(expansion, BorderLayout.CENTER)
        })
        f.nota("En este diseno TODAS las parcelas miden lo mismo. Es lo que permite promediar entre parcelas sin ponderar por tamano; si una midiera distinto, su valor por hectarea pesaria mas de lo que le toca en la media.")

        f.titulo("Clases diametricas")
        f.campo("Amplitud (cm)", amplitud, "Ancho de cada clase. Lo habitual es 10 cm, y 5 cm en bosque joven.")
        f.campo("Origen (cm)", origen, "Donde empieza la primera clase. Con origen 0 y amplitud 10: 0-10, 10-20...")

        f.titulo("Intervalo de confianza")
        f.campo("Confianza", comboConfianza,
            "Confianza del intervalo. El t que le corresponde lo calcula el programa con los grados de libertad que haya.")
        f.bloque(JPanel(BorderLayout(10, 0)).apply {
            background = Tema.PANEL
            val btn = Boton("Ver la tabla de t de Student")
            btn.font = Tema.fuente(12f)
            btn.toolTipText = Idiomas.t("La tabla completa, con el renglon de esta muestra marcado")
            btn.addActionListener {
                // Here the degrees of freedom are forced to at least 1 before `TStudent.valor`, so
                // with a single plot the table still opens at one degree, while `refrescarT` shows
                // the "not enough plots" text for that case.
                DialogoTStudent.elegir(
                    padre, base.plots.size, estratos.size,
                    TStudent.valor(
                        (if (estratos.size >= 2) base.plots.size - estratos.size
                        else base.plots.size - 1).coerceAtLeast(1),
                        TStudent.CONFIANZAS[comboConfianza.selectedIndex],
                    ),
                )
            }
            add(btn, BorderLayout.WEST)
            add(explicaT, BorderLayout.CENTER)
        }, 46)

        // With fewer than two strata `camposEstrato` stays empty, so the missing-area check on
        // accept is empty and `stratumAreasHa` is copied unchanged from `base`.
        if (estratos.size >= 2) {
            f.titulo("Superficie de cada estrato")
            for (e in estratos) {
                // A stratum with no stored area starts blank, and is therefore reported as missing
                // by `sumar` and on accept.
                val campo = JTextField(base.stratumAreasHa[e]?.let { "%.2f".format(it) } ?: "")
                campo.document.addDocumentListener(alEscribir { sumar() })
                camposEstrato[e] = campo
                f.campo("Estrato $e (ha)", campo,
                    "Hectareas de este estrato en el rodal. De aqui sale su peso: en muestreo estratificado se pondera por superficie, no por numero de parcelas.")
            }
            totalEstratos.font = Tema.fuente(12.5f, true)
            f.bloque(totalEstratos)
            // Called once after all fields exist so the total reflects the pre-filled areas;
            // afterwards each field's listener calls it again.
            sumar()
            f.nota("Un estrato de 40 ha con dos parcelas pesa el doble que uno de 20 ha con seis. Por eso la superficie es obligatoria: repartir a partes iguales seria inventarse el peso.")
        }

        f.titulo("Levantamiento")
        f.campo("Sitio", sitio, "Nombre del sitio o de la finca.")
        f.campo("Municipio", municipio, "Municipio donde cae el trabajo.")
        f.campo("Tecnico", tecnico, "Quien levanto el inventario.")
        f.campo("Fecha", fecha, "Fecha del levantamiento.")
        f.campo("Datum", datum, "Sistema de referencia de las coordenadas. Por defecto WGS84.")
        f.campo("Observaciones", notas, "Lo que haya que dejar dicho del trabajo.", 2)

        // Set only inside the accept callback's final branch; it stays null on any other path.
        var salida: InventarioEditado? = null
        val ok = VentanaHerramienta.abrir(padre, titulo,
            "Los datos del trabajo completo. Las parcelas y sus arboles se anaden despues.",
            f.conDesplazamiento(), 760, 640, aceptar,
            alAceptar = {
                val n = nombre.text.trim()
                val a = decimal(superficie.text)
                val w = decimal(amplitud.text)
                val o = decimal(origen.text)
                val sinArea = camposEstrato.filter { (decimal(it.value.text) ?: 0.0) <= 0.0 }.keys
                when {
                    // Conditions are checked top to bottom and only the first failure is reported;
                    // each failing branch returns false after its message.
                    n.isBlank() -> { JOptionPane.showMessageDialog(padre, Idiomas.t("El inventario necesita un nombre.")); false }
                    // `a` is null when the area text does not parse, which is rejected the same
                    // way as a value of zero or less.
                    a == null || a <= 0 -> {
                        JOptionPane.showMessageDialog(padre, "La superficie de la parcela tiene que ser mayor que cero." +
                            System.lineSeparator() + System.lineSeparator() +
                            "Sin ella no hay factor de expansion y el inventario no puede calcularse.")
                        false
                    }
                    w == null || w <= 0 -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("La amplitud de clase diametrica tiene que ser mayor que cero."))
                        false
                    }
                    // Zero is allowed here, unlike the class width, so classes may start at 0 cm.
                    o == null || o < 0 -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("El origen de las clases diametricas no puede ser negativo."))
                        false
                    }
                    // Lists every stratum whose area is blank, invalid or not positive, each name
                    // in quotes, separated by commas.
                    sinArea.isNotEmpty() -> {
                        JOptionPane.showMessageDialog(padre,
                            "Falta la superficie de ${sinArea.joinToString(", ") { "\"$it\"" }}." +
                                System.lineSeparator() + System.lineSeparator() +
                                "En muestreo estratificado el peso de un estrato es su superficie. " +
                                "Sin ella el programa tendria que inventarsela, y de esos pesos salen la media " +
                                "ponderada, el error y el volumen total del rodal.",
                            Idiomas.t("Superficie por estrato"), JOptionPane.WARNING_MESSAGE)
                        false
                    }
                    else -> {
                        // The geometry is rebuilt from the area alone, so the side field matters
                        // only through the area it wrote. The stored stratum is kept from `base`,
                        // and a blank datum becomes "WGS84". The `?: 0.0` fallback on stratum
                        // areas is never reached, because the previous check rejects blank or
                        // invalid entries.
                        val nueva = base.copy(
                            projectId = n,
                            objective = OBJETIVOS[objetivo.selectedIndex].first,
                            geometry = SquarePlotGeometry.fromArea(a),
                            diameterClassWidthCm = w,
                            diameterClassOriginCm = o,
                            metadata = SquareInventoryMetadata(
                                site = sitio.text.trim(), municipality = municipio.text.trim(),
                                technician = tecnico.text.trim(), date = fecha.text.trim(),
                                stratum = base.metadata.stratum,
                                crs = datum.text.trim().ifBlank { "WGS84" }, notes = notas.text.trim(),
                            ),
                            stratumAreasHa = if (camposEstrato.isEmpty()) base.stratumAreasHa
                            else camposEstrato.mapValues { decimal(it.value.text) ?: 0.0 },
                        )
                        // The confidence is returned separately from the inventory, read from the
                        // combo's index in `TStudent.CONFIANZAS`.
                        salida = InventarioEditado(nueva, TStudent.CONFIANZAS[comboConfianza.selectedIndex])
                        true
                    }
                }
            })
        // `salida` is returned only when the window reports acceptance; in every other case the
        // result is null.
        return if (ok) salida else null
    }
}
