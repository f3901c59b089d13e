package com.talbetec.data

import com.talbetec.calc.TStudent
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * MUESTREO POR INTENSIDAD FIJA.
 *
 * A diferencia del método por error objetivo, que decide cuántas parcelas alcanzan
 * un error dado y por tanto necesita un coeficiente de variación, aquí la decisión
 * parte de una intensidad o densidad de muestreo elegida de antemano:
 *
 *     n = área del inventario / superficie representada por cada parcela
 *
 * El método se elige cuando el criterio del trabajo es la intensidad u otro
 * requerimiento operativo, no un error máximo. La precisión estadística
 * (desviación, CV, error estándar, t, margen y error relativo) se calcula una vez
 * levantadas las parcelas, como evaluación ex post.
 *
 * PRINCIPIOS QUE EL OBJETO SOSTIENE:
 *   I1. Una misma intensidad se puede obtener con parcelas de tamaño diferente;
 *       nunca queda fijado que sea "la" solución.
 *   I2. En superficies pequeñas el número de parcelas puede volverse muy bajo y
 *       dominar los grados de libertad. No se oculta: se avisa.
 *   I3. El número de parcelas no garantiza el error. Calcularlo antes no da un CV,
 *       que es la variable de la que depende el error. La precisión se mide luego.
 *   I4. La correspondencia entre factor, intensidad y área muestreada es la real
 *       del programa, y la real puede diferir de la nominal por el redondeo.
 *   I5. Una sola parcela NO permite estimar variabilidad: el intervalo de
 *       confianza queda sin definir.
 *
 * SOBRE LA CORRECCIÓN POR POBLACIÓN FINITA (FPC):
 *   No se aplica siempre. La FPC existe cuando hay N unidades discretas e
 *   identificables. Aquí el marco es una superficie continua: la cantidad de
 *   posibles "posiciones" de un centro de parcela es prácticamente ilimitada y
 *   depende del tamaño del polígono, no del diseño. Dividir superficie entre
 *   parcela para crear un N artificial introduce un supuesto que el usuario no
 *   decidió y que carece de sustento estadístico. Por eso no se aplica por
 *   defecto: solo con un N declarado de forma explícita.
 */
object MuestreoPorIntensidad {

    // --- Modo de entrada del diseño -------------------------------------------

    enum class Modo {
        /** Relación entre parcelas: una parcela cada H hectáreas. */
        HA_POR_PARCELA,
        /** Intensidad deseada, en porcentaje del área. */
        INTENSIDAD_PCT,
        /** Densidad directa, en parcelas por hectárea. */
        PARCELAS_POR_HA,
        /** Número de parcelas a instalar; la densidad y la intensidad se derivan. */
        NUMERO_DE_PARCELAS
    }

    // --- Valores iniciales, editables ------------------------------------------

    /**
     * Una parcela cada 3 ha. Con parcelas de 500 m² representa el 1,67 % del
     * inventario. Es una relación ENTRE PARCELAS: por sí sola no es una
     * intensidad del 1,67 % sobre el área, porque eso depende del tamaño de
     * parcela y de cuántas se instalen de verdad.
     *
     * No se atribuye a ninguna norma. Es editable.
     */
    const val HA_POR_PARCELA_INICIAL = 3.0

    /** Preajustes evidentes de operación real; el usuario puede ignorarlos. */
    val AREAS_DE_PARCELA_M2 = listOf(500.0, 1000.0)

    /**
     * Serves as a relative tolerance when rounding plot counts and as an absolute threshold when a
     * mean counts as near zero.
     */
    private const val TOLERANCIA = 1e-9

    // --- Explicación técnica ----------------------------------------------------

    /**
     * Texto metodológico. Deja escrito qué decide este método, qué no decide y
     * qué no calcula, para que la tabla no se lea como una recomendación
     * automática.
     */
    const val DESCRIPCION =
        "El muestreo por intensidad fija determina el número de parcelas a partir " +
        "de una densidad de muestreo elegida de antemano, por ejemplo una parcela " +
        "cada cierta cantidad de hectáreas. A diferencia del método basado en un " +
        "error máximo admisible, no necesita conocer previamente el coeficiente " +
        "de variación del bosque. La relación seleccionada define cuántas parcelas " +
        "se establecerán y qué proporción del área se observará. Después del " +
        "levantamiento se evalúa la variabilidad encontrada y la precisión " +
        "alcanzada, de modo que una misma intensidad puede producir errores " +
        "distintos en bosques con distinta heterogeneidad."

