/*
 * Builds a Swing panel where the user picks an inventory, types the carbon assumptions and
 * computes biomass, carbon and CO2 equivalent with CarbonoEngine, then exports the result. The
 * panel is built once and cached. Showing the module refreshes the inventory list and
 * recalculates, and picking another inventory recalculates too. Each successful calculation stores
 * the sample and the result, and the PDF export reuses them as they are. The Excel export instead
 * rereads the selection and the fields and hands the work to Ejecutor as "carbono.excel". Invalid
 * input replaces the canvas with an error and stops the calculation.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.informes.InformeCarbonoPdf
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.talbetec.data.CarbonoEngine

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.io.File

import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingConstants

/**
 * Biomasa, carbono y CO2 equivalente del inventario abierto. Los supuestos del
 * cálculo (densidades, factor de expansión, fracción de carbono y relación
 * raíz-vástago) se escriben a mano y quedan a la vista junto al resultado.
 */
class ModuloCarbono(private val estado: BarraEstado) : Modulo {

    override val id = "carbono"
    override val titulo = "Biomasa y carbono"
    override val descripcion =
        "Biomasa, carbono y CO2 equivalente del inventario abierto, con los supuestos del calculo a la vista."
    override val grupo = Modulo.Grupo.ANALISIS

    /**
     * Shared output surface: calcular, the empty-inventory message and numero each clear it and
     * write a fresh section, so only the latest outcome is ever visible.
     */
    private val lienzo = Resultados()

    private val origen = JComboBox<CarbonoDelInventario.Fuente>()

    /**
     * Five-column, right-aligned text field prefilled with its default text; the value is parsed
     * only when a calculation or export reads it.
     */
    private fun campo(valor: String) = JTextField(valor, 5).apply { horizontalAlignment = SwingConstants.RIGHT }

    /**
     * Defaults are plain text parsed by numero, so the user may also type a comma decimal such as
     * "0,45".
     */
    private val densidadConifera = campo("0.45")
    private val densidadLatifoliada = campo("0.60")
    private val expansion = campo("1.3")
    private val fraccion = campo("0.47")

    /** En blanco: no se supone ninguna. */
    private val raizVastago = campo("")

    /**
     * Cached root panel, returned by later calls to componente(); it is also the parent of every
     * dialog this module opens.
     */
    private var componente: JComponent? = null

    /** Se guarda junto al cálculo para que "Descargar PDF" no tenga que volver a calcular. */
    private var ultimaMuestra: CarbonoDelInventario.Muestra? = null
    /**
     * Set together with ultimaMuestra after a successful calculation and cleared together with it
     * when there is no inventory; the exports refuse to run while either is null.
     */
    private var ultimoResultado: CarbonoEngine.Resultado? = null

