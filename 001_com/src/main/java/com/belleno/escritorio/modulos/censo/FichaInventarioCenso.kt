/*
 * Shows a form for editing a census inventory and returns an edited copy of the given
 * CensoInventario, or null when the window is not accepted. The volume-equation combo box drives
 * shared local state: the captured especie variable and the formula field. aplicarOpcion adjusts
 * that state, and comprobar reads it to refresh a live check panel after every combo change,
 * species pick or formula edit. On accept, the validations run in a fixed order. Only when all of
 * them pass is the copy built from trimmed texts and parsed numbers.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoCabecera
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoEspecies
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal
import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine

import java.awt.BorderLayout
import java.awt.Component
import java.util.Locale

import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

/**
 * Ficha con los datos de un inventario de censo: nombre, ecuación de volumen,
 * curva de alturas, tabla, rangos del informe y datos del levantamiento.
 */
object FichaInventarioCenso {

    /**
     * Builds the form from base, wires the equation controls to comprobar and returns base.copy
     * with the edited values. Any field of base that the form does not touch is carried over by
     * copy.
     */
    fun abrir(
        padre: Component?,
        base: CensoInventario,
        titulo: String,
        aceptar: String,
    ): CensoInventario? {
        val nombre = JTextField(base.nombre)
        // The four numeric fields start with one decimal, so a base DAP minimum of 10 shows as
        // "10.0". They are read back with decimal only on accept.
        val dapMinimo = JTextField("%.1f".format(base.dapMinimoCm))
        val defecto = JTextField("%.1f".format(base.defectoGeneralPct))
        val r1 = JTextField("%.1f".format(base.r1Cm))
        val r4 = JTextField("%.1f".format(base.r4Cm))
        val ecuacion = JTextField(base.ecuacion)
        // Mutable species code shared by the listeners below and the accept block. comprobar
        // receives it as an argument, so each call sees the value current at that moment.
        var especie = base.especieUnica.trim()
        val cual = JComboBox(ECUACIONES)
        val curva = JComboBox(CURVAS)
        // Index 1 of the curve combo stands for the ensemble curve and index 0 for the census
        // curve. The accept block maps the selection back the same way into curvaEnsamble.
        curva.selectedIndex = if (base.curvaEnsamble) 1 else 0

        // Comprobación viva: la ecuación elegida se evalúa sobre dos árboles de
        // referencia, porque un fallo en ella multiplica el volumen entero sin
        // dejar rastro visible.
        val comprobacion = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)

        val elegirEspecie = Boton("Buscar especie")
        // Combo indices used throughout: 0 automatic per species, 1 the fixed code "PINUOO", 2 a
        // species chosen in the dialog, 3 the preset formula and 4 a formula of the user's own.
        // The first matching case wins, so a base with ecuacionAutomatica opens on 0 even if it
        // also stores a species. The comparison goes through uppercase(Locale.ROOT), so "pinuoo"
        // also opens on 1. A base formula that differs from the preset by more than outer spaces
        // opens on 4.
        cual.selectedIndex = when {
            base.ecuacionAutomatica -> 0
            base.especieUnica.trim().uppercase(Locale.ROOT) == "PINUOO" -> 1
            base.especieUnica.isNotBlank() -> 2
            base.ecuacion.trim() == "0.7854*(D/100)^2*H*0.5" -> 3
            else -> 4
        }
        // Only modes 3 and 4 let the formula be edited, and only mode 2 enables the species
        // search. aplicarOpcion repeats both rules after each change.
        ecuacion.isEnabled = cual.selectedIndex == 4 || cual.selectedIndex == 3
        elegirEspecie.isEnabled = cual.selectedIndex == 2

