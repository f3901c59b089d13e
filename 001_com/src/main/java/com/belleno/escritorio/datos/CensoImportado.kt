package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.transferencia.PaqueteDeTransferencia

// Importa un censo y anota su referencia en [refs].
internal class CensoImportado(
    private val censo: PaqueteDeTransferencia.Censo,
    private val deDonde: String,
    private val refs: MutableList<String>,
) : () -> String {
    override fun invoke(): String {
        // Si el censo ya existe, solo se le completan las coordenadas; si no, se da de alta.
        val parche = RecepcionDelTelefono.completarCoordenadas(censo, deDonde)
        // The first value of parche is the existing inventory and the second is how many trees
        // gained coordinates. The text returned here is a message, not a name.
        return if (parche != null) {
            refs += Proyectos.ref("censo", parche.first.id)
            "${InventariosCenso.nombreDe(parche.first)}: ya estaba; se le añadieron " +
                "coordenadas a ${parche.second} árboles"
        } else {
            val nombre = RecepcionDelTelefono.censo(censo, deDonde)
            // If the new census is not found by name, no reference is recorded, but the name is
            // still returned.
            InventariosCenso.buscar(nombre)?.let { refs += Proyectos.ref("censo", it.id) }
            nombre
        }
    }
}
