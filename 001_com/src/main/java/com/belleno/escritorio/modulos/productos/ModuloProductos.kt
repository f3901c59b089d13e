/*
 * Builds the panel of an analysis module. For each tree in the chosen taper study, it asks
 * OptimizacionDeTrozas for the most valuable way to buck the stem under the chosen product list,
 * then shows the result as sections, tables, charts and notes in a Resultados view. Both combo
 * boxes lead to pintar(), which looks up the study and the list by their displayed names. If the
 * study, its curve, the list's products or usable tree sizes are missing, pintar() stops with an
 * explanation; otherwise it stores the outcome in ultimoTroceo, ultimaLista and ultimoEstudio. The
 * PDF and Excel exports read only those stored fields, so they always describe the last successful
 * calculation, not the current selection. The refrescando flag keeps the combo listeners quiet
 * while refrescarSelectores() repopulates the boxes.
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
 * Productos y trozas: para cada árbol del estudio de ahusamiento, dónde cortar el fuste para sacar
 * el mayor valor según la lista de productos elegida. El cálculo lo hace [OptimizacionDeTrozas].
 */
class ModuloProductos(
    private val estado: BarraEstado = BarraEstado(),
) : Modulo {

    override val id = "productos"
    override val titulo = "Productos y trozas"
    override val descripcion =
        "Cómo trocear cada árbol para sacarle el mayor valor, con tu lista de productos " +
            "y la curva de ahusamiento de tu estudio."
    override val grupo = Modulo.Grupo.ANALISIS

    /**
     * Output area that pintar() clears and refills on every calculation; faltaAlgo() writes its
     * warnings here too.
     */
    private val resultados = Resultados()

    /** “Curva de” — los estudios de ahusamiento del proyecto. */
    private val estudios = JComboBox<String>()

    /** “Lista de productos” — la lista de precios activa. */
    private val listas = JComboBox<String>()

    /**
     * Built on the first componente() call, so construir() and the listeners it attaches to the
     * combo boxes run exactly once.
     */
    private val panel: JPanel by lazy { construir() }

    /** Último troceo calculado, para los informes. */
    private var ultimoTroceo: List<Triple<Double, Double, TroceoDelArbol>> = emptyList()
    /**
     * Set together with ultimoTroceo at the end of a successful pintar(). They stay null until
     * then, and the export actions check for that before offering a file.
     */
    private var ultimaLista: ListaDeProductos? = null
    private var ultimoEstudio: EstudioAhusamiento? = null

    override fun componente(): JComponent = panel

    /**
     * The two stores are loaded only while empty, so showing the module again keeps what is
     * already in memory. pintar() runs once after the selectors are refilled, because calls fired
     * during the refill return early.
     */
    override fun alMostrar() {
        if (InventariosAhusamiento.lista.isEmpty()) InventariosAhusamiento.cargar()
        if (ListasDeProductos.lista.isEmpty()) ListasDeProductos.cargar()
        refrescarSelectores()
        pintar()
    }

    // ── Construcción ───────────────────────────────────────────────────

    private fun construir(): JPanel {
        // Toolbar whose flow layout wraps buttons onto more rows when the window is narrow, with
        // horizontal and vertical gaps of 6 and 8.
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8))
        barra.background = Tema.PANEL
        barra.border = Tema.separadorInferior()

        barra.add(Etiqueta("Curva de"))
        barra.add(estudios)
        barra.add(Etiqueta("Lista de productos"))
        barra.add(listas)

        // Recalculates with the current selection. Nothing is cached between runs, so this
        // rebuilds every section.
        barra.add(boton("Calcular", "Trocea la tabla de tamaños con la lista elegida") { pintar() })
        barra.add(boton("Editar precios y productos", "Cambia los productos, sus medidas y sus precios") {
            editarLista()
        })
        barra.add(boton("Nueva lista", "Crea una lista partiendo de tres productos corrientes") {
            crearLista()
        })
        barra.add(boton("Descargar PDF", "Guarda el informe completo en un documento con formato APA") {
            descargarPdf()
        })
        barra.add(boton("Descargar Excel", "Guarda las tablas en un libro, una hoja cada una") {
            descargarExcel()
        })

        // A study change only repaints. A list change goes through elegirLista(), which also makes
        // that list the active one in ListasDeProductos before repainting.
        estudios.addActionListener { pintar() }
        listas.addActionListener { elegirLista() }

        val raiz = JPanel(BorderLayout())
        raiz.background = Tema.FONDO
        raiz.add(barra, BorderLayout.NORTH)
        raiz.add(resultados, BorderLayout.CENTER)
        return raiz
    }

    /**
     * Wraps the action in a listener so every toolbar button shares the same tooltip and click
     * wiring.
     */
    private fun boton(texto: String, ayuda: String, accion: () -> Unit) =
        Boton(texto).apply {
            toolTipText = ayuda
            addActionListener { accion() }
        }

    /**
     * removeAllItems and addItem fire the combo listeners in Swing. The flag makes elegirLista()
     * and pintar() ignore those events. Selection follows each store's current entry; when that is
     * null, the box keeps whatever Swing selected while items were added.
     */
    private fun refrescarSelectores() {
        refrescando = true
        estudios.removeAllItems()
        InventariosAhusamiento.lista.forEach { estudios.addItem(InventariosAhusamiento.nombreDe(it)) }
        InventariosAhusamiento.actual?.let { estudios.selectedItem = InventariosAhusamiento.nombreDe(it) }

        listas.removeAllItems()
        ListasDeProductos.lista.forEach { listas.addItem(ListasDeProductos.nombreDe(it)) }
        ListasDeProductos.actual?.let { listas.selectedItem = ListasDeProductos.nombreDe(it) }
        refrescando = false
    }

    /** Mientras se rellenan los selectores, sus oyentes no deben pintar ni cambiar la lista activa. */
    private var refrescando = false

    // ── Acciones ───────────────────────────────────────────────────────

    /** Cambiar la lista elegida la deja activa, y se recalcula entera. */
    private fun elegirLista() {
        // Ignores the events the refill fires, so repopulating the box does not reopen a list or
        // recalculate. If the name is no longer found, nothing is opened, but the panel is still
        // repainted.
        if (refrescando) return
        (listas.selectedItem as? String)?.let { nombre ->
            ListasDeProductos.buscar(nombre)?.let { ListasDeProductos.abrir(it) }
        }
        pintar()
    }

    /** Lista nueva con tres productos corrientes, que después se abre para editarla. */
    private fun crearLista() {
        // A cancelled dialog returns null and ends the action before anything is created.
        val nombre = JOptionPane.showInputDialog(
            panel,
            Idiomas.t(
                "Como se llama la lista? Entra con tres productos corrientes y PRECIO CERO, " +
                    "y se abre para que le pongas los tuyos.",
            ),
            Idiomas.t("Nueva lista de productos"), JOptionPane.QUESTION_MESSAGE,
        ) ?: return

        // The new list is created and then its products are replaced by the three sample products.
        // Those sample products come in with zero prices, as the dialog text warns.
        val lista = ListasDeProductos.nueva(nombre)
        ListasDeProductos.actualizar(lista) {
            it.copy(productos = ListasDeProductos.ejemplo())
        }
        // Refills both boxes so the new list can be picked. editarLista() then acts on whatever
        // list the box shows, which refrescarSelectores() takes from ListasDeProductos.actual.
        refrescarSelectores()
        editarLista()
    }

    private fun editarLista() {
        // Works on the list selected in the box, not on ultimaLista, so it can edit a list that
        // has not been calculated yet.
        val lista = listaElegida()
        if (lista == null) {
            JOptionPane.showMessageDialog(
                panel,
                Idiomas.t("Elige primero una lista, o crea una nueva."),
                Idiomas.t("Sin lista"),
                JOptionPane.INFORMATION_MESSAGE,
            )
            return
        }
        // A null result from the dialog means nothing changed, and the whole block is skipped.
        DialogoListaDeProductos.editar(panel, lista)?.let {
            // The edited copy replaces the stored list as a whole.
            ListasDeProductos.actualizar(lista) { _ -> it }
            refrescarSelectores()
            // Reselects by the edited list's own name, since the refill may have left another item
            // selected. This assignment runs outside refrescando, so the list listener can also
            // fire, which makes the list active and repaints.
            listas.selectedItem = ListasDeProductos.nombreDe(it)
            pintar()
        }
    }

    /**
     * Lookup by the displayed name. Returns null when nothing is selected or when no study carries
     * that name any more.
     */
    private fun estudioElegido(): EstudioAhusamiento? =
        (estudios.selectedItem as? String)?.let { InventariosAhusamiento.buscar(it) }

    private fun listaElegida(): ListaDeProductos? =
        (listas.selectedItem as? String)?.let { ListasDeProductos.buscar(it) }

    // ── Cálculo y dibujo ───────────────────────────────────────────────

    private fun pintar() {
        // Skips work while the selectors are being refilled. Otherwise every added item would
        // start a full optimization.
        if (refrescando) return
        // Cleared before the checks, so a missing-data path never leaves stale tables from an
        // earlier run on screen.
        resultados.limpiar()

        val estudio = estudioElegido()
        val lista = listaElegida()

        if (estudio == null) {
            faltaAlgo(
                "Todavía no hay ningún estudio de ahusamiento.",
                "El troceo necesita saber que diámetro tiene el fuste a cada altura, y eso lo da la " +
                    "curva de un estudio de ahusamiento. Abre el módulo Ahusamiento, levanta un estudio " +
                    "con sus árboles apeados y vuelve aquí. Sin curva no se puede trocear: suponer una " +
                    "forma de fuste sería inventar el resultado.",
            )
            return
        }

        // The curve comes from the study's summary and is null while the study cannot be fitted
        // yet.
        val resumen = InventariosAhusamiento.calcular(estudio)
        val curva = resumen.curva
        if (curva == null) {
            faltaAlgo(
                "El estudio \"${InventariosAhusamiento.nombreDe(estudio)}\" todavía no tiene curva.",
                "Le faltan secciones medidas para ajustar el perfil del fuste. En el módulo " +
                    "Ahusamiento se ve cuántas faltan.",
            )
            return
        }

        // A list with no products is handled like a missing list, because there would be nothing
        // to choose between.
        if (lista == null || lista.productos.isEmpty()) {
            faltaAlgo(
                if (lista == null) "Todavía no hay ninguna lista de productos."
                else "La lista \"${ListasDeProductos.nombreDe(lista)}\" no tiene productos.",
                "Una lista de productos dice que se puede vender y a que precio: el diámetro mínimo en " +
                    "punta, los largos que admite el comprador y el precio por metro cúbico. Sin eso no " +
                    "hay nada que optimizar, y el programa no se inventa un mercado. Pulsa \"Nueva " +
                    "lista de ejemplo\" para empezar con tres productos corrientes y poner tus precios encima.",
            )
            return
        }

        // Trimmed so a currency made only of spaces counts as blank in every later isBlank()
        // check.
        val moneda = lista.moneda.trim()
        // La tabla sale sobre los tamaños QUE TIENE EL ESTUDIO, no sobre una lista fija. Una tabla de
        // referencia que empiece en 15 cm valdría con cualquier estudio, pero si el estudio se hizo con
        // árboles de 30 a 60 cm esos renglones serían todo extrapolación.
        val tamanos = tamanosDelEstudio(estudio)
        if (tamanos.isEmpty()) {
            faltaAlgo(
                "El estudio no tiene árboles con DAP y altura.",
                "La tabla de troceo se arma con los tamaños del propio estudio, no con una lista " +
                    "fija: una tabla que empiece en 15 cm cuando el estudio se hizo con árboles de " +
                    "30 a 60 estaría extrapolando en la mitad de sus renglones.",
            )
            return
        }
        // One optimization per tree size, using the study's stump height. The resulting (DAP,
        // height, bucking) triples feed every section and both exports.
        val troceos = tamanos.map { (dap, altura) ->
            Triple(
                dap, altura,
                OptimizacionDeTrozas.optimizar(curva, dap, altura, lista.productos, estudio.datos.alturaToconM),
            )
        }

        // Stored only after every check has passed. A run that stops on missing data keeps the
        // previous calculation, and the exports keep using it.
        ultimoTroceo = troceos
        ultimaLista = lista
        ultimoEstudio = estudio

        // The calls below set the order of the sections on screen.
        cabecera(estudio, lista, curva, troceos, moneda)
        laLista(lista, moneda)
        porTamano(troceos, moneda)
        losGraficos(troceos, lista, moneda)
        elArbolTipo(troceos, moneda)
        resultados.alPrincipio()
        estado.refrescar()
    }

    /**
     * Shared exit for the missing-data cases: a section header, a warning, an explanatory note,
     * then the view is returned to its start.
     */
    private fun faltaAlgo(titulo: String, explicacion: String) {
        resultados.seccion("Productos y trozas")
        resultados.aviso(titulo, Resultados.Nivel.AVISO)
        resultados.nota(explicacion)
        resultados.alPrincipio()
    }

    private fun cabecera(
        estudio: EstudioAhusamiento,
        lista: ListaDeProductos,
        curva: Ahusamiento,
        troceos: List<Triple<Double, Double, TroceoDelArbol>>,
        moneda: String,
    ) {
        resultados.seccion(
            "Troceo optimo con \"${ListasDeProductos.nombreDe(lista)}\"",
            "Para cada tamaño de árbol del estudio \"${InventariosAhusamiento.nombreDe(estudio)}\", donde " +
                "conviene cortar para sacar el mayor valor. El cálculo prueba todas las formas de trocear " +
                "el fuste, no solo la de cortar seguido desde el tocón.",
        )

        // Volumes are pooled over all trees rather than averaging each tree's percentage. For
        // example, trees of 1 m3 at 80% and 3 m3 at 40% give 0.8 + 1.2 = 2.0 of 4.0, which is 50%,
        // not 60%. The 1e-9 floor avoids dividing by zero; with no volume at all the result is 0%.
        val aprovechado = troceos.sumOf { it.third.volumenAprovechadoM3 }
        val total = troceos.sumOf { it.third.volumenTotalM3 }.coerceAtLeast(1e-9)
        val aprovechamiento = aprovechado / total * 100.0

        // The list of sizes is never empty here because pintar() returns earlier, so the average
        // value is a real mean.
        resultados.indicadores(
            "Árboles del estudio" to troceos.size.toString(),
            "Valor medio por árbol" to unidad(troceos.map { it.third.valor }.average(), moneda),
            "Aprovechamiento medio" to "%.1f %%".format(aprovechamiento),
            "Productos" to lista.productos.size.toString(),
        )

        // This note appears only when the currency is blank; otherwise unidad() attaches the
        // currency to the value.
        if (moneda.isBlank()) {
            resultados.nota(
                "La lista no declara moneda, así que el valor sale sin unidad. Se pone en los datos de " +
                    "la lista; el programa no supone ninguna.",
            )
        }

        // Uses the validation RMSE when it is a finite number and falls back to the
        // fitted-diameter RMSE otherwise.
        val error = curva.rmseValidacionCm.takeIf { !it.isInfinite() && !it.isNaN() }
            ?: curva.rmseDiametroCm
        resultados.nota(
            (
                "La curva se ajustó con %d árboles y %d secciones; su error prediciendo árboles que no vio " +
                    "es de %.2f cm de diámetro. Ese error se traslada al diámetro en punta de cada troza, " +
                    "que es lo que decide a que producto va."
                )
                .format(curva.nArboles, curva.nSecciones, error),
        )
    }

    /** La lista tal como está, porque el troceo solo es bueno si la lista lo es. */
    private fun laLista(lista: ListaDeProductos, moneda: String) {
        resultados.seccion(
            "La lista de productos",
            "Se edita desde la consola con productos.guardar, o desde el conector. El diámetro mínimo " +
                "en punta es el límite que manda: por debajo, la madera ya no sirve para ese producto.",
        )

        // The price header shows the currency only when the list declares one; the same pattern
        // repeats in the other tables.
        val columnas = listOf(
            "Producto", "Punta mínima (cm)", "Largos (m)", "Paso (m)", "Sobremedida (m)",
            "Precio por m3" + if (moneda.isBlank()) "" else " ($moneda)",
        )
        val filas = lista.productos.map { producto ->
            listOf<Any>(
                producto.nombre,
                producto.diametroMinimoPuntaCm,
                "%.2f a %.2f".format(producto.largoMinimoM, producto.largoMaximoM),
                producto.pasoLargoM,
                producto.sobremedidaM,
                producto.precioPorM3,
            )
        }
        // Maps column index to decimal places. Column 2 is already a string, formatted with two
        // decimals at each end: lengths 2.5 and 5.0 show as "2.50 a 5.00".
        resultados.tabla(
            columnas, filas,
            decimales = mapOf(1 to 1, 3 to 2, 4 to 2, 5 to 2),
        )

        // Warns only when every product has both its per-m3 and per-piece price at zero. A single
        // priced product removes the warning.
        if (lista.productos.all { it.precioPorM3 == 0.0 && it.precioPorPieza == 0.0 }) {
            resultados.aviso(
                "Todos los productos valen cero, así que el troceo elige por volumen aprovechado y " +
                    "no por valor. Pon los precios de tu comprador para que la respuesta signifique algo.",
                Resultados.Nivel.AVISO,
            )
        }
    }

    /** Un renglón por árbol del estudio, ordenado por DAP. */
    private fun porTamano(
        troceos: List<Triple<Double, Double, TroceoDelArbol>>,
        moneda: String,
    ) {
        resultados.seccion(
            "Qué sale de cada árbol",
            "Un renglón por árbol del estudio, del más delgado al más grueso.",
        )
        val columnas = listOf(
            "DAP (cm)", "Altura (m)", "Trozas", "Volumen aprovechado (m3)",
            "Volumen del fuste (m3)", "Aprovechamiento (%)",
            "Valor" + if (moneda.isBlank()) "" else " ($moneda)",
        )
        // Rows are sorted by DAP, because ultimoTroceo keeps the order of the study's trees.
        // Column 2 is the count of logs, printed without decimals.
        val filas = troceos.sortedBy { it.first }.map { (dap, altura, t) ->
            listOf<Any>(
                dap, altura, t.trozas.size,
                t.volumenAprovechadoM3, t.volumenTotalM3, t.aprovechamientoPct, t.valor,
            )
        }
        // Volumes get four decimals and the percentage one. altoMaximo caps the table at 360 so a
        // large study does not push the charts far down.
        resultados.tabla(
            columnas, filas,
            decimales = mapOf(0 to 1, 1 to 2, 3 to 4, 4 to 4, 5 to 1, 6 to 2),
            altoMaximo = 360,
        )
    }

    /** Los gráficos que se sacan del troceo. */
    private fun losGraficos(
        troceos: List<Triple<Double, Double, TroceoDelArbol>>,
        lista: ListaDeProductos,
        moneda: String,
    ) {
        // Sorted by DAP so the points run left to right along the x axis in both charts.
        val porDiametro = troceos.sortedBy { it.first }

        val valor = Grafico(
            "Valor por árbol según su diámetro",
            rotuloX = "DAP (cm)",
            rotuloY = "Valor" + if (moneda.isBlank()) "" else " ($moneda)",
        ).serie(
            Grafico.Serie(
                "Valor optimo",
                porDiametro.map { it.first to it.third.valor },
                color = Grafico.MEDIDO,
                forma = Grafico.Forma.PUNTOS,
                grosor = 6f,
            ),
        )

        // The y axis is forced to include 0 to 100, with a reference line at 100, so a tree using
        // 60% of its stem never looks close to full.
        val aprovechamiento = Grafico(
            "Cuánto del fuste se aprovecha",
            rotuloX = "DAP (cm)",
            rotuloY = "Aprovechamiento (%)",
        ).serie(
            Grafico.Serie(
                "Del volumen total del fuste",
                porDiametro.map { it.first to it.third.aprovechamientoPct },
                color = Grafico.AJUSTADO,
                forma = Grafico.Forma.PUNTOS,
                grosor = 6f,
            ),
        )
            .referencia(100.0, "todo el fuste", Grafico.BUENO)
            .incluirEnY(0.0, 100.0)

        // The value and utilization charts are passed together as one group.
        resultados.graficos(arrayOf(valor, aprovechamiento))

        // De dónde sale ese valor: volumen por producto sobre todo el estudio.
        val porProducto = Grafico("Volumen por producto", rotuloX = "", rotuloY = "m3 en todo el estudio")
        // Volume per product is the sum of every log whose product string equals that product's
        // name. Logs named after something that is not in the list are not counted. Products
        // sharing a name would each show the combined total.
        val nombres = lista.productos.map { it.nombre }
        val volumenes = nombres.map { nombre ->
            troceos.sumOf { (_, _, t) -> t.trozas.filter { it.producto == nombre }.sumOf { it.volumenM3 } }
        }
        // Bars sit at x = 1, 2, 3... in list order, and categoriasEnX labels those positions with
        // the product names.
        porProducto.serie(
            Grafico.Serie(
                "Volumen",
                volumenes.mapIndexed { indice, v -> (indice + 1).toDouble() to v },
                color = Grafico.MEDIDO,
                forma = Grafico.Forma.BARRAS,
            ),
        )
            .categoriasEnX(nombres)
        // Drawn with a fixed height of 280.
        resultados.grafico(porProducto, alto = 280)
    }

    /** Las trozas del árbol de DAP mediano del estudio. */
    private fun elArbolTipo(
        troceos: List<Triple<Double, Double, TroceoDelArbol>>,
        moneda: String,
    ) {
        // The median is taken by index size / 2. With 5 trees this is the third one; with 4 trees
        // it is index 2, the thicker of the two middle trees. The list is never empty here.
        val porDiametro = troceos.sortedBy { it.first }
        val (dap, altura, troceo) = porDiametro[porDiametro.size / 2]

        resultados.seccion(
            "Un árbol por dentro: DAP %.1f cm, altura %.2f m".format(dap, altura),
            "El de diámetro mediano del estudio. Cada renglón es una troza, con el sitio exacto del " +
                "fuste de donde sale.",
        )

        // When no log reaches a product, the section ends with a warning instead of an empty
        // table.
        if (troceo.trozas.isEmpty()) {
            resultados.aviso(
                "De este árbol no sale ningún producto de la lista: no alcanza el diámetro mínimo en " +
                    "punta de ninguno con los largos que admiten.",
                Resultados.Nivel.AVISO,
            )
            return
        }

        val columnas = listOf(
            "Troza", "Producto", "Desde (m)", "Hasta (m)", "Largo (m)",
            "Base (cm)", "Punta (cm)", "Volumen (m3)",
            "Valor" + if (moneda.isBlank()) "" else " ($moneda)",
        )
        val filas = troceo.trozas.map {
            listOf<Any>(
                it.numero, it.producto, it.desdeM, it.hastaM, it.largoComercialM,
                it.diametroBaseCm, it.diametroPuntaCm, it.volumenM3, it.valor,
            )
        }
        // Volume gets five decimals, because a single log can be a small fraction of a cubic
        // metre.
        resultados.tabla(
            columnas, filas,
            decimales = mapOf(2 to 2, 3 to 2, 4 to 2, 5 to 1, 6 to 1, 7 to 5, 8 to 2),
        )

        // Whatever the optimization did not assign to a product. Its share is shown as 100 minus
        // the tree's utilization percentage.
        val sobra = troceo.volumenTotalM3 - troceo.volumenAprovechadoM3
        resultados.nota(
            "Se queda en el monte %.4f m3 de fuste, el %.1f %% del total. Parte es el trozo final que ya no da el diámetro mínimo, y parte puede ser madera que ningún producto de la lista admite."
                .format(sobra, 100.0 - troceo.aprovechamientoPct),
        )
    }

    // ── Ficheros ───────────────────────────────────────────────────────

    /**
     * El informe en PDF del último troceo: la tabla de cada tamaño y el árbol que más vale. Lleva la lista
     * con la que se calculó (se toma de [ultimaLista], no de la elegida ahora). Sin nada calculado no se
     * ofrece, porque el informe se saca de los resultados y no del formulario.
     */
    private fun descargarPdf() {
        // Returns without doing anything when Funciones.pedir declines the INFORME function for
        // this panel.
        if (!Funciones.pedir(Funcion.INFORME, panel)) return
        // Each of the three stored results is checked, and any one missing gives the same message,
        // because all three are written together by pintar().
        val lista = ultimaLista ?: run {
            avisa("Calcula primero el troceo y después descarga el informe.")
            return
        }
        val estudio = ultimoEstudio ?: run {
            avisa("Calcula primero el troceo y después descarga el informe.")
            return
        }
        if (ultimoTroceo.isEmpty()) {
            avisa("Calcula primero el troceo y después descarga el informe.")
            return
        }

        // Suggested file name built from the list name, stripped of the characters the regex
        // excludes. For example, "Pino año" becomes "productos-Pino ao".
        val destino = pedirDestino(
            nombre = "productos-${lista.nombre.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim()}",
            extension = "pdf",
            titulo = "Guardar el informe en PDF",
            descripcion = "Documento PDF",
        ) ?: return

        // Every size goes into the report in the order the study lists its trees.
        val tamanos = ultimoTroceo.map { (dap, altura, troceo) ->
            InformeProductosPdf.PorTamano(dap, altura, troceo)
        }
        // The report's typical tree is the most valuable one, while the screen section shows the
        // median-DAP tree.
        val tipo = arbolTipo()?.let { (dap, altura, troceo) ->
            InformeProductosPdf.PorTamano(dap, altura, troceo)
        }

        // Any exception from generar is caught. Its message is shown, or a hint about the folder
        // being writable when the message is blank.
        runCatching {
            InformeProductosPdf.generar(
                destino,
                lista,
                InventariosAhusamiento.nombreDe(estudio),
                tamanos,
                tipo,
            )
        }.onSuccess {
            ofrecerAbrir(destino, "Informe en PDF", "el lector de PDF")
        }.onFailure { fallo ->
            JOptionPane.showMessageDialog(
                panel,
                Idiomas.t("No se pudo guardar el informe.") + System.lineSeparator() + System.lineSeparator() +
                    fallo.message.orEmpty().ifBlank { Idiomas.t("Comprueba que la carpeta se puede escribir.") },
                Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
            )
        }
    }

    /** El árbol que más vale del último troceo. */
    private fun arbolTipo(): Triple<Double, Double, TroceoDelArbol>? =
        ultimoTroceo.maxByOrNull { it.third.valor }

    /**
     * Las tablas en un libro de Excel, por la acción "trozas.excel", con los datos del último troceo.
     * Aquí solo se pide dónde guardarlo.
     */
    private fun descargarExcel() {
        // The workbook is not written here: the export runs through the Ejecutor action
        // "trozas.excel", which receives named Valor arguments.
        if (!Funciones.pedir(Funcion.HOJA, panel)) return
        val lista = ultimaLista
        val estudio = ultimoEstudio
        if (lista == null || estudio == null || ultimoTroceo.isEmpty()) {
            avisa("Calcula primero el troceo y después descarga las tablas.")
            return
        }
        val destino = pedirDestino(
            nombre = "productos-${
                lista.nombre.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim()}",
            extension = "xlsx",
            titulo = "Guardar las tablas en Excel",
            descripcion = "Libro de Excel",
        ) ?: return

        // Lo que la acción necesita: estudio, lista, tamaños del troceo y destino.
        val daps = ultimoTroceo.map { it.first }.sorted()
        // Sorted so that first() and last() are the smallest and largest DAP. The list cannot be
        // empty after the check above.
        val argumentos = mutableMapOf<String, Valor>(
            "estudio" to Valor.Texto(InventariosAhusamiento.nombreDe(estudio)),
            "lista" to Valor.Texto(lista.nombre),
            "dap_minimo_cm" to Valor.Numero(daps.first()),
            "dap_maximo_cm" to Valor.Numero(daps.last()),
            "destino" to Valor.Texto(destino.absolutePath),
        )
        // The step is the DAP gap between the two smallest sizes. For example, 20 and 25 give 5.
        // The key is omitted with a single size or when the gap is zero.
        if (daps.size > 1) {
            // With duplicate smallest sizes, such as 20, 20, 25, the gap is 0, so the step is left
            // out even though the sizes differ.
            val paso = (daps[1] - daps[0])
            if (paso > 0) argumentos["paso_cm"] = Valor.Numero(paso)
        }
        // As in the PDF, the typical tree passed on is the most valuable one, identified by its
        // DAP and height.
        arbolTipo()?.let { (dap, altura, _) ->
            argumentos["dap_tipo_cm"] = Valor.Numero(dap)
            argumentos["altura_tipo_m"] = Valor.Numero(altura)
        }

        // Only Fallo and Bien are handled. A failure shows the action's own message; success
        // offers to open the file.
        when (val resultado = Ejecutor.ejecutar("trozas.excel", argumentos)) {
            is Resultado.Fallo ->
                JOptionPane.showMessageDialog(
                    panel,
                    Idiomas.t("No se pudieron guardar las tablas.") + System.lineSeparator() +
                        System.lineSeparator() + resultado.mensaje,
                    Idiomas.t("Error al guardar"), JOptionPane.ERROR_MESSAGE,
                )
            is Resultado.Bien -> ofrecerAbrir(destino, "Tablas en Excel", "Excel")
        }
    }

    /**
     * Dónde guardar un entregable. Arranca en la última carpeta usada y recuerda la carpeta adonde
     * se guardó.
     */
    private fun pedirDestino(
        nombre: String,
        extension: String,
        titulo: String,
        descripcion: String,
    ): File? {
        // The dialog opens with the suggested name and an extension filter, in the last folder
        // used when Preferencias has one stored.
        val selector = JFileChooser().apply {
            dialogTitle = Idiomas.t(titulo)
            selectedFile = File("$nombre.$extension")
            fileFilter = FileNameExtensionFilter(descripcion, extension)
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        // Cancelling or closing the dialog returns null, and each caller then stops.
        if (selector.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) return null
        val destino = selector.selectedFile
        // Si el nombre no lleva la extensión, se le añade.
        val guardar = if (destino.name.lowercase().endsWith(".$extension")) destino
        else File("${destino.absolutePath}.$extension")
        // Remembers the folder of the final path. For example, typing "informe" in /x gives
        // /x/informe.pdf, and /x is stored. The extension check ignores case, so "A.PDF" is kept
        // as typed.
        guardar.parentFile?.let { Preferencias.guardarUltimaCarpeta(it) }
        return guardar
    }

    /** Ofrece abrir el archivo recién guardado; si no se puede abrir, lo avisa y el archivo queda guardado. */
    private fun ofrecerAbrir(destino: File, titulo: String, programa: String) {
        // The file is already written at this point. Only a YES answer tries to open it.
        val abrir = JOptionPane.showConfirmDialog(
            panel,
            Idiomas.t("Guardado en:") + System.lineSeparator() + destino.absolutePath +
                System.lineSeparator() + System.lineSeparator() + Idiomas.t("Abrirlo ahora?"),
            Idiomas.t(titulo), JOptionPane.YES_NO_OPTION,
        )
        if (abrir == JOptionPane.YES_OPTION) {
            // A failure from the desktop open call, such as no application being associated with
            // the file, only produces a notice naming the program.
            runCatching { Desktop.getDesktop().open(destino) }.onFailure {
                avisa("El archivo se guardó, pero no se pudo abrir $programa.")
            }
        }
    }

    /**
     * Every message passes through Idiomas.t before it is shown, under the module's title.
     */
    private fun avisa(texto: String) {
        JOptionPane.showMessageDialog(
            panel, Idiomas.t(texto), Idiomas.t("Productos y trozas"), JOptionPane.INFORMATION_MESSAGE,
        )
    }

    /** Los tamaños que se trocearán, sacados del propio estudio. */
    private fun tamanosDelEstudio(estudio: EstudioAhusamiento): List<Pair<Double, Double>> =
        estudio.arboles
            .filter { it.dapCm > 0.0 && it.alturaTotalM > 1.30 }
            .map { it.dapCm to it.alturaTotalM }

    /**
     * Two decimals, with the currency after the number when one is declared. For example, 12.345
     * with "EUR" gives "12.35 EUR", and with a blank currency gives "12.35".
     */
    private fun unidad(valor: Double, moneda: String): String =
        if (moneda.isBlank()) "%.2f".format(valor) else "%.2f %s".format(valor, moneda)
}