        // Mode 1 forces the code, mode 3 clears the species and overwrites the field with the
        // preset formula, and mode 4 clears the species but keeps whatever text is in the field.
        // Modes 0 and 2 leave especie alone, so switching from 1 to 2 keeps "PINUOO" until a
        // species is picked in the dialog.
        fun aplicarOpcion() {
            when (cual.selectedIndex) {
                1 -> especie = "PINUOO"
                3 -> {
                    especie = ""
                    ecuacion.text = "0.7854*(D/100)^2*H*0.5"
                }
                4 -> especie = ""
            }
            ecuacion.isEnabled = cual.selectedIndex == 4 || cual.selectedIndex == 3
            elegirEspecie.isEnabled = cual.selectedIndex == 2
        }
        cual.addActionListener {
            // aplicarOpcion must run first so that comprobar reads the updated especie and formula
            // text instead of the previous ones.
            aplicarOpcion()
            comprobar(cual, comprobacion, especie, ecuacion)
        }

        elegirEspecie.addActionListener {
            // Cancelling the dialog returns null, which leaves especie as it was and skips the
            // check and the message.
            val elegida = DialogoEspecies.elegir(padre) ?: return@addActionListener
            especie = elegida.code
            // Se muestra la ecuación que el motor resuelve para la especie elegida.
            val resuelta = CensoInventarioEngine.resolver(elegida.code)
            // The check panel is refreshed with the new code before the information dialog opens.
            comprobar(cual, comprobacion, especie, ecuacion)
            // The message shows the visible formula of the resolved species and how the engine
            // resolved the chosen code.
            JOptionPane.showMessageDialog(
                padre,
                "Ecuación de volumen de ${resuelta.especie.nombre}${System.lineSeparator()}" +
                    CensoInventarioEngine.formulaVisible(resuelta.especie) +
                    System.lineSeparator() + System.lineSeparator() +
                    "Se resolvió así: ${resuelta.comoSeResolvio}." +
                    System.lineSeparator() + System.lineSeparator() +
                    "Se aplicara a TODOS los árboles del inventario, con sus dos tramos si los tiene.",
                "Ecuación de ${elegida.code}",
                JOptionPane.INFORMATION_MESSAGE,
            )
        }
        // Every edit of the formula text reruns the check, so in modes 3 and 4 the panel follows
        // the typing.
        ecuacion.document.addDocumentListener(alEscribir { comprobar(cual, comprobacion, especie, ecuacion) })
        // First run, so the panel describes the base values before any event fires.
        comprobar(cual, comprobacion, especie, ecuacion)

        val sitio = JTextField(base.metadata.sitio)
        val municipio = JTextField(base.metadata.municipio)
        val tecnico = JTextField(base.metadata.tecnico)
        val fecha = JTextField(base.metadata.fecha)
        val notas = JTextField(base.metadata.notas)

