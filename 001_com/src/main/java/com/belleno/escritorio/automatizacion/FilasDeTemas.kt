package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.TemaDeMapa
import com.belleno.escritorio.cartostudio.composicion.TemasDeMapa

/** Tema por tema: el que se aplicó lo marca. */
internal class FilasDeTemas(
    private val temas: TemasDeMapa,
    private val tema: TemaDeMapa?,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // With a null theme, as when none was applied, every row is marked false.
        for (t in temas.TODOS) tabla.fila(
            Valor.Texto(t.clave),
            Valor.Texto(t.nombre),
            Valor.Texto(t.descripcion),
            Valor.Booleano(t == tema),
        )
    }
}
