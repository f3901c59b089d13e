/*
 * Builds a PDF report, in Spanish, of a product list and the bucking results computed with it.
 * generar creates one PdfApa document, then writes its sections in a fixed order through private
 * helpers that each take that same document and add a heading, paragraphs and tables to it, and
 * only then saves it to the target file. The product list supplies names, currency and the rows of
 * the product table; the PorTamano list supplies one row per tree size; an optional single tree
 * adds a cut-by-cut section. Every figure passes through num, so all numbers share one format.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.proyecto.ListaDeProductos
import com.talbetec.calc.TroceoDelArbol
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Informe de productos y trozas: la lista de productos con sus medidas y
 * precios, el metodo de troceo, el rendimiento por clase diametrica y, si se
 * da, el troceo detallado de un arbol representativo.
 */
object InformeProductosPdf {

    /** Un arbol de esa clase diametrica y lo que sale de trocearlo. */
    data class PorTamano(
        val dapCm: Double,
        val alturaM: Double,
        val troceo: TroceoDelArbol
    )

    /**
     * Writes the whole report to destino in one pass; an empty tamanos shortens the summary and
     * drops the per-size section, and a null arbolTipo drops the detailed tree section.
     */
    fun generar(
        destino: File,
        lista: ListaDeProductos,
        estudio: String,
        tamanos: List<PorTamano>,
        arbolTipo: PorTamano?
    ) {
        /**
         * The date is the current local day, formatted with a Spanish locale so the month is
         * written out as a word.
         */
        val doc = PdfApa(
            titulo = "Productos y trozas: ${lista.nombre}",
            fecha = LocalDate.now()
                .format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es")))
        )
        doc.portada("Como conviene trocear cada arbol para sacarle el mayor valor, con los precios y las medidas a la vista")

        /**
         * These calls append to the same document, so their order is the order of the report's
         * sections, and guardar has to stay last so that every section is included in the saved
         * file.
         */
        resumen(doc, lista, estudio, tamanos)
        metodo(doc, lista, estudio)
        laLista(doc, lista)
        porTamano(doc, lista, tamanos)
        if (arbolTipo != null) elArbolTipo(doc, lista, arbolTipo)

        doc.guardar(destino)
    }

    /**
     * With no sizes it writes a single notice and returns before any statistic is taken, which is
     * what keeps the later first, last, min and max calls from failing on an empty list.
     */
    private fun resumen(doc: PdfApa, lista: ListaDeProductos, estudio: String, tamanos: List<PorTamano>) {
        doc.nivel1("Resumen")

        if (tamanos.isEmpty()) {
            doc.parrafo(
                "No se calculo ningun tamano de arbol, asi que este documento recoge unicamente " +
                    "la lista de productos y el metodo."
            )
            return
        }

        // maxByOrNull keeps the first entry with the highest value, so on a tie the earlier size
        // in the list is reported; it cannot be null here because the list is known to be
        // non-empty, and the let below only satisfies the type.
        val mejor = tamanos.maxByOrNull { it.troceo.valor }
        val aprovechamiento = tamanos.map { it.troceo.aprovechamientoPct }

        // The diameter range is read from the first and last entries rather than from a minimum
        // and maximum, so it reads as lowest to highest only if the caller passes sizes in
        // ascending diameter order.
        doc.parrafo(
            "Se troceo una tabla de ${tamanos.size} tamanos de arbol, desde " +
                "${num(tamanos.first().dapCm, 1)} hasta ${num(tamanos.last().dapCm, 1)} centimetros " +
                "de diametro normal, con la lista de productos \"${lista.nombre}\" y la curva de " +
                "ahusamiento del estudio $estudio. Para cada tamano se busco el reparto de cortes " +
                "que da el mayor valor, no el que da mas trozas: no son lo mismo, porque una troza " +
                "larga de aserrio puede valer mas que dos cortas del mismo volumen."
        )

        mejor?.let {
            doc.parrafo(
                "El arbol de ${num(it.dapCm, 1)} cm de diametro y ${num(it.alturaM, 1)} m de " +
                    "altura es el que mas valor rinde de la tabla: ${num(it.troceo.valor, 2)} " +
                    "${lista.moneda}, repartidos en ${it.troceo.trozas.size} trozas."
            )
        }

        // Unlike the diameter range, this range is the true lowest and highest share across all
        // sizes, whatever their order.
        doc.parrafo(
            "El aprovechamiento del fuste -la parte del volumen total que llega a ser producto- " +
                "va del ${num(aprovechamiento.min(), 1)} % al ${num(aprovechamiento.max(), 1)} " +
                "%. Lo que queda fuera es punta, tocon y los tramos que no cumplen la medida " +
                "minima de ningun producto de la lista: es madera en pie que no se vende con estas " +
                "medidas, y subirla exige cambiar la lista, no el calculo."
        )
    }

