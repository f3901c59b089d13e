package com.talbetec.data.georref

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Los vectores de un GeoPDF, por capa: recorre el contenido de la página georreferenciada (y sus
 * formularios), sigue la matriz de transformación, los colores y el grosor de línea, y agrupa cada
 * trazo pintado por la capa opcional (`/OC`) que lo marca y por su geometría. Las coordenadas salen
 * en WGS 84 (lat, lon) con [GeorreferenciaDePdf.usuarioAWgs84]. Lo que cae fuera del marco del mapa
 * (leyenda, rótulos, márgenes) no se toma.
 */
object VectoresDePdf {

    enum class Geometria { PUNTO, LINEA, POLIGONO }

    /** Un trazo pintado: sus partes (anillos o tramos) en [lat, lon], con su estilo. */
    class Elemento(
        val partes: List<List<DoubleArray>>,
        /** Color del trazo (0xRRGGBB), o null si no se traza. */
        val colorTrazo: Int?,
        /** Color del relleno (0xRRGGBB), o null si no se rellena. */
        val colorRelleno: Int?,
        /** Grosor de la línea en puntos de la página. */
        val grosorPt: Double,
    )

    class Capa(val nombre: String, val geometria: Geometria, val elementos: List<Elemento>)

    /** Nombre de la capa de lo que no va marcado con ninguna capa opcional. */
    const val SIN_CAPA = "Sin capa"

    /** Las capas vectoriales del primer mapa georreferenciado del PDF; vacío si no lo tiene. */
    fun leer(bytes: ByteArray): List<Capa> {
        val geo = (GeorreferenciaDePdf.leer(bytes) as? GeorreferenciaDePdf.Resultado.Georreferenciado)
            ?.georreferencia ?: return emptyList()
        return LectorPdf.abrir(bytes).use { lector -> capas(lector, geo) }
    }

    fun capas(lector: LectorPdf, geo: GeorreferenciaDePdf): List<Capa> {
        val pagina = geo.pagina
        // El marco del mapa, pasado a coordenadas de usuario.
        val m = geo.marcoVisual
        val esquinas = listOf(pagina.desdeVisual(m[0], m[1]), pagina.desdeVisual(m[2], m[3]))
        val marco = doubleArrayOf(
            minOf(esquinas[0][0], esquinas[1][0]), minOf(esquinas[0][1], esquinas[1][1]),
            maxOf(esquinas[0][0], esquinas[1][0]), maxOf(esquinas[0][1], esquinas[1][1]),
        )
        val porCapa = LinkedHashMap<Pair<String, Geometria>, MutableList<Elemento>>()
        val interprete = Interprete(lector, geo, marco, porCapa)
        val contenido = when (val c = lector.resolver(pagina.diccionario["Contents"])) {
            is FlujoPdf -> lector.datosDe(c)
            is ArregloPdf -> c.elementos.mapNotNull { lector.resolver(it) as? FlujoPdf }
                .map { lector.datosDe(it) }.fold(ByteArray(0)) { a, b -> a + b + byteArrayOf(10) }
            else -> return emptyList()
        }
        interprete.correr(contenido, lector.diccionario(pagina.diccionario["Resources"]), Estado(Transformacion2D(1.0, 0.0, 0.0, 0.0, 1.0, 0.0)), null, 0)
        return porCapa.map { (clave, elementos) -> Capa(clave.first, clave.second, elementos) }
    }

    private class Estado(
        var ctm: Transformacion2D,
        var trazo: Int? = 0x000000,
        var relleno: Int? = 0x000000,
        var grosor: Double = 1.0,
    ) {
        fun copia() = Estado(ctm, trazo, relleno, grosor)
    }

