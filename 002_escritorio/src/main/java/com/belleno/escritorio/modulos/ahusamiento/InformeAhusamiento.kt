package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.ui.Grafico
import com.belleno.escritorio.ui.Resultados
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.AhusamientoDeEjemplo
import com.talbetec.calc.PROCEDIMIENTO_ECUACION
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pinta en [Resultados] el informe de un estudio de ahusamiento: la ecuacion de
 * volumen, la curva del fuste, el perfil aplicado y el procedimiento de calculo
 * de [PROCEDIMIENTO_ECUACION].
 *
 * Lee del resultado que publica [InventariosAhusamiento].
 */
object InformeAhusamiento {

    fun pintar(lienzo: Resultados, estudio: EstudioAhusamiento, res: InventariosAhusamiento.Resultado) {
        val d = estudio.datos

        // The canvas is cleared first so that repainting a study replaces the previous report
        // instead of appending to it.
        lienzo.limpiar()
        lienzo.seccion(
            titulo = "Ahusamiento · ${EtiquetasAhusamiento.nombre(estudio)}",
            descripcion = listOfNotNull(
                estudio.nota.takeIf { it.isNotBlank() },
                if (d.conCorteza) "con corteza" else "sin corteza",
                "${estudio.arboles.size} arboles apeados"
            ).joinToString(" · ")
        )

        if (AhusamientoDeEjemplo.hayEjemplo(estudio.arboles)) {
            // The count is taken by the "EJ-" prefix, which is the prefix the warning text names
            // to the user.
            val n = estudio.arboles.count { it.id.startsWith("EJ-") }
            lienzo.aviso(
                "Este estudio incluye $n arboles de DEMOSTRACION, con el prefijo " +
                    "EJ-. No fueron medidos en campo y los numeros de abajo " +
                    "estan contaminados por ellos. Quitalos antes de entregar nada.",
                Resultados.Nivel.ERROR
            )
        }

        // This call order is the order of the sections in the report. The equation and curve
        // sections explain their own absence, while the applied profile section silently drops out
        // without a curve.
        pintarEcuacion(lienzo, estudio, res)
        pintarCurva(lienzo, estudio, res)
        pintarSurtidos(lienzo, estudio, res)
        pintarProcedimiento(lienzo)

        // This is called last so that it acts once all sections have been added.
        lienzo.alPrincipio()
    }

    // ── Lo que sirve para cubicar el rodal ────────────────────────────────────

    private fun pintarEcuacion(
        lienzo: Resultados, estudio: EstudioAhusamiento, res: InventariosAhusamiento.Resultado
    ) {
        lienzo.seccion(
            "Ecuacion de volumen",
            "Lo que entrega el modulo: una expresion con D y H para cubicar el rodal entero."
        )

        val mejor = res.mejorEcuacion
        if (mejor == null) {
            val falta = InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)
            lienzo.aviso(
                "Todavia no hay ecuacion: faltan $falta arboles con volumen medido. El minimo son " +
                    "20, y no es un capricho: la forma se " +
                    "elige por su error prediciendo arboles que el ajuste no vio, y con menos arboles " +
                    "no queda con que validar.",
                Resultados.Nivel.AVISO
            )
            // With no best equation, the validity range, the table of all forms and the per-class
            // bias are all skipped, not only the formula.
            return
        }

        // La formula que va al papel es la que se aplica en el inventario, con el
        // d6 ya sustituido si el modelo lo usa.
        lienzo.formula(
            titulo = mejor.forma.etiqueta,
            expresion = mejor.expresionAplicable,
            explicacion = "Con D en centimetros y H en metros; el volumen sale en metros cubicos. Es la " +
                "expresion que se pega en el inventario: solo usa el diametro y la altura, que es lo " +
                "unico que se mide en un censo.",
            fuente = "Forma teorica: ${mejor.forma.expresion}"
        )

        // Si la ecuación se ajustó con d6, se declara la sustitución y el modelo
        // de d6 -que es el paso extra que el error de abajo ya incorpora-.
        if (mejor.modeloD6 != null) {
            lienzo.formula(
                titulo = "La misma ecuacion, si se midiera el diametro a 6 m",
                expresion = mejor.expresionFinal,
                explicacion = "Esta es la ecuacion tal y como se ajusto, con d6 como tercera variable. En el " +
                    "inventario por censo el fuste no se mide a 6 m, asi que d6 se sustituyo por su " +
                    "prediccion a partir del DAP y la altura -${mejor.modeloD6}-, ajustada con estos " +
                    "mismos arboles. El error que se declara arriba YA incluye ese paso."
            )
        }

