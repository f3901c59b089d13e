package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.analisis.PerfilDeCapa

/**
 * FilasDePerfil.kt (automatizacion)
 *
 * Las filas de la tabla de la información de una capa. La primera fila describe
 * la capa entera (tema y número de elementos) y las siguientes, cada uno de sus
 * campos.
 */
internal class FilasDePerfil(private val p: PerfilDeCapa) : (ConstructorDeTabla) -> Unit {

    override fun invoke(tabla: ConstructorDeTabla) {
        // The summary row fills all seven columns: theme, element count, zero empty values, blank
        // range and blank use.
        tabla.fila(
            Valor.Texto("(capa)"),
            Valor.Texto(p.tema.name.lowercase()),
            Valor.Entero(p.elementos.toLong()),
            Valor.Entero(0L),
            Valor.Texto(""),
            Valor.Texto(""),
            Valor.Texto("")
        )
        // A field can hold several uses, joined with commas, such as "rotulo,categorias". When it
        // has none, the cell is empty.
        p.campos.forEach { c ->
            val usos = listOfNotNull(
                "rotulo".takeIf { c.nombre == p.campoDeRotulo },
                "categorias".takeIf { c.nombre == p.campoDeCategorias },
                "numerico".takeIf { c.nombre == p.campoNumerico }
            ).joinToString(",")
            tabla.fila(
                Valor.Texto(c.nombre),
                Valor.Texto(c.tipo.name.lowercase()),
                Valor.Entero(c.distintos.toLong()),
                Valor.Entero(c.vacios.toLong()),
                Valor.redondo(c.minimo, 4),
                Valor.redondo(c.maximo, 4),
                Valor.Texto(usos)
            )
        }
    }
}
