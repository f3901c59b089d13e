package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Composicion

/** Filas de la tabla de composiciones: id y nombre de cada una. */
fun tablaComposiciones(hechas: List<Composicion>): (ConstructorDeTabla) -> Unit = { tabla ->
    hechas.forEach { tabla.fila(arrayOf<Valor>(Valor.Texto(it.id), Valor.Texto(it.nombre))) }
}
