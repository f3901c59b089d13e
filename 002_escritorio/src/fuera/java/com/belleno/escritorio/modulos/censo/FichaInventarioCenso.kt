/*
 * Shows a form that edits the job-level data of a CensoInventario and returns an adjusted copy, or
 * null when the window is not accepted. abrir builds text fields and two combo boxes from the base
 * inventory, lays them out in a Formulario and hands that to VentanaHerramienta together with a
 * validation lambda. The local variable especie is shared by the helper functions, the listeners
 * and the validation, and holds the species behind modes 1 and 2. comprobar rewrites a live check
 * label whenever the mode or the formula text changes. Only when every check passes is base.copy
 * stored in salida, which abrir then returns.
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

import java.awt.Component
import java.util.Locale

import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * Datos del TRABAJO de un inventario completo: nombre, la ecuacion de volumen con la que se
 * calcula cada arbol, como se reparte y se descuenta, los rangos del informe y el levantamiento.
 */
object FichaInventarioCenso {

    /** Devuelve el inventario ajustado o nulo si se cancela. */
    fun abrir(padre: Component?, base: CensoInventario, titulo: String, aceptar: String): CensoInventario? {
        val nombre = JTextField(base.nombre)
        // Numbers are shown with one decimal through String.format, which uses the default locale;
        // they are read back with decimal() only when the form is validated.
        val dapMinimo = JTextField("%.1f".format(base.dapMinimoCm))
        val defecto = JTextField("%.1f".format(base.defectoGeneralPct))
        val r1 = JTextField("%.1f".format(base.r1Cm))
        val r4 = JTextField("%.1f".format(base.r4Cm))
        val ecuacion = JTextField(base.ecuacion)
        // The index of cual is the equation mode used throughout: 0 automatic per species, 1 the
        // PINUOO species, 2 a species chosen by search, 3 the cylindrical formula written into the
        // field, 4 a formula typed by the user.
        val cual = JComboBox(ECUACIONES)
        // Index 1 means the ensemble curve, and it maps to and from base.curvaEnsamble, so any
        // other index stores false.
        val curva = JComboBox(CURVAS).apply { selectedIndex = if (base.curvaEnsamble) 1 else 0 }

        // ECUACION DE VOLUMEN. En un censo no hay error de muestreo que avise: se miden todos.
        // Por eso la ecuacion se ve escrita y se comprueba antes de aceptar.
        var especie = base.especieUnica.trim()
        val comprobacion = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)
        // Solo se habilita en el modo de una especie escogida.
        val elegirEspecie = Boton("Buscar especie...")
        // Rewrites only the check label for the current mode; it reads the fields and especie but
        // never changes them, so it can run on every keystroke.
        fun comprobar() {
            when (cual.selectedIndex) {
                0 -> {
                    // Automatica: cada especie se resuelve sola.
                    comprobacion.text = "Cada especie recibe su ecuacion. El programa reconoce el " +
                        "codigo, y si la especie no esta en la tabla oficial la clasifica por su " +
                        "taxonomia: a las coniferas les aplica la ecuacion de pino y a las " +
                        "latifoliadas la generica. Una especie que no reconozca de ninguna forma " +
                        "la declara en el informe en vez de calcularla en silencio. Las " +
                        "ecuaciones aplicadas se ven al calcular."
                    comprobacion.foreground = Tema.TINTA_SUAVE
                }
                1, 2 -> {
                    // Sin especie escogida todavia se muestra la de pino.
                    val e = CensoInventarioEngine.resolver(especie.ifBlank { "PINUOO" }).especie
                    val v30 = CensoEngine.volumenTotalOrNull(30.0, 20.0, e)
                    val v50 = CensoEngine.volumenTotalOrNull(50.0, 25.0, e)
                    comprobacion.text = "<html>" + CensoInventarioEngine.formulaVisible(e) + "<br>" +
                        "Comprobacion: un arbol de 30 cm y 20 m da %s m3, y uno de 50 cm y 25 m da %s m3.".format(
                            v30?.let { "%.4f".format(it) } ?: "-",
                            v50?.let { "%.4f".format(it) } ?: "-") + "</html>"
                    comprobacion.foreground = Tema.TINTA_SUAVE
                }
                else -> {
                    // Modes 3 and 4 test the typed text in three steps: blank, rejected by
                    // validarFormulaVolumen, and then evaluated on the same two test trees.
                    val f = ecuacion.text.trim()
                    if (f.isBlank()) {
                        comprobacion.text = "Sin ecuacion no hay volumen: el inventario daria area " +
                            "basal y nada mas."
                        comprobacion.foreground = Tema.ERROR
                    } else {
                        val problema = CensoEngine.validarFormulaVolumen(f)
                        if (problema != null) {
                            comprobacion.text = "La formula no se puede evaluar: $problema"
                            comprobacion.foreground = Tema.ERROR
                        } else {
                            // runCatching turns an exception thrown during evaluation into null,
                            // which the next test treats like a non-finite or non-positive volume.
                            val a = runCatching { CensoEngine.evalFormula(f, 30.0, 20.0) }.getOrNull()
                            val b = runCatching { CensoEngine.evalFormula(f, 50.0, 25.0) }.getOrNull()
                            // Both test volumes must be finite and strictly positive: a formula
                            // that parses but gives 0.0 or a negative value for either tree is
                            // still shown as an error.
                            if (a == null || b == null || a.isInfinite() || a.isNaN() ||
                                b.isInfinite() || b.isNaN() || a <= 0.0 || b <= 0.0) {
                                comprobacion.text = "La formula se lee, pero no da un volumen utilizable " +
                                    "en los arboles de prueba. Revisa los coeficientes."
                                comprobacion.foreground = Tema.ERROR
                            } else {
                                comprobacion.text = ("Comprobacion: un arbol de 30 cm y 20 m da %.4f m3, y " +
                                    "uno de 50 cm y 25 m da %.4f m3. Si esos dos numeros no se parecen a " +
                                    "lo que conoces del monte, la ecuacion no es la que toca.").format(a, b)
                                comprobacion.foreground = Tema.TINTA_SUAVE
                            }
                        }
                    }
                }
            }
        }
        // Runs when the user changes mode. Modes 1, 3 and 4 reset especie, mode 3 also overwrites
        // the formula field, and modes 0 and 2 keep the previous especie, so a species picked in
        // mode 2 survives a trip through automatic.
        fun aplicarOpcion() {
            when (cual.selectedIndex) {
                1 -> especie = "PINUOO"
                3 -> {
                    // La cilindrica se escribe en la formula y queda editable.
                    especie = ""
                    // Setting the text fires the document listener on ecuacion, so comprobar
                    // already runs here, before the explicit call that follows aplicarOpcion.
                    ecuacion.text = "0.7854*(D/100)^2*H*0.5"
                }
                4 -> especie = ""
                else -> {}
            }
            ecuacion.isEnabled = cual.selectedIndex == 4 || cual.selectedIndex == 3
            elegirEspecie.isEnabled = cual.selectedIndex == 2
        }
        // The starting mode is derived from base in priority order: ecuacionAutomatica first, then
        // PINUOO compared after trim and uppercase, then any other species, then an exact match of
        // the cylindrical formula, otherwise an own formula. For example, especieUnica " pinuoo "
        // with ecuacionAutomatica false gives 1.
        cual.selectedIndex = when {
            base.ecuacionAutomatica -> 0
            base.especieUnica.trim().uppercase(Locale.ROOT) == "PINUOO" -> 1
            base.especieUnica.isNotBlank() -> 2
            base.ecuacion.trim() == "0.7854*(D/100)^2*H*0.5" -> 3
            else -> 4
        }
        // La automatica no usa ecuacion escrita por el usuario.
        ecuacion.isEnabled = cual.selectedIndex == 4 || cual.selectedIndex == 3
        elegirEspecie.isEnabled = cual.selectedIndex == 2
        // The listener is attached only after the starting index is set, so the initial selection
        // does not run aplicarOpcion and cannot reset especie or overwrite the formula; the
        // enabled states above repeat its last two lines instead.
        cual.addActionListener {
            aplicarOpcion()
            comprobar()
        }
        elegirEspecie.addActionListener {
            // Se confirma que especie se tomo y que ecuacion se le aplica.
            val e = DialogoEspecies.elegir(padre) ?: return@addActionListener
            especie = e.code
            // The resolution here feeds only the dialog: the species name, its visible formula and
            // the comoSeResolvio text.
            val r = CensoInventarioEngine.resolver(e.code)
            comprobar()
            JOptionPane.showMessageDialog(padre,
                "Ecuacion de volumen de " + r.especie.nombre + System.lineSeparator() +
                CensoInventarioEngine.formulaVisible(r.especie) + System.lineSeparator() +
                System.lineSeparator() + "Se resolvio asi: " + r.comoSeResolvio + "." +
                System.lineSeparator() + System.lineSeparator() +
                "Se aplicara a TODOS los arboles del inventario, con sus dos tramos si los tiene.",
                "Ecuacion de ${e.code}",
                JOptionPane.INFORMATION_MESSAGE)
        }
        // Each edit of the formula text calls comprobar again through alEscribir.
        ecuacion.document.addDocumentListener(alEscribir { comprobar() })
        // Initial run so the label matches the starting mode before the window is shown.
        comprobar()

