package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.calc.AlometriaLocal

import java.awt.Component

import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel

/**
 * El diálogo de la ecuación propia: derivada de árboles apeados o de una
 * ecuación de volumen escrita.
 */
object DialogoEcuacionPropia {

    /**
     * Abre el diálogo y devuelve la elección aceptada, o null si no se acepta.
     *
     * @param especiesDelInventario las especies que se ofrecen, junto a las que ya lleva la elección.
     * @param arbolesReales los pares de valores de árboles reales con que se comprueba la ecuación.
     */
    fun editar(padre: Component?, actual: EcuacionesPropias.Eleccion,
               v: AjustesDeCarbono.Valores,
               especiesDelInventario: List<String>,
               arbolesReales: List<Pair<Double, Double>>): EcuacionesPropias.Eleccion? {
        val rNinguna = JRadioButton(Idiomas.t("Sin ecuación propia"))
        val rEstudio = JRadioButton(Idiomas.t("De un estudio de ahusamiento del proyecto"))
        val rEcuacion = JRadioButton(Idiomas.t("De una ecuación de volumen escrita"))
        val grupo = ButtonGroup()
        for (r in listOf(rNinguna, rEstudio, rEcuacion)) {
            grupo.add(r); r.isOpaque = false; r.font = Tema.fuente(12.5f)
        }

        val estudios = EcuacionesPropias.estudios()
        // The combo shows toString(), the study name. The id is what goes into the choice.
        class OpcionEstudio(val id: String, val nombre: String) { override fun toString() = nombre }
        val cbEstudio = JComboBox(estudios.map { OpcionEstudio(it.id, InventariosAhusamiento.nombreDe(it)) }.toTypedArray())
        // If the saved study is no longer listed, the combo keeps its default item.
        val iEst = estudios.indexOfFirst { it.id == actual.estudioId }
        if (iEst >= 0) cbEstudio.selectedIndex = iEst

        // The empty key stands for "lowest out-of-sample error" and is always entry 0. Every other
        // key is a Forma name.
        val formas = listOf("" to "La de menor error fuera de muestra") +
                AlometriaLocal.Forma.values().map { it.name to it.etiqueta }
        val cbForma = JComboBox(formas.map { Idiomas.t(it.second) }.toTypedArray())
        // An unknown saved form leaves the combo at its default selection.
        val iForma = formas.indexOfFirst { it.first == actual.forma }
        if (iForma >= 0) cbForma.selectedIndex = iForma

        val txtExpresion = JTextField(actual.expresion, 30)
        val txtNombre = JTextField(actual.nombre, 20)

        // This is the union of the inventory species and those already saved, so a saved species
        // missing from the inventory stays listed and selected. distinct() removes duplicates, and
        // the sorted order is the one selected indices map back to when the choice is read.
        val especiesElegibles = (especiesDelInventario + actual.especies).distinct().sorted()
        val listaEspecies = JList(especiesElegibles.map {
            "$it  ·  ${InformeCarbono.nombreDe(it)}" }.toTypedArray())
        listaEspecies.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        listaEspecies.visibleRowCount = 5
        listaEspecies.selectedIndices = especiesElegibles.indices
            .filter { especiesElegibles[it] in actual.especies }.toIntArray()

        val txtDensidad = campo(texto(actual.densidad))
        val txtFuente = JTextField(actual.fuenteDensidad, 20)
        val txtError = campo(texto(actual.errorPct))
        val txtDapMin = campo(texto(actual.dapMinCm))
        val txtDapMax = campo(texto(actual.dapMaxCm))
        val txtHtMin = campo(texto(actual.alturaMinM))
        val txtHtMax = campo(texto(actual.alturaMaxM))
        val chkPotencial = JCheckBox(Idiomas.t("Aplicar la forma potencial B = a·D^b·H^c en vez de la conversión exacta"),
            actual.usarPotencial).apply { isOpaque = false }

        // El diagnóstico de la ecuación; se rehace al comprobar o al aplicar la corrección.
        val diagnostico = JTextArea(10, 60).apply {
            isEditable = false; lineWrap = true; wrapStyleWord = true
            font = Tema.fuente(12f); background = Tema.REALCE
            border = Tema.margen(8, 10, 8, 10)
        }
        var correccionSugerida: String? = null
        val bCorregir = Boton("Aplicar la corrección de unidades",
            "Sustituye la ecuación por la que tiene las unidades corregidas").apply { isEnabled = false }

        fun leerEleccion(rEstudio: JRadioButton, rEcuacion: JRadioButton,
                         txtDensidad: JTextField, txtError: JTextField,
                         txtDapMin: JTextField, txtDapMax: JTextField,
                         txtHtMin: JTextField, txtHtMax: JTextField,
                         padre: Component?, cbEstudio: JComboBox<*>,
                         formas: List<Pair<String, String>>, cbForma: JComboBox<*>,
                         txtExpresion: JTextField, txtNombre: JTextField,
                         listaEspecies: JList<*>, txtFuente: JTextField,
                         chkPotencial: JCheckBox,
                         especiesElegibles: List<String>): EcuacionesPropias.Eleccion? {
            fun leerCampo(padre: Component?, c: JTextField, nombre: String,
                          vacioVale: Boolean = false): Pair<Boolean, Double?> =
                leer(padre, c, nombre, vacioVale)

            val origen = when {
                rEstudio.isSelected -> EcuacionesPropias.Origen.AHUSAMIENTO
                rEcuacion.isSelected -> EcuacionesPropias.Origen.ECUACION
                else -> EcuacionesPropias.Origen.NINGUNA
            }
            // Density is the only field allowed to be empty. Reading stops at the first field that
            // fails, in this order, and no choice is built.
            val (okRho, rho) = leerCampo(padre, txtDensidad, "Densidad", vacioVale = true); if (!okRho) return null
            val (okErr, error) = leerCampo(padre, txtError, "Error de la ecuación de volumen (%)"); if (!okErr) return null
            val (oDapMin, dapMin) = leerCampo(padre, txtDapMin, "Diámetro mínimo"); if (!oDapMin) return null
            val (oDapMax, dapMax) = leerCampo(padre, txtDapMax, "Diámetro máximo"); if (!oDapMax) return null
            val (oHtMin, htMin) = leerCampo(padre, txtHtMin, "Altura mínima"); if (!oHtMin) return null
            val (oHtMax, htMax) = leerCampo(padre, txtHtMax, "Altura máxima"); if (!oHtMax) return null
            // The range is checked only after all six fields have read successfully. Both pairs
            // need min < max, the diameter must be above zero and the height above 1.3 m. Equal
            // bounds, such as 10 and 10 cm, are rejected.
            if (dapMin!! >= dapMax!! || htMin!! >= htMax!! || dapMin <= 0 || htMin <= 1.3) {
                JOptionPane.showMessageDialog(padre, Idiomas.t(
                    "El rango de la ecuación no es válido: el mínimo tiene que ser menor que el máximo, el diámetro mayor que cero y la altura mayor que 1.3 m."),
                    Idiomas.t("Ecuación propia"), JOptionPane.WARNING_MESSAGE)
                return null
            }
            return EcuacionesPropias.Eleccion(origen,
                (cbEstudio.selectedItem as? Any)?.let { (it as? OpcionEstudio)?.id } ?: "",
                formas[cbForma.selectedIndex.coerceAtLeast(0)].first,
                txtExpresion.text.trim(),
                txtNombre.text.trim(),
                listaEspecies.selectedIndices.map { especiesElegibles[it] },
                rho?.takeIf { it > 0 }, txtFuente.text.trim(),
                error!!, chkPotencial.isSelected, dapMin, dapMax, htMin, htMax)
        }

        fun comprobar() {
            val eleccion = leerEleccion(rEstudio, rEcuacion, txtDensidad, txtError, txtDapMin, txtDapMax,
                txtHtMin, txtHtMax, padre, cbEstudio, formas, cbForma, txtExpresion, txtNombre,
                listaEspecies, txtFuente, chkPotencial, especiesElegibles) ?: return
            // The old suggestion is cleared before any early return. This keeps the correction
            // button from applying a stale expression after the origin or expression changes.
            correccionSugerida = null; bCorregir.isEnabled = false
            if (eleccion.origen == EcuacionesPropias.Origen.NINGUNA) {
                diagnostico.text = Idiomas.t("Sin ecuación propia: cada árbol se calcula con el método de biomasa elegido."); return
            }
            // A null detail leaves the previous diagnostic text on screen, with the button already
            // disabled.
            val detalle = EcuacionesPropias.detalle(eleccion, v, arbolesReales) ?: return
            diagnostico.text = describir(detalle)
            val sugerida = detalle.conversion?.diagnostico?.correccionSugerida
            if (sugerida != null) {
                correccionSugerida = sugerida; bCorregir.isEnabled = true
            }
        }
        bCorregir.addActionListener {
            // Applying the correction rewrites the expression and checks again. That recomputes
            // the suggestion, or clears it when the new expression needs none.
            correccionSugerida?.let { txtExpresion.text = it; comprobar() }
        }

        // The saved origin is selected before the first check at the end of the form. That way the
        // opening diagnosis matches the saved choice.
        when (actual.origen) {
            EcuacionesPropias.Origen.NINGUNA -> rNinguna.isSelected = true
            EcuacionesPropias.Origen.AHUSAMIENTO -> rEstudio.isSelected = true
            EcuacionesPropias.Origen.ECUACION -> rEcuacion.isSelected = true
        }
        if (estudios.isEmpty()) {
            rEstudio.isEnabled = false
            rEstudio.toolTipText = Idiomas.t("Ningún estudio de ahusamiento del proyecto tiene todavía diez árboles medidos.")
        }

        val f = Formulario()
        f.titulo("De dónde sale la ecuación")
        f.bloque(rNinguna)
        f.bloque(rEstudio)
        f.campo("Estudio", cbEstudio, "Los estudios del proyecto con al menos diez árboles apeados y medidos.")
        f.campo("Forma", cbForma, "La forma que se aplica. La de menor error fuera de muestra es la recomendada.")
        f.bloque(rEcuacion)
        f.campo("Ecuación de volumen", txtExpresion, "V en m³ con D en cm y H en m. Por ejemplo: 0.0000502*D^1.886*H^1.007", 2, true)
        f.campo("Nombre", txtNombre, "Cómo se cita en el informe: autor y año, o el plan de manejo.", ancho = 2)
        f.campo("Error de la ecuación (%)", txtError, "El error de predicción que declara su fuente. Entra en el Monte Carlo.")
        f.campo("Densidad (t/m³)", txtDensidad, "Vacía: la de la primera especie elegida o la de su grupo.")
        f.campo("Fuente de la densidad", txtFuente, "De dónde sale la densidad escrita.", ancho = 2)
        f.campo("Diámetro mínimo (cm)", txtDapMin, "El rango para el que se ajustó la ecuación.")
        f.campo("Diámetro máximo (cm)", txtDapMax, "El rango para el que se ajustó la ecuación.")
        f.campo("Altura mínima (m)", txtHtMin, "El rango para el que se ajustó la ecuación.")
        f.campo("Altura máxima (m)", txtHtMax, "El rango para el que se ajustó la ecuación.")
        f.bloque(chkPotencial)
        f.titulo("A qué especies se aplica")
        f.bloque(JScrollPane(listaEspecies), 110)
        f.nota("Sin ninguna elegida, a todas. Las demás siguen con el método de biomasa elegido.")
        f.titulo("Comprobación")
        f.bloque(JScrollPane(diagnostico), 220)
        // This runs once while the form is built, so the diagnosis panel is filled when the window
        // opens.
        comprobar()

        val bComprobar = Boton("Comprobar", "Diagnostica la ecuación sin guardarla")
            .apply { addActionListener { comprobar() } }
        var resultado: EcuacionesPropias.Eleccion? = null
        VentanaHerramienta.abrir(padre, "Ecuación propia",
            "Una ecuación alométrica del sitio, derivada de árboles apeados o de una ecuación de volumen.",
            f.conDesplazamiento(), 860, 760, "Usar esta ecuación", "Cancelar", {
                val e = leerEleccion(rEstudio, rEcuacion, txtDensidad, txtError, txtDapMin, txtDapMax,
                    txtHtMin, txtHtMax, padre, cbEstudio, formas, cbForma, txtExpresion, txtNombre,
                    listaEspecies, txtFuente, chkPotencial, especiesElegibles) ?: return@abrir false
                // A blank expression blocks acceptance only for the written-equation origin. The
                // check button does not test for it.
                if (e.origen == EcuacionesPropias.Origen.ECUACION && e.expresion.isBlank()) {
                    JOptionPane.showMessageDialog(padre, Idiomas.t("Escribe la ecuación de volumen."),
                        Idiomas.t("Ecuación propia"), JOptionPane.WARNING_MESSAGE)
                    return@abrir false
                }
                // resultado is set only here, when the accept action succeeds. Returning false
                // keeps the window open.
                resultado = e; true
            }, listOf(bCorregir, bComprobar))
        return resultado
    }

