/*
 * Builds a Swing panel where the user picks an inventory, a biomass method, a root method and a
 * project area, then shows the biomass and carbon result drawn by InformeCarbono. Method choices,
 * assumptions, densities, site equations and the area are stored through AjustesDeCarbono and
 * related stores, and each change that saves something ends in calcular(). The last result is kept
 * in ultimo; the density dialog and the PDF download read it. The rellenando flag stops listeners
 * from reacting while the code itself fills the combo boxes. Each download first asks
 * Funciones.pedir for its own function, then asks for a destination and offers to open the saved
 * file.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeCarbonoPdf
import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.CarbonoEvaluacion

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.io.File
import java.util.Locale

import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Biomasa, carbono y CO2 equivalente del inventario abierto.
 *
 * La descarga del PDF y la de la hoja de Excel piden cada una su propia función
 * de la cuenta antes de guardar nada.
 */
class ModuloCarbono(private val estado: BarraEstado) : Modulo {

    override val id = "carbono"
    override val titulo = "Biomasa y carbono"
    override val descripcion =
        "Biomasa, carbono y CO2 equivalente del inventario abierto, con los supuestos del cálculo a la vista."
    override val grupo = Modulo.Grupo.ANALISIS

    /**
     * Results area that calcular() clears or repaints on every run.
     */
    private val lienzo = Resultados()
    /**
     * Cached panel, so componente() builds the controls and attaches their listeners only once.
     */
    private var componente: JComponent? = null

    /** Inventario soporte de los resultados a la vista. */
    private val origen = JComboBox<CarbonoDelInventario.Fuente>()

    private val biomasa = JComboBox(
        arrayOf(
            Opcion(CarbonoEvaluacion.MetodoBiomasa.MIXTO,
                "Mixto: Chave en latifoliadas, volumen en coníferas"),
            Opcion(CarbonoEvaluacion.MetodoBiomasa.CHAVE_2014, "Chave et al. (2014)"),
            Opcion(CarbonoEvaluacion.MetodoBiomasa.VOLUMEN,
                "Volumen × densidad × factor de expansión")
        )
    )

    private val raices = JComboBox(
        arrayOf(
            Opcion(CarbonoEvaluacion.MetodoRaices.NINGUNO, "No se estiman"),
            Opcion(CarbonoEvaluacion.MetodoRaices.MOKANY_2006, "Mokany et al. (2006)"),
            Opcion(CarbonoEvaluacion.MetodoRaices.RAZON, "Razón raíz-vástago")
        )
    )

    /** Superficie del proyecto, en hectáreas. Puede quedar vacía. */
    private val superficie = JTextField("", 7).apply { horizontalAlignment = JTextField.RIGHT }

    /** Último resultado calculado, para los botones de descarga. */
    private var ultimo: AjustesDeCarbono.Calculo? = null

    /**
     * True while seleccionar or refrescarInventarios set a selection from code; the combo
     * listeners check it so that filling them neither saves methods nor recalculates.
     */
    private var rellenando = false