        lienzo.indicadores(
            // Si la ecuacion depende de d6, este error ya incluye el de estimar
            // el diametro a 6 metros; si no es finito se usa el del ajuste directo.
            "Error prediciendo" to "%.5f m3".format(mejor.rmseAplicable.takeIf { it.isFinite() } ?: mejor.rmse),
            "Error medio absoluto" to "%.5f m3".format(mejor.mae),
            "Sesgo" to "%+.2f %%".format(mejor.sesgoPct),
            "R2" to "%.4f".format(mejor.r2)
        )
        lienzo.nota(
            "El error es de VALIDACION dejando uno fuera: se quita un arbol, se ajusta con los demas y " +
                "se predice el que falta. Es el criterio con el que se eligio la forma, porque el ajuste " +
                "sobre los propios datos siempre mejora al anadir parametros y elegir por ahi seria " +
                "elegir la formula mas complicada."
        )
        mejor.nota?.let { lienzo.aviso(it, Resultados.Nivel.AVISO) }
        // This note appears only when the chosen form was fitted on log volume and a correction
        // factor was recorded.
        mejor.factorLogAplicado?.let {
            lienzo.nota(
                ("La forma se ajusto sobre el logaritmo del volumen, asi que al deshacerlo se aplico el " +
                    "factor de correccion %.5f. Sin el, la media de los logaritmos subestima el volumen de " +
                    "forma sistematica.").format(it)
            )
        }

        // Hasta donde sirve: fuera del rango de DAP y altura medidos la ecuacion
        // extrapola.
        val dapMin = estudio.arboles.minOfOrNull { it.dapCm }
        val dapMax = estudio.arboles.maxOfOrNull { it.dapCm }
        val altMin = estudio.arboles.minOfOrNull { it.alturaTotalM }
        val altMax = estudio.arboles.maxOfOrNull { it.alturaTotalM }
        // All four extremes are null only when there are no trees. In that case no validity range
        // is shown.
        if (dapMin != null && dapMax != null && altMin != null && altMax != null) {
            lienzo.aviso(
                "Dominio de validez: DAP de %.1f a %.1f cm, altura de %.1f a %.1f m. Fuera de ese rango la ecuacion "
                    .format(dapMin, dapMax, altMin, altMax) +
                    "extrapola, y una ecuacion de volumen extrapolada puede equivocarse mucho sin dar ninguna senal.",
                Resultados.Nivel.AVISO
            )
        }

        lienzo.tabla(
            columnas = listOf(
                "Forma probada", "Expresion teorica",
                "Error (m3)", "MAE (m3)", "Sesgo (%)", "R2", "Arboles"
            ),
            filas = res.ecuaciones.map { f ->
                listOf(f.forma.etiqueta, f.forma.expresion, f.rmse, f.mae, f.sesgoPct, f.r2, f.n)
            },
            decimales = mapOf(2 to 5, 3 to 5, 4 to 2, 5 to 4)
        )
        lienzo.nota(
            "Todas las formas se probaron; no se descarto ninguna de entrada. Cual describe mejor a " +
                "una especie es una pregunta empirica."
        )

