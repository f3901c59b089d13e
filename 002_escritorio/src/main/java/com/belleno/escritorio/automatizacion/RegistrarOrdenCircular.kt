package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.circularmulti.CircularMultiPlotRecord

/**
 * Agrega una parcela al inventario circular del contexto y devuelve el registro
 * agregado (número, estrato, y "centro" como "sin tomar"). Falla si el número no es
 * mayor que cero o si ya hay una parcela con ese número.
 */
object RegistrarOrdenCircular : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(a)
        val numero = a.entero("numero")
        if (numero <= 0) throw ErrorDeOrden("numero: tiene que ser un entero mayor que cero.")
        // Plot numbers stay unique within one inventory. Zero and negatives were already rejected
        // above.
        if (inv.plots.any { it.number == numero }) {
            throw ErrorDeOrden("Ya hay una parcela con el numero $numero en \"${InventariosCirculares.nombreDe(inv)}\".")
        }
        // Trimming turns a whitespace-only stratum into an empty one.
        val estrato = a.textoOpcional("estrato", "")!!.trim()
        val notas = a.textoOpcional("notas", "")!!.trim()
        val nuevo = CircularMultiPlotRecord(number = numero, stratum = estrato, notes = notas)
        // Both checks run before this update, so a rejected number leaves the inventory unchanged.
        // The new plot is added at the end of the list.
        InventariosCirculares.actualizar(inv) { it.copy(plots = it.plots + nuevo) }
        return Valor.registro(
            "numero" to Valor.de(nuevo.number),
            "estrato" to Valor.Texto(nuevo.stratum),
            "centro" to Valor.Texto("sin tomar"),
        )
    }
}