        // Metadata fields start from base.metadata and are written back trimmed into a new
        // CensoCabecera on acceptance.
        val sitio = JTextField(base.metadata.sitio)
        val municipio = JTextField(base.metadata.municipio)
        val tecnico = JTextField(base.metadata.tecnico)
        val fecha = JTextField(base.metadata.fecha)
        val notas = JTextField(base.metadata.notas)

        val f = Formulario()
        f.titulo("Identificacion")
        f.campo("Nombre", nombre, "Como se llama este inventario. Suele ser el nombre de la finca, " +
            "del predio o del plan de manejo.", ancho = 2, primerFoco = true)

        // Esto avisa, no impide: una sola ecuacion para todo el inventario solo es correcta si la
        // unidad es de una especie o de un grupo de ellas.
        f.titulo("Ecuacion de volumen")
        f.campo("Cual se usa", cual, "En automatico cada especie recibe la suya; las demas opciones " +
            "aplican una sola a todo.", ancho = 2, primerFoco = true)
        f.campo("Formula", ecuacion, "Variables D (diametro en cm) y H (altura en m). Admite " +
            "^ ln log exp sqrt pi. Con una especie detras no se usa: su ecuacion tiene dos tramos " +
            "y se aplica entera.", ancho = 2, primerFoco = true)
        // In the WEST position of a BorderLayout the button keeps its preferred width instead of
        // stretching across the row.
        f.bloque(JPanel(java.awt.BorderLayout()).apply { background = Tema.PANEL; add(elegirEspecie, java.awt.BorderLayout.WEST) })
        // The check label fills the centre of a highlighted, padded panel, so long texts take the
        // whole width.
        f.bloque(JPanel(java.awt.BorderLayout()).apply {
            background = Tema.REALCE; border = Tema.margen(10, 12, 10, 12); add(comprobacion, java.awt.BorderLayout.CENTER)
        })
        f.nota("En un censo se mide todo, asi que no hay error de muestreo que avise de nada: la " +
            "ecuacion es el unico sitio donde un fallo puede multiplicar el volumen entero sin " +
            "dejar rastro. Por eso se ve escrita y se comprueba aqui mismo.")
        f.nota("Una sola ecuacion para todo el inventario solo es correcta si la unidad es de una " +
            "sola especie o de un solo grupo. En bosque mixto, la cilindrica subestima un pino y " +
            "la de pino sobreestima una caoba, y ninguna de las dos cosas se ve en la pantalla.")

