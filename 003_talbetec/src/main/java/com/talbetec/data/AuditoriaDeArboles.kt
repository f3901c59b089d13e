package com.talbetec.data

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Revisa ARBOL A ARBOL datos que no pueden ser: diametro ausente o absurdo, altura imposible,
 * volumen por encima de su propio cilindro, factor de forma atipico y filas repetidas.
 *
 * No corrige nada: senala y el usuario decide.
 */
object AuditoriaDeArboles {

    // Porcentaje de arboles afectados a partir del cual el aviso pasa a ser grave.
    private const val PARTE_PARA_GRAVE = 10.0

    // Banda del factor de forma fuera de la cual se avisa. Es muy ancha a proposito: esta para
    // cazar errores de orden de magnitud, no para discutir con la dasometria.
    private const val FORMA_MINIMA = 0.10
    private const val FORMA_MAXIMA = 0.90

    // Altura a la que se mide el diametro normal.
    private const val ALTURA_DEL_DAP_M = 1.3

    fun de(arboles: List<ArbolRevisado>): List<Aviso> {
        if (arboles.isEmpty()) return emptyList()
        return (
            listOfNotNull(
                sinDiametro(arboles),
                diametroAbsurdo(arboles),
                alturaImposible(arboles),
                volumenSobreElCilindro(arboles),
                formaAtipica(arboles),
                repetidos(arboles)
            )
        ).porGravedad()
    }

    /** Diametro ausente, no finito o no positivo: el arbol se cae del calculo. */
    private fun sinDiametro(arboles: List<ArbolRevisado>): Aviso? {
        val malos = arboles.filter { a ->
            a.dapCm == null || a.dapCm.isInfinite() || a.dapCm.isNaN() || a.dapCm <= 0.0
        }
        if (malos.isEmpty()) return null
        return aviso(
            clave = "arbol_sin_diametro",
            afectados = malos,
            total = arboles.size,
            que = "no tienen diametro",
            detalle = "El diametro es el dato del que cuelga todo lo demas: sin el no hay area " +
                "basal ni volumen, y el arbol se cae del calculo entero. Un diametro de cero no " +
                "es un arbol delgado, es un arbol sin medir."
        )
    }

    /** Diametro por encima de 2000 cm: solo puede ser una errata. */
    private fun diametroAbsurdo(arboles: List<ArbolRevisado>): Aviso? {
        val malos = arboles.filter { a ->
            val dap = a.dapCm
            // Infinite values are excluded because sinDiametro already reports them. This keeps
            // the same tree from appearing in two notices.
            dap != null && !dap.isInfinite() && !dap.isNaN() &&
                dap > 2000.0
        }
        if (malos.isEmpty()) return null
        return aviso(
            clave = "diametro_absurdo",
            afectados = malos,
            total = arboles.size,
            que = "pasan de ${entero(2000.0)} cm de diametro",
            detalle = "Ese techo no discute ningun arbol real: esta puesto muy por encima del " +
                "arbol mas grueso medido, y solo atrapa erratas de tecleo. Es el mismo limite " +
                "que ya aplicaba al importar un archivo; lo que no tenia tope hasta ahora era el " +
                "dato escrito a mano o llegado por el conector."
        )
    }

    /**
     * Altura medida que no puede ser: no finita o por encima de 150 m, o por debajo de la altura
     * del DAP teniendo diametro medido.
     */
    private fun alturaImposible(arboles: List<ArbolRevisado>): Aviso? {
        // Altura no finita o por encima del techo.
        fun alturaExcesiva(a: ArbolRevisado): Boolean {
            val h = a.alturaMedidaM ?: return false
            return h.isInfinite() || h.isNaN() || h > 150.0
        }

        // Por debajo de la altura del DAP teniendo diametro: el dato se contradice a si mismo.
        fun alturaBajoElDap(a: ArbolRevisado): Boolean {
            val h = a.alturaMedidaM ?: return false
            val d = a.dapCm ?: return false
            if (h.isInfinite() || h.isNaN() || h <= 0) return false
            if (d.isInfinite() || d.isNaN() || d <= 0) return false
            return h < ALTURA_DEL_DAP_M
        }

        val encima = arboles.filter(::alturaExcesiva)
        val debajo = arboles.filter(::alturaBajoElDap)
        // The two sets cannot overlap: alturaExcesiva needs a non-finite height or one over 150, and
        // alturaBajoElDap needs a finite height between 0 and 1.3. No tree is counted twice.
        val malos = encima + debajo
        if (malos.isEmpty()) return null
        val detalle = buildString {
            if (encima.isNotEmpty()) {
                append("Por encima de ${entero(150.0)} m: es un ")
                append("techo muy holgado, puesto por encima del arbol vivo mas alto que se ")
                append("ha medido, asi que solo atrapa erratas. ")
            }
            if (debajo.isNotEmpty()) {
                append("Por debajo de ${coma(ALTURA_DEL_DAP_M)} m teniendo diametro ")
                append("medido: el diametro normal SE MIDE a esa altura, asi que un arbol ")
                append("con DAP la alcanza por definicion. El dato se contradice a si mismo. ")
            }
            append("Una altura mal tecleada no estropea solo su arbol: tuerce la curva ")
            append("altura-diametro del rodal, y esa curva estima la altura de todos los ")
            append("demas.")
        }
        return aviso(
            clave = "altura_imposible",
            afectados = malos,
            total = arboles.size,
            que = "tienen una altura que no puede ser",
            detalle = detalle
        )
    }