    /** Aclaración sobre el valor inicial. */
    const val NOTA_DEL_VALOR_INICIAL =
        "Con una relación de 1 parcela cada 3 ha la densidad nominal es de 0,333 " +
        "parcelas por hectárea. Con parcelas de 500 m² la intensidad nominal es " +
        "del 1,67 %; con parcelas de 1.000 m², del 3,33 %. El número final se " +
        "redondea hacia arriba, de modo que la intensidad efectiva puede variar " +
        "ligeramente según la superficie. Esta configuración define el esfuerzo de " +
        "muestreo, pero no garantiza por sí sola un porcentaje de error."

    /**
     * Por qué este método no aplica corrección por población finita.
     */
    const val NOTA_POBLACION_FINITA =
        "La corrección por población finita requiere una población discreta de N " +
        "unidades identificables y muestreo sin reemplazo. Dividir la superficie " +
        "entre el tamaño de parcela no define esa población: sobre un polígono " +
        "continuo los centros pueden situarse en un número prácticamente " +
        "ilimitado de posiciones."

    /** Apartados de la explicación permanente. */
    data class Apartado(val titulo: String, val cuerpo: String)

    /**
     * The list order is the display order. explicacionEnTexto joins the sections with a blank
     * line.
     */
    val EXPLICACION: List<Apartado> = listOf(
        Apartado(
            "Qué decide este método, y qué no decide",
            "El número de parcelas sale de dos datos y de nada más: la superficie " +
            "a inventariar y la densidad que se elija -una parcela cada tantas " +
            "hectáreas-. No interviene el coeficiente de variación, y por eso se " +
            "puede usar antes de conocerlo, que es justo cuando hace falta " +
            "planificar el trabajo de campo.\n\n" +
            "n = superficie ÷ hectáreas por parcela, redondeado hacia arriba.\n\n" +
            "Lo que NO decide es la precisión. Eso se mide después, con los datos " +
            "levantados, y puede salir cualquier cosa: la misma densidad en un " +
            "bosque parejo y en uno heterogéneo da errores que se doblan."
        ),
        Apartado(
            "Por qué se redondea hacia arriba",
            "Con 17,4 ha y una parcela cada 3 ha salen 5,8 parcelas. Media parcela " +
            "no se levanta, así que hay que elegir entre 5 y 6. Se toman 6: " +
            "redondear hacia abajo dejaría la densidad por debajo de la que se " +
            "eligió, que es lo único que este diseño promete.\n\n" +
            "El redondeo tiene una consecuencia que conviene no esconder: sube la " +
            "intensidad real. En ese ejemplo, la nominal es 1,667 % y la real " +
            "1,724 %, y cada parcela acaba representando 2,90 ha en vez de 3,00. " +
            "Por eso el programa enseña siempre las dos cifras y no solo la que se " +
            "pidió."
        ),
        Apartado(
            "Por qué una intensidad no garantiza un error",
            "El error relativo de un muestreo depende de tres cosas: la " +
            "variabilidad del bosque (CV), el número de parcelas y el valor de t, " +
            "que a su vez depende de los grados de libertad. La densidad solo " +
            "controla la segunda.\n\n" +
            "Con una parcela cada 3 ha y parcelas de 500 m², al 95 % de confianza:\n" +
            "  ·  10 ha → 4 parcelas: con CV del 20 % el error ronda el 32 %; " +
            "con CV del 40 %, el 64 %.\n" +
            "  ·  30 ha → 10 parcelas: 14 % y 29 %.\n" +
            "  ·  60 ha → 20 parcelas: 9 % y 19 %.\n" +
            "  ·  90 ha → 30 parcelas: 8 % y 15 %.\n\n" +
            "La misma regla de densidad, ocho errores distintos. En superficies " +
            "pequeñas el problema se agrava porque, además de haber pocas " +
            "parcelas, el valor de t sube: con 4 parcelas el del 95 % vale 3,182 " +
            "y con 30 vale 2,045."
        ),
        Apartado(
            "Densidad e intensidad no son la misma cosa",
            "«Una parcela cada 3 ha» fija cuántos puntos se visitan. «Intensidad " +
            "del 1,67 %» fija qué proporción del bosque se mide. Con parcelas más " +
            "grandes, la primera no cambia y la segunda sí:\n\n" +
            "  ·  30 ha, parcelas de 500 m² → 10 parcelas, 0,50 ha medidas, 1,67 %.\n" +
            "  ·  30 ha, parcelas de 1.000 m² → 10 parcelas, 1,00 ha medidas, 3,33 %.\n" +
            "  ·  30 ha, parcelas de 2.000 m² → 10 parcelas, 2,00 ha medidas, 6,67 %.\n\n" +
            "Agrandar la parcela mide más bosque con el mismo número de visitas, " +
            "pero no garantiza más precisión: el CV entre parcelas también cambia " +
            "con el tamaño, y puede hacerlo en cualquier dirección."
        ),
        Apartado(
            "Cuándo conviene este método",
            "  ·  Cuando no hay una estimación previa de la variabilidad: sin CV, " +
            "el método por error objetivo no tiene con qué calcular.\n" +
            "  ·  Cuando lo que se exige es una densidad o una cobertura uniforme " +
            "del predio, y no una precisión concreta.\n" +
            "  ·  Cuando hay que presupuestar el trabajo de campo antes de entrar: " +
            "el número de parcelas se conoce desde el primer día y no se mueve.\n" +
            "  ·  En inventarios de superficie pequeña donde levantar «las que " +
            "hagan falta» llevaría a medir casi todo el rodal."
        ),
        Apartado(
            "Cuándo conviene el otro método",
            "El de error objetivo contesta a la pregunta contraria: cuántas " +
            "parcelas hacen falta para no pasar de un error dado. Conviene cuando " +
            "la precisión es un requisito del trabajo -porque lo pide quien " +
            "recibe el plan, o porque de ahí sale una venta- y cuando ya hay un " +
            "premuestreo o un inventario anterior del que salga el CV.\n\n" +
            "Los dos se pueden usar sobre los mismos datos, y el programa enseña " +
            "las dos cifras juntas. No elige por el técnico: responden a criterios " +
            "distintos y ninguno sustituye al otro."
        ),
        Apartado(
            "Lo que este método NO hace",
            "  ·  No aplica corrección por población finita. Dividir la superficie " +
            "entre el tamaño de parcela no define una población de parcelas: sobre " +
            "un polígono continuo los centros pueden caer en un número " +
            "prácticamente ilimitado de posiciones. Solo se aplica cuando existe " +
            "de verdad una lista de N unidades discretas y se muestrea sin " +
            "reemplazo.\n" +
            "  ·  No afirma que la cuadrícula cuadrada sea la mejor. La separación " +
            "que publica -raíz de H × 10.000- es orientativa; en polígonos " +
            "alargados suele convenir una malla rectangular o transectos.\n" +
            "  ·  No atribuye la relación inicial a ninguna norma. Es un punto de " +
            "partida editable."
        ),
        Apartado(
            "Qué mirar cuando ya haya datos",
            "  ·  Con una sola parcela no hay variabilidad que medir: no se " +
            "calculan desviación, CV, error ni intervalo.\n" +
            "  ·  Con menos de cinco, el intervalo es inestable: pocos grados de " +
            "libertad y un t alto.\n" +
            "  ·  Un CV por encima del 40 % pide revisar la estratificación o el " +
            "tamaño de parcela antes que añadir parcelas a ciegas.\n" +
            "  ·  Si el diseño fue sistemático de una sola malla, el error que se " +
            "calcula con las fórmulas del muestreo aleatorio simple es una " +
            "aproximación: la estructura espacial puede hacer que la varianza real " +
            "difiera."
        )
    )