        // El error global esconde donde falla: se enseña el sesgo medio por clase
        // diametrica, y como el volumen del rodal lo ponen los arboles grandes,
        // esas clases mandan.
        val sesgoPorClase = mejor.sesgoPorClase
        if (sesgoPorClase.isNotEmpty()) {
            val grafico = Grafico(
                "Donde falla la ecuacion por clase diametrica",
                "Clase diametrica (cm)",
                "Sesgo medio (m3)"
            )
                .serie(
                    Grafico.Serie(
                        nombre = "",
                        puntos = sesgoPorClase.map { (minimo, _, valor) -> (minimo + 5).toDouble() to valor },
                        color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS
                    )
                )
                .referencia(0.0, "sin sesgo", Grafico.BUENO)
            // Zero is forced into the Y range so the "sin sesgo" reference stays visible when
            // every class is biased the same way.
            lienzo.grafico(grafico.incluirEnY(0.0), alto = 250)

            lienzo.tabla(
                columnas = listOf("Clase diametrica (cm)", "Arboles", "Sesgo medio (m3)"),
                filas = sesgoPorClase.map { (minimo, n, sesgo) -> listOf("$minimo-${minimo + 10}", n, sesgo) },
                decimales = mapOf(2 to 5)
            )
            lienzo.nota(
                "Un error global pequeno puede esconder que la ecuacion se queda corta en los arboles " +
                    "grandes y larga en los pequenos. Como el volumen del rodal lo ponen los grandes, " +
                    "esa es la fila que hay que mirar."
            )
        }
    }

    // ── Cómo se le dio forma al fuste ─────────────────────────────────────────

    private fun pintarCurva(
        lienzo: Resultados, estudio: EstudioAhusamiento, res: InventariosAhusamiento.Resultado
    ) {
        lienzo.seccion(
            "Curva del fuste",
            "El paso intermedio: como se estrecha el fuste a lo largo de su altura."
        )

        val c = res.curva
        if (c == null) {
            lienzo.aviso(
                "No hay curva: faltan ${estudio.datos.faltanSecciones()} rodajas " +
                    "${if (estudio.datos.conCorteza) "con" else "sin"} corteza.",
                Resultados.Nivel.AVISO
            )
            return
        }

        lienzo.formula(
            titulo = "Polinomio segmentado",
            expresion = "(d/D)² = b1(x−1) + b2(x²−1) + b3(a1−x)²·[x≤a1] + b4(a2−x)²·[x≤a2],  " +
                "con x = h/H",
            explicacion = "Los dos puntos de union, a1 y a2, no se eligen por el ajuste sobre los propios " +
                "datos sino por el error prediciendo arboles enteros que el ajuste no vio. Se deja " +
                "fuera el ARBOL completo y no la rodaja suelta: las diez rodajas de un mismo fuste " +
                "no son diez observaciones independientes.",
            fuente = "Max y Burkhart (1976)"
        )

        lienzo.tabla(
            columnas = listOf("Coeficiente", "Valor"),
            filas = listOf(
                listOf("b1", c.b1),
                listOf("b2", c.b2),
                listOf("b3", c.b3),
                listOf("b4", c.b4),
                listOf("a1 (union superior)", c.a1),
                listOf("a2 (union inferior)", c.a2)
            ),
            decimales = mapOf(1 to 8)
        )

        // El perfil que sale de los arboles apeados contra el modelo ajustado: un
        // ojo entrenado ve de golpe a que altura relativa la curva se separa de la
        // forma real del fuste.
        val puntosMedidos = estudio.arboles.flatMap { arbol ->
            if (arbol.dapCm <= 0.0 || arbol.alturaTotalM <= 1.3) return@flatMap emptyList<Pair<Double, Double>>()
            // Only slices with the study's own bark condition and a positive diameter are plotted.
            // Trees without a positive DAP or taller than 1.3 m are skipped earlier, so neither
            // ratio divides by zero.
            arbol.secciones
                .filter { it.conCorteza == estudio.datos.conCorteza && it.diametroCm > 0.0 }
                .map { (it.alturaM / arbol.alturaTotalM) to (it.diametroCm / arbol.dapCm) }
        }
        // There are 101 points, from x = 0 to x = 1 inclusive in steps of 0.01.
        val curvaModelo = (0..100).map { i ->
            val x = i / 100.0
            // (d/D)² from the polynomial can dip below zero near the tip. It is floored at zero so
            // sqrt gives 0 instead of NaN.
            x to sqrt(c.fraccionCuadratica(x).coerceAtLeast(0.0))
        }

        lienzo.grafico(
            Grafico("El perfil ajustado sobre las rodajas medidas", "Altura relativa  h/H", "Diametro relativo  d/D")
                .serie(
                    Grafico.Serie(
                        nombre = "Rodajas medidas",
                        puntos = puntosMedidos, color = Grafico.MEDIDO,
                        forma = Grafico.Forma.PUNTOS, grosor = 2.6f
                    )
                )
                .serie(
                    Grafico.Serie(
                        nombre = "Curva ajustada", puntos = curvaModelo,
                        color = Grafico.AJUSTADO, forma = Grafico.Forma.LINEA, grosor = 2.4f
                    )
                ),
            alto = 320
        )
        lienzo.nota(
            "Cada punto es una rodaja de verdad; la linea es el modelo. Donde los puntos se separan " +
                "de la linea es donde la curva no describe a estos arboles, y por la derecha del grafico " +
                "-la punta- es donde eso cuesta volumen comercial."
        )

        lienzo.indicadores(
            // El primero manda: es el unico que dice que tan bien va a predecir la
            // curva en otros arboles del mismo rodal. El segundo se ajusto con esos
            // mismos arboles y siempre sale mejor; se ensena para poder contrastar
            // los dos, no para publicarlo.
            "Error prediciendo" to (c.rmseValidacionCm.takeIf { it.isFinite() }?.let { "%.3f cm".format(it) } ?: "sin validar"),
            "Error en la muestra" to "%.3f cm".format(c.rmseDiametroCm),
            "Sesgo" to (c.sesgoDiametroCm.takeIf { it.isFinite() }?.let { "%+.3f cm".format(it) } ?: "-"),
            "Arboles / rodajas" to "${c.nArboles} / ${c.nSecciones}"
        )
        lienzo.nota(
            "El primero es el unico que dice lo que va a pasar en el monte. El segundo siempre sale " +
                "mejor porque esos arboles ayudaron a elegir los coeficientes; se ensena para poder " +
                "comparar los dos, no para publicarlo."
        )

        // La curva no esta obligada a pasar por el DAP; si a 1,30 m se desvia mas
        // de medio centimetro, el volumen comercial hereda ese desfase.
        c.desviacionEnDapCm.takeIf { it.isFinite() && abs(it) > 0.5 }?.let { desfase ->
            lienzo.aviso(
                "A 1,30 m la curva predice %+.2f cm respecto del DAP medido con forcipula. El modelo no obliga a pasar por el DAP: es una propiedad suya, no un fallo, pero todo el volumen comercial hereda ese desfase.".format(desfase),
                Resultados.Nivel.AVISO
            )
        }

        if (!c.perfilMonotono) {
            lienzo.aviso(
                "El perfil ajustado NO se estrecha en todo el fuste: en algun tramo la curva engorda " +
                    "hacia arriba, cosa que un fuste no hace. Suele indicar rodajas mal anotadas o pocos " +
                    "arboles para la forma.",
                Resultados.Nivel.ERROR
            )
        }
        c.avisos.forEach { lienzo.aviso(it, Resultados.Nivel.AVISO) }

        // Donde se equivoca a lo largo del fuste. Un error global pequeño puede
        // esconder que la curva se queda corta en la punta y larga en la base, que
        // es justo el caso en que el volumen comercial sale mal con todo el ajuste
        // "muy bueno". Aquí se ve en que tramo falla.
        if (c.sesgoPorTramo.isNotEmpty()) {
            val grafico = Grafico(
                "Donde falla la curva a lo largo del fuste",
                "Altura relativa  h/H",
                "Sesgo (cm)"
            )
                .serie(
                    Grafico.Serie(
                        nombre = "",
                        puntos = c.sesgoPorTramo.map { ((it.desdeRelativa + it.hastaRelativa) / 2) to it.sesgoCm },
                        color = Grafico.AJUSTADO, forma = Grafico.Forma.BARRAS
                    )
                )
                .referencia(0.0, "sin sesgo", Grafico.BUENO)
            // Zero is kept on the axis for the same reason as in the per-class chart.
            lienzo.grafico(grafico.incluirEnY(0.0), alto = 250)

            lienzo.tabla(
                columnas = listOf("Desde (h/H)", "Hasta (h/H)", "Rodajas", "Sesgo (cm)", "Error (cm)"),
                filas = c.sesgoPorTramo.map { t ->
                    listOf(t.desdeRelativa, t.hastaRelativa, t.nSecciones, t.sesgoCm, t.rmseCm)
                },
                decimales = mapOf(0 to 2, 1 to 2, 3 to 3, 4 to 3)
            )
            lienzo.nota(
                "Un error global de dos centimetros puede ser un ajuste bueno repartido, o uno que " +
                    "clava la base y se equivoca en toda la punta. La segunda situacion arruina el " +
                    "volumen comercial y el numero global no la distingue."
            )
        }
    }

    // ── Lo que se le saca a un arbol ──────────────────────────────────────────

    private fun pintarSurtidos(
        lienzo: Resultados, estudio: EstudioAhusamiento, res: InventariosAhusamiento.Resultado
    ) {
        // Without a curve or without trees, this section is left out entirely, with no warning.
        // The curve section already explains the missing curve.
        val c = res.curva ?: return
        val d = estudio.datos
        val dapMinimo = estudio.arboles.minOfOrNull { it.dapCm } ?: return
        val dapMaximo = estudio.arboles.maxOfOrNull { it.dapCm } ?: return

        // La altura de cada DAP sale de una recta ajustada a los propios arboles
        // apeados; se calcula una sola vez y se usa en todas las filas.
        val alturaPorDap = rectaDeAlturas(estudio)

        lienzo.seccion(
            "Perfil aplicado",
            "Que sale de un arbol de cada tamano con trozas de ${"%.2f".format(d.largoTrozaM)} m " +
                "y punta minima de ${"%.1f".format(d.diametroMinimoCm)} cm."
        )

        // La tabla cubre el rango de diametros que SI se apeo, no una lista
        // arbitraria: una ecuacion de volumen es un ajuste, y pedirle volumenes a
        // diametros donde no se midio nada es extrapolar a ciegas. Si los arboles
        // de este estudio estan entre 30 y 60, la tabla empieza en 30.
        val pasos = if (dapMaximo - dapMinimo < 0.5) {
            listOf(dapMinimo)
        } else {
            (0..9).map { dapMinimo + it * (dapMaximo - dapMinimo) / 9.0 }
        }
        lienzo.tabla(
            columnas = listOf(
                "DAP (cm)", "Altura (m)", "Altura comercial (m)",
                "Volumen del fuste (m3)", "Hasta la punta (m3)",
                "Aprovechamiento (%)", "Trozas"
            ),
            filas = pasos.map { dap ->
                val h = alturaPorDap(dap)
                // Both volumes start at the stump height from the study data. The second one stops
                // where the stem reaches the minimum top diameter.
                val total = c.volumenTotalM3(dap, h, d.alturaToconM)
                val util = c.volumenHastaLimiteM3(dap, h, d.diametroMinimoCm, d.alturaToconM)
                listOf(
                    dap, h, c.alturaComercialM(dap, h, d.diametroMinimoCm), total, util,
                    if (total > 0.0) util / total * 100.0 else null,
                    c.surtidos(dap, h, d.largoTrozaM, d.diametroMinimoCm, d.alturaToconM).size
                )
            },
            decimales = mapOf(0 to 1, 1 to 2, 2 to 2, 3 to 5, 4 to 5, 5 to 1)
        )
        lienzo.nota(
            "El rango de diametros sale de los arboles de este estudio, no de una lista fija: una " +
                "tabla que empezara en 15 cm cuando se apearon arboles de 30 a 60 estaria " +
                "extrapolando en la mitad de sus renglones. La altura de cada renglon sale de una " +
                "recta ajustada a los propios arboles apeados."
        )
    }

    /**
     * Recta dap → altura ajustada a los arboles del estudio (los que se apearon),
     * por minimos cuadrados. Sin arboles validos la recta vale cero.
     */
    private fun rectaDeAlturas(estudio: EstudioAhusamiento): (Double) -> Double {
        val pares = estudio.arboles
            .filter { it.dapCm > 0.0 && it.alturaTotalM > 1.3 }
        // With no tree having DAP above zero and height above 1.3 m, every row gets height zero.
        if (pares.isEmpty()) return { 0.0 }

        val mediaAltura = pares.map { it.alturaTotalM }.average()
        // Exactly one valid tree returns its height for every DAP.
        if (pares.size < 2) return { mediaAltura }   // con un solo punto, una recta no existe

        val mediaDap = pares.map { it.dapCm }.average()
        val sxx = pares.sumOf { (it.dapCm - mediaDap) * (it.dapCm - mediaDap) }
        if (sxx <= 0.0) return { mediaAltura }       // todos al mismo DAP: no hay pendiente

        // This is the least-squares slope Sxy/Sxx, and the intercept below makes the line pass
        // through both means. For example, trees (30 cm, 20 m) and (50 cm, 28 m) give means 40 and
        // 24, Sxx 200 and Sxy 80. That makes the slope 0.4 and the intercept 8, so 40 cm maps to
        // 24 m.
        val pendiente = pares.sumOf { (it.dapCm - mediaDap) * (it.alturaTotalM - mediaAltura) } / sxx
        val ordenada = mediaAltura - pendiente * mediaDap

        // The line is clamped to at least 1.4 m because, with a steep slope or a negative
        // intercept, small diameters can give heights at or below 1.3 m. That would put breast
        // height at or above the tip, and such trees are excluded by the filter above.
        return { dap -> (ordenada + pendiente * dap).coerceAtLeast(1.4) }
    }

    // ── Todo lo que se hizo, con las formulas ─────────────────────────────────

    private fun pintarProcedimiento(lienzo: Resultados) {
        lienzo.seccion("Como se calculo, paso a paso", "Todo lo que se hizo con las mediciones, con las formulas.")
        PROCEDIMIENTO_ECUACION.forEach { paso ->
            lienzo.formula(paso.titulo, paso.formulas.joinToString(System.lineSeparator()), paso.texto)
        }
    }
}
