/*
 * Builds the Swing form used both to create and to edit an inventory: its name, its effective area
 * and its sampling design. The area is one total, or one value per stratum when there are two or
 * more strata, and the design is a target error plus a Student t with its confidence. crear fills
 * a throwaway draft through ficha and, only when the form is accepted, copies the values into an
 * inventory made by Inventarios.nuevo, saves it and records it; editar runs the same form directly
 * on the existing inventory. ficha wires listeners that call sumar and refrescarT, so the strata
 * total and the t explanation update while typing. It writes into the inventory only inside the
 * accept callback, after its checks pass.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.decimal
import com.talbetec.calc.TStudent

import java.awt.BorderLayout
import java.awt.Component
import java.util.LinkedHashMap

import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

/**
 * Nuevo y editar el inventario: nombre, área total y error admisible.
 */
object DialogoInventario {

    /**
     * Returns null when the form is not accepted, and in that case nothing is created, saved or
     * recorded.
     */
    fun crear(padre: Component?): Inventarios.Inventario? {
        val borrador = Inventarios.Inventario("")
        if (!ficha(padre, borrador, "Nuevo inventario", "Crear inventario")) return null
        // The real inventory is created only after acceptance, from the draft's accepted name, and
        // the edited fields are then copied across one by one.
        val inv = Inventarios.nuevo(borrador.nombre)
        inv.areaTotalHa = borrador.areaTotalHa
        inv.errorObjetivoPct = borrador.errorObjetivoPct
        inv.t = borrador.t
        inv.tAutomatico = borrador.tAutomatico
        inv.confianza = borrador.confianza
        // Saved after all the copies so the stored inventory already carries the form's values;
        // the creation is recorded only after that.
        Inventarios.guardar()
        AnotarDesdeLaVentana.inventarioCreado(inv)
        return inv
    }

    fun editar(padre: Component?, inv: Inventarios.Inventario): Boolean {
        // ficha writes into inv itself, and only on acceptance, so a cancelled edit leaves inv
        // untouched and is not recorded.
        val cambiado = ficha(padre, inv, "Editar inventario", "Guardar")
        if (cambiado) AnotarDesdeLaVentana.inventarioEditado(inv)
        return cambiado
    }

