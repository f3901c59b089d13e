package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListaDeProductos
import com.belleno.escritorio.proyecto.ListasDeProductos

/** Nombre presentable de una lista de productos. */
private val NombreDeLista: (ListaDeProductos) -> CharSequence =
    { ListasDeProductos.nombreDe(it) }