    // --- Diseño -----------------------------------------------------------------

    /**
     * Diseño derivado de una entrada. TODOS los campos son el resultado real del
     * cálculo hecho por el programa, no valores contractuales ni objetivos.
     */
    data class Diseno(
        val modo: Modo,
        val areaHa: Double,
        val areaParcelaM2: Double,
        /** Relación entre parcelas que gobierna el diseño. */
        val haPorParcela: Double,
        /** Número de parcelas antes de redondear. */
        val nContinuo: Double,
        /** Parcelas a instalar: redondeo hacia arriba. */
        val n: Int,
        /** Parcelas por hectárea. */
        val densidad: Double,
        /**
         * Intensidad NOMINAL, en %: la que corresponde a la densidad pedida,
         * (área de parcela / hectáreas por parcela) × 100.
         */
        val intensidadNominalPct: Double,
        /** Área realmente muestreada = n × área de parcela. */
        val areaMuestreadaHa: Double,
        /** Intensidad REAL, en %: área muestreada / área del inventario × 100. */
        val intensidadRealPct: Double,
        /**
         * Superficie que cada parcela REPRESENTA en el diseño, ya entero:
         * área del inventario / n.
         */
        val haRealPorParcela: Double,
        /** Separación teórica de una cuadrícula cuadrada, en metros. Referencial. */
        val separacionM: Double,
        /** Avisos automáticos, ya redactados. Vacío si no hay nada que señalar. */
        val avisos: List<String>
    ) {
        // 500 m² is 0.05 ha, so each plot expands by a factor of 20 per hectare. The factor falls
        // back to 0 when the area is not positive.
        val areaParcelaHa: Double get() = areaParcelaM2 / 10_000.0

        /** Factor de expansión por hectárea de cada parcela. */
        val factorDeExpansion: Double get() = if (areaParcelaHa > 0) 1.0 / areaParcelaHa else 0.0
    }

