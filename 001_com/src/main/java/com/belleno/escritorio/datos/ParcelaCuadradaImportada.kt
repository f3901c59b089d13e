package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.squareplot.SquarePlotInventory

// Importa un inventario de parcelas cuadradas con un nombre libre y anota su referencia en [refs].
internal class ParcelaCuadradaImportada(
    private val deDonde: String,
    private val refs: MutableList<String>,
    private val inv: SquarePlotInventory,
) : () -> String {
    override fun invoke(): String {
        // The predicate returns true for names already used by square-plot inventories, so those
        // names are skipped.
        val nombre = RecepcionDelTelefono.libre(
            RecepcionDelTelefono.nombreDe(deDonde, "Parcelas cuadradas"),
        ) { InventariosCuadrados.buscar(it) != null }
        val nuevo = InventariosCuadrados.nuevo(nombre)
        // Se guarda lo recibido conservando el id y la fecha de creación del alta.
        InventariosCuadrados.actualizar(nuevo) {
            // Every other field comes from the received inventory and overwrites the blank record.
            inv.copy(id = it.id, projectId = nombre, createdAtMillis = it.createdAtMillis)
        }
        // The reference uses the id of the record created here.
        refs += Proyectos.ref("cuadradas", nuevo.id)
        return nombre
    }
}
