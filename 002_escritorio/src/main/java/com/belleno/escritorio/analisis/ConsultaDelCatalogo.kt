package com.belleno.escritorio.analisis

import com.belleno.escritorio.automatizacion.Acceso
import com.belleno.escritorio.automatizacion.Catalogo
import com.belleno.escritorio.automatizacion.DialectoJson
import com.belleno.escritorio.automatizacion.Ejecutor
import com.belleno.escritorio.automatizacion.Resultado
import com.belleno.escritorio.automatizacion.Valor

/**
 * Corre una orden del catálogo para responder una pregunta, sin tocar datos:
 * solo se ejecutan las órdenes de consulta ([Acceso.CONSULTA]).
 */
object ConsultaDelCatalogo {

    /** Lo que devolvió la consulta: su valor, o el motivo por el que no lo hay. */
    class Consulta(
        val orden: String,
        val argumentos: Map<String, Valor>,
        val valor: Valor?,
        val fallo: String?,
    ) {
        /** El valor, cuando es una tabla. */
        val tabla: Valor.Tabla? get() = valor as? Valor.Tabla

        /** La orden tal como se escribe en la consola, con sus argumentos. */
        fun comoSeEscribe(): String =
            orden + argumentos.entries.joinToString(", ", "(", ")") { (k, v) -> "$k=${DialectoJson.escribir(v)}" }
    }

    fun consultar(orden: String, argumentos: Map<String, Valor>): Consulta {
        Catalogo.instalar()
        val o = Catalogo.buscar(orden) ?: return Consulta(orden, argumentos, null, "la orden $orden no existe")
        if (o.acceso != Acceso.CONSULTA) {
            return Consulta(orden, argumentos, null, "$orden no es una consulta: modifica datos o escribe archivos")
        }
        return when (val r = Ejecutor.ejecutar(orden, argumentos)) {
            is Resultado.Bien -> Consulta(orden, argumentos, r.valor, null)
            is Resultado.Fallo -> Consulta(orden, argumentos, null, r.mensaje)
        }
    }
}