    /**
     * Redondeo hacia arriba con tolerancia numérica.
     *
     * Sin la tolerancia, un valor que debería ser entero no lo es por el error de
     * coma flotante, y `ceil` devolvería una parcela de más sin que quien lee la
     * tabla entienda por qué.
     *
     * Se redondea al entero más cercano cuando la distancia es despreciable
     * (relativa a la magnitud), y se sube al siguiente en cualquier otro caso.
     */
    internal fun redondeoSeguro(v: Double): Int {
        // Returns 0 for NaN, infinities, zero and negatives (NaN fails `v > 0`). A positive value
        // within 1e-9 of zero also returns 0, through the nearest-integer branch. So callers can
        // still get n = 0 from a very small ratio and have to guard every division by n.
        if (!v.isFinite() || !(v > 0)) return 0
        val cercano = v.roundToLong().toDouble()
        // The tolerance scales with the value: 1e-9 below 1, and 1e-3 at one million. A quotient
        // meant to be exactly 3 that comes out a few units in the last place above 3 is kept at 3.
        // A real fraction such as 17.4 / 3 = 5.8 is still raised to 6.
        val tolerancia = TOLERANCIA * max(1.0, abs(v))
        return if (abs(v - cercano) <= tolerancia) cercano.toInt() else ceil(v).toInt()
    }

    // --- API esencial: el diseño -------------------------------------------------

    /**
     * Deriva el diseño desde la entrada elegida en [modo].
     *
     * @param areaHa el área del inventario, en hectáreas.
     */
    fun disenar(
        areaHa: Double,
        areaParcelaM2: Double,
        modo: Modo = Modo.HA_POR_PARCELA,
        valor: Double = HA_POR_PARCELA_INICIAL
    ): Diseno {
        // require throws IllegalArgumentException. NaN fails each `> 0` check, so it is rejected
        // as well.
        require(areaHa > 0) { "El area del inventario tiene que ser mayor que cero; llego $areaHa" }
        require(areaParcelaM2 > 0) { "El area de parcela tiene que ser mayor que cero; llego $areaParcelaM2" }
        require(valor > 0) { "El valor del diseño tiene que ser mayor que cero; llego $valor" }

        val apHa = areaParcelaM2 / 10_000.0

        // n continuo y densidad derivada según el modo de entrada.
        val haPorParcela: Double
        val nContinuo: Double
        val n: Int
        when (modo) {
            Modo.HA_POR_PARCELA -> {
                haPorParcela = valor
                // Example: 17.4 ha at 1 per 3 ha gives 5.8, and redondeoSeguro raises it to 6.
                nContinuo = areaHa / valor
                n = redondeoSeguro(nContinuo)
            }
            Modo.INTENSIDAD_PCT -> {
                // n = A*(valor/100) / Ap  ->  n = areaHa * valor / (100 * apHa)
                haPorParcela = apHa * 100.0 / valor
                nContinuo = areaHa / haPorParcela
                // n is computed in one expression from the inputs, not as areaHa / haPorParcela.
                // This avoids stacking a second division's rounding error before redondeoSeguro.
                // Example: 30 ha at 2 % with 500 m² plots gives 30 × 2 / (100 × 0.05) = 12 plots,
                // and haPorParcela = 2.5 ha.
                n = redondeoSeguro(areaHa * valor / (100.0 * apHa))
            }
            Modo.PARCELAS_POR_HA -> {
                haPorParcela = 1.0 / valor
                nContinuo = areaHa / haPorParcela
                // As with intensity, n comes from areaHa × valor directly instead of dividing by 1
                // / valor. Example: 30 ha at 0.5 plots/ha gives 15.
                n = redondeoSeguro(areaHa * valor)
            }
            Modo.NUMERO_DE_PARCELAS -> {
                // A fractional count is raised, so 4.2 becomes 5. nContinuo is set to that
                // integer, and haPorParcela becomes areaHa / n. In this mode the nominal and real
                // intensities therefore coincide.
                n = redondeoSeguro(valor)
                nContinuo = n.toDouble()
                // n can be 0 when valor is below the rounding tolerance. The area then stands as
                // the ratio so that density and separation stay finite.
                haPorParcela = if (n > 0) areaHa / n else areaHa
            }
        }

        val densidad = if (haPorParcela > 0) 1.0 / haPorParcela else 0.0
        val areaMuestreadaHa = n * apHa
        // Nominal intensity follows the requested ratio, while real intensity follows the rounded
        // n. Example: 17.4 ha, 1 plot per 3 ha, 500 m² gives nominal 0.05 / 3 × 100 = 1.667 % and
        // real 6 × 0.05 / 17.4 × 100 = 1.724 %.
        val intensidadNominal = (apHa / haPorParcela) * 100.0
        val intensidadReal = areaMuestreadaHa / areaHa * 100.0
        // With the same example this is 17.4 / 6 = 2.90 ha instead of the requested 3.00. It is 0
        // when no plot results.
        val haRealPorParcela = if (n > 0) areaHa / n else 0.0

        // separacionM is the side of a square of haPorParcela hectares, in metres. One plot per 3
        // ha gives √30 000 ≈ 173.2 m.
        return Diseno(
            modo = modo,
            areaHa = areaHa,
            areaParcelaM2 = areaParcelaM2,
            haPorParcela = haPorParcela,
            nContinuo = nContinuo,
            n = n,
            densidad = densidad,
            intensidadNominalPct = intensidadNominal,
            areaMuestreadaHa = areaMuestreadaHa,
            intensidadRealPct = intensidadReal,
            haRealPorParcela = haRealPorParcela,
            separacionM = sqrt(haPorParcela * 10_000.0),
            avisos = avisosDelDiseno(n, intensidadReal)
        )
    }

