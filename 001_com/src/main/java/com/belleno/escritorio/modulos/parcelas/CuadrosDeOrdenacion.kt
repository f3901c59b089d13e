package com.belleno.escritorio.modulos.parcelas

import com.talbetec.data.CuadroDeOrdenacion
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine
import java.util.Locale

/**
 * Columnas, decimales, filas, totales y notas de los cuadros de la
 * ordenación: el incremento medio anual, la dasometría por estrato, las
 * variables estadísticas, los árboles tipo y la matriz de ordenación.
 */
object CuadrosDeOrdenacion {


    /**
     * Orden y decimales por columna de cada cuadro; los decimales van
     * indexados por el número de columna.
     */
    val COLUMNAS_INCREMENTO: List<String> = listOf(
        "Estrato",
        "Volumen (m³/ha)",
        "Edad promedio (años)",
        "Árboles tipo",
        "IMA (m³/ha/año)",
    )

    /**
     * Keys are indices into COLUMNAS_INCREMENTO. Columns 0 (stratum) and 3 (tree count) have no
     * entry.
     */
    val DECIMALES_INCREMENTO: Map<Int, Int> = mapOf(1 to 2, 2 to 1, 4 to 2)

    val COLUMNAS_DASOMETRICAS: List<String> = listOf(
        "Estrato",
        "Superficie (ha)",
        "Parcelas",
        "Árboles/ha",
        "Área basal (m²/ha)",
        "Volumen (m³/ha)",
        "Volumen del estrato (m³)",
    )

    /**
     * Column 2 (plot count) has no entry. Column 6 is the whole-stratum volume.
     */
    val DECIMALES_DASOMETRICAS: Map<Int, Int> = mapOf(
        1 to 2, 3 to 1, 4 to 2, 5 to 2, 6 to 2,
    )

    val COLUMNAS_ESTADISTICAS: List<String> = listOf(
        "Estrato",
        "DAP medio (cm)",
        "Varianza (S²)",
        "Desviación estándar",
        "Coeficiente de variación (%)",
        "Volumen del estrato (%)",
        "Coeficiente de variación ponderado",
        "Error de muestreo (%)",
        "Parcelas necesarias (N)",
    )

    /**
     * Every column except the stratum name has an entry, including the plots-needed count in
     * column 8.
     */
    val DECIMALES_ESTADISTICAS: Map<Int, Int> = mapOf(
        1 to 2, 2 to 2, 3 to 2, 4 to 2, 5 to 2, 6 to 2, 7 to 2, 8 to 2,
    )

    val COLUMNAS_TIPO: List<String> = listOf(
        "Estrato",
        "Magnitud",
        "Árboles tipo",
        "Media",
        "Varianza (S²)",
        "Desviación estándar",
        "Coeficiente de variación (%)",
    )

    /**
     * Columns 0–2 (stratum, magnitude, tree count) have no entry.
     */
    val DECIMALES_TIPO: Map<Int, Int> = mapOf(
        3 to 2, 4 to 2, 5 to 2, 6 to 2,
    )

    /**
     * Las columnas, los decimales, las filas, los totales y las notas de la
     * matriz de ordenación los pone [CuadroDeOrdenacion].
     */
    val COLUMNAS_ORDENACION: List<String> get() = CuadroDeOrdenacion.COLUMNAS
    /**
     * These are getters, so every read returns CuadroDeOrdenacion's current value rather than a
     * copy taken here.
     */
    val DECIMALES_ORDENACION: Map<Int, Int> get() = CuadroDeOrdenacion.DECIMALES

    fun filasOrdenacion(cuadro: OrdenacionPremuestreo.Cuadro): List<List<Any?>> =
        CuadroDeOrdenacion.filas(cuadro)

    fun totalesOrdenacion(cuadro: OrdenacionPremuestreo.Cuadro): List<Any?> =
        CuadroDeOrdenacion.totales(cuadro)

    /** Notas al pie de la matriz de ordenación. */
    fun notasOrdenacion(cuadro: OrdenacionPremuestreo.Cuadro): List<String> =
        CuadroDeOrdenacion.notas(cuadro)

    /**
     * Una fila por estrato; la edad promedio y el IMA quedan vacíos donde no
     * se registró edad.
     */
    fun filasIncremento(lineas: List<OrdenacionPremuestreo.LineaIncremento>): List<List<Any?>> =
        lineas.map { linea ->
            listOf<Any?>(
                linea.estrato,
                linea.volumenHaM3,
                linea.edadPromedioAnos.takeUnless { linea.sinEdad },
                linea.arbolesTipo,
                linea.imaM3HaAno.takeUnless { linea.sinEdad },
            )
        }

    /**
     * «A, B y C» para nombrar, sin convertir la lista en «A y B y C».
     */
    fun unirConY(partes: List<String>): String = when (partes.size) {
        // With no names the result is "". Two names give "A y B"; three give "A, B y C".
        0 -> ""
        1 -> partes[0]
        else -> partes.dropLast(1).joinToString(", ") + " y " + partes.last()
    }

