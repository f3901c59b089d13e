package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * Carga los arboles de una parcela, uno por cada `dap`.
 *
 * Todas las columnas llegan alineadas por arbol. Una `altura` o una `edad` con
 * otro largo que `dap` es un error: que una fila se desalinee sin que nadie lo
 * vea pondria el diametro de un arbol con la altura de otro.
 */
internal object RegistroArbolesCuadradas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCuadradas.inventario(a)
        val p = ContextoCuadradas.parcela(inv, a)

        val dap = a.lista("dap").map { numeroDeColumna(it, "dap") }
        if (dap.isEmpty()) {
            throw ErrorDeOrden("dap: no llego ningun diametro.")
        }
        // Una especie para todos los arboles de la parcela, o una por arbol.
        val especies = a.lista("especie").map { textoDeColumna(it) }
        // A single species applies to every tree; any other count must equal the number of
        // diameters.
        if (especies.size != 1 && especies.size != dap.size) {
            throw ErrorDeOrden(
                "especie: llegaron ${especies.size} y ${dap.size} diametros. Pasa una especie por arbol, o una sola para todos.",
            )
        }
        // An empty altura or edad list means nothing measured; a non-empty one must match dap one
        // to one.
        val alturas = a.listaOpcional("altura").map { numeroOpcionalDeColumna(it) }
        if (alturas.isNotEmpty() && alturas.size != dap.size) {
            throw ErrorDeOrden(
                "altura: llegaron ${alturas.size} y ${dap.size} diametros. " +
                    "Tienen que ir a la par; deja el hueco vacio donde no se midio.",
            )
        }
        val edades = a.listaOpcional("edad").map { numeroOpcionalDeColumna(it) }
        if (edades.isNotEmpty() && edades.size != dap.size) {
            throw ErrorDeOrden(
                "edad: llegaron ${edades.size} y ${dap.size} diametros. Tienen que ir a la par.",
            )
        }

        // Any bad tree aborts the whole load before the inventory is updated, so nothing is
        // half-written.
        val nuevos = dap.mapIndexed { i, d ->
            if (d <= 0) throw ErrorDeOrden("dap: el arbol ${i + 1} tiene diametro $d.")
            // Codes are trimmed, and a blank one fails even when a single code covers all trees.
            val codigo = (if (especies.size == 1) especies[0] else especies[i]).trim()
            if (codigo.isBlank()) {
                throw ErrorDeOrden("especie: el arbol ${i + 1} se quedo sin especie.")
            }
            val h = alturas.getOrNull(i)
            if (h != null && h <= 0) {
                throw ErrorDeOrden("altura: el arbol ${i + 1} tiene altura $h. " +
                    "Dejala vacia si no se midio; un cero se confundiria con una altura medida.")
            }
            val e = edades.getOrNull(i)
            if (e != null && e < 0) {
                throw ErrorDeOrden("edad: el arbol ${i + 1} tiene edad negativa.")
            }
            SquareTreeRecord(
                plotId = p.id,
                speciesCode = codigo,
                speciesName = CommercialSpeciesCatalog.detailOf(codigo)?.scientificName ?: "",
                dbhCm = d,
                heightM = h,
                ageYears = e,
            )
        }

        // Replacing is the default when "reemplazar" is not given.
        val reemplazar = a.logico("reemplazar", true)
        val nueva = InventariosCuadrados.actualizar(inv, ReemplazoArbolesInventario(reemplazar, nuevos, p))
        return Valor.registro(
            "parcela" to Valor.de(p.number),
            "arboles_cargados" to Valor.de(nuevos.size),
            "arboles_en_la_parcela" to Valor.de(nueva.trees.count { it.plotId == p.id }),
        )
    }
}
