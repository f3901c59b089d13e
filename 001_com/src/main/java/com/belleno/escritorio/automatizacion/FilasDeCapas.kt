package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Proyectos

/**
 * FilasDeCapas.kt (automatizacion)
 *
 * Las filas de la tabla de las capas de un proyecto. Se guarda también el
 * proyecto al que pertenece cada capa.
 */
internal object FilasDeCapas : (ConstructorDeTabla) -> Unit {

    override fun invoke(tabla: ConstructorDeTabla) {
        delProyecto().forEach { elemento ->
            val proyecto = Proyectos.proyectoDe(Proyectos.ref("capa", elemento.id))
            // Cells follow the header order in TablaDeCapas. The last cell takes proyecto?.nombre,
            // which is null when no owning project is found.
            tabla.fila(
                Valor.Texto(elemento.id),
                Valor.Texto(elemento.nombre),
                Valor.Texto(elemento.tipo.nombre),
                Valor.Entero(elemento.numeroDeElementos.toLong()),
                Valor.Texto(elemento.origen.nombre),
                Valor.de(proyecto?.nombre)
            )
        }
    }
}