    private class Interprete(
        private val lector: LectorPdf,
        private val geo: GeorreferenciaDePdf,
        private val marco: DoubleArray,
        private val salida: MutableMap<Pair<String, Geometria>, MutableList<Elemento>>,
    ) {
        /** Recorre [datos] desde el estado gráfico [inicial] y dentro de la [capa] de quien lo dibuja. */
        fun correr(datos: ByteArray, recursos: DiccionarioPdf?, inicial: Estado, capa: String?, profundidad: Int) {
            if (profundidad > 8) return
            val cursor = CursorPdf(OrigenEnMemoria(datos), 0)
            val pila = ArrayDeque<Estado>()
            var e = inicial
            val capas = ArrayDeque<String?>()
            capa?.let { capas.addLast(it) }
            val operandos = ArrayList<ObjetoPdf>()
            // Subtrazos en coordenadas de usuario ya transformadas por la CTM.
            val trazos = ArrayList<MutableList<DoubleArray>>()
            var cerrados = ArrayList<Boolean>()

            fun punto(x: Double, y: Double) = e.ctm.aplicar(x, y)
            fun num(i: Int) = (operandos.getOrNull(i) as? NumeroPdf)?.valor ?: 0.0
            fun color(n: List<Double>): Int? = when (n.size) {
                1 -> gris(n[0])
                3 -> rgb(n[0], n[1], n[2])
                4 -> rgb((1 - n[0]) * (1 - n[3]), (1 - n[1]) * (1 - n[3]), (1 - n[2]) * (1 - n[3]))
                else -> null
            }
            fun numeros() = operandos.filterIsInstance<NumeroPdf>().map { it.valor }
            fun pintar(trazar: Boolean, rellenar: Boolean) {
                val partes = trazos.toList()
                if (partes.isNotEmpty()) {
                    val dentro = partes.all { p -> p.all { it[0] in marco[0]..marco[2] && it[1] in marco[1]..marco[3] } }
                    if (dentro) {
                        val geometria = when {
                            partes.all { it.size == 1 } -> Geometria.PUNTO
                            rellenar -> Geometria.POLIGONO
                            else -> Geometria.LINEA
                        }
                        val capa = capas.lastOrNull { it != null } ?: SIN_CAPA
                        // El grosor se lleva a puntos de la página con la escala de la CTM.
                        val escala = sqrt(abs(e.ctm.determinante))
                        // Un tramo cerrado con h vuelve a su primer punto; los anillos los cierra quien los dibuja.
                        val tramos = partes.mapIndexed { i, p ->
                            if (geometria == Geometria.LINEA && cerrados.getOrElse(i) { false }) p + p.first() else p
                        }
                        salida.getOrPut(capa to geometria) { mutableListOf() } += Elemento(
                            tramos.map { p -> p.map { geo.usuarioAWgs84(it[0], it[1]) } },
                            if (trazar) e.trazo else null,
                            if (rellenar) e.relleno else null,
                            e.grosor * escala,
                        )
                    }
                }
                trazos.clear()
                cerrados = ArrayList()
            }

            while (true) {
                cursor.saltarBlancos()
                if (cursor.mirar() < 0) break
                val esNombre = cursor.mirar() == '/'.code
                val o = runCatching { cursor.leerObjeto(null) }.getOrNull() ?: break
                if (o !is NombrePdf || esNombre) {
                    operandos += o
                    continue
                }
                when (o.nombre) {
                    "q" -> pila.addLast(e.copia())
                    "Q" -> e = pila.removeLastOrNull() ?: e
                    "cm" -> e.ctm = e.ctm.despuesDe(Transformacion2D(num(0), num(2), num(4), num(1), num(3), num(5)))
                    "w" -> e.grosor = num(0)
                    "G" -> e.trazo = gris(num(0))
                    "g" -> e.relleno = gris(num(0))
                    "RG" -> e.trazo = rgb(num(0), num(1), num(2))
                    "rg" -> e.relleno = rgb(num(0), num(1), num(2))
                    "K" -> e.trazo = color(numeros())
                    "k" -> e.relleno = color(numeros())
                    "SC", "SCN" -> color(numeros())?.let { e.trazo = it }
                    "sc", "scn" -> color(numeros())?.let { e.relleno = it }
                    "m" -> { trazos += mutableListOf(punto(num(0), num(1))); cerrados += false }
                    "l" -> trazos.lastOrNull()?.add(punto(num(0), num(1)))
                    // Las curvas se toman por su punto final.
                    "c" -> trazos.lastOrNull()?.add(punto(num(4), num(5)))
                    "v", "y" -> trazos.lastOrNull()?.add(punto(num(2), num(3)))
                    "h" -> if (cerrados.isNotEmpty()) cerrados[cerrados.size - 1] = true
                    "re" -> {
                        val (x, y, w, h) = listOf(num(0), num(1), num(2), num(3))
                        trazos += mutableListOf(punto(x, y), punto(x + w, y), punto(x + w, y + h), punto(x, y + h))
                        cerrados += true
                    }
                    "S" -> pintar(trazar = true, rellenar = false)
                    "s" -> {
                        if (cerrados.isNotEmpty()) cerrados[cerrados.size - 1] = true
                        pintar(trazar = true, rellenar = false)
                    }
                    "f", "F", "f*" -> pintar(trazar = false, rellenar = true)
                    "B", "B*", "b", "b*" -> pintar(trazar = true, rellenar = true)
                    "n" -> { trazos.clear(); cerrados = ArrayList() }
                    "BMC" -> capas.addLast(null)
                    "BDC" -> capas.addLast(nombreDeCapa(operandos, recursos))
                    "EMC" -> capas.removeLastOrNull()
                    "Do" -> (operandos.lastOrNull() as? NombrePdf)?.let {
                        formulario(it.nombre, recursos, e, capas.lastOrNull { c -> c != null }, profundidad)
                    }
                    // El texto en línea de una imagen (BI … ID … EI) no trae vectores: se salta.
                    "BI" -> while (cursor.mirar() >= 0 && !cursor.palabraSiguienteEs("EI")) cursor.posicion++
                }
                operandos.clear()
            }
        }

        /** El nombre de la capa opcional de un `/OC /nombre BDC`; null si la marca no es de capa. */
        private fun nombreDeCapa(operandos: List<ObjetoPdf>, recursos: DiccionarioPdf?): String? {
            val etiqueta = (operandos.firstOrNull() as? NombrePdf)?.nombre
            if (etiqueta != "OC") return null
            val propiedades = when (val p = operandos.getOrNull(1)) {
                is NombrePdf -> lector.diccionario(lector.diccionario(recursos?.get("Properties"))?.get(p.nombre))
                else -> lector.diccionario(p)
            } ?: return null
            return (lector.resolver(propiedades["Name"]) as? CadenaPdf)?.texto()?.trim()?.ifEmpty { null }
        }

        private fun formulario(nombre: String, recursos: DiccionarioPdf?, quien: Estado, capa: String?, profundidad: Int) {
            val flujo = lector.resolver(lector.diccionario(recursos?.get("XObject"))?.get(nombre)) as? FlujoPdf ?: return
            if (lector.nombre(flujo.diccionario["Subtype"]) != "Form") return
            val mx = lector.numeros(flujo.diccionario["Matrix"])?.map { it.valor }
            val matriz = if (mx != null && mx.size == 6) Transformacion2D(mx[0], mx[2], mx[4], mx[1], mx[3], mx[5])
            else Transformacion2D(1.0, 0.0, 0.0, 0.0, 1.0, 0.0)
            val propios = lector.diccionario(flujo.diccionario["Resources"]) ?: recursos
            val capaPropia = (lector.resolver(lector.diccionario(flujo.diccionario["OC"])?.get("Name")) as? CadenaPdf)
                ?.texto()?.trim()?.ifEmpty { null }
            // Un formulario parte del estado gráfico y de la capa de quien lo dibuja, o de la suya si la trae.
            val inicial = quien.copia().also { it.ctm = quien.ctm.despuesDe(matriz) }
            correr(lector.datosDe(flujo), propios, inicial, capaPropia ?: capa, profundidad + 1)
        }

        private fun gris(v: Double): Int = rgb(v, v, v)

        private fun rgb(r: Double, g: Double, b: Double): Int {
            fun c(v: Double) = (v.coerceIn(0.0, 1.0) * 255.0 + 0.5).toInt()
            return (c(r) shl 16) or (c(g) shl 8) or c(b)
        }
    }
}
