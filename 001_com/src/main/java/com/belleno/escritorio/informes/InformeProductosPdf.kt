/*
 * Writes a Spanish-language PDF report on how the study's trees are cut into products under a
 * product list, and what each tree is worth. The public generar sorts the trees by DAP, picks
 * which tree to detail, and then calls the section writers in a fixed order: summary, method,
 * product list, per-size yield and detailed tree. All writers share one PdfApa document and the
 * same ListaDeProductos. sinPrecios is evaluated again in several sections, so a list with no
 * prices changes the wording throughout. Number formatting always goes through num, which uses a
 * fixed US locale.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.ListaDeProductos
import com.talbetec.calc.TroceoDelArbol
import com.talbetec.informes.PdfApa
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/**
 * Documento PDF con el troceo óptimo de los árboles del estudio y el valor de cada
 * árbol, aplicando una lista de productos a las curvas de ahusamiento del estudio.
 */
object InformeProductosPdf {

    /** Un árbol del estudio ya troceado, con su tamaño para ordenar y explicar. */
    data class PorTamano(val dapCm: Double, val alturaM: Double, val troceo: TroceoDelArbol)

    /**
     * Escribe el PDF en [destino].
     *
     * [estudio] es el nombre visible del estudio y sirve para situar el documento.
     * [tamanos] se ordena por DAP antes de redactar.
     * [arbolTipo] es el ejemplar que se detalla corte a corte; cuando la lista entera
     * carece de precios se detalla en su lugar el de mayor volumen aprovechado. Si no
     * hay ninguno, el documento no incluye esa sección.
     */
    fun generar(
        destino: File,
        lista: ListaDeProductos,
        estudio: String,
        tamanos: List<PorTamano>,
        arbolTipo: PorTamano?,
    ) {
        /**
         * Any exception from loading the species catalog is captured by runCatching and discarded,
         * so generation continues without it.
         */
        runCatching { Anfitrion.cargarCatalogoDeEspecies() }
        /**
         * The date is today's system date, written in Spanish long form with the month spelled
         * out.
         */
        val doc = PdfApa(
            titulo = "Productos y trozas: ${lista.nombre}",
            fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))),
        )
        doc.portada("Troceo óptimo de cada árbol según las medidas y los precios de la lista")
        /**
         * Sorted ascending by DAP. resumen relies on this order, because it reads first() and
         * last() as the smallest and largest diameters, and the per-tree table promises rows
         * ordered by diameter.
         */
        val porTamano = tamanos.sortedBy { it.dapCm }
        // En una lista sin precios todos los valores son cero, así que se detalla el
        // árbol de mayor volumen aprovechado en lugar del indicado.
        val arbol = if (sinPrecios(lista)) porTamano.maxByOrNull { it.troceo.volumenAprovechadoM3 } else arbolTipo

        /**
         * The order of these calls is the order of the sections in the PDF. It also decides table
         * numbering, which porTamano reads through doc.proximaTabla before adding its table.
         */
        resumen(doc, lista, estudio, porTamano)
        metodo(doc, lista, estudio)
        laLista(doc, lista)
        porTamano(doc, lista, porTamano)
        if (arbol != null) elArbolTipo(doc, lista, arbol)
        doc.guardar(destino)
    }

    /**
     * A product counts as priced if either price is above zero. For example, 0 per m³ and 5 per
     * piece makes the list priced. all returns true on an empty product list, so a list with no
     * products is treated as having no prices.
     */
    private fun sinPrecios(lista: ListaDeProductos) =
        lista.productos.all { it.precioPorM3 <= 0.0 && it.precioPorPieza <= 0.0 }

    /**
     * Appends the trimmed currency in parentheses. With currency " EUR ", "Productos" becomes
     * "Productos (EUR)". A blank currency leaves the title unchanged.
     */
    private fun conMoneda(texto: String, lista: ListaDeProductos) =
        lista.moneda.trim().takeIf { it.isNotBlank() }?.let { "$texto ($it)" } ?: texto

    /**
     * Formats an amount with two decimals and a trailing currency. With currency "EUR", 1234.5
     * becomes "1,234.50 EUR". With a blank currency it is just "1,234.50".
     */
    private fun dinero(v: Double, lista: ListaDeProductos): String {
        val moneda = lista.moneda.trim().takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        return "${num(v, 2)}$moneda"
    }

    // --- Redacción ---------------------------------------------------------------

    private fun resumen(doc: PdfApa, lista: ListaDeProductos, estudio: String, tamanos: List<PorTamano>) {
        doc.nivel1("Resumen")
        // The early return avoids calling first(), last(), min() and max() on an empty list, which
        // would throw NoSuchElementException.
        if (tamanos.isEmpty()) {
            doc.parrafo(
                "No se calculó ningún tamaño de árbol, así que este documento recoge " +
                    "únicamente la lista de productos y el método.",
            )
            return
        }
        // This list is non-empty here, so the min() and max() calls below are valid.
        val aprovechamiento = tamanos.map { it.troceo.aprovechamientoPct }
        doc.parrafo(
            "Se calculó el troceo óptimo de ${Redaccion.cuenta(tamanos.size, "árbol", "árboles")} del " +
                "estudio $estudio, con diámetros normales de ${num(tamanos.first().dapCm, 1)} a " +
                "${num(tamanos.last().dapCm, 1)} cm, empleando la lista de productos «${lista.nombre}» " +
                "y la curva de ahusamiento del estudio. Para cada árbol se buscó el reparto de cortes de " +
                "mayor valor, que no coincide necesariamente con el de mayor número de trozas: una troza " +
                "larga de aserrío puede valer más que dos cortas del mismo volumen.",
        )
        // In a list without prices, every value is zero, so the warning replaces the
        // most-valuable-tree sentence.
        if (sinPrecios(lista)) {
            doc.parrafo(
                "Advertencia: todos los productos de la lista tienen precio cero, por lo que el valor de " +
                    "cada árbol es nulo y el reparto de cortes no está guiado por el precio. Para obtener " +
                    "valores monetarios deben indicarse los precios por metro cúbico o por pieza.",
            )
        } else {
            // maxByOrNull keeps the first of any tied maxima. Because the list is sorted by DAP, a
            // tie goes to the smaller tree.
            tamanos.maxByOrNull { it.troceo.valor }?.let {
                doc.parrafo(
                    "El árbol de mayor valor es el de ${num(it.dapCm, 1)} cm de DAP y ${num(it.alturaM, 1)} " +
                        "m de altura: ${dinero(it.troceo.valor, lista)} en " +
                        "${Redaccion.cuenta(it.troceo.trozas.size, "troza", "trozas", true)}.",
                )
            }
        }
        // The range runs from the lowest to the highest per-tree percentage, not from a pooled
        // total.
        doc.parrafo(
            "El aprovechamiento del fuste (proporción del volumen total que se convierte en producto) " +
                "va del ${num(aprovechamiento.min(), 1)} % al ${num(aprovechamiento.max(), 1)} %. " +
                "El resto corresponde a la punta, el tocón y los tramos que no cumplen la medida mínima " +
                "de ningún producto; aumentarlo exige modificar la lista de productos, no el cálculo.",
        )
    }

    /**
     * This section is fixed explanatory text. Only the study name and the list vary.
     */
    private fun metodo(doc: PdfApa, lista: ListaDeProductos, estudio: String) {
        doc.nivel1("Método")
        doc.parrafo(
            "El troceo se resuelve por programación dinámica sobre el perfil del fuste: se recorre el " +
                "árbol desde el tocón hacia la punta y, en cada posición, se elige el corte que maximiza " +
                "el valor del tramo restante, no el del tramo recién cortado. Decidir troza a troza, " +
                "empezando por la más cara, produce un valor menor siempre que un producto exigente " +
                "comparte fuste con otro más tolerante.",
        )
        doc.parrafo(
            "El diámetro a cada altura procede de la curva de ahusamiento ajustada en el estudio " +
                "$estudio con sus propios árboles apeados. No se emplean curvas de tablas ajenas: el " +
                "ahusamiento varía con la especie, el sitio y el tratamiento, y una curva ajena desplaza " +
                "el diámetro en punta lo suficiente para cambiar de producto.",
        )
        doc.parrafo(
            "El volumen de cada troza se obtiene con la fórmula de Smalian, que promedia las áreas de " +
                "sus dos extremos y multiplica por el largo:",
        )
        // Worked example of the formula: L = 4 m, gb = 0.05 m² and gp = 0.03 m² give v = 4 × 0.04
        // = 0.16 m³.
        doc.formula("v = L × (g_b + g_p)/2")
        // The replace calls rewrite g_b and g_p as gb and gp in this sentence only. The formula
        // line above keeps its own spelling.
        doc.parrafo(
            ("donde L es el largo comercial y g_b y g_p son las áreas de la base y de la punta. La " +
                "sobremedida de cada producto se descuenta del largo comercial antes de valorar, porque " +
                "se corta pero no se paga.").replace("g_b", "gb").replace("g_p", "gp"),
            false,
        )
    }

    /**
     * The product table is always written, even when there are no trees.
     */
    private fun laLista(doc: PdfApa, lista: ListaDeProductos) {
        doc.nivel1("Lista de productos")
        doc.parrafo(
            "Medidas y precios con los que se calculó todo lo que sigue. Cualquier cambio en esta tabla " +
                "modifica el resultado, por lo que forma parte de él y no de los anexos.",
        )
        // A null maximum tip or base diameter prints as "sin tope". Right alignment covers columns
        // 1 to 9, which are all the numeric columns; the product name in column 0 stays
        // left-aligned.
        doc.tabla(
            titulo = conMoneda("Productos de la lista «${lista.nombre}»", lista),
            columnas = listOf(
                "Producto", "Punta mínima (cm)", "Punta máxima (cm)", "Base máxima (cm)",
                "Largo mínimo (m)", "Largo máximo (m)", "Paso (m)", "Sobremedida (m)",
                "Precio por m³", "Precio por pieza",
            ),
            filas = lista.productos.map { p ->
                listOf(
                    p.nombre, num(p.diametroMinimoPuntaCm, 1),
                    p.diametroMaximoPuntaCm?.let { num(it, 1) } ?: "sin tope",
                    p.diametroMaximoBaseCm?.let { num(it, 1) } ?: "sin tope",
                    num(p.largoMinimoM, 2), num(p.largoMaximoM, 2), num(p.pasoLargoM, 2),
                    num(p.sobremedidaM, 2), num(p.precioPorM3, 2), num(p.precioPorPieza, 2),
                )
            },
            nota = "Un producto con precio por pieza cobra por troza entera; uno con precio por metro " +
                "cúbico cobra por volumen. Si los dos son mayores que cero, se suman.",
            alineacionDerecha = setOf(1, 2, 3, 4, 5, 6, 7, 8, 9),
        )
    }

    private fun porTamano(doc: PdfApa, lista: ListaDeProductos, tamanos: List<PorTamano>) {
        // With no trees, the whole section is skipped, heading included.
        if (tamanos.isEmpty()) return
        doc.nivel1("Rendimiento por tamaño de árbol")
        // The class summary starts at 31 trees. Exactly 30 trees still get one row per tree.
        if (tamanos.size > CLASES_DESDE) {
            // The lower bound of each class comes from flooring DAP to a multiple of AMPLITUD. For
            // example, 27.3 cm gives floor(5.46) × 5 = 25, labelled "25 a < 30". toSortedMap lists
            // the classes in ascending order.
            val clases = tamanos.groupBy { (floor(it.dapCm / AMPLITUD) * AMPLITUD).toInt() }.toSortedMap()
            doc.parrafo(
                "La Tabla ${doc.proximaTabla} resume el rendimiento medio de los " +
                    "${Redaccion.entero(tamanos.size)} árboles del estudio por clase diamétrica de " +
                    "${num(AMPLITUD, 0)} cm. Cada árbol se troceó de forma óptima con la lista anterior " +
                    "y con su altura medida.",
            )
            doc.tabla(
                titulo = conMoneda("Rendimiento medio por clase diamétrica", lista),
                columnas = listOf(
                    "Clase (cm)", "Árboles", "Altura media (m)", "Trozas por árbol",
                    "Volumen aprovechado (m³)", "Volumen del fuste (m³)",
                    "Aprovechamiento (%)", "Valor por árbol",
                ),
                filas = clases.map { (desde, grupo) ->
                    val fuste = grupo.sumOf { it.troceo.volumenTotalM3 }
                    // Volumes are summed and then divided by group size to give per-tree means.
                    // groupBy never produces an empty group, so the divisions and average() are
                    // defined.
                    val aprovechado = grupo.sumOf { it.troceo.volumenAprovechadoM3 }
                    // The class percentage is a ratio of summed volumes, not a mean of tree
                    // percentages. Two trees with 0.3 and 0.1 m³ used out of 0.5 m³ each give 0.4
                    // / 1.0 = 40 %. A zero stem volume prints 0.
                    listOf(
                        "$desde a < ${desde + AMPLITUD.toInt()}", Redaccion.entero(grupo.size),
                        num(grupo.map { it.alturaM }.average(), 1),
                        num(grupo.map { it.troceo.trozas.size.toDouble() }.average(), 1),
                        num(aprovechado / grupo.size, 4), num(fuste / grupo.size, 4),
                        num(if (fuste > 0.0) aprovechado / fuste * 100.0 else 0.0, 1),
                        num(grupo.map { it.troceo.valor }.average(), 2),
                    )
                },
                nota = "Valores medios por árbol de cada clase. El volumen del fuste llega hasta la " +
                    "punta útil de la curva; el aprovechado es el que entra en alguna troza vendible.",
                alineacionDerecha = setOf(1, 2, 3, 4, 5, 6, 7),
            )
            // Returning here keeps the per-tree table from also being written.
            return
        }
        // Per-tree table for 30 or fewer trees. Rows follow the DAP order set in generar, and
        // every column is right-aligned because every column is numeric.
        doc.parrafo(
            "Cada fila corresponde a un árbol del estudio, ordenados por diámetro, troceado de forma " +
                "óptima con la lista anterior y con su altura medida.",
        )
        doc.tabla(
            titulo = conMoneda("Valor y aprovechamiento de cada árbol", lista),
            columnas = listOf(
                "DAP (cm)", "Altura (m)", "Trozas", "Volumen aprovechado (m³)",
                "Volumen del fuste (m³)", "Aprovechamiento (%)", "Altura aprovechada (m)", "Valor",
            ),
            filas = tamanos.map { t ->
                listOf(
                    num(t.dapCm, 1), num(t.alturaM, 1), Redaccion.entero(t.troceo.trozas.size),
                    num(t.troceo.volumenAprovechadoM3, 4), num(t.troceo.volumenTotalM3, 4),
                    num(t.troceo.aprovechamientoPct, 1), num(t.troceo.alturaAprovechadaM, 2),
                    num(t.troceo.valor, 2),
                )
            },
            nota = "El volumen del fuste llega hasta la punta útil de la curva; el aprovechado es el " +
                "que entra en alguna troza vendible.",
            alineacionDerecha = setOf(0, 1, 2, 3, 4, 5, 6, 7),
        )
    }

    /**
     * The pieces are listed in the order stored in the tree's cutting, each with its own number.
     * The descriptive clause depends only on sinPrecios, not on how the tree was chosen.
     */
    private fun elArbolTipo(doc: PdfApa, lista: ListaDeProductos, tipo: PorTamano) {
        doc.nivel1("Troceo detallado de un árbol representativo")
        doc.parrafo(
            "Se detalla, corte a corte, el árbol de ${num(tipo.dapCm, 1)} cm de DAP y " +
                "${num(tipo.alturaM, 1)} m de altura" +
                (if (sinPrecios(lista)) ", el de mayor volumen aprovechado del estudio," else ", el de mayor valor del estudio,") +
                " de modo que el cálculo pueda verificarse a mano. Las posiciones se miden desde el tocón.",
        )
        // Column 1, the product name, is the only column left unaligned.
        doc.tabla(
            titulo = conMoneda("Cortes del árbol representativo", lista),
            columnas = listOf(
                "Troza", "Producto", "Desde (m)", "Hasta (m)", "Largo comercial (m)",
                "Diámetro base (cm)", "Diámetro punta (cm)", "Volumen (m³)", "Valor",
            ),
            filas = tipo.troceo.trozas.map { t ->
                listOf(
                    Redaccion.entero(t.numero), t.producto, num(t.desdeM, 2), num(t.hastaM, 2),
                    num(t.largoComercialM, 2), num(t.diametroBaseCm, 1), num(t.diametroPuntaCm, 1),
                    num(t.volumenM3, 4), num(t.valor, 2),
                )
            },
            nota = "El largo comercial ya tiene descontada la sobremedida del producto.",
            alineacionDerecha = setOf(0, 2, 3, 4, 5, 6, 7, 8),
        )
        // Without prices, the value clause is left out, because it would read as zero.
        doc.parrafo(
            "En total, ${Redaccion.cuenta(tipo.troceo.trozas.size, "troza", "trozas", true)}" +
                (if (sinPrecios(lista)) "" else " con un valor de ${dinero(tipo.troceo.valor, lista)}") +
                " y un aprovechamiento del ${num(tipo.troceo.aprovechamientoPct, 1)} % " +
                "sobre ${num(tipo.troceo.volumenTotalM3, 4)} m³ de fuste.",
            false,
        )
    }

    // --- Ayudantes de formato ----------------------------------------------------

    // Locale.US para que el separador decimal siempre sea el punto en los PDF,
    // independientemente de la configuración regional del ordenador.
    private val NUM = java.util.Locale.US

    /**
     * The pattern groups thousands with commas. For example, num(1234.5, 2) gives "1,234.50", and
     * num(0.16, 4) gives "0.1600".
     */
    private fun num(v: Double, decimales: Int): String = "%,.${decimales}f".format(NUM, v)

    /** Con más árboles que este número, el cuadro se resume por clases diamétricas. */
    private const val CLASES_DESDE = 30

    /** Amplitud de clase diamétrica, en cm, del resumen cuando hay muchos árboles. */
    private const val AMPLITUD = 5.0
}
