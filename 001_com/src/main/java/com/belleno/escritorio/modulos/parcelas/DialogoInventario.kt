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
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import com.talbetec.calc.TStudent
import com.talbetec.data.MuestreoPorIntensidad
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Ficha de un inventario: sus datos generales. Con varios estratos se pide la
 * superficie de cada uno, porque el cálculo la necesita para ponderar la
 * varianza.
 *
 * El t de Student se proporciona por defecto con los grados de libertad y la
 * confianza; se deja volverlo a escribir, por si otro criterio lo exige.
 */
object DialogoInventario {

    /** Crea un inventario nuevo y lo devuelve. */
    fun crear(padre: Component?): Inventarios.Inventario? {
        val borrador = Inventarios.Inventario(nombre = "")
        // The draft gives the form somewhere to write its values. If the form is cancelled, the
        // method returns null before anything is created or saved.
        if (!ficha(padre, borrador, "Nuevo inventario", aceptar = "Crear inventario")) return null
        // The real inventory comes from Inventarios.nuevo, and the accepted fields are copied from
        // the draft into it.
        val creado = Inventarios.nuevo(borrador.nombre).apply {
            areaTotalHa = borrador.areaTotalHa
            errorObjetivoPct = borrador.errorObjetivoPct
            t = borrador.t
            tAutomatico = borrador.tAutomatico
            confianza = borrador.confianza
            disenoPorIntensidad = borrador.disenoPorIntensidad
            haPorParcela = borrador.haPorParcela
            areaParcelaDisenoM2 = borrador.areaParcelaDisenoM2
        }
        // Saving and recording happen only after the form was accepted.
        Inventarios.guardar()
        AnotarDesdeLaVentana.inventarioCreado(creado)
        return creado
    }

    /** Edita los datos de un inventario ya existente. */
    fun editar(padre: Component?, inv: Inventarios.Inventario): Boolean {
        // The form writes straight into inv. The edit is recorded only when the form is accepted.
        val cambiado = ficha(padre, inv, "Editar inventario", aceptar = "Guardar")
        if (cambiado) AnotarDesdeLaVentana.inventarioEditado(inv)
        return cambiado
    }