    private fun avisosDelDiseno(n: Int, intensidadRealPct: Double): List<String> {
        val a = mutableListOf<String>()
        // I2: en superficies pequeñas pocas parcelas dominan los grados de libertad.
        if (n == 1) {
            // I5: una sola parcela no permite estimar variabilidad.
            a += "La intensidad seleccionada produce una sola parcela. No es " +
                "posible estimar la variabilidad entre parcelas. Considera " +
                "aumentar la intensidad, hacer un censo o usar el método por " +
                "error objetivo si necesitas evaluar el error de muestreo."
        } else if (n < 5) {
            // This covers every n below 5 other than 1, so 0 also takes this message.
            a += "Con $n parcelas la precisión tendrá muy pocos grados de " +
                "libertad y el intervalo puede ser inestable."
        }
        // Una intensidad alta encarece el trabajo de campo.
        if (intensidadRealPct >= 10.0) {
            // The threshold is inclusive, so exactly 10 % real intensity already warns. It uses
            // the real intensity after rounding, not the nominal one.
            a += "La intensidad seleccionada implica medir una proporción " +
                "considerable del área. Revisa si el costo de campo es coherente " +
                "con el objetivo."
        }
        return a
    }

    // --- API de precisión ex post --------------------------------------------------

    /**
     * Precisión ESTADÍSTICA calculada ex post, una vez levantadas las parcelas.
     * Nada aquí afirma ni exige un CV: la variabilidad la muestra la propia base.
     */
    data class Precision(
        val n: Int,
        val media: Double,
        val desviacion: Double,
        val cvPct: Double,
        val errorEstandar: Double,
        val t: Double,
        val margen: Double,
        val errorRelativoPct: Double,
        val icInferior: Double,
        val icSuperior: Double,
        /**
         * Factor de corrección por población finita aplicado, o null si no se
         * declaró un N.
         */
        val correccionPoblacionFinita: Double?,
        /**
         * false con menos de dos parcelas: no hay variabilidad entre parcelas que
         * medir, y el intervalo de confianza no queda definido.
         */
        val estimable: Boolean,
        val avisos: List<String>
    )