        // Formulario lays out the sections in the order of these calls. The species button and the
        // check area go in their own blocks right under the formula field.
        val f = Formulario().apply {
            titulo("Identificación")
            campo("Nombre", nombre,
                "Como se llama este inventario. Suele ser el nombre de la finca, del predio o del plan de manejo.", ancho = 2)

            titulo("Ecuación de volumen")
            campo("Cual se usa", cual,
                "En automático cada especie recibe la suya; las demás opciones aplican una sola a todo.", ancho = 2)
            campo("Fórmula", ecuacion,
                "Variables D (diámetro en cm) y H (altura en m). Admite ^ ln log exp sqrt pi. " +
                    "Con una especie detrás no se usa: su ecuación tiene dos tramos y se aplica entera.",
                ancho = 2)
            bloque(JPanel(BorderLayout()).apply {
                background = Tema.PANEL
                add(elegirEspecie, BorderLayout.WEST)
            })
            bloque(JPanel(BorderLayout()).apply {
                background = Tema.REALCE
                border = Tema.margen(10, 12, 10, 12)
                add(comprobacion, BorderLayout.CENTER)
            })
            nota("En un censo se mide todo, así que no hay error de muestreo que avise de nada: " +
                "la ecuación es el único sitio donde un fallo puede multiplicar el volumen entero sin dejar rastro. " +
                "Por eso se ve escrita y se comprueba aquí mismo.")
            nota("Una sola ecuación para todo el inventario solo es correcta si la unidad es de una sola especie o " +
                "de un solo grupo. En bosque mixto, la cilíndrica subestima un pino y la de pino sobreestima una caoba, " +
                "y ninguna de las dos cosas se ve en la pantalla.")

            titulo("Altura de los árboles que no se midieron")
            campo("Curva", curva,
                "En campo se mide el diámetro de todos y la altura de una parte; el resto sale " +
                    "de la curva del propio inventario.", ancho = 2)
            nota("La del censo es la que viene puesta: es el procedimiento del método y la que reproduce " +
                "los planes de manejo anteriores del mismo predio. El ensamble predice mejor y esta validado " +
                "fuera de muestra, pero da otro número, y un número que no cuadra con el del expediente anterior " +
                "hay que poder explicarlo.")

            titulo("Como se reparte y se descuenta")
            campo("DAP mínimo de la tabla (cm)", dapMinimo,
                "Los árboles más finos siguen en el inventario y en los totales; lo que hacen es " +
                    "quedarse fuera de la tabla de la unidad, que reparte lo aprovechable por clase diamétrica.",
                ancho = 2)
            campo("Defecto general (%)", defecto,
                "Se SUMA al defecto promedio de cada clase diamétrica de clase III, que es como " +
                    "lo aplica el censo. No es un relleno para el árbol que no trae el suyo.", ancho = 2)
            nota("Las clases diamétricas de la tabla de la unidad son de 2 cm y no se configuran: es el " +
                "intervalo con el que se hicieron los planes de manejo que este programa tiene que " +
                "reproducir, y cambiarlo daría una tabla que no cuadra con las anteriores del mismo predio.")

            titulo("Rangos de diámetro del informe")
            // r1 and r4 become r1Cm and r4Cm on accept, where both must be positive and r1 must be
            // below r4.
            campo("Primer rango hasta (cm)", r1, "Cierra el rango más fino del informe por diámetros. NO es el límite de ninguna clase.", ancho = 2)
            campo("Último rango desde (cm)", r4, "Abre el rango más grueso. Entre los dos, el informe parte por una décima a cada lado para aislar los árboles que caen justo en el borde.", ancho = 2)
            nota("Estos dos números reparten el volumen por rangos de DAP en el informe; no clasifican " +
                "árboles. La clase comercial es otra cosa: clase 1 es el árbol de gran diámetro (DAP >= 60 cm), " +
                "clase 2 el árbol con defectos -ápice quebrado, bifurcaciones, fuste torcido- que aparece en " +
                "cualquier diámetro, y clase 3 la masa normal de 10 a 59 cm. La trae anotada el archivo de campo; " +
                "solo cuando falta se deduce del diámetro, y entonces nunca sale clase 2, porque un defecto no se " +
                "ve en el DAP.")

            titulo("Levantamiento")
            campo("Sitio", sitio, "Nombre del sitio, de la finca o del predio.")
            campo("Municipio", municipio, "Municipio donde cae el trabajo.")
            campo("Técnico", tecnico, "Quien levanto el inventario.")
            campo("Fecha", fecha, "Fecha del levantamiento.")
            campo("Observaciones", notas, "Lo que haya que dejar dicho del trabajo.", ancho = 2)
        }