    fun notasIncremento(lineas: List<OrdenacionPremuestreo.LineaIncremento>): List<String> {
        val notas = mutableListOf(
            "IMA  =  volumen por hectárea ÷ edad promedio de los árboles tipo",
        )
        notas +=
            "La edad promedio es la de los árboles tipo del estrato, " +
                "los únicos a los que se mide la edad en campo. Con edades" +
                " muy dispares el promedio describe mal el rodal; por ello" +
                " la edad se acompaña de su desviación en el cuadro de" +
                " variables estadísticas."
        // Names keep the input order. The extra note is added only when at least one stratum has
        // no age, and it switches between singular and plural.
        val estratosSinEdad =
            lineas.filter { it.sinEdad }.map { it.estrato }
        if (estratosSinEdad.isNotEmpty()) {
            notas +=
                "Sin edad registrada en los árboles tipo de " +
                    unirConY(estratosSinEdad) + ": no se calcula el " +
                    "incremento de " +
                    (if (estratosSinEdad.size == 1) "ese estrato" else "esos estratos") +
                    ". La edad se registra en la ventana de árboles " +
                    "tipo de cualquiera de sus parcelas."
        }
        return notas
    }

    /** Dasometría por estrato; sin datos dasométricos del estrato, sus celdas van a 0. */
    fun filasDasometricas(
        estratos: List<PremuestreoEngine.ResultadoEstrato>,
        dasometria: List<PremuestreoEngine.DasometriaEstrato>,
    ): List<List<Any?>> {
        // If two entries share a stratum name, associateBy keeps the last one.
        val porNombre = dasometria.associateBy { it.estrato }
        // There is one row per estrato, in input order. Dasometry entries whose name matches no
        // estrato are dropped.
        return estratos.map { e ->
            val d = porNombre[e.nombre]
            // The value order must match COLUMNAS_DASOMETRICAS. The last cell is per-hectare
            // volume × area, e.g. 120 m³/ha × 2.5 ha = 300 m³, and it is 0 when the stratum has no
            // dasometry.
            listOf<Any?>(
                e.nombre,
                e.areaIntervenirHa,
                e.numParcelas,
                d?.arbolesHa ?: 0.0,
                d?.areaBasalHa ?: 0.0,
                d?.volumenHa ?: 0.0,
                (d?.volumenHa ?: 0.0) * e.areaIntervenirHa,
            )
        }
    }

    /**
     * Variables estadísticas del DAP por estrato, con el error de muestreo y
     * las parcelas necesarias calculados con el t y el error permisible del
     * cuadro.
     */
    fun filasEstadisticas(e: OrdenacionPremuestreo.EstadisticasPorClases): List<List<Any?>> =
        e.porEstrato.map { s ->
            listOf<Any?>(
                s.estrato,
                s.dap.media, s.dap.varianza, s.dap.desviacion, s.dap.cvPct,
                s.pesoVolumenPct, s.cvPonderadoPct,
                s.errorMuestreoPct(e.t),
                s.parcelasRequeridas(e.t, e.errorPermisiblePct),
            )
        }

    /**
     * This holds one cell per column of COLUMNAS_ESTADISTICAS. The four DAP columns stay null; the
     * volume-share column is the sum across strata.
     */
    fun totalesEstadisticas(e: OrdenacionPremuestreo.EstadisticasPorClases): List<Any?> =
        listOf(
            "PONDERADO", null, null, null, null,
            e.porEstrato.sumOf { it.pesoVolumenPct },
            e.cvPonderadoPct,
            e.errorGeneralPct,
            e.parcelasRequeridas,
        )

    /**
     * Altura y edad de los árboles tipo por estrato, cada una con su número
     * de árboles medidos. La fila de edad solo aparece donde se midió en
     * algún árbol tipo.
     */
    fun filasTipo(e: OrdenacionPremuestreo.EstadisticasPorClases): List<List<Any?>> =
        e.porEstrato.flatMap { s ->
            val altura = listOf<Any?>(
                s.estrato, "Altura (m)", s.altura.n, s.altura.media,
                s.altura.varianza, s.altura.desviacion, s.altura.cvPct,
            )
            // The age row is built only when at least one tree has an age. listOfNotNull then
            // drops the null, so each stratum yields one or two rows.
            val edad = if (s.edad.n > 0) listOf<Any?>(
                s.estrato, "Edad (años)", s.edad.n, s.edad.media,
                s.edad.varianza, s.edad.desviacion, s.edad.cvPct,
            ) else null
            listOfNotNull(altura, edad)
        }

    /**
     * Notas al pie del cuadro de estadística: las fórmulas del cuadro, el
     * método, la diferencia con el error de muestreo del resumen y el t y el
     * error permisible empleados.
     */
    fun notasEstadisticas(
        e: OrdenacionPremuestreo.EstadisticasPorClases,
        errorDelMotorPct: Double,
    ): List<String> = e.formulas + listOf(
        "Método de la distribución diamétrica: el coeficiente de variación " +
            "se calcula sobre el DAP de los árboles contados (marca de clase) " +
            "y se pondera por el volumen de cada estrato, como en las hojas de " +
            "cálculo de los planes de manejo de la región.",
        ("Este error no equivale al error de muestreo del resumen " +
            "(%.1f %%), que procede de la variabilidad del volumen entre parcelas, el " +
            "estimador propio de un muestreo por parcelas. Miden cosas " +
            "distintas (la dispersión de los árboles y la de las medias de " +
            "parcela), por lo que se presentan ambos, cada uno con su " +
            "denominación.")
            .format(Locale.US, errorDelMotorPct),
        "Calculado con t = %.3f y un error permisible del %.1f %%."
            .format(Locale.US, e.t, e.errorPermisiblePct),
    )
}
