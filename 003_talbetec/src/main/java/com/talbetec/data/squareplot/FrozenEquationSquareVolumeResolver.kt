/*
 * Computes a tree's volume in m3 or, failing that, the reason it has none. explicar first tries
 * the equation snapshot stored on the tree: it checks the height and any missing variables,
 * evaluates the formula, and rejects results that are not finite or are negative. Without a
 * snapshot, it requires a positive height, classifies the species and applies that group's default
 * CensoEngine model. resolve keeps only the volume part. Every return sets exactly one of resuelto
 * or motivo.
 */
package com.talbetec.data.squareplot

import com.talbetec.calc.CensoEngine
import com.talbetec.data.ForestSpeciesGroup
import com.talbetec.data.SpeciesTaxonomyClassifier

/**
 * Resuelve el volumen con la ecuación congelada en [SquareTreeRecord.equationSnapshot];
 * si el árbol no la trae, usa el modelo predeterminado de su grupo botánico.
 */
object FrozenEquationSquareVolumeResolver : SquareTreeVolumeResolver {

    override fun resolve(tree: SquareTreeRecord): SquareVolumeResolution? =
        explicar(tree).resuelto

    fun explicar(tree: SquareTreeRecord): ResolucionDeVolumen {
        // A present snapshot settles the outcome alone: every branch inside returns, so a failed
        // snapshot never falls back to the group model.
        tree.equationSnapshot?.let { snapshot ->
            val height = tree.heightM?.takeIf { it > 0.0 }
            // Zero or negative height counts as absent, but that only matters when the formula
            // lists H in any letter case.
            if (snapshot.variables.any { it.uppercase() == "H" } && height == null) {
                return sin(MotivoSinVolumen.SIN_ALTURA)
            }
            // Uppercasing lets lookups match the uppercased variable names; keys differing only in
            // case collapse into one entry.
            val parametros = snapshot.parametros.mapKeys { (codigo, _) -> codigo.uppercase() }
            // Variables de la ecuación que no son D, H ni un parámetro guardado.
            val faltantes = snapshot.variables
                .map { it.uppercase() }
                .filterNot { it == "D" || it == "H" || it in parametros }
            // For example, variables d, h, b with a stored parameter a leave [B] missing.
            if (faltantes.isNotEmpty()) {
                return sin(MotivoSinVolumen.FALTAN_PARAMETROS)
            }
            // When H is unused and the height is absent, 0.0 stands in. A null from either branch
            // ends in FORMULA_NO_EVALUABLE, and runCatching turns errors in the first branch into
            // null.
            val volume = if (parametros.isEmpty()) {
                // Sin parámetros guardados se evalúa solo con D y H.
                runCatching { CensoEngine.evalFormula(snapshot.formula, tree.dbhCm, height ?: 0.0) }
                    .getOrNull()
            } else {
                CensoEngine.evalFormulaConVariables(
                    snapshot.formula,
                    tree.dbhCm,
                    height ?: 0.0,
                    parametros,
                )
            } ?: return sin(MotivoSinVolumen.FORMULA_NO_EVALUABLE)
            // Rejects NaN, infinity and negative volumes.
            if (!volume.isFinite() || volume < 0.0) {
                return sin(MotivoSinVolumen.RESULTADO_IMPOSIBLE)
            }
            return ResolucionDeVolumen(
                resuelto = SquareVolumeResolution(
                    volumeM3 = volume,
                    method = snapshot.displayName,
                    equation = snapshot.formula,
                    source = snapshot.sourceTitle,
                ),
                motivo = null,
            )
        }

        // The default path always needs a positive height, so this check runs before the species
        // is classified.
        val height = tree.heightM ?: return sin(MotivoSinVolumen.SIN_ALTURA)
        if (height <= 0.0) return sin(MotivoSinVolumen.SIN_ALTURA)

        val group = SpeciesTaxonomyClassifier.classify(tree.speciesCode, tree.speciesName)
        val model = when (group) {
            ForestSpeciesGroup.CONIFER -> CensoEngine.PINUOO
            ForestSpeciesGroup.BROADLEAF -> CensoEngine.LATIFOLIADA_GENERICA
            ForestSpeciesGroup.UNKNOWN -> return sin(MotivoSinVolumen.ESPECIE_SIN_CLASIFICAR)
        }

        val volume = CensoEngine.volumenTotal(tree.dbhCm, height, model)
        if (!volume.isFinite() || volume < 0.0) {
            return sin(MotivoSinVolumen.RESULTADO_IMPOSIBLE)
        }
        return ResolucionDeVolumen(
            resuelto = SquareVolumeResolution(
                volumeM3 = volume,
                method = "Modelo predeterminado por grupo botánico (${model.nombre})",
                equation = if (tree.dbhCm > model.limDap && model.modelo2.isNotBlank()) {
                    model.modelo2
                } else {
                    model.modelo1
                },
                source = "BelleNo: clasificación taxonómica del catálogo; sustituible por ecuación regional",
            ),
            motivo = null,
        )
    }

    private fun sin(motivo: MotivoSinVolumen) =
        ResolucionDeVolumen(resuelto = null, motivo = motivo)
}