    override fun componente(): JComponent {
        // Later calls return the same panel; building it again would add a second set of listeners
        // to the shared combo boxes.
        componente?.let { return it }

        val raiz = JPanel(BorderLayout())
        raiz.background = Tema.FONDO

        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 10, 8)).apply {
            background = Tema.FONDO
            border = Tema.margen(6, 14, 6, 14)
        }

        // Local helper that pairs a translated label with its control in a transparent row.
        fun par(rotulo: String, control: JComponent) = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(Etiqueta(rotulo))
            add(control)
        }
        barra.add(par("Inventario:", origen))
        barra.add(par("Biomasa:", biomasa))
        barra.add(par("Raíces:", raices))
        barra.add(par("Superficie del proyecto (ha):", superficie))

        val supuestos = Boton("Supuestos",
            "Densidades por grupo, factor de expansión, fracción de carbono e incertidumbre de cada uno")
        supuestos.addActionListener { editarSupuestos() }
        barra.add(supuestos)

        val densidades = Boton("Densidades", "La densidad básica de cada especie del inventario, con su fuente")
        densidades.addActionListener { editarDensidades() }
        barra.add(densidades)

        val ecuacion = Boton("Ecuación propia",
            "Una ecuación alométrica del sitio: de un estudio de ahusamiento o de una ecuación de volumen")
        ecuacion.addActionListener { editarEcuacionPropia() }
        barra.add(ecuacion)

        val calcular = Boton("Calcular carbono", "Recalcula con los supuestos elegidos")
        calcular.addActionListener { calcular() }
        barra.add(calcular)

        val pdf = Boton("Descargar PDF", "Guarda el informe completo en un documento con formato APA")
        pdf.addActionListener { descargarPdf() }
        barra.add(pdf)

        val excel = Boton("Descargar Excel",
            "Todas las tablas del resultado, cada una en su hoja, con los números como números")
        excel.addActionListener { descargarExcel() }
        barra.add(excel)

        // Arranca con los métodos guardados.
        val sup = AjustesDeCarbono.leer()
        // Stored methods are applied before the listeners below are attached, and seleccionar
        // raises rellenando as well, so startup neither saves nor recalculates.
        seleccionar(biomasa, sup.metodoBiomasa)
        seleccionar(raices, sup.metodoRaices)

        // A new inventory first reloads its own stored area, so the calculation uses that area.
        // The null check skips the event fired when the model is emptied.
        origen.addActionListener { if (!rellenando && origen.selectedItem != null) {
            cargarSuperficie(); calcular()
        } }
        biomasa.addActionListener { if (!rellenando) guardarMetodos() }
        raices.addActionListener { if (!rellenando) guardarMetodos() }
        // Enter saves the area; focus loss saves it too, and guardarSuperficie ignores a repeat of
        // an unchanged value.
        superficie.addActionListener { guardarSuperficie() }
        superficie.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent?) {
                // A temporary loss, such as a dialog taking focus, does not validate again.
                if (e?.isTemporary != true) guardarSuperficie()
            }
        })

        raiz.add(barra, BorderLayout.NORTH)
        raiz.add(lienzo, BorderLayout.CENTER)
        componente = raiz
        return raiz
    }

    /**
     * Every option whose valor equals the target is selected in turn, so the last match wins. If
     * nothing matches, the current selection stays as it was.
     */
    private fun <T> seleccionar(lista: JComboBox<Opcion<T>>, valor: T) {
        rellenando = true
        for (i in 0 until lista.itemCount) if (lista.getItemAt(i).valor == valor) lista.selectedIndex = i
        rellenando = false
    }

    /**
     * The unchecked cast holds because both method combos are built only from Opcion items and
     * start with their first item selected.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> elegido(lista: JComboBox<Opcion<T>>): T = (lista.selectedItem as Opcion<T>).valor

    /**
     * Inventories are refreshed first, so the area and the calculation use the selection that is
     * still valid.
     */
    override fun alMostrar() {
        refrescarInventarios()
        cargarSuperficie()
        calcular()
    }

    /** Vuelve a leer los inventarios disponibles y conserva el elegido si sigue en la lista. */
    private fun refrescarInventarios() {
        val anterior = (origen.selectedItem as? CarbonoDelInventario.Fuente)?.clave
        val nuevas = CarbonoDelInventario.fuentes()
        rellenando = true
        // A new DefaultComboBoxModel selects its first element. If the previous key has
        // disappeared, the first inventory stays selected; if the list is empty, nothing is
        // selected.
        origen.model = DefaultComboBoxModel(nuevas.toTypedArray())
        nuevas.firstOrNull { it.clave == anterior }?.let { origen.selectedItem = it }
        rellenando = false
    }

    private fun claveElegida(): String? = (origen.selectedItem as? CarbonoDelInventario.Fuente)?.clave

    private fun cargarSuperficie() {
        // The area is stored per inventory key and shown with Redaccion.coeficiente at 4. Without
        // a selection or a stored value, the field is emptied.
        val ha = claveElegida()?.let { AjustesDeCarbono.superficieDelProyecto(it) }
        superficie.text = ha?.let { Redaccion.coeficiente(it, 4) } ?: ""
    }

    /** Anota la superficie del inventario abierto. Vacía la borra; cualquier otra cosa tiene que ser positiva y finita, o se avisa sin guardar nada. */
    private fun guardarSuperficie() {
        // With no inventory selected, there is nowhere to store the area, so it returns silently.
        val clave = claveElegida() ?: return
        val escrito = superficie.text.trim()
        val ha = escrito.takeUnless { it.isEmpty() }?.let(::decimal)
        // Empty text passes and gives null, which clears the stored area. Text that decimal cannot
        // read, "0", "-3" or a non-finite value is rejected with a notice and nothing is saved.
        if (escrito.isNotEmpty() && (ha == null || !ha.isFinite() || ha <= 0.0)) {
            avisa("La superficie del proyecto tiene que ser un número de hectáreas mayor que cero, o quedar vacía.")
            return
        }
        // If the value equals the stored one, it stops here. After Enter has saved "12", the focus
        // loss that follows finds no change and does not recalculate a second time.
        if (ha == AjustesDeCarbono.superficieDelProyecto(clave)) return
        AjustesDeCarbono.guardarSuperficieDelProyecto(clave, ha)
        calcular()
    }

    private fun guardarMetodos() {
        // It copies the stored settings and replaces only the two methods, so the other
        // assumptions are kept.
        AjustesDeCarbono.guardar(
            AjustesDeCarbono.leer().copy(
                metodoBiomasa = elegido(biomasa),
                metodoRaices = elegido(raices)
            )
        )
        calcular()
    }

    private fun editarSupuestos() {
        // A null from the dialog means it was cancelled, and nothing is saved or recalculated.
        val nuevos = DialogoSupuestosDeCarbono.editar(componente, AjustesDeCarbono.leer()) ?: return
        AjustesDeCarbono.guardar(nuevos)
        calcular()
    }

    private fun editarDensidades() {
        val calculo = ultimo
        if (calculo == null) {
            avisa("Elige primero un inventario: las densidades se editan para sus especies.")
            return
        }
        // It recalculates only when the dialog returns true.
        if (DialogoDensidades.editar(componente, calculo.evaluacion.porEspecie, calculo.valores)) calcular()
    }

    /** Edita la ecuación propia con las especies y los pares diámetro–altura del inventario. */
    private fun editarEcuacionPropia() {
        val calculo = ultimo
        val especies = calculo?.evaluacion?.porEspecie?.map { it.especie } ?: emptyList()
        // Pares (diámetro, altura) de los árboles que tienen ambos datos.
        val reales = calculo?.muestra?.entrada?.arboles
            ?.mapNotNull { a -> a.dapCm?.let { d -> a.alturaM?.let { h -> d to h } } }
            ?: emptyList()
        // With no calculation yet, the dialog still opens, with empty lists of species and of
        // pairs.
        val nuevas = DialogoEcuacionPropia.editar(componente, EcuacionesPropias.leer(), AjustesDeCarbono.leer(), especies, reales)
            ?: return
        EcuacionesPropias.guardar(nuevas)
        calcular()
    }

    private fun calcular() {
        val fuente = origen.selectedItem as? CarbonoDelInventario.Fuente
        val muestra = fuente?.let { CarbonoDelInventario.muestra(it.clave) }
        // No selection, or no sample for the key, clears ultimo, so the density dialog and both
        // downloads refuse until a calculation exists.
        if (muestra == null) {
            ultimo = null
            lienzo.limpiar()
            lienzo.seccion("Biomasa y carbono")
            lienzo.aviso(
                "Todavía no hay ningún inventario del que sacar el carbono. Levanta uno en parcelas " +
                    "cuadradas, circulares, censo o ahusamiento y vuelve aquí.",
                Resultados.Nivel.AVISO
            )
            lienzo.nota(
                "El premuestreo no aparece en la lista a propósito: cuenta árboles por clase " +
                    "diamétrica, no árbol por árbol, y su volumen sale por hectárea. Repartirlo aquí " +
                    "sería recalcularlo fuera de su motor."
            )
            return
        }
        // muestra is non-null only when fuente is, so the assertion holds on this path.
        val calculo = AjustesDeCarbono.calcular(muestra, fuente!!.clave)
        ultimo = calculo
        InformeCarbono.pintar(lienzo, calculo)
        // The status bar shows the translated label followed by the evaluation's nivel().
        estado.informar(Idiomas.t("Carbono calculado") + ": " + calculo.evaluacion.nivel())
    }

    private fun descargarPdf() {
        // The function is requested before the result is checked, so a refusal ends the action
        // without any further message.
        if (!Funciones.pedir(Funcion.INFORME, componente)) return
        val calculo = ultimo
        if (calculo == null) {
            avisa("Calcula primero el carbono y después descarga el informe.")
            return
        }
        val destino = pedirDestino(calculo.muestra.nombreDeArchivo, "pdf",
            "Guardar el informe en PDF", "Documento PDF") ?: return
        // Any exception from writing the PDF is shown in an error dialog. A blank message is
        // replaced by the hint about a writable folder.
        runCatching { InformeCarbonoPdf.generar(destino, calculo) }
            .onSuccess { ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF") }
            .onFailure { fallo ->
                JOptionPane.showMessageDialog(componente,
                    Idiomas.t("No se pudo guardar el informe.") + System.lineSeparator() + System.lineSeparator() +
                        (fallo.message ?: "").ifBlank { Idiomas.t("Comprueba que la carpeta se puede escribir.") },
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
            }
    }

    /** Guarda las tablas en Excel a través del ejecutor de automatización. */
    private fun descargarExcel() {
        if (!Funciones.pedir(Funcion.HOJA, componente)) return
        val calculo = ultimo
        // The automation task receives only the inventory key and the path, not ultimo, so a
        // selected key is required as well.
        val clave = claveElegida()
        if (calculo == null || clave == null) {
            avisa("Calcula primero el carbono y después descarga las tablas.")
            return
        }
        val destino = pedirDestino(calculo.muestra.nombreDeArchivo, "xlsx",
            "Guardar las tablas en Excel", "Libro de Excel") ?: return
        val salida = Ejecutor.ejecutar(
            "carbono.excel",
            linkedMapOf(
                "fuente" to Valor.Texto(clave),
                "destino" to Valor.Texto(destino.absolutePath)
            )
        )
        // Result kinds other than Fallo and Bien show nothing.
        when (salida) {
            is Resultado.Fallo -> JOptionPane.showMessageDialog(componente,
                Idiomas.t("No se pudieron guardar las tablas.") + System.lineSeparator() + System.lineSeparator() + salida.mensaje,
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
            is Resultado.Bien -> ofrecerAbrir(destino, "Tablas en Excel", "Excel")
            else -> {}
        }
    }

    private fun pedirDestino(nombre: String, extension: String, titulo: String, descripcion: String): File? {
        val dialogo = JFileChooser().apply {
            dialogTitle = Idiomas.t(titulo)
            // The suggested name comes from the sample's nombreDeArchivo plus the extension, for
            // example "parcela" becomes "parcela.pdf".
            selectedFile = File("$nombre.$extension")
            fileFilter = FileNameExtensionFilter(Idiomas.t(descripcion), extension)
            // It opens in the last folder used, if one was stored.
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (dialogo.showSaveDialog(componente) != JFileChooser.APPROVE_OPTION) return null
        var destino = dialogo.selectedFile
        // The extension check ignores case, so "Informe.PDF" is kept as is, while "informe"
        // becomes "informe.pdf".
        if (!destino.name.lowercase(Locale.ROOT).endsWith(".$extension")) {
            destino = File(destino.absolutePath + ".$extension")
        }
        // The chosen folder is remembered for the next save dialog of either download.
        destino.parentFile?.let(Preferencias::guardarUltimaCarpeta)
        return destino
    }

    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        val abrir = JOptionPane.showConfirmDialog(componente,
            Idiomas.t("Guardado en:") + System.lineSeparator() + destino.absolutePath +
                System.lineSeparator() + System.lineSeparator() + Idiomas.t("¿Abrirlo ahora?"),
            Idiomas.t(titulo), JOptionPane.YES_NO_OPTION)
        if (abrir != JOptionPane.YES_OPTION) return
        // An exception from Desktop, such as an unsupported platform or no associated program,
        // only shows a notice; the file stays where it was saved.
        runCatching { Desktop.getDesktop().open(destino) }.onFailure {
            avisa(Idiomas.t("El archivo se guardó, pero no se pudo abrir") + " ${Idiomas.t(programa)}.")
        }
    }

    /**
     * The text is translated and the module's title is used as the dialog title.
     */
    private fun avisa(texto: String) =
        JOptionPane.showMessageDialog(componente, Idiomas.t(texto), Idiomas.t(titulo), JOptionPane.INFORMATION_MESSAGE)

    /**
     * The combo shows toString(), which gives the translated label, while seleccionar and elegido
     * work with valor.
     */
    private class Opcion<T>(val valor: T, val rotulo: String) {
        override fun toString() = Idiomas.t(rotulo)
    }
}