        // CURVA DE ALTURA. Los arboles no medidos toman su altura de esta curva.
        f.titulo("Altura de los arboles que no se midieron")
        f.campo("Curva", curva, "En campo se mide el diametro de todos y la altura de una parte; " +
            "el resto sale de la curva del propio inventario.", ancho = 2, primerFoco = true)
        f.nota("La del censo es la que viene puesta: es el procedimiento del metodo y la que " +
            "reproduce los planes de manejo anteriores del mismo predio. El ensamble predice mejor " +
            "y esta validado fuera de muestra, pero da otro numero, y un numero que no cuadra con " +
            "el del expediente anterior hay que poder explicarlo.")

        f.titulo("Como se reparte y se descuenta")
        f.campo("DAP minimo de la tabla (cm)", dapMinimo, "Los arboles mas finos siguen en el " +
            "inventario y en los totales; lo que hacen es quedarse fuera de la tabla de la unidad, " +
            "que reparte lo aprovechable por clase diametrica.", ancho = 2, primerFoco = true)
        f.campo("Defecto general (%)", defecto, "Se SUMA al defecto promedio de cada clase diametrica " +
            "de clase III, que es como lo aplica el censo. No es un relleno para el arbol que no " +
            "trae el suyo.", ancho = 2, primerFoco = true)
        f.nota("Las clases diametricas de la tabla de la unidad son de 2 cm y no se configuran: es " +
            "el intervalo con el que se hicieron los planes de manejo que este programa tiene que " +
            "reproducir, y cambiarlo daria una tabla que no cuadra con las anteriores del mismo predio.")

