/*
 * Builds a Swing screen that, for each measured tree in the chosen taper study, asks
 * OptimizacionDeTrozas for the most valuable way to cut its stem with the chosen product list. It
 * then shows the results as indicators, tables and charts, and can export them. The two combo
 * boxes feed pintar. pintar checks in turn for a study, its fitted curve, a non-empty product list
 * and usable tree sizes, and writes a warning section instead of results when one is missing. A
 * complete run stores its troceo, list and study in the ultimo* fields, and the PDF and Excel
 * exports read only those, so they need an earlier complete pintar. The refrescando flag lets
 * refrescarSelectores refill both combos without the listeners recomputing on every item change.
 */
package com.belleno.escritorio.modulos.productos

import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.informes.InformeProductosPdf
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.ListaDeProductos
import com.belleno.escritorio.proyecto.ListasDeProductos
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.BarraEstado
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Grafico
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.Tema
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.OptimizacionDeTrozas
import com.talbetec.calc.TroceoDelArbol

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.FlowLayout
import java.io.File

import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Productos y trozas: para cada tamaño de árbol del estudio, dónde cortar el
 * fuste para sacarle el mayor valor con la lista de productos elegida. Los
 * precios vienen de la lista; esta pantalla no los inventa.
 */
class ModuloProductos(private val estado: BarraEstado = BarraEstado()) : Modulo {

    override val id = "productos"
    override val titulo = "Productos y trozas"
    override val descripcion =
        "Como trocear cada arbol para sacarle el mayor valor, con tu lista de productos y la curva de ahusamiento de tu estudio."
    override val grupo = Modulo.Grupo.ANALISIS

    /**
     * Output area that the section methods append to, in the order they are called; pintar clears
     * it first.
     */
    private val resultados = Resultados()
    /**
     * Holds display names, not studies; estudioElegido maps the selected name back with
     * InventariosAhusamiento.buscar.
     */
    private val estudios = JComboBox<String>()
    /**
     * Holds display names of product lists; listaElegida maps the selected name back with
     * ListasDeProductos.buscar.
     */
    private val listas = JComboBox<String>()
    /**
     * True only while refrescarSelectores refills the combos; pintar and elegirLista return at
     * once while it is set.
     */
    private var refrescando = false
    /** Último troceo calculado, para el PDF y el Excel: DAP, altura y troceo de cada árbol. */
    private var ultimoTroceo: List<Triple<Double, Double, TroceoDelArbol>> = emptyList()
    /**
     * Product list and study of the last complete pintar. Together with ultimoTroceo they are what
     * the exports use, not the current combo selection.
     */
    private var ultimaLista: ListaDeProductos? = null
    private var ultimoEstudio: EstudioAhusamiento? = null

    /**
     * Loads studies and product lists only when each is still empty, so returning to the screen
     * does not reload them; then refills the combos and recomputes.
     */
    override fun alMostrar() {
        if (InventariosAhusamiento.lista.isEmpty()) InventariosAhusamiento.cargar()
        if (ListasDeProductos.lista.isEmpty()) ListasDeProductos.cargar()
        // Must run before pintar, because pintar reads the combo selections that
        // refrescarSelectores sets.
        refrescarSelectores()
        pintar()
    }

    override fun componente(): JComponent = panel

