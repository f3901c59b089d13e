/*
 * Builds a one-condition query from `campo`, `operador` and `valor`, finds the matching elements
 * of a layer, and returns their count, the layer total, area, length and per-field sums. On
 * request, the matches are also saved as a new layer, which joins the active project when there is
 * one.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.analisis.CapaDeSeleccion
import com.belleno.escritorio.cartostudio.analisis.Consulta
import com.belleno.escritorio.cartostudio.analisis.Estadisticas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.proyecto.Proyectos

/**
 * Consulta una capa por un campo y resume los elementos que cumplen.
 *
 * `capa` acepta id o nombre. Con `crear_capa=true`, los que cumplen se guardan como capa
 * nueva y, si hay proyecto activo, se asigna a él.
 */
internal object EstadisticasDeCapa : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val capa = capaDe(a.texto("capa"))
        // The operator text is trimmed and lowercased before matching, so " Contiene " maps to
        // CONTIENE. Symbol and word spellings of the same operator share one entry, and any other
        // text fails.
        val operador = when (a.texto("operador").trim().lowercase()) {
            "=", "==" -> Consulta.Operador.IGUAL
            "!=", "<>", "≠" -> Consulta.Operador.DISTINTO
            ">" -> Consulta.Operador.MAYOR
            ">=", "≥" -> Consulta.Operador.MAYOR_O_IGUAL
            "<" -> Consulta.Operador.MENOR
            "<=", "≤" -> Consulta.Operador.MENOR_O_IGUAL
            "contiene" -> Consulta.Operador.CONTIENE
            "empieza", "empieza por" -> Consulta.Operador.EMPIEZA
            "vacio", "vacío" -> Consulta.Operador.VACIO
            "con_valor", "con valor" -> Consulta.Operador.NO_VACIO
            else -> throw IllegalArgumentException(
                "Operador desconocido: usa =, !=, >, >=, <, <=, contiene, empieza, vacío o con_valor")
        }
        // A missing `valor` is passed as an empty string.
        val q = Consulta(listOf(Consulta.Condicion(a.texto("campo"), operador,
            a.textoOpcional("valor").orEmpty())))
        val indices = q.indicesEn(capa)
        val e = Estadisticas.de(capa, indices)

        // The new layer is created only when asked for and when at least one element matched;
        // otherwise `capa_nueva` ends up as an empty string.
        val derivada = if (a.logico("crear_capa", false) && indices.isNotEmpty()) {
            val creada = CapaDeSeleccion.crear(capa, indices)
            Biblioteca.guardar(creada)
            Proyectos.activo()?.let { p ->
                Proyectos.asignarVarias(listOf(Proyectos.ref("capa", creada.id)), p.id)
            }
            creada
        } else null

        return Valor.Registro(buildMap {
            put("cumplen", Valor.Entero(indices.size))
            put("de", Valor.Entero(capa.elementos.size))
            put("area_ha", Valor.redondo(e.areaHa, 4))
            put("largo_m", Valor.redondo(e.longitudM, 2))
            put("capa_nueva", Valor.Texto(derivada?.nombre.orEmpty()))
            // Each field in the statistics adds a key prefixed with suma_, so field poblacion
            // gives suma_poblacion, rounded to four decimals.
            for (c in e.campos) put("suma_${ c.nombre}", Valor.redondo(c.suma, 4))
        })
    }
}
