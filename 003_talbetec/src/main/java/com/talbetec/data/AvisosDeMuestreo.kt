package com.talbetec.data

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Avisos sobre cómo se tomó la muestra: parcelas sin árboles, estratos sin
 * parcelas o con una sola, estratos donde se midieron más parcelas de las que
 * caben y estratos sin superficie cuando se estratifica.
 *
 * Una parcela SIN árboles cuenta como un cero medido: entra en la media y en n.
 * Si en realidad sólo está pendiente de capturar, la media y el error salen
 * falsos, así que se avisa y se nombra cada una.
 */
object AvisosDeMuestreo {

    /** Lo mínimo que este módulo necesita saber de un estrato. */
    data class EstratoRevisado(
        val nombre: String,
        val parcelas: Int,
        val areaHa: Double?,
        /** Parcelas registradas SIN árboles, por nombre. */
        val nombresSinArboles: List<String> = emptyList(),
    ) {
        /**
         * This is derived from the names, so the count can never disagree with the list.
         */
        val parcelasSinArboles: Int get() = nombresSinArboles.size
    }

    /**
     * Avisos cerrados para cada caso de muestreo mal hecho.
     *
     * @param areaParcelaHa hectáreas de UNA parcela (p. ej. 1000 m² → 0,1).
     * @param estratifica si efectivamente se reparte en estratos. Sin estratos
     *   no hay rodal que ponderar y no tiene sentido exigir superficies.
     */
    fun de(
        estratos: List<EstratoRevisado>,
        areaParcelaHa: Double,
        estratifica: Boolean,
    ): List<Aviso> {
        val avisos = mutableListOf<Aviso>()

        // Parcela sin árboles = cero medido. Se avisa y NO se decide por ella.
        val vacias = estratos.flatMap { it.nombresSinArboles }
        if (vacias.isNotEmpty()) {
            // The warning is GRAVE only when the count of empty plot names equals the total plot
            // count across all strata. For example, 3 empty out of 3 is GRAVE, while 2 out of 3 is
            // REVISAR.
            val todas = vacias.size == estratos.sumOf { it.parcelas }
            // Si todas las parcelas están vacías, el aviso es grave.
            val gravedad = if (todas) Gravedad.GRAVE else Gravedad.REVISAR
            avisos += Aviso(
                clave = "parcelas_sin_arboles",
                gravedad = gravedad,
                titulo = plural(
                    vacias.size,
                    "Una parcela no tiene ningún árbol registrado.",
                    "${vacias.size} parcelas no tienen ningún árbol registrado.",
                ),
                detalle = buildString {
                    append("Están contando como ceros medidos: bajan la media y suman a n, ")
                    append("con lo que el error sale menor. Eso es correcto si de verdad se ")
                    append("visitaron y estaban vacías. Si alguna está solo pendiente de ")
                    append("capturar, la media y el error de este inventario son falsos. ")
                    append("Comprueba y borra las que no se hayan medido. ")
                    append(listar("Sin árboles", vacias))
                },
            )
        }

        // Estrato sin parcelas: su ÁREA entra entera en el total y su media, no.
        val sinParcelas = estratos.filter { it.parcelas == 0 }
        if (sinParcelas.isNotEmpty()) {
            avisos += Aviso(
                clave = "estrato_sin_parcelas",
                gravedad = Gravedad.GRAVE,
                titulo = plural(
                    sinParcelas.size,
                    "Un estrato declarado no tiene parcelas.",
                    "${sinParcelas.size} estratos declarados no tienen parcelas.",
                ),
                detalle = buildString {
                    append("Su superficie entra en el total del rodal y su media no se midió, ")
                    append("así que el total se está repartiendo sobre hectáreas de las que no ")
                    append("hay dato. O se muestrean, o se quita su superficie del inventario. ")
                    append(listar("Sin parcelas", sinParcelas.map { it.nombre }))
                },
            )
        }

        // Estrato con UNA parcela: aporta media pero varianza 0, y el error
        // final se queda CORTO.
        val unaSola = estratos.filter { it.parcelas == 1 }
        if (unaSola.isNotEmpty()) {
            avisos += Aviso(
                clave = "estrato_una_parcela",
                gravedad = Gravedad.REVISAR,
                titulo = plural(
                    unaSola.size,
                    "Un estrato tiene una sola parcela.",
                    "${unaSola.size} estratos tienen una sola parcela.",
                ),
                detalle = buildString {
                    append("Aporta su media pero cero varianza. No es que no varíe: es que no ")
                    append("se midió la variación, y el error del inventario sale por debajo ")
                    append("del real. Con una segunda parcela en ese estrato se arregla. ")
                    append(listar("Con una parcela", unaSola.map { it.nombre }))
                },
            )
        }

        // En la superficie de un estrato caben menos parcelas de las que se
        // midieron: o su superficie está mal, o el tamaño de parcela no es el
        // usado, o hay parcelas repetidas. Sólo se comprueba con un tamaño de
        // parcela finito y positivo.
        if (!areaParcelaHa.isInfinite() && !areaParcelaHa.isNaN() && areaParcelaHa > 0) {
            // The guard above keeps a zero, NaN or infinite plot size out of the division, where
            // every ratio would come out infinite or NaN.
            val desbordados = estratos.filter { e ->
                val ha = e.areaHa
                // Flags a stratum when its whole plots fit fewer times than plots were measured.
                // For example, 0.25 ha with 0.1 ha plots gives 2.5, which is less than 3 measured,
                // so it is flagged. Strata with no plots or no positive area are left to their own
                // warnings.
                e.parcelas > 0 && ha != null && ha > 0 &&
                    BigDecimal.valueOf(ha) <
                    BigDecimal.valueOf(areaParcelaHa).multiply(BigDecimal.valueOf(e.parcelas.toLong()))
            }
            if (desbordados.isNotEmpty()) {
                avisos += Aviso(
                    clave = "muestra_mayor_que_poblacion",
                    gravedad = Gravedad.GRAVE,
                    titulo = plural(
                        desbordados.size,
                        "En un estrato se midieron más parcelas de las que caben.",
                        "En ${desbordados.size} estratos se midieron más parcelas de las que caben.",
                    ),
                    detalle = buildString {
                        append("Con la superficie declarada no caben tantas parcelas del tamaño ")
                        append("configurado. O la superficie del estrato está mal, o el tamaño de ")
                        append("parcela no es el que se usó en campo, o hay parcelas repetidas. ")
                        append("Mientras tanto se calcula SIN corrección por población finita, ")
                        append("que da un error mayor del que correspondería: es la salida ")
                        append("prudente, no la correcta. ")
                        // The filter above kept only strata whose areaHa is non-null and positive,
                        // which is what the `!!` relies on.
                        append(
                            listar(
                                "Desbordados",
                                desbordados.map {
                                    "${it.nombre} (${it.parcelas} medidas, caben " +
                                        "${cabenEnteras(it.areaHa!!, areaParcelaHa)})"
                                },
                            ),
                        )
                    },
                )
            }
        }

        // Estratificado sin superficie: el peso no se calcula y no hay media
        // ponderada ni total del rodal.
        if (estratifica) {
            // Both a null and a zero or negative area count as missing. This check runs only when
            // stratifying.
            val sinArea = estratos.filter { it.areaHa == null || it.areaHa <= 0.0 }
            if (sinArea.isNotEmpty()) {
                avisos += Aviso(
                    clave = "estrato_sin_superficie",
                    gravedad = Gravedad.GRAVE,
                    titulo = plural(
                        sinArea.size,
                        "A un estrato le falta la superficie.",
                        "A ${sinArea.size} estratos les falta la superficie.",
                    ),
                    detalle = buildString {
                        append("Sin superficie no hay peso, y sin pesos no hay media ponderada ")
                        append("ni total del rodal. Se añade en los datos del inventario. ")
                        append(listar("Sin superficie", sinArea.map { it.nombre }))
                    },
                )
            }
        }

        // The order comes from the declaration order of Gravedad, highest ordinal first.
        // sortedByDescending is stable, so warnings of equal gravity keep the order they were
        // added in.
        return avisos.porGravedad()
    }

