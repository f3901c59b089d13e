/*
 * Turns column lists from the arguments into new trees for one unit and saves them through
 * InventariosCenso.actualizar with a ReemplazoInventario change. The diameter list sets how many
 * trees there are. Species may come once for all trees or once per tree. Height, defect and class
 * may be left out, but if given they must match the diameters one to one. Every check runs before
 * anything is saved, so a bad value aborts the whole load.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoArbol
import com.belleno.escritorio.proyecto.InventariosCenso

/** Carga la lista de árboles de una unidad, en el mismo orden que llega. */
internal object CargarArboles : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCenso.inventario(args)
        val r = ContextoCenso.rodal(inv, args)

        val dap = args.lista("dap").map { numeroDeColumna(it, "dap") }
        if (dap.isEmpty()) throw ErrorDeOrden("dap: no llego ningún diámetro.")

        val especies = args.lista("especie").map { textoDeColumna(it) }
        // With 3 diameters, one species goes to all three trees, three species go one each, and
        // two species fail.
        if (especies.size != 1 && especies.size != dap.size) {
            throw ErrorDeOrden(
                "especie: llegaron ${especies.size} y ${dap.size} diámetros. Pasa una especie " +
                    "por árbol, o una sola para todos.",
            )
        }
        // An empty list means the column was not sent; a null entry inside it marks a single tree
        // that was not measured.
        val alturas = args.listaOpcional("altura").map { numeroOpcionalDeColumna(it) }
        if (alturas.isNotEmpty() && alturas.size != dap.size) {
            throw ErrorDeOrden(
                "altura: llegaron ${alturas.size} y ${dap.size} diámetros. Tienen que ir a la " +
                    "par; deja el hueco vacío donde no se midió.",
            )
        }
        val defectos = args.listaOpcional("defecto").map { numeroOpcionalDeColumna(it) }
        if (defectos.isNotEmpty() && defectos.size != dap.size) {
            throw ErrorDeOrden(
                "defecto: llegaron ${defectos.size} y ${dap.size} diámetros. Tienen que ir a la par.",
            )
        }
        val clases = args.listaOpcional("clase").map { numeroOpcionalDeColumna(it) }
        if (clases.isNotEmpty() && clases.size != dap.size) {
            throw ErrorDeOrden(
                "clase: llegaron ${clases.size} y ${dap.size} diámetros. Tienen que ir a la par; " +
                    "deja el hueco vacío donde no se anotó.",
            )
        }
        // La clase, si viene, tiene que ser un entero de 1 a 3.
        clases.forEachIndexed { i, c ->
            if (c != null && c.toInt().toDouble() != c || c != null && c.toInt() !in 1..3) {
                // 2.5 fails because toInt gives 2 and 2.0 differs from 2.5; 4.0 is whole but is
                // out of range.
                throw ErrorDeOrden("clase: el árbol ${i + 1} trae $c y solo valen 1, 2 o 3.")
            }
        }

        // Numbering continues from the highest number in the whole inventory, not just this unit:
        // a maximum of 12 gives 13, 14 and so on, and an empty inventory starts at 1.
        var siguiente = inv.arboles.maxOfOrNull { it.numero } ?: 0
        val nuevos = dap.mapIndexed { i, d ->
            if (d <= 0) throw ErrorDeOrden("dap: el árbol ${i + 1} tiene diámetro $d.")
            // The species is trimmed before the blank check, so text made only of spaces counts as
            // missing.
            val codigo = (if (especies.size == 1) especies[0] else especies[i]).trim()
            if (codigo.isBlank()) throw ErrorDeOrden("especie: el árbol ${i + 1} se quedó sin especie.")
            val h = alturas.getOrNull(i)
            // Una altura no medida va vacía; un cero se tomaría por una medida real.
            if (h != null && h <= 0) {
                throw ErrorDeOrden(
                    "altura: el árbol ${i + 1} tiene altura $h. Déjala vacía si no se midió; " +
                        "un cero se confundiría con una altura medida.",
                )
            }
            val def = defectos.getOrNull(i)
            // Both 0 and 100 are accepted.
            if (def != null && (def < 0 || def > 100)) {
                throw ErrorDeOrden("defecto: el árbol ${i + 1} lo tiene fuera de 0 a 100.")
            }
            CensoArbol(
                rodalId = r.id,
                numero = ++siguiente,
                especie = codigo,
                dapCm = d,
                alturaM = h,
                clase = clases.getOrNull(i)?.toInt(),
                defectoPct = def,
            )
        }

        // When reemplazar is not given it defaults to true.
        val reemplazar = args.logico("reemplazar", true)
        val nueva = InventariosCenso.actualizar(inv, ReemplazoInventario(reemplazar, nuevos, r))

        // The total is counted on the inventory returned by actualizar, so it reflects whichever
        // mode was applied.
        return Valor.registro(
            "unidad" to Valor.Texto(r.nombre),
            "arboles_cargados" to Valor.de(nuevos.size),
            "arboles_en_el_rodal" to Valor.de(nueva.arboles.count { it.rodalId == r.id }),
        )
    }
}