    /**
     * Built lazily on first read, and this is where the combo listeners are attached.
     */
    private val panel: JPanel by lazy {
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8)).apply {
            background = Tema.PANEL
            border = Tema.separadorInferior()
        }
        barra.add(Etiqueta("Curva de"))
        barra.add(estudios)
        barra.add(Etiqueta("Lista de productos"))
        barra.add(listas)
        // Calcular only recomputes from the current selections; it does not reload studies or
        // lists.
        barra.add(boton("Calcular", "Trocea la tabla de tamanos con la lista elegida") { pintar() })
        barra.add(boton("Nueva lista de ejemplo", "Crea una lista con tres productos corrientes y precio cero") { crearListaDeEjemplo() })
        barra.add(boton("Descargar PDF", "Guarda el informe completo en un documento con formato APA") { descargarPdf() })
        barra.add(boton("Descargar Excel", "Guarda las tablas en un libro, una hoja cada una") { descargarExcel() })
        // The study combo recomputes directly. The list combo goes through elegirLista, which also
        // passes the chosen list to ListasDeProductos.abrir before recomputing.
        estudios.addActionListener { pintar() }
        listas.addActionListener { elegirLista() }
        JPanel(BorderLayout()).apply {
            background = Tema.FONDO
            add(barra, BorderLayout.NORTH)
            add(resultados, BorderLayout.CENTER)
        }
    }

    /**
     * Small factory: a Boton with a tooltip whose click runs accion.
     */
    private fun boton(texto: String, ayuda: String, accion: () -> Unit) = Boton(texto).apply {
        toolTipText = ayuda
        addActionListener { accion() }
    }

    private fun refrescarSelectores() {
        // removeAllItems and addItem make JComboBox fire action events, because the first item
        // added to an empty box becomes selected. The flag keeps those events from triggering
        // pintar or elegirLista halfway through the refill.
        refrescando = true
        estudios.removeAllItems()
        InventariosAhusamiento.lista.forEach { estudios.addItem(InventariosAhusamiento.nombreDe(it)) }
        // After refilling, the selection moves to the current study if there is one; otherwise the
        // box keeps the first item that addItem selected.
        InventariosAhusamiento.actual?.let { estudios.selectedItem = InventariosAhusamiento.nombreDe(it) }
        listas.removeAllItems()
        ListasDeProductos.lista.forEach { listas.addItem(ListasDeProductos.nombreDe(it)) }
        ListasDeProductos.actual?.let { listas.selectedItem = ListasDeProductos.nombreDe(it) }
        refrescando = false
    }

    /**
     * Passes the chosen list to ListasDeProductos.abrir and recomputes.
     */
    private fun elegirLista() {
        if (refrescando) return
        (listas.selectedItem as? String)?.let { ListasDeProductos.buscar(it)?.let(ListasDeProductos::abrir) }
        // Runs even when the selected name matched no list, so the screen always follows what the
        // combos show.
        pintar()
    }

    private fun crearListaDeEjemplo() {
        // Tres productos corrientes, todos a precio CERO: un precio de ejemplo
        // se quedaría puesto en la lista.
        val nombre = JOptionPane.showInputDialog(panel,
            Idiomas.t("Como se llama la lista? Los tres productos entran con PRECIO CERO: un precio de\n" +
                "ejemplo se queda puesto y acaba multiplicado por mil metros cubicos."),
            Idiomas.t("Nueva lista de productos"), JOptionPane.QUESTION_MESSAGE) ?: return
        // The dialog returns null on cancel, which ends the method above. An empty name is not
        // null and still reaches nueva. actualizar then replaces the new list's products with
        // those from ejemplo().
        val l = ListasDeProductos.nueva(nombre)
        ListasDeProductos.actualizar(l) { it.copy(productos = ListasDeProductos.ejemplo()) }
        // The combos are refilled so the new list appears; which list ends up selected depends on
        // ListasDeProductos.actual.
        refrescarSelectores(); pintar()
    }

    /**
     * Null when nothing is selected or the name no longer matches a study.
     */
    private fun estudioElegido(): EstudioAhusamiento? =
        (estudios.selectedItem as? String)?.let(InventariosAhusamiento::buscar)

    private fun listaElegida(): ListaDeProductos? =
        (listas.selectedItem as? String)?.let(ListasDeProductos::buscar)

    /**
     * Recomputes the whole screen from the current selections. Each guard below writes one
     * explanatory section through faltaAlgo and returns, in this order: no study, study without a
     * curve, missing or empty list, no usable tree sizes.
     */
    private fun pintar() {
        if (refrescando) return
        resultados.limpiar()
        val estudio = estudioElegido()
        val lista = listaElegida()
        if (estudio == null) { faltaAlgo(
            "Todavia no hay ningun estudio de ahusamiento.",
            "El troceo necesita saber que diametro tiene el fuste a cada altura, y eso lo da la curva " +
                "de un estudio de ahusamiento. Abre el modulo Ahusamiento, levanta un estudio con sus " +
                "arboles apeados y vuelve aqui. Sin curva no se puede trocear: suponer una forma de fuste " +
                "seria inventar el resultado."); return }
        // calcular runs on every paint; its curve is null while the study lacks enough measured
        // sections.
        val curva = InventariosAhusamiento.calcular(estudio).curva
        if (curva == null) { faltaAlgo(
            "El estudio \"${InventariosAhusamiento.nombreDe(estudio)}\" todavia no tiene curva.",
            "Le faltan secciones medidas para ajustar el perfil del fuste. En el modulo Ahusamiento se " +
                "ve cuantas faltan."); return }
        if (lista == null || lista.productos.isEmpty()) { faltaAlgo(
            if (lista == null) "Todavia no hay ninguna lista de productos."
            else "La lista \"${ListasDeProductos.nombreDe(lista)}\" no tiene productos.",
            "Una lista de productos dice que se puede vender y a que precio: el diametro minimo en punta, " +
                "los largos que admite el comprador y el precio por metro cubico. Sin eso no hay nada que " +
                "optimizar, y el programa no se inventa un mercado. Pulsa \"Nueva lista de ejemplo\" para " +
                "empezar con tres productos corrientes y poner tus precios encima."); return }
        // Trimmed, so a currency of only spaces counts as blank and the value columns get no unit.
        val moneda = lista.moneda.trim()
        // Los tamaños salen de los árboles medidos del estudio. Una tabla por
        // rejilla fija (15, 20, 25 cm...) con un inventario de árboles de 30 a
        // 60 cm extrapolaría el troceo en la mitad de sus renglones.
        val alturas = tamanosDelEstudio(estudio)
        // Empty when no tree has a positive DAP and a height above 1.3 m, the breast height at
        // which DAP is taken.
        if (alturas.isEmpty()) { faltaAlgo(
            "El estudio no tiene arboles con DAP y altura.",
            "La tabla de troceo se arma con los tamanos del propio estudio, no con una lista fija: " +
                "una tabla que empiece en 15 cm cuando el estudio se hizo con arboles de 30 a 60 estaria " +
                "extrapolando en la mitad de sus renglones."); return }
        // One optimisation per tree, in the study's own tree order, not sorted by DAP. The stump
        // height comes from the study data, and each Triple is (DAP cm, height m, result).
        val troceos = alturas.map { (dap, alto) ->
            Triple(dap, alto, OptimizacionDeTrozas.optimizar(curva, dap, alto, lista.productos, estudio.datos.alturaToconM))
        }
        // Stored only after every guard has passed, so the exports see a list, a study and a
        // troceo that all come from the same run.
        ultimoTroceo = troceos
        ultimaLista = lista
        ultimoEstudio = estudio

        // Sections are appended in this order and appear on screen in it; every one of them can
        // assume a non-empty troceos.
        cabecera(estudio, lista, curva, troceos, moneda)
        laLista(lista, moneda)
        porTamano(troceos, moneda)
        losGraficos(troceos, lista, moneda)
        elArbolTipo(troceos, moneda)
        resultados.alPrincipio()
        estado.refrescar()
    }

    /** El árbol de mayor valor del último troceo, o null si no hay troceo. */
    private fun arbolTipo(): Triple<Double, Double, TroceoDelArbol>? =
        ultimoTroceo.maxByOrNull { it.third.valor }

    /** Guarda el informe completo en PDF. */
    private fun descargarPdf() {
        // The export stops here if Funciones.pedir refuses the INFORME function.
        if (!Funciones.pedir(Funcion.INFORME, panel)) return
        val lista = ultimaLista
        val estudio = ultimoEstudio
        // Nothing is recomputed here, so the PDF reflects the last calculation even if the combos
        // changed since.
        if (lista == null || estudio == null || ultimoTroceo.isEmpty()) {
            avisa("Calcula primero el troceo y despues descarga el informe."); return
        }
        // The list name loses every character outside the regex class and is trimmed. For example,
        // "Pino/2" gives the suggested name "productos-Pino2.pdf".
        val destino = pedirDestino(
            "productos-${lista.nombre.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim()}",
            "pdf", "Guardar el informe en PDF", "Documento PDF") ?: return
        val tamanos = ultimoTroceo.map { (dap, alt, t) ->
            InformeProductosPdf.PorTamano(dap, alt, t) }
        // The tree featured in the PDF is the one with the highest value, while the on-screen
        // elArbolTipo shows the median by DAP.
        val tipo = arbolTipo()?.let { (dap, alt, t) -> InformeProductosPdf.PorTamano(dap, alt, t) }
        // Any exception from generar is caught. Its message is shown, or a hint about the folder
        // when the message is null or blank.
        runCatching {
            InformeProductosPdf.generar(destino, lista, InventariosAhusamiento.nombreDe(estudio), tamanos, tipo)
        }.onSuccess {
            ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF")
        }.onFailure {
            JOptionPane.showMessageDialog(panel,
                Idiomas.t("No se pudo guardar el informe.") + System.lineSeparator() + System.lineSeparator()
                    + it.message.orEmpty().ifBlank { Idiomas.t("Comprueba que la carpeta se puede escribir.") },
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
        }
    }

    /**
     * Las tablas a un libro de Excel, con el comando `trozas.excel` y los
     * tamaños del último troceo.
     */
    private fun descargarExcel() {
        // Same gate as the PDF export, but for the HOJA function.
        if (!Funciones.pedir(Funcion.HOJA, panel)) return
        val lista = ultimaLista
        val estudio = ultimoEstudio
        if (lista == null || estudio == null || ultimoTroceo.isEmpty()) {
            avisa("Calcula primero el troceo y despues descarga las tablas."); return
        }
        val destino = pedirDestino(
            "productos-${lista.nombre.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim()}",
            "xlsx", "Guardar las tablas en Excel", "Libro de Excel") ?: return
        // linkedMapOf keeps the arguments of the trozas.excel command in insertion order. The DAP
        // range is the minimum and maximum over the last troceo.
        val args = linkedMapOf<String, Valor>(
            "estudio" to Valor.Texto(InventariosAhusamiento.nombreDe(estudio)),
            "lista" to Valor.Texto(lista.nombre),
            "dap_minimo_cm" to Valor.Numero(ultimoTroceo.minOf { it.first }),
            "dap_maximo_cm" to Valor.Numero(ultimoTroceo.maxOf { it.first }),
            "destino" to Valor.Texto(destino.absolutePath),
        )
        // ultimoTroceo keeps the study's order, so this difference can be positive, zero or
        // negative. For example, trees of 30 then 25 cm give -5 and nothing is sent, while 25 then
        // 30 give 5 as paso_cm. With a single tree no step is sent.
        if (ultimoTroceo.size > 1) {
            val paso = ultimoTroceo[1].first - ultimoTroceo[0].first
            if (paso > 0) args["paso_cm"] = Valor.Numero(paso)
        }
        // Highest-value tree, the same one the PDF features.
        arbolTipo()?.let {
            args["dap_tipo_cm"] = Valor.Numero(it.first)
            args["altura_tipo_m"] = Valor.Numero(it.second)
        }
        // The command writes the workbook; this method only reports the message of a Fallo or
        // offers to open the file on Bien. Any other result shows nothing.
        val resultado = Ejecutor.ejecutar("trozas.excel", args)
        if (resultado is Resultado.Fallo) {
            JOptionPane.showMessageDialog(panel,
                Idiomas.t("No se pudieron guardar las tablas.") + System.lineSeparator()
                    + System.lineSeparator() + resultado.mensaje,
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE)
        } else if (resultado is Resultado.Bien) {
            ofrecerAbrir(destino, "Tablas en Excel", "Excel")
        }
    }

    /** Deja elegir dónde se guarda el archivo, pone la extensión si faltó y recuerda la carpeta. */
    private fun pedirDestino(nombre: String, extension: String, titulo: String,
                             descripcion: String): File? {
        // Suggests the file name and, when one is stored, opens in the last folder used.
        val salida = JFileChooser().apply {
            dialogTitle = Idiomas.t(titulo)
            selectedFile = File("$nombre.$extension")
            fileFilter = FileNameExtensionFilter(descripcion, extension)
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        // Cancelling or closing returns null, which both callers take as "do nothing".
        if (salida.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) return null
        var destino = salida.selectedFile
        // The check ignores case: "informe" becomes "informe.pdf", while "INFORME.PDF" is kept as
        // it is.
        if (!destino.name.lowercase().endsWith(".$extension"))
            destino = File("${destino.absolutePath}.$extension")
        // The folder is remembered as soon as a destination is chosen, before the file is written.
        destino.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }
        return destino
    }

    /** Confirma y abre el archivo recién guardado en su programa de siempre. */
    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        // Title and prompt go through Idiomas.t; the path itself is shown untranslated.
        val abrir = JOptionPane.showConfirmDialog(panel,
            Idiomas.t("Guardado en:") + System.lineSeparator() + destino.absolutePath +
                System.lineSeparator() + System.lineSeparator() + Idiomas.t("Abrirlo ahora?"),
            Idiomas.t(titulo), JOptionPane.YES_NO_OPTION)
        if (abrir == JOptionPane.YES_OPTION) {
            // Errors from Desktop, such as no program being associated with the file type, are
            // caught and turned into a notice. The saved file is left as it is.
            runCatching { Desktop.getDesktop().open(destino) }
                .onFailure { avisa("El archivo se guardo, pero no se pudo abrir $programa.") }
        }
    }

    /**
     * Information dialog titled with the module name; the message goes through Idiomas.t first.
     */
    private fun avisa(texto: String) {
        JOptionPane.showMessageDialog(panel, Idiomas.t(texto),
            Idiomas.t("Productos y trozas"), JOptionPane.INFORMATION_MESSAGE)
    }

    /**
     * Writes a single section made of a heading, a warning line and a note; pintar has already
     * cleared the area.
     */
    private fun faltaAlgo(titulo: String, explicacion: String) {
        resultados.seccion("Productos y trozas")
        resultados.aviso(titulo, Resultados.Nivel.AVISO)
        resultados.nota(explicacion)
        resultados.alPrincipio()
    }

    /** Lo primero que se ve: indicadores de todo el estudio y el error de la curva. */
    private fun cabecera(estudio: EstudioAhusamiento, lista: ListaDeProductos, curva: Ahusamiento,
                         troceos: List<Triple<Double, Double, TroceoDelArbol>>, moneda: String) {
        resultados.seccion("Troceo optimo con \"${ListasDeProductos.nombreDe(lista)}\"",
            "Para cada tamano de arbol del estudio \"${InventariosAhusamiento.nombreDe(estudio)}\", donde conviene cortar para sacar el mayor valor. El calculo prueba todas las formas de trocear el fuste, no solo la de cortar seguido desde el tocon.")

        // Totals over all trees, not an average of per-tree percentages. For example, 3.0 of 4.0
        // m3 used and 0.5 of 1.0 give 3.5 / 5.0 = 70 %, not 62.5 %.
        val totalAprov = troceos.sumOf { it.third.volumenAprovechadoM3 }
        val totalFuste = troceos.sumOf { it.third.volumenTotalM3 }
        // coerceAtLeast keeps the division finite when every stem volume is zero.
        val aprov = totalAprov / totalFuste.coerceAtLeast(1e-9) * 100.0
        // Never averages an empty list, because pintar only gets here with at least one tree.
        val valorMedio = troceos.map { it.third.valor }.average()
        resultados.indicadores(
            "Arboles del estudio" to troceos.size.toString(),
            "Valor medio por arbol" to unidad(valorMedio, moneda),
            "Aprovechamiento medio" to "%.1f %%".format(aprov),
            "Productos" to lista.productos.size.toString(),
        )
        if (moneda.isBlank())
            resultados.nota("La lista no declara moneda, asi que el valor sale sin unidad. Se pone en los datos de la lista; el programa no supone ninguna.")

        val rmse = curva.rmseValidacionCm
        // Uses the validation error when it is finite; for NaN or infinity it falls back to the
        // fitting error rmseDiametroCm.
        val rmseUsado = if (rmse.isFinite() && !rmse.isNaN()) rmse else curva.rmseDiametroCm
        resultados.nota(
            "La curva se ajusto con %d arboles y %d secciones; su error prediciendo arboles que no vio es de %.2f cm de diametro. Ese error se traslada al diametro en punta de cada troza, que es lo que decide a que producto va."
                .format(curva.nArboles, curva.nSecciones, rmseUsado))
    }

    /** La lista de productos como se le pasó al optimizador, fila por fila. */
    private fun laLista(lista: ListaDeProductos, moneda: String) {
        resultados.seccion("La lista de productos",
            "Se edita desde la consola con productos.guardar(...), o desde el conector. El diametro minimo en punta es el limite que manda: por debajo, la madera ya no sirve para ese producto.")
        // The price header gets the currency in brackets only when one is declared.
        val cabeceras = listOf("Producto", "Punta minima (cm)", "Largos (m)", "Paso (m)",
            "Sobremedida (m)", "Precio por m3" + if (moneda.isBlank()) "" else " ($moneda)")
        val filas = lista.productos.map {
            listOf<Any>(it.nombre, it.diametroMinimoPuntaCm,
                "%.2f a %.2f".format(it.largoMinimoM, it.largoMaximoM),
                it.pasoLargoM, it.sobremedidaM, it.precioPorM3)
        }
        // derecha names columns by index (1, 3, 4, 5), each with an integer. Column 2 is a
        // preformatted text range and is not listed.
        resultados.tabla(cabeceras, filas, derecha = mapOf(1 to 1, 3 to 2, 4 to 2, 5 to 2))
        // Warns only when every product has both its price per m3 and its price per piece at zero;
        // one priced product is enough to skip the warning.
        if (lista.productos.all { it.precioPorM3 == 0.0 && it.precioPorPieza == 0.0 })
            resultados.aviso("Todos los productos valen cero, asi que el troceo elige por volumen aprovechado y no por valor. Pon los precios de tu comprador para que la respuesta signifique algo.",
                Resultados.Nivel.AVISO)
    }

    /** Una fila por árbol: trozas, volúmenes, aprovechamiento y valor. */
    private fun porTamano(troceos: List<Triple<Double, Double, TroceoDelArbol>>, moneda: String) {
        resultados.seccion("Que sale de cada arbol", "Un renglon por arbol del estudio, del mas delgado al mas grueso.")
        val cabeceras = listOf("DAP (cm)", "Altura (m)", "Trozas", "Volumen aprovechado (m3)",
            "Volumen del fuste (m3)", "Aprovechamiento (%)", "Valor" + if (moneda.isBlank()) "" else " ($moneda)")
        // Sorted by DAP only for display; ultimoTroceo keeps the study order.
        val filas = troceos.sortedBy { it.first }.map { (dap, alto, t) ->
            listOf<Any>(dap, alto, t.trozas.size, t.volumenAprovechadoM3,
                t.volumenTotalM3, t.aprovechamientoPct, t.valor)
        }
        resultados.tabla(cabeceras, filas,
            derecha = mapOf(0 to 1, 1 to 2, 3 to 4, 4 to 4, 5 to 1, 6 to 2), altoFilaPx = 360)
    }

    /** Diámetro → valor, diámetro → aprovechamiento y volumen por producto. */
    private fun losGraficos(troceos: List<Triple<Double, Double, TroceoDelArbol>>, lista: ListaDeProductos, moneda: String) {
        // Points are sorted by DAP so both charts read from thin to thick trees.
        val orden = troceos.sortedBy { it.first }
        resultados.graficos(
            Grafico("Valor por arbol segun su diametro", "DAP (cm)",
                "Valor" + if (moneda.isBlank()) "" else " ($moneda)")
                .serie(Grafico.Serie("Valor optimo", orden.map { it.first to it.third.valor },
                    Grafico.MEDIDO, Grafico.Forma.PUNTOS, 6f)),
            Grafico("Cuanto del fuste se aprovecha", "DAP (cm)", "Aprovechamiento (%)")
                .serie(Grafico.Serie("Del volumen total del fuste",
                    orden.map { it.first to it.third.aprovechamientoPct },
                    Grafico.AJUSTADO, Grafico.Forma.PUNTOS, 6f))
                .referencia(100.0, "todo el fuste", Grafico.BUENO)
                .incluirEnY(0.0, 100.0))

        // Volumen por producto, sumado en todo el estudio; los productos van
        // como categorías en el eje X.
        val porProducto = Grafico("Volumen por producto", "", "m3 en todo el estudio")
        val nombres = lista.productos.map { it.nombre }
        // For each product in the list, sums the volume of every troza across all trees whose
        // producto equals that name. For example, 0.2 and 0.3 m3 of one product in two trees give
        // 0.5. A name listed twice gets the same total in both bars.
        val m3 = nombres.map { n ->
            troceos.sumOf { (_, _, t) -> t.trozas.filter { it.producto == n }.sumOf { tz -> tz.volumenM3 } }
        }
        // Bars sit at x = 1, 2, 3… in list order, and categoriasEnX labels those positions with
        // the product names.
        porProducto.serie(Grafico.Serie("Volumen", m3.mapIndexed { i, v -> (i + 1).toDouble() to v },
            Grafico.MEDIDO, Grafico.Forma.BARRAS))
            .categoriasEnX(nombres)
        resultados.grafico(porProducto, 280)
    }

    /** Un árbol por dentro: por qué punto sale cada troza. */
    private fun elArbolTipo(troceos: List<Triple<Double, Double, TroceoDelArbol>>, moneda: String) {
        // Takes index size / 2 of the DAP-sorted list. With 5 trees that is the third, the true
        // median; with 4 it is also the third, the upper of the two middle ones. This is valid
        // because pintar guarantees at least one tree.
        val (dap, alt, t) = troceos.sortedBy { it.first }[troceos.size / 2]  // mediano por DAP
        resultados.seccion("Un arbol por dentro: DAP %.1f cm, altura %.2f m".format(dap, alt),
            "El de diametro mediano del estudio. Cada renglon es una troza, con el sitio exacto del fuste de donde sale.")
        // A tree whose stem reaches no product's minimum top diameter gets a warning instead of an
        // empty table.
        if (t.trozas.isEmpty()) {
            resultados.aviso("De este arbol no sale ningun producto de la lista: no alcanza el diametro minimo en punta de ninguno con los largos que admiten.",
                Resultados.Nivel.AVISO)
            return
        }
        val cabeceras = listOf("Troza", "Producto", "Desde (m)", "Hasta (m)", "Largo (m)",
            "Base (cm)", "Punta (cm)", "Volumen (m3)", "Valor" + if (moneda.isBlank()) "" else " ($moneda)")
        val filas = t.trozas.map {
            listOf<Any>(it.numero, it.producto, it.desdeM, it.hastaM, it.largoComercialM,
                it.diametroBaseCm, it.diametroPuntaCm, it.volumenM3, it.valor)
        }
        resultados.tabla(cabeceras, filas,
            derecha = mapOf(2 to 2, 3 to 2, 4 to 2, 5 to 1, 6 to 1, 7 to 5, 8 to 2))
        // Unused volume is the stem total minus what the trozas take; the percentage shown is the
        // complement of aprovechamientoPct.
        val sinUsar = t.volumenTotalM3 - t.volumenAprovechadoM3
        resultados.nota("Se queda en el monte %.4f m3 de fuste, el %.1f %% del total. Parte es el trozo final que ya no da el diametro minimo, y parte puede ser madera que ningun producto de la lista admite."
            .format(sinUsar, 100 - t.aprovechamientoPct))
    }

    /**
     * Los tamaños (DAP, altura) de los árboles del estudio con DAP positivo y
     * altura mayor de 1,3 m: la rejilla sobre la que se trocea.
     */
    private fun tamanosDelEstudio(estudio: EstudioAhusamiento): List<Pair<Double, Double>> =
        estudio.arboles.filter { it.dapCm > 0 && it.alturaTotalM > 1.3 }
            .map { it.dapCm to it.alturaTotalM }

    /**
     * Two decimals, with the currency after a space when there is one. For example, 12.5 with
     * "USD" gives "12.50 USD", and with a blank currency gives "12.50". The decimal separator
     * follows the default locale.
     */
    private fun unidad(valor: Double, moneda: String): String =
        if (moneda.isBlank()) "%.2f".format(valor) else "%.2f %s".format(valor, moneda)
}