        // Set only by the last branch of alAceptar; it stays null if that branch never runs.
        var salida: CensoInventario? = null
        val aceptado = VentanaHerramienta.abrir(
            padre = padre,
            titulo = titulo,
            explicacion = "Los datos del trabajo completo. Las unidades y sus árboles se añaden después.",
            contenido = f.conDesplazamiento(),
            ancho = 780,
            alto = 660,
            aceptar = aceptar,
            alAceptar = {
                val n = nombre.text.trim()
                val formula = ecuacion.text.trim()
                val dmin = decimal(dapMinimo.text)
                val def = decimal(defecto.text)
                val lim1 = decimal(r1.text)
                val lim4 = decimal(r4.text)
                when {
                    // The checks run in this order, and the first failure shows its message and
                    // yields false. A form with both a blank name and a negative DAP minimum
                    // therefore reports only the name.
                    n.isBlank() -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("El inventario necesita un nombre."))
                        false
                    }
                    // Con la cilíndrica o una fórmula propia, la ecuación tiene que
                    // existir y poder evaluarse antes de aceptar.
                    (cual.selectedIndex == 4 || cual.selectedIndex == 3) &&
                        (formula.isBlank() || CensoEngine.validarFormulaVolumen(formula) != null) ->
                        {
                        // validarFormulaVolumen returns null for a usable formula, so any non-null
                        // result counts as a failure. In modes 0 to 2 a blank or broken field does
                        // not block acceptance.
                        JOptionPane.showMessageDialog(
                            padre,
                            "La ecuación de volumen no se puede evaluar." +
                                System.lineSeparator() + System.lineSeparator() +
                                "Sin una ecuación válida el inventario da área basal y recuentos, pero " +
                                "ningún volumen.",
                        )
                        false
                    }
                    // Zero is allowed, so a minimum of 0 keeps every tree in the unit table.
                    dmin == null || dmin < 0 -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            Idiomas.t("El DAP mínimo de la tabla tiene que ser un número y no puede ser negativo."),
                        )
                        false
                    }
                    // Both limits must parse and be positive. A text such as "abc" or a 0 fails
                    // here, before the ordering check.
                    lim1 == null || lim4 == null || lim1 <= 0 || lim4 <= 0 -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            Idiomas.t("Los límites de clase se escriben en centímetros y tienen que ser números mayores que cero."),
                        )
                        false
                    }
                    // Equal limits fail too: with 40.0 and 40.0 the message reports that no
                    // diameter is left between them.
                    lim1 >= lim4 -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            "El límite de la clase I tiene que ser menor que el de la clase III." +
                                System.lineSeparator() + System.lineSeparator() +
                                "Con ${"%.1f".format(lim1)} y ${"%.1f".format(lim4)} no queda ningún " +
                                "diámetro para la clase II.",
                        )
                        false
                    }
                    // The accepted range is 0 up to but not including 100, so 99.9 passes and 100
                    // fails.
                    def == null || def < 0 || def >= 100 -> {
                        JOptionPane.showMessageDialog(
                            padre,
                            "El defecto general se escribe en por ciento, entre 0 y 100." +
                                System.lineSeparator() + System.lineSeparator() +
                                "Un 100 % dejaría el volumen neto en cero para todo el inventario.",
                        )
                        false
                    }
                    else -> {
                        // Modes 1 and 2 store the species code, falling back to "PINUOO" when none
                        // was picked. Modes 0, 3 and 4 store an empty code.
                        val especieSel = when (cual.selectedIndex) { 1, 2 -> especie.ifBlank { "PINUOO" }; else -> "" }
                        // Modes 3 and 4 never get here with a blank formula, so the fallback to
                        // the stored equation only applies in modes 0 to 2.
                        val formulaFinal = formula.ifBlank { base.ecuacion }
                        val cabecera = CensoCabecera(
                            sitio = sitio.text.trim(),
                            municipio = municipio.text.trim(),
                            tecnico = tecnico.text.trim(),
                            fecha = fecha.text.trim(),
                            notas = notas.text.trim(),
                        )
                        // ecuacionAutomatica is true only for mode 0, and curvaEnsamble only for
                        // curve index 1.
                        salida = base.copy(
                            nombre = n,
                            metadata = cabecera,
                            dapMinimoCm = dmin,
                            r1Cm = lim1,
                            r4Cm = lim4,
                            defectoGeneralPct = def,
                            ecuacionAutomatica = cual.selectedIndex == 0,
                            especieUnica = especieSel,
                            ecuacion = formulaFinal,
                            curvaEnsamble = curva.selectedIndex == 1,
                        )
                        // This is the only branch that yields true, and it fills salida just
                        // before doing so.
                        true
                    }
                }
            },
        )

        // Returns the built copy only when the window reports acceptance; any other outcome gives
        // null.
        return if (aceptado) salida else null
    }

    /**
     * Rewrites the check panel for the current mode. It uses the soft ink when the equation checks
     * out and the error colour when it does not.
     */
    private fun comprobar(
        cual: JComboBox<String>,
        comprobacion: JTextArea,
        especie: String,
        ecuacion: JTextField,
    ) {
        // Mode 0 has no single equation to test, so it only explains the automatic assignment.
        if (cual.selectedIndex == 0) {
            comprobacion.text =
                "Cada especie recibe su ecuación. El programa reconoce el código, y si la especie " +
                    "no está en la tabla oficial la clasifica por su taxonomía: a las coníferas les " +
                    "aplica la ecuación de pino y a las latifoliadas la genérica. Una especie que no " +
                    "reconozca de ninguna forma la declara en el informe en vez de calcularla en " +
                    "silencio. Las ecuaciones aplicadas se ven al calcular."
            comprobacion.foreground = Tema.TINTA_SUAVE
            return
        }
        if (cual.selectedIndex == 1 || cual.selectedIndex == 2) {
            // A blank code falls back to "PINUOO", as on accept, so mode 2 before any pick tests
            // that code.
            val sequence = especie.ifBlank { "PINUOO" }
            val resuelta = CensoInventarioEngine.resolver(sequence)
            val e = resuelta.especie
            // These are the same two reference trees as in the formula branch: 30 cm with 20 m,
            // and 50 cm with 25 m. A null volume is shown as "-" instead of stopping the check.
            val v30 = CensoEngine.volumenTotalOrNull(30.0, 20.0, e)
            val v50 = CensoEngine.volumenTotalOrNull(50.0, 25.0, e)
            val s = CensoInventarioEngine.formulaVisible(e)
            val a = v30?.let { "%.4f".format(it) } ?: "-"
            val b = v50?.let { "%.4f".format(it) } ?: "-"
            comprobacion.text = s + System.lineSeparator() +
                "Comprobación: un árbol de 30 cm y 20 m da %s m3, y uno de 50 cm y 25 m da %s m3.".format(a, b)
            comprobacion.foreground = Tema.TINTA_SUAVE
            return
        }
        // Only modes 3 and 4 reach this point.
        val f = ecuacion.text.trim()
        if (f.isBlank()) {
            comprobacion.text = "Sin ecuación no hay volumen: el inventario daría área basal y nada más."
            comprobacion.foreground = Tema.ERROR
            return
        }
        // A non-null result means the formula was rejected, and its message is shown as it is.
        val error = CensoEngine.validarFormulaVolumen(f)
        if (error != null) {
            comprobacion.text = "La fórmula no se puede evaluar: $error"
            comprobacion.foreground = Tema.ERROR
            return
        }
        // runCatching turns any evaluation exception into null, so the test below treats a throw
        // like an unusable value.
        val v30 = runCatching { CensoEngine.evalFormula(f, 30.0, 20.0) }.getOrNull()
        val v50 = runCatching { CensoEngine.evalFormula(f, 50.0, 25.0) }.getOrNull()
        // A formula that parses can still give NaN, infinity, zero or a negative volume. For
        // example, D-100 gives -70 for the 30 cm tree. Any of these on either tree marks the
        // formula as unusable.
        if (v30 == null || v50 == null || v30.isInfinite() || v30.isNaN() || v50.isInfinite() || v50.isNaN() || v30 <= 0 || v50 <= 0) {
            comprobacion.text = "La fórmula se lee, pero no da un volumen utilizable en los árboles de prueba. Revisa los coeficientes."
            comprobacion.foreground = Tema.ERROR
            return
        }
        // Both volumes are printed with four decimals, in the soft ink that signals a passing
        // check.
        comprobacion.text =
            "Comprobación: un árbol de 30 cm y 20 m da %.4f m3, y uno de 50 cm y 25 m da %.4f m3. Si esos dos números no se parecen a lo que conoces del monte, la ecuación no es la que toca.".format(v30, v50)
        comprobacion.foreground = Tema.TINTA_SUAVE
    }
}
