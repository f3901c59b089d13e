package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Idiomas
import java.awt.Color
import java.util.Locale
import java.util.UUID
import org.locationtech.jts.geom.Envelope

object ComposicionAutomatica {

    /** Capas con categorías o graduada de más de un grupo (las que tienen sentido en leyenda). */
    fun capasTematicas(c: Composicion): Set<String> = c.capas
        .filter { (it.simbologia is Simbologia.Categorias || it.simbologia is Simbologia.Graduada) &&
            it.simbologia.entradas().size > 1 }
        .map { it.capaId }.toSet()

    /**
     * Añade una leyenda dedicada al tema en una esquina libre del marco.
     * La leyenda del tema oculta las capas que no son del tema, y la leyenda global
     * del marco pasa a ocultar las del tema. Si ninguna capa queda fuera del tema,
     * la composición no cambia.
     */
    private fun conLeyendaTematica(c: Composicion, marco: Elemento.MarcoDeMapa, pl: Plantilla, k: Double): Composicion {
        // Una capa de base solo cuenta como tema si la plantilla la requiere por nombre.
        val tematicas = capasTematicas(c).filter { id ->
            val capa = Biblioteca.capa(id) ?: return@filter false
            !esDeBase(capa) || (pl.requiere.isNotEmpty() && nombreCon(capa.nombre, pl.requiere))
        }.toSet()
        val resto = c.capas.map { it.capaId }.filter { it !in tematicas }.toSet()
        // Both sets must be non-empty. Otherwise one of the two legends would list nothing, or
        // would repeat the other.
        if (tematicas.isEmpty() || resto.isEmpty()) return c
        // This cannot fail, because the theme set is non-empty and comes from these same layers.
        // The title is taken from the first of them in the composition's order.
        val primera = c.capas.first { it.capaId in tematicas }
        val titulo = (if (pl.tituloTema.isNotBlank()) Idiomas.t(pl.tituloTema) else primera.nombre())
            .uppercase(Locale.ROOT)
        val ley = leyendaFlotante(marco, pl, k).copy(
            nombre = Idiomas.t("Leyenda del tema"),
            titulo = titulo,
            capasOcultas = resto,
            colorFondo = Color.WHITE, colorBorde = Color(38, 38, 38), grosorBorde = 0.3 * k,
            nombresDeCapa = tematicas.size > 1,
        )
        val (lw, lh) = Leyendas.tamanoNecesario(c, ley)
        // Width is at least 36·k but at most 42% of the frame, and the cap wins. For example, with
        // k = 1 and a 60-wide frame, the width is 25.2.
        val ancho = minOf(maxOf(lw, 36.0 * k), marco.ancho * 0.42)
        // Height is capped at 60% of the frame height, even if the content needs more.
        val alto = minOf(lh, marco.alto * 0.6)
        val (_, esquina) = esquinaLibre(c, marco, ancho, alto, 3.0 * k)
        val elementos = c.elementos.map { e ->
            if (e is Elemento.Leyenda && e.marcoId == marco.id && e.capasOcultas.isEmpty()) {
                // La leyenda global deja fuera las capas del tema y vuelve a una columna si así cabe.
                val sola = e.copy(capasOcultas = tematicas)
                // Switch back to one column only when the one-column height still fits the
                // legend's current height, so the global legend never grows.
                if (sola.columnas > 1 && Leyendas.tamanoNecesario(c, sola.copy(columnas = 1)).second <= sola.alto)
                    sola.copy(columnas = 1) else sola
            } else e
        }
        return c.copy(
            elementos = elementos + ley.copy(x = esquina.first, y = esquina.second, ancho = ancho, alto = alto),
        )
    }

    private fun conUbicacionFlotante(c: Composicion, marco: Elemento.MarcoDeMapa, k: Double): Composicion {
        // The side is 30% of the shorter frame side. For example, an 80×120 frame gives 24, which
        // is under 25, so no box is added.
        val tam = minOf(marco.ancho, marco.alto) * 0.30
        if (tam < 25.0) return c
        // Evitar las esquinas ya tomadas por leyendas.
        val ocupadas = c.elementos.filterIsInstance<Elemento.Leyenda>()
            .filter { it.rect.intersects(marco.rect) }.map { it.rect }
        val (_, pos) = esquinaLibre(c, marco, tam, tam, 3.0 * k, ocupadas)
        val cuadro = Elemento.MapaDeUbicacion(
            x = pos.first, y = pos.second, ancho = tam, alto = tam,
            marcoId = marco.id,
            grosorBorde = 0.3 * k,
            fuente = FuenteMapa(Familia.SANS, 5.0 * k),
        )
        return c.copy(elementos = c.elementos + cuadro)
    }

    private fun conLogo(c: Composicion, logo: String, pl: Plantilla, k: Double): Composicion {
        val fuente = c.elementos.filterIsInstance<Elemento.Texto>()
            .firstOrNull { it.tipo == TipoDeTexto.FUENTE } ?: return c
        // The logo's bottom edge sits 1·k above the top of the source text.
        val lado = 16.0 * k
        // Alineado a la derecha del texto de fuente, justo encima de él.
        val img = Elemento.Imagen(
            clave = logo, nombre = Idiomas.t("Logo"),
            x = fuente.x + fuente.ancho - lado, y = fuente.y - lado - 1.0 * k,
            ancho = lado, alto = lado,
            mantenerAspecto = true,
        )
        pl.acento
        return c.copy(elementos = c.elementos + img)
    }

    // ---------- Aplicar una plantilla a una composición ya hecha ----------

    /**
     * Vuelca las capas, el sistema y las variables del pedido sobre la maqueta `diseno`,
     * reencuadrando su marco principal.
     */
    fun aplicarPlantilla(
        diseno: Composicion,
        capas: List<CapaEnMapa>,
        sistema: SistemaDeMapa,
        extension: Envelope,
        p: Pedido,
    ): Composicion {
        val marco = diseno.marcoPrincipal
        val hechos = diseno.elementos.map { e ->
            if (e is Elemento.MarcoDeMapa && e.id == marco?.id) {
                // The request's system overrides the given one. Hidden layers are cleared because
                // the layer list is replaced.
                var m = e.copy(sistema = p.sistema ?: sistema.codigo, capasOcultas = emptySet())
                val ext = if (m.sistema == sistema.codigo) extension else {
                    // En otro sistema, la extensión se rehace uniendo la de cada capa en ese sistema.
                    Envelope().also { totales ->
                        capas.forEach { cm ->
                            Biblioteca.capa(cm.capaId)?.let { capa ->
                                totales.expandToInclude(
                                    GeometriasEnCache.extensionEn(capa, SistemaDeMapa.de(m.sistema)),
                                )
                            }
                        }
                    }
                }
                m = VistaDeMarco.encuadrar(m, ext)
                // Applied after framing, so the requested scale takes precedence.
                p.escala?.let { m = m.copy(escala = it) }
                m
            } else e
        }
        val vars = diseno.variables.toMutableMap()
        // Precedence is design variables, then request variables, then a non-blank title.
        vars.putAll(p.variables)
        if (p.titulo.isNotBlank()) vars["titulo"] = p.titulo
        return diseno.copy(
            id = UUID.randomUUID().toString(),
            nombre = p.nombre.ifBlank { p.titulo.ifBlank { diseno.nombre } },
            elementos = hechos, capas = capas, variables = vars,
            creada = System.currentTimeMillis(), modificada = System.currentTimeMillis(),
        )
    }
}
