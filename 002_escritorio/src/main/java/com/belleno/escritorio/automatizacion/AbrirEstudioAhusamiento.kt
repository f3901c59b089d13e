package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Resuelve el estudio por su nombre, lo abre en los inventarios y devuelve su ficha.
 */
internal object AbrirEstudioAhusamiento : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val estudio = ContextoAhusamiento.resolver(args.texto("nombre"))
        // The study is opened in the inventories before its card is built and returned.
        InventariosAhusamiento.abrir(estudio)
        return fichaAhusamiento(estudio)
    }
}
