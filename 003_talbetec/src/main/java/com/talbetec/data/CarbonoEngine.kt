package com.talbetec.data

import java.util.Locale

/**
 * Estimación de carbono, a partir del volumen con corteza de cada árbol.
 *
 * Se usa la vía del **volumen × densidad × factor de expansión de biomasa**:
 *
 *  - Fórmula: `biomasa_aérea(t) = V × densidad × factor`,
 *    `C = biomasa × fracción de carbono`, `CO₂e = C × 44/12`.
 *  - Por defecto: densidad 0,45 t/m³ en coníferas y 0,60 t/m³ en
 *    latifoliadas, factor de expansión 1,3 y fracción de carbono 0,47, los
 *    valores típicos del IPCC (Nivel 1). Una densidad declarada para la
 *    especie tiene preferencia sobre la del grupo.
 *  - La biomasa subterránea **no se añade por defecto**: solo si se declara
 *    la razón raíz/vástago.
 *
 * El nivel resultante se obtiene con [Resultado.nivel].
 */
object CarbonoEngine {

    /** Un árbol, listo para contar: lo que pide [CarbonoEngine.de]. */
    data class Arbol(
        val especie: String,
        /** Volumen con corteza de ESTE árbol. Si falta, o no es un número
         *  positivo, el árbol no entra en el cálculo y se avisa. */
        val volumenM3: Double?,
        /** El grupo ecológico de la especie, ya resuelto por quien monta el
         *  inventario. No se clasifica aquí. */
        val grupo: ForestSpeciesGroup,
    )

    /**
     * Parámetros de la estimación. Por defecto, los valores típicos del IPCC,
     * con los que el cálculo queda en Nivel 1.
     */
    data class Parametros(
        /** Densidad básica de la madera, coníferas (t/m³). */
        val densidadConifera: Double = 0.45,
        /** Densidad básica de la madera, latifoliadas (t/m³). */
        val densidadLatifoliada: Double = 0.60,
        /** Por ESPECIE, con preferencia sobre la del grupo. Las claves se
         *  normalizan (`trim` + mayúsculas) al calcular. */
        val densidadPorEspecie: Map<String, Double> = emptyMap(),
        /** Factor de expansión de biomasa. */
        val factorDeExpansion: Double = 1.3,
        /** Fracción de carbono de la biomasa. */
        val fraccionDeCarbono: Double = FRACCION_DE_CARBONO_IPCC,
        /** Razón raíz/vástago: NO hay valor por defecto; si se declara, se
         *  suma la biomasa subterránea. */
        val razonRaizVastago: Double? = null,
    )

    /** Una línea de la tabla por especie del informe. */
    data class PorEspecie(
        val especie: String,
        val arboles: Int,
        val volumenM3: Double,
        val biomasaAereaT: Double,
        val carbonoT: Double,
        val co2eT: Double,
        /** La densidad que se APLICÓ a esta especie, tal cual: la del grupo,
         *  o la suya si se declaró. */
        val densidadAplicada: Double,
        /** ¿Fue la declarada para ESTA especie? Sin ello, de dos líneas
         *  idénticas no se sabe cuál usó una densidad propia. */
        val densidadEsDeLaEspecie: Boolean,
        /** El grupo de la especie, del que sale la densidad cuando no hay
         *  una propia. */
        val grupo: ForestSpeciesGroup,
    )

    /**
     * Totals of one run of de. The per-hectare figures and the level are derived from them on
     * demand.
     */
    data class Resultado(
        val parametros: Parametros,
        /** Cuántos árboles tenían volumen y por tanto entraron en el cálculo. */
        val arbolesConVolumen: Int,
        /** Los que no lo tenían: no estaban en el cálculo, y se avisa. */
        val arbolesSinVolumen: Int,
        val volumenM3: Double,
        val biomasaAereaT: Double,
        /** `null` si no se declaró razón raíz/vástago (por defecto no se añade). */
        val biomasaSubterraneaT: Double?,
        /** Aérea + subterránea si la hay; si no, la aérea. */
        val biomasaTotalT: Double,
        val carbonoT: Double,
        val co2eT: Double,
        /** Árboles cuya densidad fue la declarada para su ESPECIE. El resto
         *  usó el valor del grupo. */
        val arbolesConDensidadPropia: Int,
        /** Árboles de especie no reconocida, SÍ contados en el carbono con la
         *  densidad de latifoliada. Salen para poder señalarlos. */
        val arbolesDeEspecieNoReconocida: Int,
        val porEspecie: List<PorEspecie>,
        /** Declarada o null. Si es null, las cifras por hectárea no existen. */
        val superficieHa: Double?,
    ) {
        /**
         * Null when no area was given or it is not positive. de already drops such values, but the
         * constructor can also be called directly. Example: 12 t CO₂e over 4 ha gives 3 t/ha.
         */
        val co2ePorHa: Double? get() = superficieHa?.takeIf { it > 0 }?.let { co2eT / it }
        val carbonoPorHa: Double? get() = superficieHa?.takeIf { it > 0 }?.let { carbonoT / it }
        val biomasaPorHa: Double? get() = superficieHa?.takeIf { it > 0 }?.let { biomasaTotalT / it }

        /** En qué nivel quedó la estimación. */
        fun nivel(): String = when {
            // This check comes first, so an empty result is never reported as Nivel 2 (0 == 0
            // would match the next branch).
            arbolesConVolumen == 0 -> "sin datos"
            arbolesConDensidadPropia == arbolesConVolumen ->
                "Nivel 2 en la densidad de madera"
            arbolesConDensidadPropia > 0 ->
                "Nivel 1, con densidad propia en $arbolesConDensidadPropia de $arbolesConVolumen arboles"
            else -> "Nivel 1 (factores por defecto del IPCC)"
        }
    }