        // RANGOS DEL INFORME, no limites de clase.
        f.titulo("Rangos de diametro del informe")
        f.campo("Primer rango hasta (cm)", r1, "Cierra el rango mas fino del informe por diametros. " +
            "NO es el limite de ninguna clase.", ancho = 2, primerFoco = true)
        f.campo("Ultimo rango desde (cm)", r4, "Abre el rango mas grueso. Entre los dos, el informe " +
            "parte por una decima a cada lado para aislar los arboles que caen justo en el borde.",
            ancho = 2, primerFoco = true)
        f.nota("Estos dos numeros reparten el volumen por rangos de DAP en el informe; no clasifican " +
            "arboles. La clase comercial es otra cosa: clase 1 es el arbol de gran diametro (DAP >= " +
            "60 cm), clase 2 el arbol con defectos -apice quebrado, bifurcaciones, fuste torcido- que " +
            "aparece en cualquier diametro, y clase 3 la masa normal de 10 a 59 cm. La trae anotada el " +
            "archivo de campo; solo cuando falta se deduce del diametro, y entonces nunca sale clase 2, " +
            "porque un defecto no se ve en el DAP.")

        // LEVANTAMIENTO
        f.titulo("Levantamiento")
        f.campo("Sitio", sitio, "Nombre del sitio, de la finca o del predio.")
        f.campo("Municipio", municipio, "Municipio donde cae el trabajo.")
        f.campo("Tecnico", tecnico, "Quien levanto el inventario.")
        f.campo("Fecha", fecha, "Fecha del levantamiento.")
        f.campo("Observaciones", notas, "Lo que haya que dejar dicho del trabajo.", ancho = 2)

