/*
 * Keeps the carbon module's settings as text preferences under keys that start with "carbono." and
 * turns them into calculation parameters. leer falls back to the defaults in Valores for any
 * missing or rejected value, and guardar writes to the same keys that leer reads back. calcular
 * fits the chosen own equation to trees that have both a diameter and a height, and puts that
 * equation into the parameters from parametros. It also lets a saved project area override the
 * sample's own area. It then runs the evaluation and gathers the warnings, the method comparison,
 * the sampling plan and the fit into one Calculo.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.proyecto.DensidadesDeMadera
import com.belleno.escritorio.proyecto.Preferencias
import com.talbetec.calc.AlometriaLocal
import com.talbetec.data.Aviso
import com.talbetec.data.CarbonoEvaluacion
import com.talbetec.data.Gravedad
import java.util.Locale

/** Conjunto de ajustes del módulo de carbono, leído de las preferencias. */
object AjustesDeCarbono {

    /**
     * The defaults here also serve as the fallbacks in leer, so changing one changes both the
     * first-run value and the recovery value for bad input.
     */
    data class Valores(
        val metodoBiomasa: CarbonoEvaluacion.MetodoBiomasa = CarbonoEvaluacion.MetodoBiomasa.MIXTO,
        val metodoRaices: CarbonoEvaluacion.MetodoRaices = CarbonoEvaluacion.MetodoRaices.NINGUNO,
        val densidadConifera: Double = 0.45,
        val densidadLatifoliada: Double = 0.60,
        val factorDeExpansion: Double = 1.30,
        val fraccionDeCarbono: Double = 0.47,
        val razonRaizVastago: Double? = null,
        val incertidumbres: CarbonoEvaluacion.Incertidumbres = CarbonoEvaluacion.Incertidumbres(),
    )

    /** Lee todos los ajustes con un valor por defecto razonable para cada uno. */
    fun leer(): Valores {
        /**
         * Every field that is missing or rejected below takes the matching field of d.
         */
        val d = Valores()
        val inc = d.incertidumbres
        /**
         * Method names must match an enum name exactly, so an unknown name gives the default. The
         * root-to-shoot ratio has no default: unparsable or non-positive text gives null. A
         * confianza outside 0.5..0.999 is dropped, so 0.95 is kept and 1.0 is not. Iteraciones is
         * parsed as a Double, truncated and then clamped: 1500.7 becomes 1500, 50 becomes 200 and
         * 100000 becomes 20000.
         */
        return Valores(
            metodoBiomasa = Preferencias.texto("carbono.metodo.biomasa")
                ?.let { n -> CarbonoEvaluacion.MetodoBiomasa.values().firstOrNull { it.name == n } } ?: d.metodoBiomasa,
            metodoRaices = Preferencias.texto("carbono.metodo.raices")
                ?.let { n -> CarbonoEvaluacion.MetodoRaices.values().firstOrNull { it.name == n } } ?: d.metodoRaices,
            densidadConifera = leerNumero("densidad.conifera", d.densidadConifera),
            densidadLatifoliada = leerNumero("densidad.latifoliada", d.densidadLatifoliada),
            factorDeExpansion = leerNumero("expansion", d.factorDeExpansion),
            fraccionDeCarbono = leerNumero("fraccion", d.fraccionDeCarbono),
            razonRaizVastago = Preferencias.texto("carbono.raiz.vastago")
                ?.toDoubleOrNull()?.takeIf { it > 0.0 },
            incertidumbres = inc.copy(
                densidadGrupoPct = leerNumero("inc.densidad.grupo", inc.densidadGrupoPct),
                densidadPropiaPct = leerNumero("inc.densidad.propia", inc.densidadPropiaPct),
                factorExpansionPct = leerNumero("inc.expansion", inc.factorExpansionPct),
                fraccionCarbonoPct = leerNumero("inc.fraccion", inc.fraccionCarbonoPct),
                raicesPct = leerNumero("inc.raices", inc.raicesPct),
                confianza = leerNumero("inc.confianza", inc.confianza).let { if (it in 0.5..0.999) it else inc.confianza },
                iteraciones = leerNumero("inc.iteraciones", inc.iteraciones.toDouble())
                    .toInt().coerceIn(200, 20000),
            ),
        )
    }

