package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.analisis.PerfilesDeCapa

/**
 * TablaDePerfilDeCapa.kt (automatizacion)
 *
 * El perfil de una capa según [PerfilesDeCapa]: "rotulo", "categorias" y
 * "numerico" marcan los campos que el perfil elige para cada uso.
 *
 * Salida: una tabla con una fila por campo, con su tipo, cuántos valores
 * distintos y cuántos vacíos tiene, su rango y su uso sugerido. La primera fila
 * describe la capa entera.
 */
internal object TablaDePerfilDeCapa : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val capa = capaDe(a.texto("capa"))
        val perfil = PerfilesDeCapa.de(capa)

        // The seven headers follow the order FilasDePerfil writes each row in. The first row
        // describes the layer, not a field.
        return tabla(
            "campo", "tipo", "distintos", "vacios", "minimo", "maximo", "uso"
        ) { FilasDePerfil(perfil).invoke(this) }
    }
}