    private fun ficha(padre: Component?, inv: Inventarios.Inventario, titulo: String, aceptar: String): Boolean {
        val nombre = JTextField(inv.nombre)
        // Shown with two decimals, so 12.5 appears as "12.50"; the field is empty when no total is
        // stored yet.
        val area = JTextField(inv.areaTotalHa?.let { "%.2f".format(it) } ?: "")
        // The error is shown with only the decimals it has and parsed back on accept, so 12.5
        // appears as "12.5" and 15 as "15".
        val error = JTextField(java.text.DecimalFormat("0.###############").format(inv.errorObjetivoPct))
        val t = JTextField("%.3f".format(inv.t))
        val automatico = Casilla("Lo decide la muestra", inv.tAutomatico)
        // Each confidence becomes a whole-percentage label, so 0.95 shows as "95 %". The labels
        // keep the order of CONFIANZAS, so the selected index maps straight back to its value.
        val confianza = JComboBox(TStudent.CONFIANZAS.map { "%.0f %%".format(it * 100) }.toTypedArray())
        // The doubles are matched within 1e-9. If the stored confidence is not in the list,
        // indexOfFirst gives -1 and the first entry is selected instead.
        confianza.selectedIndex = TStudent.CONFIANZAS.indexOfFirst { Math.abs(it - inv.confianza) < 1e-9 }
            .coerceAtLeast(0)
        val explicaT = Texto.parrafo("", Tema.TINTA_SUAVE, 11.5f)

        val f = Formulario()
        f.titulo("Identificación")
        f.campo("Nombre", nombre,
            "Como se llama este inventario. Suele ser el nombre de la finca, del rodal o del ano de trabajo.", 2, true)
        f.titulo("Superficie efectiva a intervenir")
        // Por estrato, obligatoria: de ella sale el peso W_l y el CV ponderado
        // con el que camina el error de muestreo.
        val estratos = inv.estratos
        // Keyed by stratum name in insertion order, so the missing-area message lists the strata
        // in the order they were shown. The map stays empty with fewer than two strata, and the
        // accept step uses that emptiness to choose between the per-stratum sum and the single
        // area field.
        val camposEstrato = LinkedHashMap<String, JTextField>()
        val totalEstratos = Etiqueta(" ")
        if (estratos.size >= 2) {
            for (nombreEstrato in estratos) {
                val campo = JTextField(inv.areasEstratoHa[nombreEstrato]?.let { "%.2f".format(it) } ?: "")
                campo.document.addDocumentListener(object : javax.swing.event.DocumentListener {
                    // Every keystroke in any stratum field recomputes the shown total;
                    // changedUpdate only reports attribute changes, so it is left empty.
                    override fun insertUpdate(e: javax.swing.event.DocumentEvent) = sumar(camposEstrato, totalEstratos)
                    override fun removeUpdate(e: javax.swing.event.DocumentEvent) = sumar(camposEstrato, totalEstratos)
                    override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
                })
                camposEstrato[nombreEstrato] = campo
                f.campo("Estrato $nombreEstrato (ha)", campo,
                    "Hectareas a intervenir de este estrato. Obligatoria: de aqui salen su peso y el CV ponderado con el que se calcula el error.")
            }
            totalEstratos.font = Tema.fuente(12.5f, true)
            f.bloque(totalEstratos)
            // Called once by hand so the label reflects prefilled areas before anything is typed.
            sumar(camposEstrato, totalEstratos)
        } else {
            // The single area field is added only here, with one stratum or none, and accept reads
            // it only in that case.
            f.campo("Superficie del rodal (ha)", area,
                "Hectareas efectivas a intervenir. Obligatoria: sin ella no hay volumen total del sitio ni intensidad de muestreo, y el inventario se queda en volumen por hectarea.",
                2, true)
        }
        f.titulo("Diseno del muestreo")
        f.campo("Error objetivo (%)", error,
            "Error de muestreo que se acepta. Lo habitual es 15 %.")
        // El t y su confianza. Con menos de dos parcelas todavía no hay grados
        // de libertad, así que se explica en el texto de abajo.
        automatico.addActionListener { refrescarT(automatico, t, confianza, inv, explicaT) }
        // Both the tick box and the confidence list trigger a refresh; a new confidence changes
        // the field only in automatic mode, where refrescarT rewrites t.
        confianza.addActionListener { refrescarT(automatico, t, confianza, inv, explicaT) }
        // Typing in t refreshes only in manual mode. In automatic mode refrescarT itself sets
        // t.text, and reacting to that would re-enter refrescarT while the document is still
        // notifying, where Swing forbids another edit.
        t.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) {
                if (!automatico.isSelected) refrescarT(automatico, t, confianza, inv, explicaT)
            }
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) {
                if (!automatico.isSelected) refrescarT(automatico, t, confianza, inv, explicaT)
            }
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
        })
        val filaT = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0))
        filaT.background = Tema.PANEL
        filaT.add(automatico)
        filaT.add(Etiqueta("Confianza"))
        filaT.add(confianza)
        filaT.add(javax.swing.Box.createHorizontalStrut(10))
        filaT.add(Etiqueta("t ="))
        // A fixed size, because a FlowLayout gives the field its preferred size, which otherwise
        // follows its current text.
        t.preferredSize = java.awt.Dimension(80, 28)
        filaT.add(t)
        f.campo("t de Student", filaT,
            "El t de dos colas del intervalo de confianza. Lo normal es dejar que lo decida la muestra.", 2)
        // Y la tabla completa, con el renglón de esta muestra marcado, al alcance.
        val pieT = JPanel(BorderLayout(10, 0))
        pieT.background = Tema.PANEL
        val boton = Boton("Ver la tabla de t de Student")
        boton.font = Tema.fuente(12f)
        boton.toolTipText = Idiomas.t("La tabla completa, con el renglon de esta muestra marcado")
        boton.addActionListener {
            // The table dialog gets the parcel and strata counts and the current t: the typed text
            // when it parses, otherwise the stored inv.t. A null answer means nothing was picked,
            // and the form is left as it is.
            val elegido = DialogoTStudent.elegir(padre,
                inv.parcelas.size, inv.estratos.size,
                t.text.decimal() ?: inv.t)
            if (elegido != null) {
                // A t picked from the table switches the form to manual mode, so refrescarT does
                // not overwrite it with the suggested value.
                automatico.isSelected = false
                t.text = "%.3f".format(elegido)
                refrescarT(automatico, t, confianza, inv, explicaT)
            }
        }
        pieT.add(boton, BorderLayout.WEST)
        pieT.add(explicaT, BorderLayout.CENTER)
        f.bloque(pieT, 46)
        // Run once before opening so the enabled states, the t field and the explanation match the
        // stored settings.
        refrescarT(automatico, t, confianza, inv, explicaT)
        f.nota("El error de muestreo baja con la raíz del número de parcelas: "
                + "para reducirlo a la mitad hacen falta cuatro veces más parcelas. "
                + "Por eso conviene fijar el objetivo antes de salir a campo.")
        if (inv.origen.isNotBlank()) {
            f.titulo("Origen")
            f.nota("Importado de ${inv.origen}")
        }
        // abrir's result becomes ficha's result. Each path where alAceptar answers false returns
        // before any field of inv is written.
        return VentanaHerramienta.abrir(padre, titulo,
            "Los datos del trabajo completo. Las parcelas se anaden despues, una a una.",
            f.conDesplazamiento(), ancho = 700, alto = 560,
            textoAceptar = aceptar, alAceptar = {
            val n = nombre.text.trim()
            if (n.isBlank()) {
                JOptionPane.showMessageDialog(padre, Idiomas.t("El inventario necesita un nombre."))
                return@abrir false
            }
            if (camposEstrato.isNotEmpty()) {
                // Blank, unparsable, zero or negative areas all count as missing.
                val faltantes = camposEstrato.filter { (it.value.text.decimal() ?: 0.0) <= 0.0 }
                if (faltantes.isNotEmpty()) {
                    JOptionPane.showMessageDialog(padre,
                        "Falta la superficie efectiva de " + faltantes.keys.joinToString(", ") { "\"$it\"" } + "." +
                            System.lineSeparator() + System.lineSeparator() +
                            "Sin ella el programa tendria que repartir el area total suponiendo que " +
                            "las parcelas se distribuyeron segun el tamano de cada estrato, y de ese " +
                            "reparto salen los pesos, el CV ponderado y el error de muestreo.",
                        Idiomas.t("Superficie por estrato"), JOptionPane.WARNING_MESSAGE)
                    return@abrir false
                }
            }
            inv.nombre = n
            for ((nombreEstrato, campo) in camposEstrato) {
                // After the check above every stratum here has a positive area, so each one is
                // stored. The total then becomes their sum, so 12.5 and 7.5 give 20.0 ha, while an
                // unusable single area becomes null. A missing or non-positive error falls back to
                // 15 and such a t to 2.
                campo.text.decimal()?.takeIf { it > 0.0 }?.let { inv.areasEstratoHa[nombreEstrato] = it }
            }
            inv.areaTotalHa = if (camposEstrato.isNotEmpty())
                camposEstrato.values.sumOf { it.text.decimal() ?: 0.0 }.takeIf { it > 0.0 }
            else
                area.text.decimal()?.takeIf { it > 0.0 }
            inv.errorObjetivoPct = error.text.decimal()?.takeIf { it > 0.0 } ?: 15.0
            inv.tAutomatico = automatico.isSelected
            inv.confianza = TStudent.CONFIANZAS[confianza.selectedIndex]
            inv.t = t.text.decimal()?.takeIf { it > 0.0 } ?: 2.0
            true
        })
    }

    /** Suma las superficies efectivas mientras se escriben. */
    private fun sumar(camposEstrato: LinkedHashMap<String, JTextField>, totalEstratos: Etiqueta) {
        // Unparsable text counts as 0, so it adds nothing to the sum and also counts as missing.
        val valores = camposEstrato.values.map { it.text.decimal() ?: 0.0 }
        val suma = valores.sum()
        val faltan = camposEstrato.values.count { (it.text.decimal() ?: 0.0) <= 0.0 }
        // With three strata at 10, 0 and blank, faltan is 2 and the label starts "Faltan 2 de 3
        // estratos". The sum is shown only when all are positive, so 12.5 and 7.5 give "20.00 ha".
        totalEstratos.text = if (faltan > 0)
            "Faltan $faltan de ${camposEstrato.size} estratos. " +
            "Sin todas las superficies el calculo no se puede hacer."
        else
            "Superficie del rodal: %.2f ha  (suma de los estratos)".format(suma)
        totalEstratos.foreground = if (faltan > 0) Tema.ERROR else Tema.TINTA
    }

    /** Recalcula la explicación y, si el t es automático, también el campo. */
    private fun refrescarT(automatico: Casilla, t: JTextField, confianza: JComboBox<String>,
                           inv: Inventarios.Inventario, explicaT: JTextArea) {
        val auto = automatico.isSelected
        // Automatic mode locks the t field and unlocks the confidence list. Manual mode does the
        // opposite, since then t is typed and the confidence is derived from it.
        t.isEnabled = !auto
        confianza.isEnabled = auto
        val n = inv.parcelas.size
        // The index is not -1 here because ficha coerces the initial selection to at least 0.
        val c = TStudent.CONFIANZAS[confianza.selectedIndex]
        val sugerido = TStudent.paraParcelas(n, c)
        // A suggestion overwrites the field only when it is positive and only in automatic mode,
        // so a typed t is never replaced here.
        if (auto && sugerido > 0) t.text = "%.3f".format(sugerido)
        explicaT.text = when {
            // Below two parcels the text only says that t has no effect yet, whatever the mode.
            n < 2 -> "Con menos de dos parcelas no hay variacion que medir: " +
                     "el t no cambia nada todavia."
            auto -> "Con $n parcelas hay ${n - 1} grados de libertad, y al %.0f %% ".format(c * 100) +
                    "corresponde t = %.3f. Se recalcula solo al anadir o quitar parcelas.".format(sugerido)
            else -> {
                // Unparsable typed text falls back to the stored inv.t. The confidence shown is
                // one minus colaDoble for n - 1 degrees of freedom, so a result of 0.05 shows as
                // 95 %.
                val escrito = t.text.decimal() ?: inv.t
                "Escrito a mano. Con $n parcelas, el del 95 %% seria %.3f; ".format(
                    TStudent.paraParcelas(n, 0.95)) +
                    "el que hay puesto equivale a una confianza del %.0f %%.".format(
                        (1 - TStudent.colaDoble(escrito, n - 1)) * 100)
            }
        }
    }
}