    /**
     * Volumen mayor que el del cilindro de su diametro y su altura: es geometria, no un umbral.
     * Siempre es grave.
     */
    private fun volumenSobreElCilindro(arboles: List<ArbolRevisado>): Aviso? {
        val malos = arboles.filter { a ->
            val k = factorDeForma(a)
            k != null && k > 1.0
        }
        if (malos.isEmpty()) return null
        val manuales = malos.count { it.volumenEsManual }
        val detalle = buildString {
            append("El volumen supera el del cilindro de su propio diametro y su altura, que ")
            append("es imposible: no es un umbral elegido, es geometria. Casi siempre es una ")
            append("coma perdida -350 donde iba 3,50- o un volumen capturado en otra unidad. ")
            if (manuales > 0) {
                append("De estos, $manuales llevan volumen escrito a mano, que gana a ")
                append("la ecuacion: ese numero es el que va al informe. ")
            }
            append("No se corrige nada: se senala para que lo compruebes.")
        }
        return aviso(
            clave = "volumen_sobre_el_cilindro",
            afectados = malos,
            total = arboles.size,
            que = "tienen mas volumen del que cabe en el arbol",
            detalle = detalle,
            gravedadMinima = Gravedad.GRAVE
        )
    }

    /**
     * Factor de forma fuera de la banda. Los que pasan de 1 ya los senala
     * [volumenSobreElCilindro].
     */
    private fun formaAtipica(arboles: List<ArbolRevisado>): Aviso? {
        val malos = arboles.filter { a ->
            val k = factorDeForma(a)
            // Factors above 1 are left out so a tree is never reported both here and by
            // volumenSobreElCilindro.
            k != null && k <= 1.0 && (k < FORMA_MINIMA || k > FORMA_MAXIMA)
        }
        if (malos.isEmpty()) return null
        return aviso(
            clave = "factor_de_forma_atipico",
            afectados = malos,
            total = arboles.size,
            que = "tienen un volumen raro para su tamano",
            detalle = "Su factor de forma -el volumen dividido entre el cilindro de su diametro " +
                "y su altura, sin unidades- cae fuera de ${coma(FORMA_MINIMA)} a ${coma(FORMA_MAXIMA)}. " +
                "ESA BANDA ES UNA CONVENCION y es muy ancha a proposito: no esta para discutir " +
                "con la dasometria -un fuste corriente queda entre 0,35 y 0,55- sino para cazar " +
                "errores de orden de magnitud. Un volumen dividido por diez cae a 0,05 y uno " +
                "dividido por cien a 0,005. Fuera de la banda casi siempre hay una unidad " +
                "equivocada o una ecuacion aplicada a una especie que no le toca."
        )
    }

    /** Volumen dividido entre su cilindro, solo si los tres datos existen, son finitos y positivos. */
    private fun factorDeForma(a: ArbolRevisado): Double? {
        val v = a.volumenM3
        val dap = a.dapCm
        // The check uses the height from the volume calculation, not the measured height. Without
        // it the tree is skipped here.
        val h = a.alturaDelCalculoM
        if (v == null || dap == null || h == null) return null
        if (v.isInfinite() || v.isNaN() || dap.isInfinite() || dap.isNaN() ||
            h.isInfinite() || h.isNaN()
        ) return null
        if (v <= 0.0 || dap <= 0.0 || h <= 0.0) return null

        // Basal area is in m² from a diameter in cm. With dap 40 and a height of 20 m, g = π/4 ·
        // 0.4² ≈ 0.1257 m², so the cylinder ≈ 2.51 m³. A volume of 1.1 m³ then gives a form factor
        // of about 0.44.
        val g = Math.PI / 4.0 * (dap / 100.0) * (dap / 100.0)
        val cilindro = g * h
        // A tiny positive diameter can underflow to zero when squared, which would leave nothing
        // to divide by.
        if (cilindro <= 0.0) return null
        return v / cilindro
    }