    /**
     * Nothing is validated on save. A negative density is written as is, and the next leer
     * replaces it with the default.
     */
    fun guardar(v: Valores) {
        Preferencias.guardarTexto("carbono.metodo.biomasa", v.metodoBiomasa.name)
        Preferencias.guardarTexto("carbono.metodo.raices", v.metodoRaices.name)
        guardarValor("densidad.conifera", v.densidadConifera)
        guardarValor("densidad.latifoliada", v.densidadLatifoliada)
        guardarValor("expansion", v.factorDeExpansion)
        guardarValor("fraccion", v.fraccionDeCarbono)
        // A null ratio is written without a number, so leer returns null for it.
        Preferencias.guardarTexto("carbono.raiz.vastago", v.razonRaizVastago?.toString().orEmpty())
        v.incertidumbres.let { i ->
            guardarValor("inc.densidad.grupo", i.densidadGrupoPct)
            guardarValor("inc.densidad.propia", i.densidadPropiaPct)
            guardarValor("inc.expansion", i.factorExpansionPct)
            guardarValor("inc.fraccion", i.fraccionCarbonoPct)
            guardarValor("inc.raices", i.raicesPct)
            guardarValor("inc.confianza", i.confianza)
            // The count is stored as Double text such as "1500.0", which is why leer parses it as
            // a number before calling toInt.
            guardarValor("inc.iteraciones", i.iteraciones.toDouble())
        }
    }

    /** Superficie del proyecto guardada a mano para la clave, si es positiva. */
    fun superficieDelProyecto(clave: String): Double? =
        Preferencias.texto("carbono.superficie.$clave")?.toDoubleOrNull()?.takeIf { it > 0.0 }

    /**
     * A null area clears the entry. Because superficieDelProyecto accepts only values above zero,
     * saving 0 or a negative area also reads back as null.
     */
    fun guardarSuperficieDelProyecto(clave: String, ha: Double?) {
        Preferencias.guardarTexto("carbono.superficie.$clave", ha?.toString().orEmpty())
    }

    /** Arma los parámetros del cálculo a partir de los ajustes y el catálogo de densidades. */
    fun parametros(v: Valores): CarbonoEvaluacion.Parametros {
        // The catalogue is read once, so both maps below share the same species keys.
        val tablaDensidad = DensidadesDeMadera.todas()
        return CarbonoEvaluacion.Parametros(
            metodoBiomasa = v.metodoBiomasa,
            metodoRaices = v.metodoRaices,
            densidadConifera = v.densidadConifera,
            densidadLatifoliada = v.densidadLatifoliada,
            densidadPorEspecie = tablaDensidad.mapValues { it.value.tM3 },
            fuenteDensidad = tablaDensidad.mapValues { it.value.fuente },
            factorDeExpansion = v.factorDeExpansion,
            fraccionDeCarbono = v.fraccionDeCarbono,
            razonRaizVastago = v.razonRaizVastago,
            incertidumbres = v.incertidumbres,
        )
    }

    /** Resultado completo del cálculo de carbono de una muestra. */
    data class Calculo(
        val muestra: CarbonoDelInventario.Muestra,
        val clave: String?,
        val valores: Valores,
        val evaluacion: CarbonoEvaluacion.Evaluacion,
        val avisos: List<Aviso>,
        val alternativas: List<CarbonoEvaluacion.Alternativa>,
        val plan: CarbonoEvaluacion.PlanDeMuestreo?,
        val propia: EcuacionesPropias.Detalle?,
    )

