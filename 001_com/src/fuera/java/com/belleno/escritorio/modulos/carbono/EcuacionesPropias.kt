package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.proyecto.DensidadesDeMadera
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.Preferencias
import com.talbetec.calc.AlometriaLocal
import com.talbetec.calc.StemSectionEngine
import com.talbetec.data.CarbonoEvaluacion
import com.talbetec.data.ForestSpeciesGroup
import com.talbetec.data.SpeciesTaxonomyClassifier

/**
 * Las ecuaciones propias del proyecto para el cálculo de carbono.
 *
 * La ecuación sale de un estudio de ahusamiento del proyecto, derivada con [AlometriaLocal], o de una
 * expresión de volumen escrita por el técnico y convertida con su densidad y el factor de expansión.
 * En ambos casos el resultado es una [CarbonoEvaluacion.EcuacionLocal].
 *
 * La elección se guarda en las preferencias bajo las claves `carbono.propia.*`.
 */
object EcuacionesPropias {

    /** La elección guardada en las preferencias. */
    data class Eleccion(
        val origen: Origen = Origen.NINGUNA,
        // origen = AHUSAMIENTO
        val estudioId: String = "",
        val forma: String = "",                 // nombre de la forma del ajuste
        // origen = ECUACION
        val expresion: String = "",
        val nombre: String = "",
        val especies: List<String> = emptyList(),
        val densidad: Double? = null,           // null = la densidad de la primera especie
        val fuenteDensidad: String = "",
        val errorPct: Double = 10.0,
        val usarPotencial: Boolean = false,
        val dapMinCm: Double = 10.0,
        val dapMaxCm: Double = 80.0,
        val alturaMinM: Double = 5.0,
        val alturaMaxM: Double = 35.0,
    )

    enum class Origen { NINGUNA, AHUSAMIENTO, ECUACION }

    /**
     * Vuelve a derivar la ecuación elegida y la resume para la interfaz. `null` si no hay elección.
     *
     * @param arbolesReales árboles medidos que se pasan a la conversión de la ecuación.
     */
    fun detalle(
        e: Eleccion,
        v: AjustesDeCarbono.Valores,
        arbolesReales: List<Pair<Double, Double>> = emptyList(),
    ): Detalle? = when (e.origen) {
        Origen.NINGUNA -> null

        Origen.AHUSAMIENTO -> {
            val estudio = InventariosAhusamiento.lista.firstOrNull { it.id == e.estudioId }
            if (estudio == null) {
                // The study was removed after it was chosen. The detail keeps the choice but
                // carries only the problem text, with no derivation.
                Detalle(e, null, null, null,
                    "El estudio de ahusamiento elegido ya no está en el proyecto.")
            } else {
                val derivacion = derivar(estudio, v)
                // Matches the saved form by enum name. When the form is empty or no longer among
                // the fits, it falls back to the study's best fit, so a stale choice still yields
                // an equation.
                val ajuste = derivacion.ajustes.firstOrNull { it.forma.name == e.forma }
                    ?: derivacion.mejor
                if (ajuste == null) {
                    Detalle(e, null, derivacion, null,
                        derivacion.motivo ?: "El estudio no dio ninguna ecuación.")
                } else {
                    // Taxonomy yields species names, while the inventory works with codes. Mapping
                    // them here lets the equation match the inventory's trees.
                    val local = CarbonoEvaluacion.ecuacionDe(derivacion, ajuste)
                    // Las especies de la ecuación se pasan a código.
                    Detalle(
                        e, local.copy(especies = local.especies.map(CarbonoDelInventario::codigoDe).toSet()),
                        derivacion, null, null,
                    )
                }
            }
        }

        Origen.ECUACION -> {
            val especie = e.especies.firstOrNull()
            // La densidad declarada por el técnico gana; sin ella, la de la primera especie.
            val (densidad, fuente) = e.densidad?.let { it to e.fuenteDensidad.ifBlank { "declarada por el técnico" } }
                ?: if (especie != null) densidadDe(especie, v) else v.densidadLatifoliada to "IPCC (2006), valor por defecto de las latifoliadas"

            // The diameter and height bounds are passed exactly as stored. Defaults are 10–80 cm
            // and 5–35 m.
            val dominio = AlometriaLocal.Dominio(e.dapMinCm, e.dapMaxCm, e.alturaMinM, e.alturaMaxM)
            val conversion = AlometriaLocal.convertirEcuacion(
                expresion = e.expresion,
                densidad = densidad,
                fuenteDensidad = fuente,
                factorExpansion = v.factorDeExpansion,
                dominio = dominio,
                arbolesReales = arbolesReales,
            )
            // A failed conversion gives no equation. The conversion is still returned so its error
            // can be shown alongside the choice.
            if (conversion.error != null) {
                Detalle(e, null, null, conversion, conversion.error)
            } else {
                Detalle(
                    e,
                    ecuacion = CarbonoEvaluacion.ecuacionDe(
                        conversion = conversion,
                        nombre = e.nombre.ifBlank { "ecuación de volumen convertida" },
                        especies = e.especies.toSet(),
                        errorAutomatico = e.usarPotencial,
                        errorPct = e.errorPct,
                    ),
                    derivacion = null,
                    conversion = conversion,
                    problema = null,
                )
            }
        }
    }

    /**
     * Los estudios utilizables: al menos diez árboles cuyo volumen por secciones se puede calcular.
     */
    fun estudios(): List<EstudioAhusamiento> = InventariosAhusamiento.lista.filter { estudio ->
        estudio.arboles.count { StemSectionEngine.volumenPorSecciones(it, estudio.datos.conCorteza) != null } >= 10
    }