    /**
     * Arboles identicos -grupo, especie, diametro y altura- dentro del mismo grupo.
     * Avisa, no borra: en campo los valores redondos se repiten de verdad.
     */
    private fun repetidos(arboles: List<ArbolRevisado>): Aviso? {
        val candidatos = arboles.filter { a ->
            a.grupo.isNotBlank() && a.especie.isNotBlank() &&
                a.dapCm != null && !a.dapCm.isInfinite() && !a.dapCm.isNaN() && a.dapCm > 0 &&
                a.alturaMedidaM != null && !a.alturaMedidaM.isInfinite() &&
                !a.alturaMedidaM.isNaN() && a.alturaMedidaM > 0
        }
        val grupos = candidatos
            .groupBy { a ->
                listOf(a.grupo.trim(), a.especie.trim().uppercase(), a.dapCm!!, a.alturaMedidaM!!)
            }
            .values
            .filter { it.size > 1 }
        if (grupos.isEmpty()) return null

        // Every copy is listed, including the first one, so two identical rows count as two
        // affected trees.
        val afectados = grupos.flatten()
        return aviso(
            clave = "arbol_repetido",
            afectados = afectados,
            total = arboles.size,
            que = "son identicos a otro de su misma parcela o rodal",
            detalle = "Mismo grupo, misma especie, mismo diametro y misma altura. Puede ser una " +
                "fila pegada dos veces, o pueden ser dos arboles de verdad parecidos: en campo " +
                "los valores redondos se repiten. Por eso se senala y no se borra. Si fuera una " +
                "repeticion, cada copia suma area basal y volumen que no existen.",
            gravedadMaxima = Gravedad.REVISAR
        )
    }

    private fun aviso(
        clave: String,
        afectados: List<ArbolRevisado>,
        total: Int,
        que: String,
        detalle: String,
        gravedadMinima: Gravedad? = null,
        gravedadMaxima: Gravedad? = null
    ): Aviso {
        // The percentage decides severity: 3 affected out of 25 gives 12.0 %, which reaches the 10
        // % threshold, so the notice is GRAVE. The division is never by zero because de() returns
        // before any check runs when the list is empty.
        val porcentaje = afectados.size * 100.0 / total
        val porParte = if (porcentaje >= PARTE_PARA_GRAVE) Gravedad.GRAVE else Gravedad.REVISAR
        // Gravedad ordinals are read as the severity order. gravedadMinima can only raise the
        // level and gravedadMaxima can only lower it. The cap is applied last, so it wins over
        // both the percentage and the minimum.
        val gravedad = listOfNotNull(porParte, gravedadMinima)
            .maxBy { it.ordinal }
            .let { g -> gravedadMaxima?.let { if (g.ordinal > it.ordinal) it else g } ?: g }

        val cuantos =
            if (afectados.size == 1) "Un arbol ${enSingular(que)}"
            else "${afectados.size} de $total arboles (${"%.1f".format(Locale.US, porcentaje)} %) $que"
        return Aviso(
            clave = clave,
            gravedad = gravedad,
            titulo = "$cuantos.",
            detalle = "$detalle ${listar(afectados.map { a ->
                if (a.grupo.isBlank()) a.referencia else "${a.grupo} / ${a.referencia}"
            })}"
        )
    }

    /** Concordancia en singular para cuando solo hay un arbol afectado. */
    private fun enSingular(que: String): String =
        que.replaceFirst("no tienen ", "no tiene ")
            .replaceFirst("tienen ", "tiene ")
            .replaceFirst("pasan ", "pasa ")
            .replaceFirst("son identicos", "es identico")

    /** Lista las referencias distintas, hasta diez, y cuenta las que quedan fuera. */
    private fun listar(referencias: List<String>): String {
        // References are trimmed and deduplicated before the limit, so 12 distinct ones print ten
        // names followed by "y 2 mas.".
        val distintas = referencias.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (distintas.isEmpty()) return ""
        val mostradas = distintas.take(10)
        val resto = distintas.size - mostradas.size
        val lista = if (mostradas.size == 1) mostradas[0]
        else "${mostradas.dropLast(1).joinToString(", ")} y ${mostradas.last()}"
        return "Arboles: $lista" + if (resto > 0) ", y $resto mas." else "."
    }

    private fun entero(valor: Double): String =
        if (abs(valor - valor.roundToLong()) < 1e-9) "${valor.roundToLong()}"
        else "%.1f".format(Locale.US, valor)

    /**
     * The value is formatted with a point under Locale.US and then switched to a comma, so 0.1
     * always prints as "0,10".
     */
    private fun coma(valor: Double): String = "%.2f".format(Locale.US, valor).replace('.', ',')

    /** Los datos de un arbol que necesita la auditoria. */
    data class ArbolRevisado(
        /** Identificador del arbol que se muestra en el aviso. */
        val referencia: String,
        val grupo: String,
        val especie: String,
        val dapCm: Double?,
        val alturaMedidaM: Double? = null,
        /** Altura usada en el calculo del volumen; sin ella no se comprueba la forma. */
        val alturaDelCalculoM: Double? = null,
        /** Volumen en m3; null si no lo hay. */
        val volumenM3: Double? = null,
        /** El volumen se escribio a mano en lugar de salir de la ecuacion. */
        val volumenEsManual: Boolean = false
    )
}