    /**
     * @param superficieHa superficie útil del rodal en hectáreas, o null.
     */
    fun de(
        arboles: List<Arbol>,
        parametros: Parametros = Parametros(),
        superficieHa: Double? = null,
    ): Resultado {
        // Las claves declaradas se normalizan igual que la búsqueda de abajo.
        val porEspecie = parametros.densidadPorEspecie.mapKeys { (clave, _) -> llave(clave) }

        // Null, NaN, infinite, zero and negative volumes all go to sinVolumen. They are counted
        // and reported in avisosDe, never added as zero.
        val (conVolumen, sinVolumen) = arboles.partition {
            it.volumenM3?.isFinite() == true && it.volumenM3 > 0
        }

        // Grouping uses the trimmed name but keeps its case, so "pino" and "PINO" become two
        // lines. Both lines still find the same declared density through llave. Blank names merge
        // under one line.
        val lineas = conVolumen
            .groupBy { it.especie.trim().ifBlank { "Sin especie" } }
            .map { (especie, lista) ->
                // La de la especie le gana a la del grupo: el usuario ha
                // medido aquella madera y la otra la ha supuesto.
                val propia = porEspecie[llave(especie)]
                val densidad = propia
                    ?: when (lista.first().grupo) {
                        ForestSpeciesGroup.CONIFER -> parametros.densidadConifera
                        ForestSpeciesGroup.BROADLEAF,
                        ForestSpeciesGroup.UNKNOWN -> parametros.densidadLatifoliada
                    }

                // The `!!` cannot fail, because the partition above kept only trees with a finite
                // positive volume.
                val vol = lista.sumOf { it.volumenM3!! }
                // Worked example: 2 m³ of conifer with the defaults gives 2 × 0.45 × 1.3 = 1.17 t
                // aboveground, 1.17 × 0.47 ≈ 0.55 t C and about 2.02 t CO₂e.
                val aerea = vol * densidad * parametros.factorDeExpansion
                val carbono = aerea * parametros.fraccionDeCarbono

                PorEspecie(
                    especie = especie,
                    arboles = lista.size,
                    volumenM3 = vol,
                    biomasaAereaT = aerea,
                    carbonoT = carbono,
                    co2eT = carbono * CARBONO_A_CO2,
                    densidadAplicada = densidad,
                    densidadEsDeLaEspecie = propia != null,
                    // UNKNOWN significa "se aplicó la densidad de latifoliada",
                    // y hay que saberlo.
                    grupo = lista.first().grupo,
                )
            }
            .sortedByDescending { it.co2eT }

        val aerea = lineas.sumOf { it.biomasaAereaT }
        // A ratio that is NaN, infinite, zero or negative is handled as undeclared. The result
        // stays null and the roots warning is raised.
        val subterranea = parametros.razonRaizVastago
            ?.takeIf { it.isFinite() && it > 0 }
            ?.let { aerea * it }
        // Worked example: 10 t aboveground with a ratio of 0.25 gives 2.5 t of roots and 12.5 t in
        // total.
        val total = aerea + (subterranea ?: 0.0)
        // Carbon here is taken on the total including roots. The per-species lines count
        // aboveground only, so their carbono and co2e can sum to less than this total.
        val carbono = total * parametros.fraccionDeCarbono
        val volumen = lineas.sumOf { it.volumenM3 }

        // This sums trees, not lines. It is compared against arbolesConVolumen in nivel and
        // avisosDe.
        val conPropia = lineas.filter { it.densidadEsDeLaEspecie }.sumOf { it.arboles }
        // An unknown species that has a declared density of its own is not counted as
        // unrecognized, because the group fallback was never used.
        val sinReconocer = lineas
            .filter { it.grupo == ForestSpeciesGroup.UNKNOWN && !it.densidadEsDeLaEspecie }
            .sumOf { it.arboles }

        return Resultado(
            parametros = parametros,
            arbolesConVolumen = conVolumen.size,
            arbolesSinVolumen = sinVolumen.size,
            volumenM3 = volumen,
            biomasaAereaT = aerea,
            biomasaSubterraneaT = subterranea,
            biomasaTotalT = total,
            carbonoT = carbono,
            co2eT = carbono * CARBONO_A_CO2,
            arbolesConDensidadPropia = conPropia,
            arbolesDeEspecieNoReconocida = sinReconocer,
            porEspecie = lineas,
            superficieHa = superficieHa?.takeIf { it.isFinite() && it > 0 },
        )
    }

