package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.ui.Idiomas
import org.locationtech.jts.geom.Envelope

object ComposicionAutomatica {
    /**
     * Analysis result: the WGS84 extent, its width and height in metres, the layer and element
     * counts, and the chosen sheet orientation and scale, all summarised by lines().
     */
    data class Analisis(
        val extensionWgs84: Envelope,
        val sistema: SistemaDeMapa,
        val anchoM: Double,
        val altoM: Double,
        val elementos: Int,
        val capas: Int,
        val conUbicacion: Boolean,
        val orientacion: Orientacion,
        val escala: Double,
    ) {
        /** Resumen del análisis, una línea por dato. */
        fun lineas(): List<String> = buildList {
            // Width and height are formatted through Escalas.numero, while the layer and element
            // counts are passed as plain integers.
            add(Idiomas.conValores("Área: %s × %s m (%s capa(s), %s elemento(s))", Escalas.numero(anchoM), Escalas.numero(altoM), capas, elementos))
            add(Idiomas.conValores("Sistema: %s", sistema.descripcion))
            // The orientation name is translated before it is lowercased, so the lookup uses the
            // unchanged key and the word fits mid-sentence.
            add(Idiomas.conValores("Hoja %s, escala %s", Idiomas.t(orientacion.nombre).lowercase(), Escalas.texto(escala)))
            // Added only when the layout carries a location map; otherwise the summary has exactly
            // three lines.
            if (conUbicacion) add(Idiomas.t("Con mapa de ubicación"))
        }
    }

    // --- Re-plantillado ---

    /**
     * Reaplica [plantilla] a una composición existente: la regenera con el diseño de la plantilla,
     * conservando las capas, el título y las variables, el sistema del marco principal, el logo, el
     * nombre, la simbología y las etiquetas por capa, los grupos, la exportación, el atlas y la fecha
     * de creación. Sin [tamano] se usa el de la plantilla o, si no tiene, el de la página actual; sin
     * [orientacion], el de la plantilla.
     */
    fun reaplicar(c: Composicion, plantilla: Plantilla, tamano: TamanoDePapel? = null, orientacion: Orientacion? = null): Composicion {
        // Se regenera el diseño desde la plantilla con los datos de la composición actual.
        val reconstruida = crear(
            Pedido(
                capas = c.capas.map { it.capaId },
                plantilla = plantilla,
                tamano = tamano ?: plantilla.tamano ?: c.pagina.tamano,
                orientacion = orientacion ?: plantilla.orientacion,
                titulo = c.variables["titulo"] ?: "",
                variables = c.variables,
                sistema = c.marcoPrincipal?.sistema,
                logoAbsoluto = c.elementos.filterIsInstance<Elemento.Imagen>().firstOrNull { it.esLogo }?.archivo ?: "",
                etiqueta = c.nombre,
                simbologiaPor = c.capas.associate { it.capaId to it.simbologia },
                etiquetasPor = c.capas.associate { it.capaId to it.etiquetas },
            ),
        ).first
        // Cada capa que ya existía conserva su configuración, con la simbología y las etiquetas de
        // la regenerada; las demás quedan como salieron.
        return reconstruida.copy(
            id = c.id,                           // la misma composición, otra plantilla
            capas = reconstruida.capas.map { nuevo ->
                c.capaEnMapa(nuevo.capaId)?.let { it.copy(simbologia = nuevo.simbologia, etiquetas = nuevo.etiquetas) } ?: nuevo
            },
            grupos = c.grupos,
            exportacion = c.exportacion,
            atlas = c.atlas,
            // La fecha de creación es de la composición, no del reacomodo.
            creadaMs = c.creadaMs,
        )
    }

    /**
     * True when any of p occurs as a substring of nombres. The match is case-sensitive, and with
     * no p given it returns false.
     */
    private fun plantillaSugeridaDice(nombres: String, vararg p: String): Boolean = p.any(nombres::contains)

    /** Leyenda vinculada al marco [marcoId], con fuentes y medidas escaladas por [k]. */
    private fun componerLeyenda(
        pl: Plantilla,
        k: Double,
        marcoId: String,
        x: Double,
        y: Double,
        ancho: Double,
        alto: Double,
        columnas: Int = 1,
    ): Elemento.Leyenda = Elemento.Leyenda(
        x = x,
        y = y,
        ancho = ancho,
        alto = alto,
        marcoId = marcoId,
        titulo = Idiomas.t("Leyenda"),
        fuenteTitulo = FuenteMapa(pl.familia, 9.0 * k, true),
        fuenteGrupo = FuenteMapa(Familia.SANS, 7.5 * k, true),
        fuenteItem = FuenteMapa(Familia.SANS, 7.0 * k),
        columnas = columnas,
        muestraAncho = 6.0 * k,
        muestraAlto = 3.6 * k,
        espacio = 1.4 * k,
        conFondo = false,
        colorFondo = null,
        relleno = 2.5 * k,
    )

    /** Alto que necesita la leyenda con el ancho dado, medido sobre [base] con solo el marco [marcoBase]. */
    private fun componerAltoDeLeyenda(
        base: Composicion,
        marcoBase: Elemento.MarcoDeMapa,
        pl: Plantilla,
        k: Double,
        marcoId: String,
        ancho: Double,
        columnas: Int = 1,
    ): Double = Leyendas.tamanoNecesario(
        base.copy(elementos = listOf(marcoBase)),
        componerLeyenda(pl, k, marcoId, 0.0, 0.0, ancho, 10.0, columnas),
    ).second

    /**
     * Page size in millimetres, read from c.pagina on every access instead of being copied when
     * the Hoja is built.
     */
    private class Hoja(val c: Composicion) {
        val w get() = c.pagina.anchoMm
        val h get() = c.pagina.altoMm
    }

}
