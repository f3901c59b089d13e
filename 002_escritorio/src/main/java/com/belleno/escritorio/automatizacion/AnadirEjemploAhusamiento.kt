/*
 * Loads the demonstration trees from AhusamientoDeEjemplo into the study chosen by the arguments
 * and answers with a record of counts, the EJ- prefix and a warning text. The study returned by
 * each guardarArbol call is passed to the next call. That is why the in-study tree total is read
 * from the result of the last save, not from the study first read.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Valor.Companion.de
import com.belleno.escritorio.automatizacion.Valor.Companion.registro
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.AhusamientoDeEjemplo

/**
 * Añade al estudio los árboles de demostración.
 * objeto: { anadidos, secciones, arboles_en_el_estudio, prefijo, aviso }
 */
@SuppressWarnings("unused")
internal object AnadirEjemploAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val ejemplo = AhusamientoDeEjemplo.arboles()
        val conEjemplo = ejemplo.fold(e) { acc, arbol -> InventariosAhusamiento.guardarArbol(acc, arbol) }

        return registro(
            "anadidos" to de(ejemplo.size),
            "secciones" to de(ejemplo.sumOf { it.secciones.size }),
            "arboles_en_el_estudio" to de(conEjemplo.arboles.size),
            "prefijo" to Valor.Texto("EJ-"),
            "aviso" to Valor.Texto("Son arboles de demostracion, no medidos en campo. Llevan el prefijo EJ- y hay que quitarlos antes de entregar nada."))
    }
}