        // salida stays null unless validar reaches its final branch; abrir reads it only after the
        // window closes.
        var salida: CensoInventario? = null
        // The window receives the scrollable form, its size and the accept label; validar is where
        // the typed values become a CensoInventario.
        val ok = VentanaHerramienta.abrir(padre, titulo,
            "Los datos del trabajo completo. Las unidades y sus arboles se añaden despues.",
            f.conDesplazamiento(), 780, 660, aceptar, validar = {
                val n = nombre.text.trim()
                val formula = ecuacion.text.trim()
                val dmin = decimal(dapMinimo.text)
                val def = decimal(defecto.text)
                val lim1 = decimal(r1.text)
                val lim4 = decimal(r4.text)

                when {
                    // The checks run in order and stop at the first failure; each failing branch
                    // shows its own message and answers false.
                    n.isBlank() -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("El inventario necesita un nombre."))
                        false
                    }
                    // Una propia vacia no es una formula; igual con una que no se puede evaluar.
                    (cual.selectedIndex == 4 || cual.selectedIndex == 3) &&
                    (formula.isBlank() || CensoEngine.validarFormulaVolumen(formula) != null) -> {
                        JOptionPane.showMessageDialog(padre,
                            "La ecuacion de volumen no se puede evaluar." + System.lineSeparator() +
                            System.lineSeparator() +
                            "Sin una ecuacion valida el inventario da area basal y recuentos, " +
                            "pero ningun volumen.")
                        false
                    }
                    // Zero is allowed for the table minimum, unlike the range limits below; null
                    // means decimal could not read the text.
                    dmin == null || dmin < 0.0 -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("El DAP minimo de la tabla tiene que ser un numero y no puede ser negativo."))
                        false
                    }
                    // Unparseable text and values of zero or below are refused together, before
                    // the two limits are compared with each other.
                    lim1 == null || lim4 == null || lim1 <= 0.0 || lim4 <= 0.0 -> {
                        JOptionPane.showMessageDialog(padre, Idiomas.t("Los limites de clase se escriben en centimetros y tienen que ser numeros mayores que cero."))
                        false
                    }
                    // Equal limits also fail: 20 and 60 pass, while 60 and 60, or 60 and 20, are
                    // refused.
                    lim1 >= lim4 -> {
                        // Un limite que se cruza deja la II sin rango.
                        JOptionPane.showMessageDialog(padre,
                            "El limite de la clase I tiene que ser menor que el de la clase III." +
                            System.lineSeparator() + System.lineSeparator() +
                            "Con ${"%.1f".format(lim1)} y ${"%.1f".format(lim4)} no queda " +
                            "ningun diametro para la clase II.")
                        false
                    }
                    // The defect must lie in [0, 100): 0 and 99.9 pass, while 100 and anything
                    // above are refused.
                    def == null || def < 0.0 || def >= 100.0 -> {
                        JOptionPane.showMessageDialog(padre,
                            "El defecto general se escribe en por ciento, entre 0 y 100." +
                            System.lineSeparator() + System.lineSeparator() +
                            "Un 100 % dejaria el volumen neto en cero para todo el inventario.")
                        false
                    }
                    else -> {
                        // Only this branch builds the result, reading both combos at the moment of
                        // acceptance.
                        val autom = cual.selectedIndex == 0
                        // A species is stored only for modes 1 and 2. Mode 2 with nothing picked
                        // yet falls back to PINUOO, matching what the check label showed; every
                        // other mode stores an empty species.
                        val esp = if (cual.selectedIndex == 1 || cual.selectedIndex == 2) especie.ifBlank { "PINUOO" } else ""
                        val ens = curva.selectedIndex == 1
                        // Una formula en blanco conserva la que ya tenia el inventario.
                        val ecua = if (formula.isBlank()) base.ecuacion else formula
                        // A blank formula can only reach this point in modes 0 to 2, because modes
                        // 3 and 4 were refused above. Fields not named in copy keep their values
                        // from base.
                        salida = base.copy(
                            nombre = n,
                            metadata = CensoCabecera(sitio.text.trim(), municipio.text.trim(),
                                fecha.text.trim(), tecnico.text.trim(), notas.text.trim()),
                            dapMinimoCm = dmin, r1Cm = lim1, r4Cm = lim4, defectoGeneralPct = def,
                            ecuacionAutomatica = autom, especieUnica = esp,
                            ecuacion = ecua, curvaEnsamble = ens)
                        true
                    }
                }
            })
        // Returns salida only when the window reports acceptance; any other outcome yields null.
        return if (ok) salida else null
    }
}
