/*
 * Deletes the study named by "nombre" and reports its name, its tree and section counts, and how
 * many studies remain in InventariosAhusamiento.lista.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosAhusamiento

/** Borra un estudio y devuelve lo que tenia y cuantos estudios quedan. */
internal object BorrarEstudioAhusamiento : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val estudio = ContextoAhusamiento.resolver(a.texto("nombre"))
        val nombre = InventariosAhusamiento.nombreDe(estudio)
        val arboles = estudio.arboles.size
        val secciones = estudio.datos.nSecciones
        // The name and counts are captured before borrar runs, while quedan is read after it.
        InventariosAhusamiento.borrar(estudio)
        return Valor.registro(
            "borrado" to Valor.Texto(nombre),
            "arboles" to Valor.de(arboles),
            "secciones" to Valor.de(secciones),
            "quedan" to Valor.de(InventariosAhusamiento.lista.size),
        )
    }
}
