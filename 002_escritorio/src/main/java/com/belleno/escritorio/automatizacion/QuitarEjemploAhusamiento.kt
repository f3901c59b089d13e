/*
 * Removes the demonstration trees from the chosen study and reports how many went, how many
 * remain, and whether sample trees are still detected afterwards.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Valor.Companion.de
import com.belleno.escritorio.automatizacion.Valor.Companion.registro
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.AhusamientoDeEjemplo

/**
 * Quita todos los árboles de demostración del estudio conservando el resto.
 * objeto: { quitados, quedan, quedaba_ejemplo }
 */
@SuppressWarnings("unused")
internal object QuitarEjemploAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val antes = e.arboles.size
        val sinEjemplo = AhusamientoDeEjemplo.sinEjemplo(e.arboles)
        // The list is filtered from the study as first read, then replaces the whole tree list in
        // the copy that actualizar passes in. For example, 12 trees with 3 samples leaves 9 kept
        // and gives 3 quitados.
        val despues = InventariosAhusamiento.actualizar(e) { vivo -> vivo.copy(datos = vivo.datos.copy(arboles = sinEjemplo)) }

        return registro(
            "quitados" to de(antes - sinEjemplo.size),
            "quedan" to de(despues.arboles.size),
            "quedaba_ejemplo" to de(AhusamientoDeEjemplo.hayEjemplo(despues.arboles)))
    }
}