    /** Corre la evaluación completa de la muestra: avisos, métodos
     *  alternativos, plan de muestreo y, si hay una elegida, la ecuación propia. */
    fun calcular(
        muestra: CarbonoDelInventario.Muestra,
        clave: String?,
        valores: Valores = leer(),
        superficieProyectoHa: Double? = clave?.let { superficieDelProyecto(it) },
        eleccion: EcuacionesPropias.Eleccion = EcuacionesPropias.leer(),
    ): Calculo {
        // Only trees with both dapCm and alturaM reach the fit, as (diameter, height) pairs. Trees
        // missing either value are left out of the fit.
        val ajustePropia = EcuacionesPropias.detalle(
            eleccion, valores,
            muestra.entrada.arboles.mapNotNull { t ->
                val dap = t.dapCm
                val alt = t.alturaM
                if (dap != null && alt != null) dap to alt else null
            },
        )
        // ecuacionLocal stays null when no detail or no equation comes back, and the evaluation
        // then uses only the chosen biomass method.
        val params = parametros(valores).copy(ecuacionLocal = ajustePropia?.ecuacion)
        // Area precedence is the explicit argument, then the area saved for clave, then the
        // sample's own area. With a null clave the default argument is null, so the sample's own
        // area is kept.
        val entradaEfectiva = muestra.entrada.copy(
            superficieProyectoHa = superficieProyectoHa ?: muestra.entrada.superficieProyectoHa,
        )
        // The evaluation, the method comparison and the sampling plan all use the same effective
        // input and parameters, so their results agree on area and equation.
        val evaluacion = CarbonoEvaluacion.evaluar(entradaEfectiva, params)
        // The later sort is stable, so warnings of equal severity keep this order: own-equation
        // problems, then the unapplied-equation notice, then the evaluation's own warnings.
        val avisos = avisosDeLaPropia(ajustePropia) +
            sinArbolesParaLaPropia(ajustePropia, evaluacion) +
            CarbonoEvaluacion.avisosDe(evaluacion)
        return Calculo(
            muestra, clave, valores, evaluacion,
            avisos.sortedByDescending { it.gravedad.ordinal },
            CarbonoEvaluacion.compararMetodos(entradaEfectiva, params),
            CarbonoEvaluacion.planDeMuestreo(evaluacion),
            ajustePropia,
        )
    }

    /** Avisa cuando la ecuación propia no se aplicó a ningún árbol: todo
     *  el inventario corrió con el método de biomasa elegido. */
    private fun sinArbolesParaLaPropia(
        ajuste: EcuacionesPropias.Detalle?,
        evaluacion: CarbonoEvaluacion.Evaluacion,
    ): List<Aviso> {
        // Nothing is reported without an equation, or when the evaluation shows a positive
        // porLocal.
        val ecuacion = ajuste?.ecuacion ?: return emptyList()
        if (evaluacion.porLocal > 0) return emptyList()
        // An empty species list means the equation covers every species, and the message says so.
        val especies = if (ecuacion.especies.isEmpty()) "todas las especies"
        else ecuacion.especies.joinToString(", ")
        return listOf(
            Aviso(
                clave = "carbono_propia_sin_arboles",
                gravedad = Gravedad.GRAVE,
                titulo = "La ecuación propia no se aplicó a ningún árbol.",
                detalle = "Se aplica a $especies, y este inventario no tiene " +
                    "árboles de esas especies con diámetro y altura. Todo el " +
                    "inventario se calculó con el método de biomasa elegido.",
            ),
        )
    }