    /**
     * Returns true only when the form is accepted. The fields are written into inv only after the
     * acceptance checks pass.
     */
    private fun ficha(padre: Component?, inv: Inventarios.Inventario,
                       titulo: String, aceptar: String): Boolean {
        val nombre = JTextField(inv.nombre)
        val area = JTextField(inv.areaTotalHa?.let { "%.2f".format(it) } ?: "")
        // Shown with only the decimals it has, so 12.5 appears as "12.5" (or "12,5") and 15 as
        // "15"; accepting the form unchanged stores the same value.
        val error = JTextField(java.text.DecimalFormat("0.###############").format(inv.errorObjetivoPct))
        val t = JTextField("%.3f".format(inv.t))
        val automatico = Casilla("Lo decide la muestra", marcada = inv.tAutomatico)
        // Each confidence is shown as a percentage, for example 0.95 as "95 %". "%%" prints a
        // literal percent sign.
        val confianzaGuardada = TStudent.CONFIANZAS.indexOfFirst { kotlin.math.abs(it - inv.confianza) < 1e-9 }
        val confianza = JComboBox(TStudent.CONFIANZAS.map { "%.0f %%".format(it * 100) }.toTypedArray())
            .apply { selectedIndex = confianzaGuardada.coerceAtLeast(0) }
        // A confidence outside the list (written by an order or the phone) shows as the first one
        // and is kept unless one is chosen.
        var confianzaElegida = confianzaGuardada >= 0
        confianza.addActionListener { confianzaElegida = true }
        val explicaT = Texto.parrafo("", Tema.TINTA_SUAVE, 11.5f)

        val porIntensidad = Casilla("Decidir las parcelas por intensidad fija", marcada = inv.disenoPorIntensidad)
        val haParcela = JTextField("%.2f".format(inv.haPorParcela))
        val tamParcela = JTextField("%.0f".format(inv.areaParcelaDisenoM2))
        val explicaIntensidad = Texto.parrafo("", Tema.TINTA_SUAVE, 11.5f)

        val f = Formulario()
        f.titulo("Identificación")
        f.campo("Nombre", nombre,
            "Como se llama este inventario. Suele ser el nombre de la finca, del rodal o del año de trabajo.",
            ancho = 2)

        f.titulo("Superficie efectiva a intervenir")
        // ESTRATOS. Se pide la superficie de cada uno: con ella se calcula el
        // peso, el CV ponderado y, de ahí, el error de muestreo. Apuntar solo
        // el total no vale, porque entonces el programa tendría que repartirlo
        // suponiendo que el muestreo fue proporcional. Sin la superficie de
        // TODOS los estratos el cálculo no se puede hacer, así que el campo es
        // obligatorio.
        val estratos = inv.estratos
        val camposEstrato = LinkedHashMap<String, JTextField>()
        val totalEstratos = Etiqueta(" ")

        /** Suma las superficies de estrato del formulario y dice qué falta. */
        fun sumar() {
            val suma = camposEstrato.values.sumOf { decimal(it.text) ?: 0.0 }
            // An empty, unreadable, zero or negative field counts as a missing stratum.
            val faltan = camposEstrato.values.count { (decimal(it.text) ?: 0.0) <= 0.0 }
            totalEstratos.text = if (faltan > 0)
                "Faltan $faltan de ${camposEstrato.size} estratos. Sin todas las superficies el cálculo no se puede hacer."
            else String.format("Superficie del rodal: %.2f ha  (suma de los estratos)", suma)
            totalEstratos.foreground = if (faltan > 0) Tema.ERROR else Tema.TINTA
        }

        // Per-stratum fields appear only with two or more strata. Otherwise camposEstrato stays
        // empty, and every later check uses that to choose the single-area path.
        if (estratos.size >= 2) {
            estratos.forEach { nombreE ->
                val campo = JTextField(inv.areasEstratoHa[nombreE]?.let { "%.2f".format(it) } ?: "")
                campo.document.addDocumentListener(object : DocumentListener {
                    override fun insertUpdate(e: DocumentEvent) = sumar()
                    override fun removeUpdate(e: DocumentEvent) = sumar()
                    override fun changedUpdate(e: DocumentEvent) = sumar()
                })
                camposEstrato[nombreE] = campo
                f.campo("Estrato $nombreE (ha)", campo,
                    "Hectáreas a intervenir de este estrato. Obligatoria: de aquí salen su peso y el CV ponderado con el que se calcula el error.")
            }
            totalEstratos.font = Tema.fuente(12.5f, negrita = true)
            f.bloque(totalEstratos)
            // Called once so the total or the missing count shows before anything is typed.
            sumar()
        } else {
            f.campo("Superficie del rodal (ha)", area,
                "Hectáreas efectivas a intervenir. Obligatoria: sin ella no hay volumen total del sitio ni intensidad de muestreo, y el inventario se queda en volumen por hectárea.",
                ancho = 2)
        }

        f.titulo("Diseño del muestreo")
        f.campo("Error objetivo (%)", error, "Error de muestreo que se acepta. Lo habitual es 15 %.")

        // El t de Student se calcula por defecto con los grados de libertad y
        // la confianza, y se deja volverlo a escribir. Con "auto" encendido, t
        // se recalcula y la confianza se elige en el listado; apagado, t se
        // escribe a mano.
        fun refrescarT() {
            val auto = automatico.isSelected
            t.isEnabled = !auto
            confianza.isEnabled = auto
            val n = inv.parcelas.size
            val c = TStudent.CONFIANZAS[confianza.selectedIndex]
            val sugerido = TStudent.paraParcelas(n, c)
            // A non-positive suggestion leaves the current text in place.
            if (auto && sugerido > 0) t.text = "%.3f".format(sugerido)
            explicaT.text = when {
                n < 2 -> "Con menos de dos parcelas no hay variación que medir: el t no cambia nada todavía."
                auto -> "Con $n parcelas hay ${n - 1} grados de libertad, y al %.0f %% corresponde t = %.3f. ".format(c * 100, sugerido) +
                    "Se recalcula solo al añadir o quitar parcelas."
                else -> "Escrito a mano. Con $n parcelas, el del 95 %% sería %.3f; ".format(TStudent.paraParcelas(n, 0.95)) +
                    "el que hay puesto equivale a una confianza del %.0f %%.".format((1 - TStudent.colaDoble(decimal(t.text) ?: inv.t, n - 1)) * 100)
            }
        }
        automatico.addActionListener { refrescarT() }
        confianza.addActionListener { refrescarT() }
        // refrescarT writes into this same field while auto is on. Swing does not allow changing a
        // document from inside its own listener, so the guard below prevents that nested write.
        t.document.addDocumentListener(object : DocumentListener {
            // Con "auto" el texto lo pone refrescarT; solo se atiende lo escrito a mano.
            private fun cambio() {
                if (!automatico.isSelected) refrescarT()
            }
            override fun insertUpdate(e: DocumentEvent) = cambio()
            override fun removeUpdate(e: DocumentEvent) = cambio()
            override fun changedUpdate(e: DocumentEvent) = cambio()
        })
        // Selector de confianza junto al valor de t, para que se entienda a
        // qué valor corresponde.
        f.campo("t de Student",
            JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                background = Tema.PANEL; add(automatico); add(Etiqueta("Confianza"))
                add(confianza); add(Box.createHorizontalStrut(10)); add(Etiqueta("t ="))
                t.preferredSize = Dimension(80, 28); add(t)
            },
            "El t de dos colas del intervalo de confianza. Lo normal es dejar que lo decida la muestra.",
            ancho = 2)
        // Botón para ver los demás valores de la tabla y escoger otro t,
        // con el renglón activo marcado.
        val pieT = JPanel(BorderLayout(10, 0)).apply { background = Tema.PANEL }
        pieT.add(Boton("Ver la tabla de t de Student").apply {
            font = Tema.fuente(12f)
            toolTipText = Idiomas.t("La tabla completa, con el renglón de esta muestra marcado")
            addActionListener {
                DialogoTStudent.elegir(padre, inv.parcelas.size, inv.estratos.size,
                    decimal(t.text) ?: inv.t)?.let {
                    // Auto is switched off first, so refrescarT cannot overwrite the value picked
                    // from the table. setSelected does not fire action listeners, so refrescarT is
                    // called here to re-enable the t field and update its explanation.
                    automatico.isSelected = false; t.text = "%.3f".format(it); refrescarT()
                }
            }
        }, BorderLayout.WEST)
        pieT.add(explicaT, BorderLayout.CENTER)
        f.bloque(pieT, 46)
        // Sets the initial enabled state and explanation before the window opens.
        refrescarT()
        f.nota("El error de muestreo baja con la raíz del número de parcelas: para reducirlo a la mitad hacen falta cuatro veces más parcelas. Por eso conviene fijar el objetivo antes de salir a campo.")

