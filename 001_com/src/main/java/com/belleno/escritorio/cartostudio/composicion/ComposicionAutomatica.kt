package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.Referencia
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.cartostudio.simbologia.TipoDeRelleno

import java.awt.Color

import org.locationtech.jts.geom.Envelope

object ComposicionAutomatica {
    private val VERDE_CLARO = Color(0xE6, 0xF5, 0xC0)
    private val DE_LA_PLANTILLA = setOf("tipo_de_plan", "sigla_plan")
    private val DE_BASE =
            listOf(
                    "limite",
                    "lindero",
                    "perimetro",
                    "red hídrica",
                    "hidrica",
                    "quebrada",
                    "rio",
                    "red vial",
                    "camino",
                    "carretera",
                    "protección hídrica"
            )
    fun extensionWgs84(capas: List<CapaCarto>): Envelope {
        val e = Envelope()
        // With no layers the envelope stays null.
        capas.forEach { e.expandToInclude(GeometriasEnCache.extensionWgs84(it)) }
        return e
    }
    /**
     * Arma la composición completa desde un pedido. Con una plantilla que trae diseño se aplica esa
     * maquetación; sin ella se prueban las orientaciones y se elige la mejor.
     */
    fun crear(p: Pedido): Pair<Composicion, Analisis> {
        val capas = p.capas.mapNotNull { Biblioteca.capa(it) }
        val extension = extensionWgs84(capas)
        val sistema = p.sistema?.let { SistemaDeMapa.de(it) }
                        ?: SistemaDeMapa.automaticoPara(extension)
        val extensionEnSistema =
                Envelope().also { x ->
                    capas.forEach { x.expandToInclude(GeometriasEnCache.extensionEn(it, sistema)) }
                }
        // The factor is taken at the latitude of the extent's centre. An empty extent has no
        // centre, so 0.0 is used.
        val mPorU = sistema.metrosPorUnidad(extensionEnSistema.centre()?.y ?: 0.0)
        // An empty extent gives a size of zero.
        val ancho =
                (if (extensionEnSistema.isNull) 0.0 else extensionEnSistema.width) * mPorU
        val alto = (if (extensionEnSistema.isNull) 0.0 else extensionEnSistema.height) * mPorU
        val pl = p.plantilla
        // The request wins over the template, and the template wins over the CARTA default.
        val tamano = p.tamano ?: pl.tamano ?: TamanoDePapel.CARTA
        val useUbicacion = p.ubicacion ?: pl.ubicacion ?: necesitaUbicacion(extension)
        val capasEnMapa =
                ordenDeDibujo(
                        p.capas.mapIndexedNotNull { i, id ->
                            val c = Biblioteca.capa(id) ?: return@mapIndexedNotNull null
                            CapaEnMapa(
                                    capaId = id,
                                    simbologia = p.simbologias[id]
                                                    ?: Simbologia.propuestaPara(c, i, pl.convenciones, pl.temas),
                                    etiquetas = p.etiquetas[id] ?: etiquetasPropuestas(c)
                            )
                        }
                )
        // ----- Con diseño: se respeta la maquetación de la plantilla -----
        pl.diseno?.let { d ->
            val rinde =
                    aplicarPlantilla(
                            d,
                            capasEnMapa,
                            sistema,
                            extensionEnSistema,
                            p
                    )
            // Without a main frame the analysis reports scale 0.0.
            val marco = rinde.marcoPrincipal
            return rinde to
                    Analisis(
                            extension,
                            sistema,
                            ancho,
                            alto,
                            capas.sumOf { it.elementos.size },
                            capas.size,
                            useUbicacion,
                            rinde.pagina.orientacion,
                            marco?.escala ?: 0.0
                    )
        }
        // ----- Sin diseño: regla libre. Se prueban las orientaciones posibles y gana la de menor
        // escala. -----
        val orientaciones =
                (p.orientacion ?: pl.orientacion)?.let { listOf(it) }
                        ?: listOf(Orientacion.HORIZONTAL, Orientacion.VERTICAL)
        // Each orientation is composed in full and the one whose main frame has the smallest scale
        // wins. A composition without a main frame counts as Double.MAX_VALUE, so it is chosen
        // only when no other has a frame. The list is never empty, so minBy cannot fail.
        val mejor =
                orientaciones
                        .map { o ->
                            componer(
                                    Pagina(tamano, o),
                                    pl,
                                    capasEnMapa,
                                    sistema,
                                    extensionEnSistema,
                                    useUbicacion,
                                    p
                            )
                        }
                        .minBy { it.marcoPrincipal?.escala ?: Double.MAX_VALUE }
        return mejor to
                Analisis(
                        extension,
                        sistema,
                        ancho,
                        alto,
                        capas.sumOf { it.elementos.size },
                        capas.size,
                        useUbicacion,
                        mejor.pagina.orientacion,
                        mejor.marcoPrincipal?.escala ?: 0.0
                )
    }

    /**
     * Ordena las capas por su rango de dibujo; a igual rango se conserva el orden original.
     */
    fun ordenDeDibujo(capas: List<CapaEnMapa>): List<CapaEnMapa> =
            capas.withIndex()
                    .sortedWith(compareBy<IndexedValue<CapaEnMapa>>({ rango(it.value) }, { it.index }))
                    .map { it.value }

    /**
     * Rango de dibujo de una capa según su clase de geometría y el relleno de su simbología. En
     * capas mixtas o vacías la clase se mide sobre los elementos reales.
     */
    private fun rango(cm: CapaEnMapa): Int {
        // Layers are sorted by ascending rank. A layer missing from the library goes last, after
        // rasters.
        val capa = Biblioteca.capa(cm.capaId) ?: return 9
        if (capa.raster != null) return 8
        val clase =
                when (capa.tipo.clase) {
                    Geometria.Clase.MIXTA, Geometria.Clase.VACIA ->
                            Geometria.claseComun(
                                    capa.elementos.map { Geometria.claseDe(Geometria.deGeoJson(it.geometryJson)) }
                            )
                    else -> capa.tipo.clase
                }
        return when (clase) {
            Geometria.Clase.PUNTO -> 0
            Geometria.Clase.LINEA -> 1
            else -> {
                val ps = cm.simbologia.entradas().map { it.second.poligono }
                when {
                    // With no symbology entries, all() is true, so the layer gets rank 2.
                    ps.all { it.relleno == TipoDeRelleno.SIN_RELLENO } -> 2
                    ps.all { it.relleno.esTrama && !it.fondoBajoLaTrama } -> 3
                    // The checks run in order and the first match wins. Rank 4 takes polygons that
                    // are not solid fill, or solid with opacity below 0.7. Any fully opaque solid
                    // fill falls to rank 5.
                    ps.all {
                        it.relleno != TipoDeRelleno.SOLIDO || it.opacidad < 0.7
                    } -> 4
                    else -> 5
                }
            }
        }
    }

    /** Si el área cabe en menos de un 30 % de la extensión del país, conviene mapa de ubicación. */
    fun necesitaUbicacion(wgs: Envelope): Boolean {
        // With an empty extent or no reference data there is no locator map.
        if (wgs.isNull || !Referencia.disponible) return false
        val pais =
                Referencia.paisEn(wgs.centre().x, wgs.centre().y) ?: return false
        val e = pais.geometria.envelopeInternal
        // Both sides must be under 30 % of the country's box. With a country 10° wide and 8° tall,
        // the area must be under 3° by 2.4°.
        return wgs.width < e.width * 0.30 && wgs.height < e.height * 0.30
    }
}
