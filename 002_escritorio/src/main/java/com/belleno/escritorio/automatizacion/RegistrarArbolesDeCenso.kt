package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoArbol
import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * `RegistrarArbolesDeCenso(dap, especie, altura, defecto, clase, unidad)`
 *
 * Graba árboles en un rodal. Todos traen diámetro; los demás pueden
 * faltar donde no se midieron, y entonces quedan en blanco.
 *
 * Lo que SÍ se rechaza es lo que se confundiría con un dato: una
 * altura cero, un diámetro cero, una clase que no existe. En blanco
 * y cero no son lo mismo.
 *
 * `reemplazar` (por defecto sí) se pasa a la actualización junto con
 * la lista nueva y el rodal.
 *
 * Devuelve la unidad, cuántos árboles se cargaron y cuántos tiene el
 * rodal después del cambio.
 */
object RegistrarArbolesDeCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inventario = ContextoCenso.inventario(a)
        val rodal = ContextoCenso.rodal(inventario, a)

        // Every tree needs a diameter. An empty list is rejected here, before any other column is
        // read.
        val diametros = a.lista("dap").map { numeroDeColumna(it, "dap") }
        if (diametros.isEmpty()) {
            throw ErrorDeOrden("dap: no llego ningun diametro.")
        }

        // Una especie para todos o una por árbol, y nada más.
        val especies = a.lista("especie").map { textoDeColumna(it) }
        // A single species applies to every tree. With 5 diameters, 1 or 5 species pass and 2
        // fail.
        if (especies.size != 1 && especies.size != diametros.size) {
            throw ErrorDeOrden(
                "especie: llegaron ${especies.size} y ${diametros.size} diametros. " +
                    "Pasa una especie por arbol, o una sola para todos."
            )
        }

        // Si se pasa altura, defecto o clase, van uno por uno con su diámetro;
        // un hueco en blanco significa "no se midio", no "cero".
        val alturas  = a.listaOpcional("altura").map { numeroOpcionalDeColumna(it) }
        // An empty list means the column was not given. Any other length must match the diameters
        // so index i points at the same tree.
        if (alturas.isNotEmpty() && alturas.size != diametros.size) {
            throw ErrorDeOrden(
                "altura: llegaron ${alturas.size} y ${diametros.size} diametros. " +
                    "Tienen que ir a la par; deja el hueco vacio donde no se midio."
            )
        }
        val defectos = a.listaOpcional("defecto").map { numeroOpcionalDeColumna(it) }
        if (defectos.isNotEmpty() && defectos.size != diametros.size) {
            throw ErrorDeOrden(
                "defecto: llegaron ${defectos.size} y ${diametros.size} diametros. " +
                    "Tienen que ir a la par."
            )
        }
        val clases   = a.listaOpcional("clase").map { numeroOpcionalDeColumna(it) }
        if (clases.isNotEmpty() && clases.size != diametros.size) {
            throw ErrorDeOrden(
                "clase: llegaron ${clases.size} y ${diametros.size} diametros. " +
                    "Tienen que ir a la par; deja el hueco vacio donde no se anoto."
            )
        }

        // Classes are checked before any tree is built. 2.0 passes, while 2.5 and 4.0 fail.
        clases.forEachIndexed { i, c ->
            if (c != null && (c % 1.0 != 0.0 || c !in 1.0..3.0)) {
                throw ErrorDeOrden(
                    "clase: el arbol ${i + 1} trae $c y solo valen 1, 2 o 3."
                )
            }
        }

        // Numbering continues past the highest number in the whole inventory. With a maximum of
        // 12, three new trees get 13, 14 and 15. An empty inventory starts at 1.
        var siguiente = inventario.arboles.maxOfOrNull { it.numero } ?: 0
        val registrados = diametros.mapIndexed { i, dap ->
            if (dap <= 0.0) {
                throw ErrorDeOrden("dap: el arbol ${i + 1} tiene diametro $dap.")
            }
            val especie = if (especies.size == 1) especies[0] else especies[i]
            if (especie.isBlank()) {
                throw ErrorDeOrden("especie: el arbol ${i + 1} se quedo sin especie.")
            }
            // This is null both when the altura column was omitted and when this tree's slot was
            // left blank.
            val altura = alturas.getOrNull(i)
            if (altura != null && altura <= 0.0) {
                throw ErrorDeOrden(
                    "altura: el arbol ${i + 1} tiene altura $altura. " +
                        "Dejala vacia si no se midio; un cero se confundiria con una altura medida."
                )
            }
            val defecto = defectos.getOrNull(i)
            // Both 0 and 100 are accepted.
            if (defecto != null && (defecto < 0.0 || defecto > 100.0)) {
                throw ErrorDeOrden("defecto: el arbol ${i + 1} lo tiene fuera de 0 a 100.")
            }

            CensoArbol(
                rodalId = rodal.id,
                numero = ++siguiente,
                especie = especie.trim(),
                dapCm = dap,
                alturaM = altura,
                clase = clases.getOrNull(i)?.toInt(),
                defectoPct = defecto,
            )
        }

        val reemplazar = a.logico("reemplazar", true)
        val nuevo = InventariosCenso.actualizar(
            inventario,
            ReemplazoInventario(reemplazar, registrados, rodal)
        )

        return Valor.registro(
            "unidad" to Valor.Texto(rodal.nombre),
            "arboles_cargados" to Valor.de(registrados.size),
            "arboles_en_el_rodal" to Valor.de(nuevo.arboles.count { it.rodalId == rodal.id })
        )
    }
}
