package com.talbetec.data

import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * Modelo puro de la tabla de atributos de una capa.
 *
 * Toma el esquema tipado ([EsquemaDeCapa]) y las entidades de la capa
 * ([GeoFeature]) y materializa columnas + filas listas para mostrar. Es lógica
 * pura de Kotlin, sin Android ni UI, para que filtrar/ordenar/totalizar se
 * pruebe aislado.
 *
 * Cada celda guarda su valor **crudo** y su texto **mostrado** por separado:
 * un decimal largo se muestra recortado a 4 decimales pero ordena por su valor
 * real; un entero se muestra "8" y ordena como número 8 (no como texto
 * "10" < "9"). Los atributos vacíos o ausentes son una celda sin valor crudo
 * que se muestra con el placeholder [VACIO] y siempre va AL FINAL al ordenar,
 * sin importar la dirección.
 */
class TablaDeAtributos private constructor(
    val columnas: List<ColumnaDeTabla>,
    val filas: List<FilaDeTabla>,
) {
    /**
     * Filtra las filas de la tabla conservando las que contienen [texto]
     * en CUALQUIERA de sus celdas mostradas, normalizado (minúsculas, sin
     * acentos) y por coincidencia parcial. Una búsqueda vacía/en blanco devuelve
     * las filas tal cual.
     */
    fun filtrar(texto: String): List<FilaDeTabla> {
        val query = normalizarParaBuscar(texto)
        // A blank query returns the same list instance, not a copy.
        if (query.isBlank()) return filas
        return filas.filter { fila ->
            fila.textos.any { t -> normalizarParaBuscar(t).contains(query) }
        }
    }

    /**
     * Ordena [filas] por la columna [columna] en [ascendente].
     *
     * - Columna numérica ([ColumnaDeTabla.numerica]): ordena por el valor
     *   NUMÉRICO real (comparador Double), de modo que 8 va antes que 10 aunque
     *   se muestren como texto.
     * - Columna de texto (nombre, tipo y los TEXTO de esquema): ordena
     *   alfabéticamente con Collator en español de fuerza primaria, sin
     *   distinguir mayúsculas ni acentos.
     * - Los vacíos/ausentes van SIEMPRE al final (también con orden descendente).
     *
     * Devuelve una lista nueva; no muta la entrada. Con [columna] fuera de rango
     * devuelve las filas sin cambios.
     */
    fun ordenar(filas: List<FilaDeTabla>, columna: Int, ascendente: Boolean): List<FilaDeTabla> {
        if (columna !in columnas.indices) return filas
        val esNumerica = columnas[columna].numerica
        // Separar vacíos al final (en ambas direcciones) para que no se cuelen al inicio.
        val (conValor, vacios) = filas.partition { valorDeOrden(it, columna, esNumerica) != null }
        val comparador: Comparator<FilaDeTabla> = if (esNumerica) {
            Comparator { a, b ->
                val numA = valorDeOrden(a, columna, true) as Double
                val numB = valorDeOrden(b, columna, true) as Double
                numA.compareTo(numB)
            }
        } else {
            // With primary strength, case and accents are ignored, so "Árbol" and "arbol" compare
            // as equal and keep their input order.
            val collator = Collator.getInstance(Locale("es")).apply { strength = Collator.PRIMARY }
            Comparator { a, b ->
                val sa = a.crudos[columna].orEmpty()
                val sb = b.crudos[columna].orEmpty()
                collator.compare(sa, sb)
            }
        }
        // Only the rows with a value are reversed; vacios are appended afterwards, so empty cells
        // stay last in both directions. sortedWith is stable, so ties keep their input order.
        val ordenadas = conValor.sortedWith(if (ascendente) comparador else comparador.reversed())
        return ordenadas + vacios
    }

    /** Valor de orden de la celda en [columna]: Double para numéricas, String para
     * el resto, o null si la celda está vacía/ausente (y por ende queda al final). */
    private fun valorDeOrden(fila: FilaDeTabla, columna: Int, esNumerica: Boolean): Any? {
        val crudo = fila.crudos[columna] ?: return null
        val limpio = crudo.trim().ifEmpty { return null }
        // A decimal comma is accepted: "3,5" sorts as 3.5. Text that still does not parse gives
        // null and sorts with the empty cells.
        return if (esNumerica) limpio.replace(',', '.').toDoubleOrNull() else limpio
    }

    /**
     * Totales de la parte inferior sobre [filas] (p. ej. todas o la selección):
     * número de registros, suma del área y suma de la longitud de cada fila.
     * Los totales son nulos si ninguna fila aporta ese valor (capa de polígonos
     * solo tiene área; una de líneas solo longitud).
     */
    fun totales(filas: List<FilaDeTabla>): TotalesDeTabla {
        // Totals read areaHa and longitudKm from the rows directly, independent of which columns
        // were built.
        val areas = filas.mapNotNull { it.areaHa }
        val longitudes = filas.mapNotNull { it.longitudKm }
        return TotalesDeTabla(
            elementos = filas.size,
            areaHa = if (areas.isEmpty()) null else areas.sum(),
            longitudKm = if (longitudes.isEmpty()) null else longitudes.sum(),
        )
    }

    companion object {
        /** Placeholder de celda vacía/ausente. */
        const val VACIO = "—"

        /**
         * Construye la tabla para cada campo visible de [esquema], en su orden.
         * Las entidades aportan el nombre/tipo originales, el valor de cada
         * atributo y su área/longitud.
         */
        fun de(entidades: List<GeoFeature>, esquema: EsquemaDeCapa): TablaDeAtributos {
            val campos = esquema.campos.filter { it.visible }
            // The area column appears as soon as one entity has an area. Entities without one show
            // VACIO there.
            val hayPoligonos = entidades.any { it.areaHa != null }
            val hayLineas = entidades.any { it.longitudKm != null }
            // Parseo UNA vez por entidad, no por celda.
            val jsonPorEntidad = entidades.map { f -> runCatching { JSONObject(f.attributesJson) }.getOrNull() }

            val columnas = buildList {
                add(ColumnaDeTabla("#", "#", numerica = true, propia = true))
                add(ColumnaDeTabla("@nombre", "Nombre", numerica = false, propia = true))
                campos.forEach { c ->
                    val numerica = c.tipo == TipoDeCampo.ENTERO || c.tipo == TipoDeCampo.DECIMAL
                    add(ColumnaDeTabla(c.nombre, c.rotulo, numerica, propia = false))
                }
                add(ColumnaDeTabla("@tipo", "Tipo", numerica = false, propia = true))
                if (hayPoligonos) add(ColumnaDeTabla("@area", "Área (ha)", numerica = true, propia = true))
                if (hayLineas) add(ColumnaDeTabla("@longitud", "Longitud (km)", numerica = true, propia = true))
            }

            val filas = entidades.mapIndexed { i, f ->
                val atributos = jsonPorEntidad[i]
                val crudos = mutableListOf<String?>()
                val textos = mutableListOf<String>()
                // crudos and textos grow together. The order of the celda calls must match the
                // column order built above, including the conditional area and length columns, or
                // cells shift under the wrong header.
                fun celda(crudo: String?, texto: String) { crudos.add(crudo); textos.add(texto) }

                celda((i + 1).toString(), (i + 1).toString())
                val nombre = f.nombre
                celda(nombre.ifBlank { null }, nombre.ifBlank { VACIO })
                campos.forEach { c ->
                    val crudo = atributos?.opt(c.nombre)?.toString()?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                    celda(crudo, crudo?.let { formatearValorDeTabla(it) } ?: VACIO)
                }
                val tipo = f.tipo
                celda(tipo.ifBlank { null }, tipo.ifBlank { VACIO })
                if (hayPoligonos) {
                    val a = f.areaHa
                    // The raw value keeps the full Double for sorting. Only the displayed text is
                    // cut to 4 decimals.
                    celda(a?.toString(), a?.let { "%.4f".format(Locale.ROOT, it) } ?: VACIO)
                }
                if (hayLineas) {
                    val l = f.longitudKm
                    celda(l?.toString(), l?.let { "%.3f".format(Locale.ROOT, it) } ?: VACIO)
                }
                FilaDeTabla(f.id, i + 1, textos, crudos, f.areaHa, f.longitudKm)
            }
            return TablaDeAtributos(columnas, filas)
        }

        /** Normaliza para buscar: minúsculas y sin acentos (NFD + combining marks). */
        internal fun normalizarParaBuscar(texto: String): String =
            Normalizer.normalize(texto.trim().lowercase(), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
    }
}

/**
 * Formatea un valor de atributo para MOSTRAR en la tabla. No toca el valor
 * guardado: es solo presentación.
 *
 * Solo transforma cuando el valor es numérico finito y trae exponente o más de
 * 4 dígitos tras el punto:
 *  - En magnitud normal **recorta a 4 decimales** (`HALF_UP`) y quita los CEROS a
 *    la derecha, y si se agotan quita el punto → `10.0000000`→`10`,
 *    `227.143000`→`227.143`.
 *  - En magnitud muy grande o muy pequeña usa 4 cifras significativas (`%.4g`).
 *
 * **Preserva entero puro** (`"10"` queda `"10"`), **no trunca enteros largos**
 * (`"12345678901234"` queda íntegro) y **deja intacto todo lo no numérico**
 * (texto libre, `null`, blancos).
 */
fun formatearValorDeTabla(valor: String): String {
    val n = valor.toDoubleOrNull() ?: return valor             // no numérico (texto, null, blanco)
    if (n.isInfinite() || n.isNaN()) return valor  // dejar como está
    // ¿Trae exponente o más de 4 decimales? Si no, ya entra en 4 decimales →
    // no hay nada que recortar.
    val necesitaFormato = valor.contains('e', ignoreCase = true) || valor.substringAfter('.', "").length > 4
    if (!necesitaFormato) return valor
    return when {
        // This also matches -0.0, so "-0.00000" shows "0".
        n == 0.0 -> "0"                                       // neutraliza el signo de "-0.0000"
        // En magnitud alta el decimal tras el punto es ruido de precisión de Double:
        // `%.4f` de 1e15 daría "1000000000000000.0000" — engañoso y largo.
        // Ahí (y en valores muy pequeños) 4 CIFRAS SIGNIFICATIVAS son lo legible.
        kotlin.math.abs(n) >= 1e6 || kotlin.math.abs(n) < 1e-4 -> String.format(Locale.ROOT, "%.4g", n)
        else -> "%.4f".format(Locale.ROOT, n).trimEnd('0').trimEnd('.', ',')   // %.4f recorta HALF_UP
    }
}
