package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.preparacion.Metrico
import org.locationtech.jts.geom.Envelope

internal class ResumenDeCapa : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val capa = capaDe(a.texto("capa"))
        // Elements whose geometry fails to parse are left out of the sums and the box, but they
        // still count in elementos.
        val geometrias = capa.elementos.mapNotNull { Geometria.deGeoJson(it.geometryJson) }
        val sistema = Metrico.sistemaPara(listOf(capa))
        // Envelope() starts empty, and expandToInclude changes it in place without returning it,
        // so the lambda returns the accumulator itself. The box is built from geometries projected
        // into the chosen system, so the centre and sizes are in that system's coordinates.
        val cajon = geometrias.fold(Envelope()) { cajon, g ->
            cajon.expandToInclude(sistema.proyectar(g).envelopeInternal)
            cajon
        }
        // Area and perimeter come only from dimension-2 geometries, and largo_m only from
        // dimension-1 geometries. If no geometry parsed, the box stays empty and the centre and
        // sizes are reported as 0.0.
        return Valor.registro(
            "capa" to Valor.Texto(capa.nombre),
            "elementos" to Valor.Entero(capa.elementos.size),
            "area_ha" to redondo(geometrias.filter { it.dimension == 2 }.sumOf(MedidasGeodesicas::areaHa)),
            "perimetro_m" to redondo(geometrias.filter { it.dimension == 2 }.sumOf(MedidasGeodesicas::perimetroM), digitos = 2),
            "largo_m" to redondo(geometrias.filter { it.dimension == 1 }.sumOf(MedidasGeodesicas::perimetroM), digitos = 2),
            "sistema" to Valor.Texto(sistema.descripcion),
            "centro_x" to redondo(if (cajon.isNull) 0.0 else cajon.centre().x, digitos = 2),
            "centro_y" to redondo(if (cajon.isNull) 0.0 else cajon.centre().y, digitos = 2),
            "ancho_m" to redondo(if (cajon.isNull) 0.0 else cajon.width, digitos = 1),
            "alto_m" to redondo(if (cajon.isNull) 0.0 else cajon.height, digitos = 1),
        )
    }
}