    /** Alertas sobre la ecuación propia: uso, unidades, forma y dominio. */
    private fun avisosDeLaPropia(ajuste: EcuacionesPropias.Detalle?): List<Aviso> {
        // The problem warning and the diagnostic warnings are independent, so one fit can produce
        // both.
        val ajuste = ajuste ?: return emptyList()
        val avisos = mutableListOf<Aviso>()
        ajuste.problema?.let { problema ->
            avisos += Aviso(
                clave = "carbono_propia_no_usada",
                gravedad = Gravedad.GRAVE,
                titulo = "La ecuación propia elegida no se pudo usar.",
                detalle = "$problema El cálculo siguió con el método de biomasa elegido.",
            )
        }
        // With no conversion or no diagnostic, only the problem warning, if there is one, is
        // returned.
        val diagnostico = ajuste.conversion?.diagnostico ?: return avisos
        // The sentence about a proposed correction is added only when correccionSugerida is
        // present.
        diagnostico.unidadesSospechosas?.let { unidades: String ->
            avisos += Aviso(
                clave = "carbono_propia_unidades",
                gravedad = Gravedad.GRAVE,
                titulo = "La ecuación de volumen parece tener las unidades cambiadas.",
                detalle = unidades + if (diagnostico.correccionSugerida != null)
                    " En la ventana de la ecuación propia hay una corrección propuesta." else "",
            )
        }
        // Crecimiento del volumen respecto del diámetro y de la altura.
        if (!diagnostico.creceConElDiametro || !diagnostico.creceConLaAltura) {
            // The wording says "grueso" whenever the diameter check fails, even if the height
            // check fails too. It says "alto" only when the diameter check passes and the height
            // check fails.
            avisos += Aviso(
                clave = "carbono_propia_no_crece",
                gravedad = Gravedad.REVISAR,
                titulo = "La ecuación de volumen no crece siempre con el tamaño del árbol.",
                detalle = "En parte del dominio, un árbol más " +
                    (if (!diagnostico.creceConElDiametro) "grueso" else "alto") +
                    " da menos volumen. Suele indicar una ecuación aplicada fuera del " +
                    "rango para el que se ajustó.",
            )
        }
        // Reports the count over the points checked, for example "3 de 400".
        if (diagnostico.puntosInvalidos > 0) {
            avisos += Aviso(
                clave = "carbono_propia_negativos",
                gravedad = Gravedad.REVISAR,
                titulo = "La ecuación de volumen da volúmenes nulos o negativos en " +
                    "${diagnostico.puntosInvalidos} de ${diagnostico.puntosEvaluados} puntos del dominio.",
                detalle = "Esos tamaños quedan fuera de la ecuación: conviene acotar el " +
                    "rango de diámetros y alturas.",
            )
        }
        val desvio = ajuste.conversion?.desvioMaximoPct
        // Warns only for the potential form with a deviation above 10. Locale.US keeps a period as
        // the decimal mark, so 12.345 is shown as "12.3".
        if (ajuste.eleccion.usarPotencial && desvio != null && desvio > 10.0) {
            avisos += Aviso(
                clave = "carbono_propia_aproximacion",
                gravedad = Gravedad.REVISAR,
                titulo = "La forma potencial se aparta hasta un ${"%.1f".format(Locale.US, desvio)} % de la conversión exacta.",
                detalle = "Para el cálculo conviene usar la conversión exacta; la potencial sirve " +
                    "para llevar la ecuación a otro programa.",
            )
        }
        return avisos
    }

    private fun leerNumero(clave: String, porDefecto: Double): Double {
        // Unparsable text, infinity, NaN and negative values all give the default, while zero is
        // accepted. For example, "-0.2" gives porDefecto and "0" gives 0.0.
        val crudo = Preferencias.texto("carbono.$clave")?.toDoubleOrNull()
        return if (crudo == null || crudo.isInfinite() || crudo.isNaN() || crudo < 0.0) porDefecto else crudo
    }

    private fun guardarValor(clave: String, valor: Double) {
        // Written with Double.toString under the same "carbono." prefix that leerNumero reads, for
        // example 0.45 becomes "0.45".
        Preferencias.guardarTexto("carbono.$clave", valor.toString())
    }
}