    override fun componente(): JComponent {
        // Only the first call builds the panel; later calls return the same instance, so listeners
        // are never added twice.
        componente?.let { return it }
        val raiz = JPanel(BorderLayout()).apply { background = Tema.FONDO }

        // Bar of labelled controls with 10 px horizontal and 8 px vertical gaps and a 6/14 px
        // margin.
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 10, 8)).apply {
            background = Tema.FONDO
            border = Tema.margen(6, 14, 6, 14)
        }
        barra.add(par("Inventario:", origen))
        barra.add(par("Densidad conifera (t/m3):", densidadConifera))
        barra.add(par("latifoliada:", densidadLatifoliada))
        barra.add(par("Factor de expansion:", expansion))
        barra.add(par("Fraccion de carbono:", fraccion))
        barra.add(par("Razon raiz-vastago:", raizVastago))

        // Rereads every field, so edits take effect only when this is pressed or the inventory
        // changes.
        barra.add(Boton("Calcular carbono", "Recalcula con los supuestos escritos a la izquierda")
            .also { it.addActionListener { calcular() } })

        barra.add(
            Boton("Descargar PDF", "Guarda el informe completo en un documento con formato APA")
                .also { it.addActionListener { descargarPdf() } }
        )

        barra.add(
            Boton(
                "Descargar Excel",
                "Todas las tablas del resultado, cada una en su hoja, con los numeros como numeros",
            ).also { it.addActionListener { descargarExcel() } }
        )

        // Recalculates only when there is a selection; refrescarInventarios detaches this listener
        // while it swaps the model.
        origen.addActionListener { if (origen.selectedItem != null) calcular() }

        raiz.add(barra, BorderLayout.NORTH)
        raiz.add(lienzo, BorderLayout.CENTER)
        componente = raiz
        return raiz
    }

    /**
     * Transparent row pairing a label with its control, so the bar background shows through.
     */
    private fun par(rotulo: String, control: JComponent): JPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(Etiqueta(rotulo))
            add(control)
        }

    /**
     * The refresh must come first so that calcular sees the current list and selection.
     */
    override fun alMostrar() {
        refrescarInventarios()
        calcular()
    }

    /** Se conserva lo que había elegido si el inventario sigue existiendo. */
    private fun refrescarInventarios() {
        // The key is kept rather than the object because fuentes() returns new Fuente objects;
        // matching by clave restores the same inventory.
        val elegido = (origen.selectedItem as? CarbonoDelInventario.Fuente)?.clave
        val fuentes = CarbonoDelInventario.fuentes()

        // Los oyentes se quitan mientras se cambia el modelo y luego se devuelven.
        val oyentes = origen.actionListeners
        // Without detaching, setting selectedItem below would fire calcular once here and again in
        // alMostrar. If the old key is gone, the DefaultComboBoxModel keeps its first element
        // selected; an empty list leaves no selection.
        oyentes.forEach { origen.removeActionListener(it) }
        origen.model = DefaultComboBoxModel(fuentes.toTypedArray())
        fuentes.firstOrNull { it.clave == elegido }?.let { origen.selectedItem = it }
        oyentes.forEach { origen.addActionListener(it) }
    }

    private fun calcular() {
        val fuente = origen.selectedItem as? CarbonoDelInventario.Fuente
        // Null when nothing is selected or when no sample can be built for that key.
        val muestra = fuente?.let { CarbonoDelInventario.muestra(it.clave) }
        if (muestra == null) {
            // Clearing both makes the PDF and Excel exports stop with a notice instead of
            // exporting an inventory that is no longer listed.
            ultimaMuestra = null
            ultimoResultado = null
            lienzo.limpiar()
            lienzo.seccion("Biomasa y carbono")
            lienzo.aviso(
                "Todavia no hay ningun inventario del que sacar el carbono. Levanta uno en parcelas "
                    + "cuadradas, circulares, censo o ahusamiento y vuelve aqui.",
                Resultados.Nivel.AVISO,
            )
            lienzo.nota(
                "El premuestreo no aparece en la lista a proposito: cuenta arboles por clase "
                    + "diametrica, no arbol por arbol, y su volumen sale por hectarea. Repartirlo aqui "
                    + "seria recalcularlo fuera de su motor."
            )
            return
        }

        // On an invalid field, numero has already painted the error; the stored sample and result
        // are left as they were.
        val parametros = leerParametros() ?: return
        // The engine gets the trees, the typed assumptions and the sampled area in hectares.
        val r = CarbonoEngine.de(muestra.arboles, parametros, muestra.superficieHa)
        ultimaMuestra = muestra
        ultimoResultado = r
        InformeCarbono.pintar(lienzo, muestra, r)
        estado.informar("Carbono calculado: " + r.nivel())
    }

    /** Guarda el informe del último cálculo en PDF y ofrece abrirlo. */
    private fun descargarPdf() {
        // Both exports pass through this Funciones.pedir gate, with the panel as parent; when it
        // returns false nothing is saved.
        if (!com.belleno.escritorio.cuenta.Funciones.pedir(
                com.belleno.escritorio.cuenta.Funcion.INFORME,
                componente,
            )
        ) {
            return
        }
        // Copied to locals so the null checks hold for the rest of the method.
        val muestra = ultimaMuestra
        val r = ultimoResultado
        if (muestra == null || r == null) {
            avisa("Calcula primero el carbono y despues descarga el informe.")
            return
        }

        // Null when the user cancels the save dialog, which ends the export silently.
        val destino = pedirDestino(muestra.nombreDeArchivo, "pdf", "Guardar el informe en PDF", "Documento PDF")
            ?: return

        // Any exception while writing is caught and shown; a blank message is replaced by a hint
        // to check that the folder is writable.
        runCatching { InformeCarbonoPdf.generar(destino, muestra, r) }
            .onSuccess { ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF") }
            .onFailure { fallo ->
                javax.swing.JOptionPane.showMessageDialog(
                    componente,
                    "No se pudo guardar el informe." + System.lineSeparator() + System.lineSeparator() +
                        fallo.message.orEmpty().ifBlank { "Comprueba que la carpeta se puede escribir." },
                    com.belleno.escritorio.ui.Idiomas.t("Error al guardar"),
                    javax.swing.JOptionPane.ERROR_MESSAGE,
                )
            }
    }

    /**
     * Las tablas del resultado en un libro, cada tabla en su hoja, con los números
     * como números.
     */
    private fun descargarExcel() {
        if (!com.belleno.escritorio.cuenta.Funciones.pedir(
                com.belleno.escritorio.cuenta.Funcion.HOJA,
                componente,
            )
        ) {
            return
        }
        val muestra = ultimaMuestra
        // The executor works from the source key rather than the stored result, so the current
        // selection is required as well.
        val fuente = origen.selectedItem as? CarbonoDelInventario.Fuente
        if (muestra == null || fuente == null || ultimoResultado == null) {
            avisa("Calcula primero el carbono y despues descarga las tablas.")
            return
        }

        val destino = pedirDestino(muestra.nombreDeArchivo, "xlsx", "Guardar las tablas en Excel", "Libro de Excel")
            ?: return

        // Los supuestos se vuelven a leer de los campos y el libro lo genera el ejecutor.
        val p = leerParametros() ?: return
        // Insertion order is kept; raiz_vastago is added only when a ratio was typed, mirroring
        // the null that means none.
        val argumentos = linkedMapOf<String, Valor>(
            "fuente" to Valor.Texto(fuente.clave),
            "destino" to Valor.Texto(destino.absolutePath),
            "densidad_conifera" to Valor.Numero(p.densidadConifera),
            "densidad_latifoliada" to Valor.Numero(p.densidadLatifoliada),
            "expansion" to Valor.Numero(p.factorDeExpansion),
            "fraccion_carbono" to Valor.Numero(p.fraccionDeCarbono),
        )
        p.razonRaizVastago?.let { argumentos["raiz_vastago"] = Valor.Numero(it) }

        // Variants of Resultado other than Fallo and Bien produce no message.
        when (val salida = Ejecutor.ejecutar("carbono.excel", argumentos)) {
            is Resultado.Fallo -> javax.swing.JOptionPane.showMessageDialog(
                componente,
                "No se pudieron guardar las tablas." + System.lineSeparator() + System.lineSeparator() + salida.mensaje,
                com.belleno.escritorio.ui.Idiomas.t("Error al guardar"),
                javax.swing.JOptionPane.ERROR_MESSAGE,
            )
            is Resultado.Bien -> ofrecerAbrir(destino, "Tablas en Excel", "Excel")
            else -> {}
        }
    }

    /** El selector de destino con la extensión ya asegurada y la carpeta recordada. */
    private fun pedirDestino(nombre: String, extension: String, titulo: String, descripcion: String): File? {
        val chooser = javax.swing.JFileChooser().apply {
            dialogTitle = com.belleno.escritorio.ui.Idiomas.t(titulo)
            // Proposes the sample's file name with the extension, e.g. nombre "parcela" and "pdf"
            // give "parcela.pdf".
            selectedFile = File("$nombre.$extension")
            fileFilter = javax.swing.filechooser.FileNameExtensionFilter(descripcion, extension)
            com.belleno.escritorio.proyecto.Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        if (chooser.showSaveDialog(componente) != javax.swing.JFileChooser.APPROVE_OPTION) return null

        var destino = chooser.selectedFile
        // Case-insensitive check using Locale.ROOT: "informe" becomes "informe.pdf", while
        // "INFORME.PDF" is kept as typed.
        if (!destino.name.lowercase(java.util.Locale.ROOT).endsWith(".$extension")) {
            destino = File(destino.absolutePath + ".$extension")
        }
        // Stores the chosen folder so the next save dialog opens there.
        destino.parentFile?.let { com.belleno.escritorio.proyecto.Preferencias.guardarUltimaCarpeta(it) }
        return destino
    }

    /** Da por guardado el archivo y ofrece abrirlo con el programa por defecto. */
    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        val respuesta = javax.swing.JOptionPane.showConfirmDialog(
            componente,
            "Guardado en:" + System.lineSeparator() + destino.absolutePath +
                System.lineSeparator() + System.lineSeparator() + "Abrirlo ahora?",
            com.belleno.escritorio.ui.Idiomas.t(titulo),
            javax.swing.JOptionPane.YES_NO_OPTION,
        )
        if (respuesta == javax.swing.JOptionPane.YES_OPTION) {
            // A failure to launch the default program is caught; the user is told the file exists
            // but could not be opened.
            runCatching { java.awt.Desktop.getDesktop().open(destino) }
                .onFailure { avisa("El archivo se guardo, pero no se pudo abrir $programa.") }
        }
    }

    /**
     * Text and title go through Idiomas.t before display.
     */
    private fun avisa(texto: String) {
        javax.swing.JOptionPane.showMessageDialog(
            componente,
            com.belleno.escritorio.ui.Idiomas.t(texto),
            com.belleno.escritorio.ui.Idiomas.t("Biomasa y carbono"),
            javax.swing.JOptionPane.INFORMATION_MESSAGE,
        )
    }

    /**
     * Fields are read in order and reading stops at the first invalid one, so the canvas shows a
     * single error.
     */
    private fun leerParametros(): CarbonoEngine.Parametros? {
        val conifera = numero(densidadConifera, "densidad conifera") ?: return null
        val latifoliada = numero(densidadLatifoliada, "densidad latifoliada") ?: return null
        val bef = numero(expansion, "factor de expansion") ?: return null
        val fc = numero(fraccion, "fraccion de carbono") ?: return null

        // Blank or whitespace-only text means no ratio (null), not zero; typed text must pass
        // numero like the other fields.
        val razon = if (raizVastago.text.trim().isEmpty()) {
            null
        } else {
            numero(raizVastago, "razon raiz-vastago") ?: return null
        }

        return CarbonoEngine.Parametros(
            densidadConifera = conifera,
            densidadLatifoliada = latifoliada,
            factorDeExpansion = bef,
            fraccionDeCarbono = fc,
            razonRaizVastago = razon,
        )
    }

    private fun numero(campo: JTextField, nombre: String): Double? {
        // Trims and accepts a comma decimal: " 1,3 " gives 1.3. Zero, negatives, NaN, infinities
        // and non-numbers all fall through to the error.
        val v = campo.text.trim().replace(',', '.').toDoubleOrNull()
        if (v != null && v.isFinite() && v > 0.0) return v
        // The error replaces whatever the canvas showed and quotes the raw, untrimmed text.
        lienzo.limpiar()
        lienzo.seccion("Biomasa y carbono")
        lienzo.aviso(
            "El valor de \"$nombre\" no es un numero positivo: \"${campo.text}\". Corrigelo y vuelve a calcular.",
            Resultados.Nivel.ERROR,
        )
        return null
    }
}