    /**
     * Error estándar según el diseño de muestreo.
     *
     * Muestreo aleatorio simple SIN reemplazo, con corrección por población finita:
     *   s/√n × √((N − n)/(N − 1))
     *
     * La corrección tiende a 1 cuando n es una fracción despreciable de N y puede
     * expresarse como √(1 − fracción muestreada) en esa situación de referencia.
     *
     * [marcoFinitoN] es el número real de POSIBLES UNIDADES DE SELECCIÓN definido
     * en el diseño, no la cantidad de parcelas levantadas. En este modo su valor
     * por defecto es null: aplicar una FPC exige declarar antes qué población es, y
     * el programa no la conoce (ver la nota en la explicación).
     *
     * Con reemplazo -selección independiente de unidades- no se aplica.
     */
    fun precision(
        valores: List<Double>,
        confianza: Double = 0.95,
        marcoFinitoN: Int? = null
    ): Precision {
        /**
         * NaN and infinite values are discarded before counting, so n is the number of finite
         * values. A list with only non-finite values takes the n < 2 path.
         */
        val v = valores.filter { it.isFinite() }
        val n = v.size
        val avisos = mutableListOf<String>()

        // I5: una sola parcela no contiene variabilidad entre unidades.
        if (n < 2) {
            avisos += "Precisión estadística no estimable con una sola " +
                "parcela: no hay variabilidad entre unidades que medir."
            return Precision(
                n = n, media = v.firstOrNull() ?: 0.0, desviacion = 0.0,
                cvPct = 0.0, errorEstandar = 0.0, t = 0.0, margen = 0.0,
                errorRelativoPct = 0.0, icInferior = 0.0, icSuperior = 0.0,
                correccionPoblacionFinita = null,
                estimable = false,
                avisos = avisos
            )
        }

        val media = v.average()
        /**
         * Sample standard deviation with the n − 1 divisor.
         */
        val desviacion = sqrt(v.sumOf { (it - media) * (it - media) } / (n - 1))
        /**
         * A mean of exactly zero yields a CV of 0 instead of a division by zero. A tiny non-zero
         * mean still yields a very large CV.
         */
        val cvPct = if (abs(media) > 0) desviacion / abs(media) * 100.0 else 0.0

        var ee = desviacion / sqrt(n.toDouble())
        // La FPC solo existe para una población DISCRETA. N debe ser estrictamente
        // mayor que n: si es menor o igual, no hay muestreo posible.
        val fpc = if (marcoFinitoN != null) {
            // Throws IllegalArgumentException when the declared N is not larger than the
            // finite-value count. The factor is applied only when N is declared.
            require(marcoFinitoN > n) {
                "La corrección por población finita necesita N mayor que n; " +
                "llegaron N=$marcoFinitoN y n=$n"
            }
            // Example: N = 100 and n = 10 give √(90 / 99) ≈ 0.953, which shrinks the standard
            // error by about 5 %.
            sqrt((marcoFinitoN - n).toDouble() / (marcoFinitoN - 1))
        } else {
            null
        }
        if (fpc != null) ee *= fpc

        /**
         * t uses n − 1 degrees of freedom. At 95 % it is 3.182 with 4 values and 2.045 with 30.
         */
        val t = TStudent.valor(n - 1, confianza)
        val margen = t * ee
        val errorRelativo = if (abs(media) > 0) margen / abs(media) * 100.0 else 0.0

        if (n == 2) {
            avisos += "Con dos parcelas los grados de libertad son extremadamente " +
                "bajos: el intervalo es muy amplio y poco informativo."
        } else if (n < 5) {
            // I2: pocas parcelas dominan la estimación.
            avisos += "La estimación de variabilidad se basa en pocas unidades " +
                "de muestreo; el intervalo puede ser inestable."
        }
        /**
         * Because TOLERANCIA is absolute here, this warns only for means within 1e-9 of zero.
         * Larger means close to zero still get CV and error figures without this warning.
         */
        if (abs(media) < TOLERANCIA) {
            avisos += "El CV y el error relativo pueden ser inestables cuando la " +
                "media está cerca de cero. Revisa también el error en unidades absolutas."
        }

        avisos += interpretacionDelCv(cvPct)
        avisos += interpretacionDelError(errorRelativo)

        return Precision(
            n = n, media = media, desviacion = desviacion, cvPct = cvPct,
            errorEstandar = ee, t = t, margen = margen,
            errorRelativoPct = errorRelativo,
            icInferior = media - margen, icSuperior = media + margen,
            correccionPoblacionFinita = fpc, estimable = true, avisos = avisos
        )
    }

    /**
     * Interpretación ORIENTATIVA del CV, no una norma; el texto lo dice.
     */
    internal fun interpretacionDelCv(cvPct: Double): String = when {
        cvPct < 20 ->
            "Variabilidad relativamente baja para la variable evaluada (orientativo)."
        // The bounds split as: below 20 is low, 20 to 40 inclusive is intermediate, above 40 is
        // high.
        cvPct <= 40 ->
            "Variabilidad intermedia; conviene revisar homogeneidad y " +
            "estratificación (orientativo)."
        else ->
            "Variabilidad alta; la precisión puede requerir más parcelas o mejor " +
            "estratificación (orientativo)."
    }

