package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

/**
 * El mapa del telefono que vive dentro del proyecto de la app.
 *
 * La marca de "esto vino del celular" es `Composicion.origen = "telefono|"+idDelProyecto`. Con ella el
 * escritorio encuentra siempre el mismo mapa para el proyecto, en vez de fabricar uno nuevo por cada
 * sincronizacion.
 */
object MapaDelTelefono {
    fun marca(proyectoId: String): String = "telefono|$proyectoId"

    /** Resultado de armar o actualizar el mapa del telefono. */
    data class Hecho(val mapa: Composicion, val nuevo: Boolean, val capasAnadidas: Int)

    /**
     * Asegura que exista el mapa del proyecto y que tenga todas sus capas.
     *
     * Son del proyecto las capas cuya clave de origen lleva "|<proyectoId>|" y las que vienen en `extra`.
     * Si el mapa ya existe solo se le agregan las capas recien llegadas que aun no tiene; si no existe,
     * se crea uno nuevo con el primer sitio propuesto. Devuelve null si no hay capas con que armarlo.
     */
    fun armar(
        proyectoId: String,
        proyecto: String,
        recienLlegadas: Set<String> = emptySet(),
        extra: Set<String> = emptySet(),
    ): Hecho? {
        /**
         * The pipes on both sides keep project "12" from matching a key that holds "|123|".
         */
        val pedidas = Biblioteca.capas().filter { capa ->
            capa.claveDeOrigen.contains("|$proyectoId|") || capa.id in extra
        }
        if (pedidas.isEmpty()) return null

        val marca = marca(proyectoId)
        /**
         * listar() comes newest first, so if several maps carry the mark, the most recently
         * modified one is reused.
         */
        val existente = Mapas.listar().firstOrNull { it.origen == marca }

        if (existente != null) {
            // Only layers that just arrived are added, so a project layer missing from the map for
            // any other reason stays out.
            val faltan = pedidas.filter { it.id in recienLlegadas && existente.capas.none { cm -> cm.capaId == it.id } }
            if (faltan.isEmpty()) return Hecho(existente, nuevo = false, capasAnadidas = 0)
            // Symbology indices continue after the existing layers: with 3 already there, the
            // first new one gets 3.
            val nuevas = faltan.mapIndexed { i, c ->
                CapaEnMapa(
                    capaId = c.id,
                    simbologia = Simbologia.propuestaPara(c, i + existente.capas.size),
                    etiquetas = ComposicionAutomatica.etiquetasPropuestas(c),
                )
            }
            val conNuevas = existente.copy(capas = nuevas + existente.capas)
            // On an existing map only the MAPA_SIN_ENCUADRAR findings are fixed, and other
            // findings are left as they are.
            val enCero = RevisionDelMapa.revisar(conNuevas)
                .filter { it.tipo == RevisionDelMapa.Tipo.MAPA_SIN_ENCUADRAR }
            return Hecho(
                Mapas.guardar(RevisionDelMapa.arreglar(conNuevas, enCero)),
                nuevo = false, capasAnadidas = faltan.size,
            )
        }

        val sitios = ComposicionAutomatica.sitios(pedidas).firstOrNull()
        /**
         * Only the first proposed group is used, so capasAnadidas can be less than the number of
         * project layers.
         */
        if (sitios.isNullOrEmpty()) return null

        val (composicion) = ComposicionAutomatica.crear(
            ComposicionAutomatica.Pedido(
                capas = sitios.map { it.id },
                plantilla = Plantillas.de(ComposicionAutomatica.plantillaSugerida(sitios)),
                titulo = proyecto,
                variables = mapOf("proyecto" to proyecto),
            ),
        )
        val dibujado = Sugerencias.aplicarAutomaticas(composicion).first
        val guardado = Mapas.guardar(
            RevisionDelMapa.arreglar(dibujado).copy(origen = marca),
        )
        return Hecho(guardado, nuevo = true, capasAnadidas = sitios.size)
    }

}
