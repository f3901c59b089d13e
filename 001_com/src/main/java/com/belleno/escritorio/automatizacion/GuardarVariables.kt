package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.proyecto.Proyectos

/**
 * Añade las variables dadas a las de un mapa y lo guarda como composición
 * nueva. Los datos se recuerdan también en la biblioteca y en el proyecto
 * activo. Devuelve el id y todas las variables de la composición guardada.
 */
internal object GuardarVariables : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val base = mapaDe(a.textoOpcional("mapa"))
        val datos = variables(a)
        // With map addition, a given variable replaces an existing one with the same key.
        val guardada = Mapas.guardar(base.copy(variables = base.variables + datos))
        
        // Reached only after the save succeeds.
        Biblioteca.recordarDatosDelPlan(datos)
        
        val activo = Proyectos.activo()
        if (activo != null) Proyectos.cambiarDatos(activo.id, datos)
        
        // A variable named "id" overrides the composition id in the returned record.
        return Valor.Registro(mapOf("id" to Valor.Texto(guardada.id)) +
            guardada.variables.mapValues { Valor.Texto(it.value) })
    }
}
