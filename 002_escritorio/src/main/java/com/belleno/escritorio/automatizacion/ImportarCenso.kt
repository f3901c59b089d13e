package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso
import java.io.File

/**
 * Importar un archivo como árboles de una unidad del inventario y devolver el resumen
 * del censo ya actualizado.
 */
internal object ImportarCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val archivo = File(a.texto("archivo"))
        // Checked before resolving inventory and unit, so a bad path is reported with its absolute
        // path.
        if (!archivo.isFile) throw ErrorDeOrden("No existe el archivo ${archivo.absolutePath}")

        val inv = ContextoCenso.inventario(a)
        val rodal = ContextoCenso.rodal(inv, a)

        // Any import failure becomes an ErrorDeOrden naming the file; on success the value is the
        // count of trees read.
        InventariosCenso.importarEn(inv, rodal, archivo).getOrElse {
            throw ErrorDeOrden("No se pudo importar ${archivo.name}: ${it.message}")
        }.let { leidos ->
            // Releer el inventario ya actualizado: el resumen es su estado real, no una
            // suposición deducida de cuántos se leyeron.
            val actualizado = InventariosCenso.lista.first { it.id == inv.id }
            // The two import keys come first; a summary key with the same name keeps that position
            // but takes the summary's value.
            return Valor.Registro(
                linkedMapOf(
                    "arboles_leidos" to Valor.de(leidos),
                    "unidad" to Valor.Texto(rodal.nombre),
                ) + (resumenDelCenso(actualizado) as Valor.Registro).v,
            )
        }
    }
}