    /**
     * Los avisos que tienen que salir con el resultado.
     */
    fun avisosDe(r: Resultado): List<Aviso> {
        val avisos = mutableListOf<Aviso>()

        if (r.arbolesSinVolumen > 0) {
            avisos += Aviso(
                clave = "carbono_arboles_sin_volumen",
                gravedad = Gravedad.GRAVE,
                titulo = "${r.arbolesSinVolumen} de " +
                    "${r.arbolesConVolumen + r.arbolesSinVolumen} " +
                    "arboles se quedaron sin volumen, asi que tampoco tienen carbono.",
                detalle = "El carbono sale del volumen, y el volumen de esos arboles " +
                    "no se pudo resolver: les falta la altura, o su especie no tiene " +
                    "ecuacion aplicable. No cuentan como cero carbono, cuentan como " +
                    "no calculados, de modo que el total que se ensena esta POR " +
                    "DEBAJO del real. El motivo, arbol por arbol, esta en los avisos " +
                    "del inventario.",
            )
        }

        // With no trees in the calculation this is 0 < 0, so no warning is raised.
        if (r.arbolesConDensidadPropia < r.arbolesConVolumen) {
            val pautada = r.arbolesConVolumen - r.arbolesConDensidadPropia
            avisos += Aviso(
                clave = "carbono_densidad_por_grupo",
                gravedad = Gravedad.REVISAR,
                titulo = "$pautada arboles usan una densidad de madera por grupo, no la de su especie.",
                detalle = "Se les aplico ${texto(r.parametros.densidadConifera)} t/m3 " +
                    "a las coniferas y ${texto(r.parametros.densidadLatifoliada)} t/m3 " +
                    "a las latifoliadas. Son los valores tipicos del IPCC y mantienen " +
                    "el calculo en nivel 1. La densidad real varia mucho entre " +
                    "especies del mismo grupo -de 0,30 a mas de 0,80 t/m3-, asi " +
                    "que el total puede moverse a la par. Para subir a nivel 2 hay " +
                    "que aportar la densidad de cada especie.",
            )
        }

        // This depends only on the declared ratio, so it is raised even when no tree had volume.
        if (r.biomasaSubterraneaT == null) {
            avisos += Aviso(
                clave = "carbono_sin_biomasa_subterranea",
                gravedad = Gravedad.REVISAR,
                titulo = "No se estimo la biomasa de las raices.",
                detalle = "Lo que se ensena es solo la biomasa por encima del suelo. " +
                    "Las raices suelen anadir entre un quinto y un tercio mas segun el " +
                    "tipo de bosque, asi que el carbono total del rodal es mayor que " +
                    "este. No se rellena con un valor por defecto a proposito: seria " +
                    "inventar una quinta parte del resultado. Si el estandar que vas " +
                    "a usar pide incluirlas, declara la razon raiz-vastago que ese " +
                    "estandar prescribe.",
            )
        }

        if (r.arbolesDeEspecieNoReconocida > 0) {
            avisos += Aviso(
                clave = "carbono_especie_no_reconocida",
                gravedad = Gravedad.REVISAR,
                titulo = "${r.arbolesDeEspecieNoReconocida} arboles son de una " +
                    "especie que no se reconocio.",
                detalle = "Se les aplico la densidad de latifoliada como respaldo, que " +
                    "es lo mismo que hace el programa con su volumen. Su biomasa es la " +
                    "de un grupo, no la de esa especie. Si alguno pesa en el total, " +
                    "comprueba que el codigo de especie este bien escrito antes de " +
                    "firmar la cifra.",
            )
        }

        // With no trees there is nothing to divide, so a missing area is only noted when something
        // was calculated.
        if (r.superficieHa == null && r.arbolesConVolumen > 0) {
            avisos += Aviso(
                clave = "carbono_sin_superficie",
                gravedad = Gravedad.NOTA,
                titulo = "Sin superficie declarada no hay cifras por hectarea.",
                detalle = "Se ensena el total de lo medido. El carbono por " +
                    "hectarea necesita saber sobre cuantas hectareas repartirlo, y " +
                    "ese dato no se adivina.",
            )
        }

        return avisos
    }

    /**
     * Locale.ROOT keeps the uppercase independent of the device language, so declared keys and
     * species names always normalize the same way.
     */
    private fun llave(s: String) = s.trim().uppercase(Locale.ROOT)

    const val FRACCION_DE_CARBONO_IPCC = 0.47

    /**
     * The ratio of the molar masses of CO₂ and C: 1 t C ≈ 3.667 t CO₂e.
     */
    const val CARBONO_A_CO2 = 44.0 / 12.0

    /**
     * Locale.US always gives a decimal point and two decimals, e.g. 0.45 → "0.45".
     */
    private fun texto(v: Double): String = "%.2f".format(Locale.US, v)
}