    /**
     * "Sin árboles: 1-47, 1-50, 2-04 y 3-11." Con tope de diez nombres; los
     * que sobran sólo se cuentan.
     */
    private fun listar(etiqueta: String, nombres: List<String>): String {
        // Blank names are dropped before counting, so they add to neither the list nor the "más"
        // tally. If every name is blank, the label is omitted entirely.
        val limpios = nombres.map { it.trim() }.filter { it.isNotEmpty() }
        if (limpios.isEmpty()) return ""
        // At most ten names are shown. For example, 12 names show ten and end with ", y 2 más.".
        val visibles = limpios.take(10)
        val resto = limpios.size - visibles.size
        val cuerpo = when (visibles.size) {
            // A single name is shown alone, without the " y " joiner.
            1 -> visibles[0]
            else -> visibles.dropLast(1).joinToString(", ") + " y " + visibles.last()
        }
        return "$etiqueta: $cuerpo" + if (resto > 0) ", y $resto más." else "."
    }

    /**
     * Only exactly 1 takes the singular. Every caller passes a non-empty count.
     */
    private fun plural(cuantos: Int, uno: String, varios: String): String =
        if (cuantos == 1) uno else varios

    /**
     * Cuántas parcelas ENTERAS de este tamaño cabrían en la superficie
     * declarada.
     */
    private fun cabenEnteras(areaHa: Double, areaParcelaHa: Double): String =
        BigDecimal.valueOf(areaHa)
            .divide(BigDecimal.valueOf(areaParcelaHa), 0, RoundingMode.FLOOR)
            .toLong().toString()
}