    // --- Derivación ------------------------------------------------------------------------------

    /** Deriva las ecuaciones locales del estudio; recomienda su primera ecuación de volumen válida. */
    fun derivar(estudio: EstudioAhusamiento, v: AjustesDeCarbono.Valores): AlometriaLocal.Resultado {
        // The study's own calculation is used only to pick the recommended equation, which is its
        // first valid one, or none.
        val calculo = InventariosAhusamiento.calcular(estudio)
        return AlometriaLocal.derivar(
            estudio = InventariosAhusamiento.nombreDe(estudio),
            arboles = estudio.arboles,
            conCorteza = estudio.datos.conCorteza,
            densidadDe = { especie -> densidadDe(CarbonoDelInventario.codigoDe(especie), v) },
            factorExpansion = v.factorDeExpansion,
            ecuacionVolumen = calculo.ecuaciones.firstOrNull { it.valido },
        )
    }

    /**
     * La densidad de la especie y su fuente: la registrada en [DensidadesDeMadera] o, si no hay, el
     * valor por defecto IPCC (2006) de las coníferas o de las latifoliadas.
     */
    fun densidadDe(codigo: String, v: AjustesDeCarbono.Valores): Pair<Double, String> =
        DensidadesDeMadera.de(codigo)?.let {
            // A registered density with a blank source is labelled as declared by the technician,
            // like the density in a saved choice.
            it.tM3 to it.fuente.ifBlank { "declarada por el técnico" }
        // Sin densidad propia se usa el perfil IPCC (2006) de AjustesDeCarbono.
        } ?: when (SpeciesTaxonomyClassifier.classify(codigo, "")) {
            // Only species classified as conifers get the conifer default. Every other group,
            // including unclassified codes, gets the broadleaf value.
            ForestSpeciesGroup.CONIFER -> v.densidadConifera to "IPCC (2006), valor por defecto de las coníferas"
            else -> v.densidadLatifoliada to "IPCC (2006), valor por defecto de las latifoliadas"
        }

    // --- Persistencia plana ----------------------------------------------------------------------

    data class Detalle(
        val eleccion: Eleccion,
        val ecuacion: CarbonoEvaluacion.EcuacionLocal?,
        val derivacion: AlometriaLocal.Resultado?,
        val conversion: AlometriaLocal.Conversion?,
        val problema: String?,
    )

    /**
     * Missing or unreadable keys fall back to defaults. An unknown origin name reads as NINGUNA,
     * and a density that is unparseable or not above zero reads as null.
     */
    fun leer(): Eleccion {
        val def = Eleccion()
        return Eleccion(
            origen = leerTexto("origen")?.let { n -> Origen.values().firstOrNull { it.name == n } } ?: def.origen,
            estudioId = leerTexto("estudio") ?: "",
            forma = leerTexto("forma") ?: "",
            expresion = leerTexto("expresion") ?: "",
            nombre = leerTexto("nombre") ?: "",
            especies = (leerTexto("especies") ?: "").split(',').map(String::trim).filter(String::isNotEmpty),
            densidad = leerTexto("densidad")?.toDoubleOrNull()?.takeIf { it > 0.0 },
            fuenteDensidad = leerTexto("densidad.fuente") ?: "",
            errorPct = leerNumero("error", def.errorPct),
            usarPotencial = leerTexto("potencial") == "si",
            dapMinCm = leerNumero("dap.min", def.dapMinCm),
            dapMaxCm = leerNumero("dap.max", def.dapMaxCm),
            alturaMinM = leerNumero("altura.min", def.alturaMinM),
            alturaMaxM = leerNumero("altura.max", def.alturaMaxM),
        )
    }

    /**
     * Every field is written, even empty ones, so an older value never survives under a key. A
     * null density is stored as an empty string, which reads back as null.
     */
    fun guardar(e: Eleccion) {
        guardarTexto("origen", e.origen.name)
        guardarTexto("estudio", e.estudioId)
        guardarTexto("forma", e.forma)
        guardarTexto("expresion", e.expresion)
        guardarTexto("nombre", e.nombre)
        // Species are joined with commas, so a name containing a comma would read back as two
        // entries.
        guardarTexto("especies", e.especies.joinToString(","))
        guardarTexto("densidad", e.densidad?.toString() ?: "")
        guardarTexto("densidad.fuente", e.fuenteDensidad)
        guardarTexto("error", e.errorPct.toString())
        // Reading treats anything other than "si" as false.
        guardarTexto("potencial", if (e.usarPotencial) "si" else "no")
        guardarTexto("dap.min", e.dapMinCm.toString())
        guardarTexto("dap.max", e.dapMaxCm.toString())
        guardarTexto("altura.min", e.alturaMinM.toString())
        guardarTexto("altura.max", e.alturaMaxM.toString())
    }

    /**
     * All keys share the prefix carbono.propia.
     */
    private fun leerTexto(k: String): String? = Preferencias.texto("carbono.propia.$k")
    private fun guardarTexto(k: String, v: String) = Preferencias.guardarTexto("carbono.propia.$k", v)
    /**
     * NaN and infinite values are rejected, so the default is used instead.
     */
    private fun leerNumero(k: String, defecto: Double): Double =
        leerTexto(k)?.toDoubleOrNull()?.takeIf { it.isFinite() } ?: defecto
}