    /**
     * Writes fixed method text; only the study name changes from one report to another.
     */
    private fun metodo(doc: PdfApa, lista: ListaDeProductos, estudio: String) {
        doc.nivel1("Metodo")

        doc.parrafo(
            "El troceo se resuelve por programacion dinamica sobre el perfil del fuste. Se " +
                "recorre el arbol desde el tocon hacia la punta y, en cada posicion, se elige el " +
                "corte que maximiza el valor del tramo que queda por delante, no el del tramo que " +
                "se acaba de cortar. Decidir troza a troza -la mas cara primero- da un valor menor " +
                "siempre que un producto exigente comparta fuste con uno mas tolerante."
        )

        doc.parrafo(
            "El diametro en cada altura sale de la curva de ahusamiento ajustada en el estudio " +
                "$estudio, con sus propios arboles apeados y medidos rodaja a rodaja. No se usa " +
                "una curva de tablas ajenas: el ahusamiento cambia con la especie, el sitio y el " +
                "tratamiento, y una curva prestada mueve el diametro de punta lo suficiente para " +
                "cambiar de producto."
        )

        doc.parrafo(
            "El volumen de cada troza se obtiene por la formula de Smalian, que promedia las " +
                "areas basimetricas de los dos extremos y multiplica por el largo. La sobremedida " +
                "declarada en cada producto se descuenta del largo comercial antes de valorar: es " +
                "madera que se corta y no se paga.",
            false
        )
    }

    /**
     * Writes the product table exactly as given, one row per product in list order, with prices
     * labelled by the list's currency.
     */
    private fun laLista(doc: PdfApa, lista: ListaDeProductos) {
        doc.nivel1("Lista de productos")

        doc.parrafo(
            "Estas son las medidas y los precios con los que se calculo todo lo que sigue. " +
                "Cambiar cualquiera de estas filas cambia el resultado, asi que el cuadro forma " +
                "parte del resultado y no de sus anexos."
        )

        doc.tabla(
            titulo = "Productos de la lista \"${lista.nombre}\", en ${lista.moneda}",
            cabecera = listOf(
                "Producto", "Punta minima (cm)", "Punta maxima (cm)", "Base maxima (cm)",
                "Largo minimo (m)", "Largo maximo (m)", "Paso (m)", "Sobremedida (m)",
                "Precio por m3", "Precio por pieza"
            ),
            filas = lista.productos.map { p ->
                listOf(
                    p.nombre,
                    num(p.diametroMinimoPuntaCm, 1),
                    p.diametroMaximoPuntaCm?.let { num(it, 1) } ?: "sin tope",
                    p.diametroMaximoBaseCm?.let { num(it, 1) } ?: "sin tope",
                    num(p.largoMinimoM, 2),
                    num(p.largoMaximoM, 2),
                    num(p.pasoLargoM, 2),
                    num(p.sobremedidaM, 2),
                    num(p.precioPorM3, 2),
                    num(p.precioPorPieza, 2)
                )
            },
            nota = "Un producto con precio por pieza cobra por troza entera; uno con precio por " +
                "metro cubico cobra por volumen. Si los dos son mayores que cero, se suman.",
            alinearDerecha = setOf(1, 2, 3, 4, 5, 6, 7, 8, 9)
        )
    }

