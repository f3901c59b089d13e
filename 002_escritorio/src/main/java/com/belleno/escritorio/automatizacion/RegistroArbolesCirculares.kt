/*
 * Turns parallel argument lists into tree records for one plot and stores them through
 * ArbolesNuevosCircular. It reports how many trees were loaded and how many the plot now holds.
 * The diameters fix the tree count, and the species, height and age lists are checked against it
 * before each tree is validated during mapping.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * Registra el tally de arboles de una parcela. Las listas de dap, altura y edad
 * van a la par; la especie puede ir una por arbol o una sola para todos.
 */
internal object RegistroArbolesCirculares : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(a)
        val p = ContextoCirculares.parcela(inv, a)

        val diametros = a.lista("dap").map { numeroDeColumna(it, "dap") }
        // An empty dap list stops here, so diametros has at least one entry below.
        if (diametros.isEmpty()) throw ErrorDeOrden("dap: no llego ningun diametro.")

        val especies = a.lista("especie").map { textoDeColumna(it) }
        // With 3 diameters, 1 or 3 species pass, and 2 species throw.
        if (especies.size != 1 && especies.size != diametros.size) {
            throw ErrorDeOrden(
                "especie: llegaron ${especies.size} y ${diametros.size} diametros. " +
                    "Pasa una especie por arbol, o una sola para todos."
            )
        }
        // Heights and ages can be left out entirely or given once per diameter; a null entry means
        // the value was not measured.
        val alturas = a.listaOpcional("altura").map { numeroOpcionalDeColumna(it) }
        if (alturas.isNotEmpty() && alturas.size != diametros.size) {
            throw ErrorDeOrden(
                "altura: llegaron ${alturas.size} y ${diametros.size} diametros. " +
                    "Tienen que ir a la par; deja el hueco vacio donde no se midio."
            )
        }
        val edades = a.listaOpcional("edad").map { numeroOpcionalDeColumna(it) }
        if (edades.isNotEmpty() && edades.size != diametros.size) {
            throw ErrorDeOrden(
                "edad: llegaron ${edades.size} y ${diametros.size} diametros. " +
                    "Tienen que ir a la par."
            )
        }

        val registros = diametros.mapIndexed { i, d ->
            if (d <= 0.0) throw ErrorDeOrden("dap: el arbol ${i + 1} tiene diametro $d.")
            // With a single species, getOrNull returns null from the second tree onward, so
            // species[0] is reused for every tree.
            val codigo = (especies.getOrNull(i) ?: especies[0]).trim()
            if (codigo.isBlank()) throw ErrorDeOrden("especie: el arbol ${i + 1} se quedo sin especie.")
            val altura = alturas.getOrNull(i)
            // A height of zero is rejected, while an age of zero is allowed; null skips both
            // checks.
            if (altura != null && altura <= 0.0) {
                throw ErrorDeOrden(
                    "altura: el arbol ${i + 1} tiene altura $altura. " +
                        "Dejala vacia si no se midio; un cero se confundiria con una altura medida."
                )
            }
            val edad = edades.getOrNull(i)
            if (edad != null && edad < 0.0) {
                throw ErrorDeOrden("edad: el arbol ${i + 1} tiene edad negativa.")
            }
            // An unknown species code gets an empty scientific name instead of failing.
            SquareTreeRecord(
                plotId = p.id,
                speciesCode = codigo,
                speciesName = CommercialSpeciesCatalog.detailOf(codigo)?.scientificName.orEmpty(),
                dbhCm = d,
                heightM = altura,
                ageYears = edad,
            )
        }

        // reemplazar defaults to true and is passed on to ArbolesNuevosCircular.
        val reemplazar = a.logico("reemplazar", true)
        val resultado = InventariosCirculares.actualizar(
            inv,
            ArbolesNuevosCircular(reemplazar, registros, p)
        )
        // The count comes from the returned inventory, not from registros, so it reflects what the
        // update left in the plot.
        val enLaParcela = resultado.trees.count { it.plotId == p.id }

        return Valor.registro(
            "parcela" to Valor.de(p.number),
            "arboles_cargados" to Valor.de(registros.size),
            "arboles_en_la_parcela" to Valor.de(enLaParcela),
        )
    }
}