    /** Interpretación ORIENTATIVA del error relativo obtenido. No es una norma. */
    internal fun interpretacionDelError(errorPct: Double): String = when {
        // Both bounds are inclusive: exactly 10 % is low and exactly 20 % is moderate.
        errorPct <= 10.0 ->
            "Error relativo bajo para el nivel de confianza seleccionado (orientativo)."
        errorPct <= 20.0 ->
            "Error relativo moderado (orientativo)."
        else ->
            "Error relativo alto; conviene interpretar las estimaciones con mayor cautela (orientativo)."
    }

    // --- Intensidades distintas por estrato ----------------------------------------

    /**
     * Intensidad por estrato: cada estrato puede tener su propia relación entre
     * parcelas y su propio tamaño de parcela.
     *
     * [areaHa] es el área de ese estrato.
     */
    data class EstratoDelDiseno(
        val nombre: String,
        val areaHa: Double,
        val haPorParcela: Double = HA_POR_PARCELA_INICIAL,
        val areaParcelaM2: Double = 500.0
    )

    /** Un diseño por estrato y el total. Cada estrato redondea por separado. */
    data class DisenoPorEstratos(
        val porEstrato: List<Pair<String, Diseno>>,
        val areaTotalHa: Double
    ) {
        /**
         * Summing already rounded strata can exceed rounding the total. Two strata of 4 ha at 1
         * per 3 ha give 2 + 2 = 4 plots, whereas 8 / 3 = 2.67 would round to 3.
         */
        val n: Int get() = porEstrato.sumOf { it.second.n }
        val areaMuestreadaHa: Double get() = porEstrato.sumOf { it.second.areaMuestreadaHa }
        val intensidadRealPct: Double
            get() = if (areaTotalHa > 0) areaMuestreadaHa / areaTotalHa * 100.0 else 0.0

        /** Peso REAL del estrato sobre el área total. */
        fun peso(nombre: String): Double {
            // Looks up the first stratum with that name, so with duplicate names only the first is
            // weighed. An unknown name gives weight 0.
            val d = porEstrato.firstOrNull { it.first == nombre }?.second ?: return 0.0
            return if (areaTotalHa > 0) d.areaHa / areaTotalHa else 0.0
        }
    }

    /**
     * Diseña cada estrato con su propia relación entre parcelas.
     *
     * Cada estrato se REDONDEA HACIA ARRIBA: media parcela no se levanta. El total
     * es, por tanto, al menos la suma teórica y puede ser mayor; devolver el total
     * teórico sin redondear sería devolver parcelas que no existen.
     */
    fun porEstratos(estratos: List<EstratoDelDiseno>): DisenoPorEstratos {
        // Strata with a non-positive area, ratio or plot size are dropped here. disenar's require
        // checks therefore never throw for them, and they do not count toward areaTotalHa.
        val porEstrato = estratos
            .filter { it.areaHa > 0 && it.haPorParcela > 0 && it.areaParcelaM2 > 0 }
            .map {
                it.nombre to disenar(
                    areaHa = it.areaHa,
                    areaParcelaM2 = it.areaParcelaM2,
                    modo = Modo.HA_POR_PARCELA,
                    valor = it.haPorParcela
                )
            }
        // The total area is the sum of the kept strata only, so each weight reflects real stratum
        // areas and never n × plot size.
        return DisenoPorEstratos(porEstrato, areaTotalHa = porEstrato.sumOf { it.second.areaHa })
    }