    /** Redacta el diagnóstico de una ecuación propia como texto. */
    internal fun describir(d: EcuacionesPropias.Detalle): String {
        // Sections are written in a fixed order: problem, derivation, conversion, then error. Each
        // one appears only if present.
        val sb = StringBuilder()
        d.problema?.let { sb.appendLine(Idiomas.t("No se puede usar:") + " $it") }
        d.derivacion?.let { r ->
            sb.appendLine(Idiomas.t("Estudio") + ": ${r.estudio} · ${r.arboles.size} " + Idiomas.t("árboles apeados"))
            sb.appendLine(Idiomas.t("Densidad") + ": ${formatNumber(r.densidad, 3)} t/m³ (${r.fuenteDensidad})" +
                " · FEB ${formatNumber(r.factorExpansion, 2)}")
            r.ajustes.forEach { a ->
                sb.appendLine(Idiomas.t(a.forma.etiqueta) + (if (a == r.mejor) " (" + Idiomas.t("mejor") + ")" else "") +
                    ": B = " + Redaccion.ecuacionLegible(a.expresion) +
                    "   RMSE ${formatNumber(a.rmse, 4)} t · " + Idiomas.t("sesgo") + " " +
                    "${formatNumber(a.sesgoPct, 1)} % · R² ${formatNumber(a.r2, 3)}")
            }
            r.comparacion?.let { c ->
                sb.appendLine(Idiomas.t("Chave et al. (2014) se aparta de la biomasa medida un") +
                    " ${if (c.desvioChavePct >= 0) "+" else ""}${formatNumber(c.desvioChavePct, 1)} %.")
            }
        }
        d.conversion?.let { c ->
            val di = c.diagnostico
            // The exact and power forms are printed only when the conversion has no error. The
            // point diagnostics below are printed either way.
            if (c.error == null) {
                sb.appendLine(Idiomas.t("Conversión exacta") + ": B = " + Redaccion.ecuacionLegible(c.algebraica))
                c.potencial?.let {
                    sb.appendLine(Idiomas.t("Forma potencial") + ": B = " + Redaccion.ecuacionLegible(it.expresion) +
                        "   (" + Idiomas.t("se aparta") + " ${formatNumber(c.desvioMedioPct, 2)} % " + Idiomas.t("de media y") +
                        " ${formatNumber(c.desvioMaximoPct, 2)} % " + Idiomas.t("como máximo") + ")")
                }
            }
            sb.appendLine(Idiomas.t("Puntos evaluados") + ": ${di.puntosEvaluados} (${c.puntos})")
            if (di.puntosInvalidos > 0) sb.appendLine(Idiomas.t("Volúmenes nulos o negativos") + ": ${di.puntosInvalidos}")
            di.factorDeFormaMediano?.let {
                sb.appendLine(Idiomas.t("Factor de forma mediano") + ": ${formatNumber(it, 3)}")
            }
            if (!di.creceConElDiametro) sb.appendLine(Idiomas.t("No crece siempre con el diámetro."))
            // Monotonicity in height is reported only when the expression uses height.
            if (di.usaAltura && !di.creceConLaAltura) sb.appendLine(Idiomas.t("No crece siempre con la altura."))
            di.unidadesSospechosas?.let { sb.appendLine(Idiomas.t("Atención:") + " $it") }
            di.correccionSugerida?.let {
                sb.appendLine(Idiomas.t("Corrección propuesta") + ": V = $it")
            }
            c.desvioChavePct?.let {
                sb.appendLine(Idiomas.t("Chave et al. (2014) se aparta de esta conversión un") +
                    " ${if (it >= 0) "+" else ""}${formatNumber(it, 1)} %.")
            }
        }
        d.ecuacion?.let { e ->
            sb.appendLine(Idiomas.t("Error que entra en el Monte Carlo") + ": σ = ${formatNumber(e.sigmaLog, 4)} · " +
                Idiomas.t("nivel") + " ${e.nivelIpcc} " + Idiomas.t("del IPCC"))
        }
        // trim() drops the newline left by the last appendLine. A detail with no sections gives an
        // empty string.
        return sb.toString().trim()
    }

    /**
     * All figures are written with a fixed number of decimals per field.
     */
    private fun formatNumber(v: Double?, dec: Int) = Redaccion.numero(v, dec)
}