        f.titulo("Diseño por intensidad fija")
        fun refrescarIntensidad() {
            val activo = porIntensidad.isSelected
            haParcela.isEnabled = activo
            tamParcela.isEnabled = activo
            // With strata, the area to divide up is the current sum of the stratum fields, not the
            // single area field.
            val a = if (estratos.size >= 2) camposEstrato.values.sumOf { decimal(it.text) ?: 0.0 }
                    else (decimal(area.text) ?: 0.0)
            val ha = decimal(haParcela.text) ?: 0.0
            val ap = decimal(tamParcela.text) ?: 0.0
            explicaIntensidad.text = when {
                !activo -> "Apagado: las parcelas las decide el error objetivo de arriba. " +
                    "Enciéndelo para fijar en su lugar una densidad -una parcela cada tantas hectáreas-; " +
                    "es útil cuando no hay una estimación previa de la variabilidad del bosque."
                a <= 0 -> "Escribe primero la superficie a intervenir: sin ella no hay nada que repartir."
                ha <= 0 || ap <= 0 -> "Las hectáreas por parcela y el tamaño de parcela tienen que ser mayores que cero."
                else -> {
                    // The explanation shows both the continuous count and the rounded one. Because
                    // of that rounding, the hectares each plot represents can differ from the
                    // hectares per plot that were typed.
                    val d = MuestreoPorIntensidad.disenar(a, ap, MuestreoPorIntensidad.Modo.HA_POR_PARCELA, ha)
                    "%.2f ha a una parcela cada %.2f ha son %.4f parcelas, que se redondean a %d. "
                        .format(a, ha, d.nContinuo, d.n) +
                    "Así cada parcela representa %.2f ha y se mide el %.4f %% del área ".format(d.haRealPorParcela, d.intensidadRealPct) +
                    "(la intensidad nominal era %.4f %%). ".format(d.intensidadNominalPct) +
                    "Separación teórica de una cuadrícula cuadrada: %.1f m. ".format(d.separacionM) +
                    "Esta densidad NO garantiza ningún error: eso se evalúa después, con los datos."
                }
            }
        }
        porIntensidad.addActionListener { refrescarIntensidad() }
        // The area field always gets a listener. It only has an effect when that field is on the
        // form.
        listOf(haParcela, tamParcela, area).forEach { it.document.addDocumentListener(alEscribir { refrescarIntensidad() }) }
        // With strata, the intensity explanation must follow each stratum field, because its area
        // is their sum.
        camposEstrato.values.forEach { it.document.addDocumentListener(alEscribir { refrescarIntensidad() }) }
        // La explicación del método, junto a la casilla.
        f.campo("Elegir el método",
            javax.swing.JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 10, 0)).apply {
                background = com.belleno.escritorio.ui.Tema.PANEL
                add(porIntensidad)
                add(ExplicacionIntensidad.boton { padre })
            },
            "Apagado: por error objetivo. Encendido: por densidad de parcelas.",
            ancho = 2)
        f.campo("Hectáreas por parcela", haParcela, "Una parcela cada tantas hectáreas. Editable: 3 es solo un punto de partida.")
        f.campo("Tamaño de parcela (m²)", tamParcela, "El del diseño. Lo habitual son 500 o 1.000 m².")
        f.bloque(JPanel(BorderLayout()).apply {
            background = Tema.REALCE
            border = Tema.margen(10, 12, 10, 12)
            add(explicaIntensidad, BorderLayout.CENTER)
        }, alto = 76)
        refrescarIntensidad()

        // The origin section appears only when the origin is not blank.
        if (inv.origen.isNotBlank()) { f.titulo("Origen"); f.nota("Importado de ${inv.origen}") }

        // All checks come before the first write to inv, so a rejected form leaves an inventory
        // being edited untouched. When a value is unreadable or not positive, the error target
        // falls back to 15 and t falls back to 2. The stored hectares per plot and plot size are
        // kept unchanged. The total area becomes null.
        return VentanaHerramienta.abrir(padre, titulo,
            "Los datos del trabajo completo. Las parcelas se añaden después, una a una.",
            f.conDesplazamiento(), ancho = 700, alto = 560, aceptar = aceptar,
            alAceptar = {
                val n = nombre.text.trim()
                if (n.isBlank()) { JOptionPane.showMessageDialog(padre, Idiomas.t("El inventario necesita un nombre.")); return@abrir false }
                if (camposEstrato.isNotEmpty() && camposEstrato.values.any { (decimal(it.text) ?: 0.0) <= 0.0 }) {
                    // These are the same strata that sumar counts as missing. They are listed by
                    // name in the warning.
                    val faltan = camposEstrato.filter { (decimal(it.value.text) ?: 0.0) <= 0.0 }
                    JOptionPane.showMessageDialog(padre,
                        "Falta la superficie efectiva de ${faltan.keys.joinToString(", ") { "\"$it\"" }}." +
                        System.lineSeparator() + System.lineSeparator() +
                        "Sin ella el programa tendría que repartir el área total suponiendo que " +
                        "las parcelas se distribuyeron según el tamaño de cada estrato, y de ese " +
                        "reparto salen los pesos, el CV ponderado y el error de muestreo.",
                        Idiomas.t("Superficie por estrato"), JOptionPane.WARNING_MESSAGE)
                    // The form is rejected here, so no field of inv has been assigned yet.
                    return@abrir false
                }
                inv.nombre = n
                // Áreas por estrato, con la suma como total del rodal.
                camposEstrato.forEach { (nombreE, campo) ->
                    decimal(campo.text)?.takeIf { it > 0 }?.let { inv.areasEstratoHa[nombreE] = it }
                }
                inv.areaTotalHa = if (camposEstrato.isNotEmpty())
                    camposEstrato.values.sumOf { decimal(it.text) ?: 0.0 }.takeIf { it > 0 }
                else decimal(area.text)?.takeIf { it > 0 }
                inv.errorObjetivoPct = decimal(error.text)?.takeIf { it > 0 } ?: 15.0
                inv.tAutomatico = automatico.isSelected
                if (confianzaElegida) inv.confianza = TStudent.CONFIANZAS[confianza.selectedIndex]
                inv.t = decimal(t.text)?.takeIf { it > 0 } ?: 2.0
                inv.disenoPorIntensidad = porIntensidad.isSelected
                decimal(haParcela.text)?.takeIf { it > 0 }?.let { inv.haPorParcela = it }
                decimal(tamParcela.text)?.takeIf { it > 0 }?.let { inv.areaParcelaDisenoM2 = it }
                true
            })
    }

}