    /**
     * PRECISIÓN ESTRATIFICADA con pesos REALES: media ponderada,
     * Σ (A_h/A) × media_h y varianza Σ (A_h/A)² × s_h²/n_h.
     *
     * No se usa un peso por parcela. Un estrato con muchas parcelas no es un estrato
     * más grande: si la densidad se subió por la variabilidad, ahora pesaría doble
     * por culpa del propio diseño.
     *
     * El área del inventario es la suma de las áreas REALES, nunca n × área de
     * parcela.
     */
    fun precisionEstratificada(
        porEstrato: List<Triple<String, Double, List<Double>>>,
        confianza: Double = 0.95
    ): Precision {
        // Each triple is (name, area in ha, plot values). Strata with no area or no values are
        // dropped before the weights are computed, so the remaining weights still sum to 1.
        val utiles = porEstrato.filter { it.second > 0 && it.third.isNotEmpty() }
        val areaTotal = utiles.sumOf { it.second }
        val nTotal = utiles.sumOf { it.third.size }
        // With fewer than two values overall, the strata are pooled without weights and passed to
        // precision. That returns estimable = false.
        if (utiles.isEmpty() || areaTotal <= 0 || nTotal < 2) {
            return precision(utiles.flatMap { it.third }, confianza)
        }

        var media = 0.0
        var varianza = 0.0
        var estratosConVarianza = 0
        utiles.forEach { (_, area, valores) ->
            val peso = area / areaTotal
            val m = valores.average()
            media += peso * m
            // A stratum with a single value still moves the weighted mean, but it adds no variance
            // because its s² cannot be estimated.
            if (valores.size >= 2) {
                val s2 = valores.sumOf { (it - m) * (it - m) } / (valores.size - 1)
                // Each stratum adds W² × s² / n. Example: weight 0.6, s² = 100 and 5 plots
                // contribute 0.36 × 100 / 5 = 7.2.
                varianza += peso * peso * s2 / valores.size
                estratosConVarianza++
            }
        }

        if (estratosConVarianza == 0) {
            return Precision(
                n = nTotal, media = media, desviacion = 0.0,
                cvPct = 0.0, errorEstandar = 0.0, t = 0.0, margen = 0.0,
                errorRelativoPct = 0.0, icInferior = 0.0, icSuperior = 0.0,
                correccionPoblacionFinita = null,
                estimable = false,
                avisos = listOf(
                    "Precisión estadística no estimable: ningún estrato tiene " +
                    "dos o más parcelas para medir la variabilidad."
                )
            )
        }

        val ee = sqrt(varianza)
        // Degrees of freedom are total plots minus number of strata, never below 1. Three strata
        // with 12 plots give 9.
        val gl = max(1, nTotal - utiles.size)
        val t = TStudent.valor(gl, confianza)
        val margen = t * ee
        // The CV uses an equivalent deviation ee × √nTotal, the same value reported as desviacion.
        // It is not the pooled plot-to-plot deviation.
        val cv = if (abs(media) > 0) sqrt(varianza * nTotal) / abs(media) * 100.0 else 0.0
        val errorRel = if (abs(media) > 0) margen / abs(media) * 100.0 else 0.0

        val avisos = mutableListOf<String>()
        if (nTotal < 5) {
            avisos += "La estimación de variabilidad se basa en pocas unidades " +
                "de muestreo; el intervalo puede ser inestable."
        }
        avisos += interpretacionDelError(errorRel)

        return Precision(
            n = nTotal, media = media,
            desviacion = ee * sqrt(nTotal.toDouble()),
            cvPct = cv, errorEstandar = ee, t = t, margen = margen,
            errorRelativoPct = errorRel,
            icInferior = media - margen, icSuperior = media + margen,
            correccionPoblacionFinita = null,
            estimable = true, avisos = avisos
        )
    }

    // --- Presentación --------------------------------------------------------------

    /**
     * Resumen técnico completo del diseño como pares dato-valor, listo para
     * mostrar. Solo muestra cifras que [Diseno] ya calculó.
     */
    fun bloqueDelDiseno(d: Diseno): List<Pair<String, String>> = listOf(
        "Método" to "Muestreo por intensidad fija",
        "Área efectiva de inventario" to "%.2f ha".format(d.areaHa),
        "Relación seleccionada" to "1 parcela cada %.2f ha".format(d.haPorParcela),
        "Densidad de parcelas" to "%.4f parcelas/ha".format(d.densidad),
        "Tamaño de parcela" to
            "%.0f m² (%.4f ha)".format(d.areaParcelaM2, d.areaParcelaHa),
        "Parcelas por la relación (n*)" to "%.4f".format(d.nContinuo),
        "Parcelas a instalar (n)" to d.n.toString(),
        "Superficie efectiva por parcela" to "%.4f ha".format(d.haRealPorParcela),
        "Intensidad nominal" to "%.4f %%".format(d.intensidadNominalPct),
        "Intensidad real" to "%.4f %%".format(d.intensidadRealPct),
        "Área total muestreada" to "%.4f ha".format(d.areaMuestreadaHa),
        "Separación teórica (cuadrícula cuadrada)" to
            "%.1f m".format(d.separacionM)
    )

    /** Texto plano de la explicación. */
    fun explicacionEnTexto(): String = EXPLICACION.joinToString("\n\n") {
        "${it.titulo}\n${it.cuerpo}"
    }
}