    /**
     * Skipped entirely, heading included, when there are no sizes, so an empty table is never
     * written.
     */
    private fun porTamano(doc: PdfApa, lista: ListaDeProductos, tamanos: List<PorTamano>) {
        if (tamanos.isEmpty()) return

        doc.nivel1("Rendimiento por tamano de arbol")

        doc.parrafo(
            "Cada fila es un arbol de ese diametro troceado de la mejor manera posible con la " +
                "lista anterior. La altura sale de la relacion altura-diametro de los arboles del " +
                "estudio, salvo que se haya dado otra a proposito."
        )

        doc.tabla(
            titulo = "Valor y aprovechamiento por clase diametrica, en ${lista.moneda}",
            cabecera = listOf(
                "DAP (cm)", "Altura (m)", "Trozas", "Volumen aprovechado (m3)",
                "Volumen del fuste (m3)", "Aprovechamiento (%)", "Altura aprovechada (m)", "Valor"
            ),
            filas = tamanos.map { t ->
                listOf(
                    num(t.dapCm, 1),
                    num(t.alturaM, 1),
                    "${t.troceo.trozas.size}",
                    num(t.troceo.volumenAprovechadoM3, 4),
                    num(t.troceo.volumenTotalM3, 4),
                    num(t.troceo.aprovechamientoPct, 1),
                    num(t.troceo.alturaAprovechadaM, 2),
                    num(t.troceo.valor, 2)
                )
            },
            nota = "El volumen del fuste es el total hasta la punta util de la curva; el " +
                "aprovechado es el que entra en alguna troza vendible.",
            alinearDerecha = setOf(0, 1, 2, 3, 4, 5, 6, 7)
        )
    }

    /**
     * Only called when a representative tree was given; lists its logs one row each, in the order
     * troceo.trozas holds them, with positions taken from the values stored on each log.
     */
    private fun elArbolTipo(doc: PdfApa, lista: ListaDeProductos, tipo: PorTamano) {
        doc.nivel1("Troceo detallado de un arbol representativo")

        doc.parrafo(
            "Se detalla el arbol de ${num(tipo.dapCm, 1)} cm de diametro y " +
                "${num(tipo.alturaM, 1)} m de altura, corte a corte, para que se pueda repetir el " +
                "calculo a mano y comprobarlo. Las posiciones se miden desde el tocon."
        )

        doc.tabla(
            titulo = "Cortes del arbol representativo, en ${lista.moneda}",
            cabecera = listOf(
                "Troza", "Producto", "Desde (m)", "Hasta (m)", "Largo comercial (m)",
                "Diametro base (cm)", "Diametro punta (cm)", "Volumen (m3)", "Valor"
            ),
            filas = tipo.troceo.trozas.map { t ->
                listOf(
                    "${t.numero}",
                    t.producto,
                    num(t.desdeM, 2),
                    num(t.hastaM, 2),
                    num(t.largoComercialM, 2),
                    num(t.diametroBaseCm, 1),
                    num(t.diametroPuntaCm, 1),
                    num(t.volumenM3, 4),
                    num(t.valor, 2)
                )
            },
            nota = "El largo comercial ya tiene descontada la sobremedida del producto.",
            alinearDerecha = setOf(0, 2, 3, 4, 5, 6, 7, 8)
        )

        // The closing line repeats the log count, value, usable share and stem volume from the
        // same troceo object the table rows come from.
        doc.parrafo(
            "En total, ${tipo.troceo.trozas.size} trozas por " +
                "${num(tipo.troceo.valor, 2)} ${lista.moneda}, con un aprovechamiento del " +
                "${num(tipo.troceo.aprovechamientoPct, 1)} % sobre " +
                "${num(tipo.troceo.volumenTotalM3, 4)} metros cubicos de fuste.",
            false
        )
    }

    /** Cifras con punto decimal y coma de millares. */
    private val NUM = Locale.US

    /**
     * The pattern is built from decimales at run time: with 2 it becomes "%,.2f", so 1234.567
     * prints as 1,234.57, rounded by the formatter and grouped by the US locale regardless of the
     * machine's own locale.
     */
    private fun num(v: Double, decimales: Int): String = String.format(NUM, "%,.${decimales}f", v)
}
