/*
 * Checks a finished map composition for common cartographic problems and repairs the ones flagged
 * as fixable. `revisar` only reads the composition and returns its problems in the order of its
 * checks. The checks cover layers, text boxes and their `{{x}}` variables, legend height,
 * placement on the page, the main frame's framing and scale, north arrow, scale bar, plan data and
 * empty layers. `arreglar` folds the fixable problems into a new composition one at a time, so
 * each fix sees the result of the previous one. `extensionDeLasCapas` is shared by the framing
 * check and the framing fix.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.ui.Idiomas

import java.awt.Color
import java.awt.geom.Rectangle2D
import kotlin.math.abs

import org.locationtech.jts.geom.Envelope

/**
 * Revisión del mapa terminado: busca errores típicos de una cartografía y arregla los
 * que se pueden arreglar solos (letra ajustada en textos largos, encuadre, escala redonda,
 * norte, barra de escala).
 */
object RevisionDelMapa {

    enum class Tipo {
        TEXTO_NO_CABE, LEYENDA_NO_CABE, FUERA_DE_LA_HOJA, MAPA_SIN_ENCUADRAR,
        ESCALA_NO_REDONDA, FALTA_NORTE, FALTA_ESCALA,
        VARIABLE_DESCONOCIDA, DATO_VACIO, CAPA_VACIA, SIN_CAPAS,
    }

    /**
     * `elementoId` is null for problems not tied to one element, and `cambiar` ignores a null id,
     * so those types are fixed by adding new elements instead.
     */
    data class Problema(
        val tipo: Tipo,
        val texto: String,
        val elementoId: String? = null,
        /** Si se puede arreglar solo. */
        val arreglable: Boolean = false,
    )

    /** Datos del plan cuya falta deja el mapa incompleto. */
    private val DATOS_IMPORTANTES = listOf("autor" to "Mapa elaborado por", "propietario" to "Propietario")

    fun revisar(c: Composicion): List<Problema> {
        val salida = mutableListOf<Problema>()
        val marco = c.marcoPrincipal

        if (c.capas.isEmpty()) {
            salida += Problema(Tipo.SIN_CAPAS, Idiomas.t("El mapa no tiene capas."))
        }

        // Textos: que quepan en su caja y que no lleven variables que no existen.
        c.elementos.filterIsInstance<Elemento.Texto>().filter { it.visible }.forEach { t ->
            if (!t.ajustarLetra && DibujanteDePagina.altoNecesario(c, t) > t.alto + 0.5) {
                // Boxes that already shrink their letter are skipped, and there is a 0.5
                // tolerance: a box 20 high that needs 20.4 passes, but one that needs 20.6 is
                // reported.
                salida += Problema(Tipo.TEXTO_NO_CABE,
                    Idiomas.conValores("El texto «%s» no cabe en su caja.", t.nombre), t.id, arreglable = true)
            }
            // Variables {{x}} que no se pueden rellenar.
            for (m in Regex("\\{\\{\\s*([A-Za-z_áéíóúñ]+)\\s*\\}\\}").findAll(t.texto)) {
                // Old keys are translated to their current name before lookup, so the message
                // shows the current name. Every occurrence is reported, so a repeated unknown
                // variable yields repeated problems.
                val clave = m.groupValues[1].lowercase().let { Variables.CLAVES_ANTERIORES[it] ?: it }
                // Only a null value counts as unknown; a known variable with an empty value is not
                // reported here.
                if (Variables.valor(clave, c) == null)
                    salida += Problema(Tipo.VARIABLE_DESCONOCIDA,
                        Idiomas.conValores("El texto «%s» usa {{%s}}, que no es una variable conocida.", t.nombre, clave), t.id)
            }
        }

        // Leyendas: que quepan (si no, el dibujo las encoge).
        c.elementos.filterIsInstance<Elemento.Leyenda>().filter { it.visible }.forEach { l ->
            val (_, alto) = Leyendas.tamanoNecesario(c, l)
            // The same 0.5 tolerance as for texts applies.
            if (alto > l.alto + 0.5)
                salida += Problema(Tipo.LEYENDA_NO_CABE,
                    Idiomas.conValores("La leyenda «%s» no cabe: se ve reducida.", l.nombre), l.id, arreglable = true)
        }

        // Cualquier cosa suficientemente fuera de la hoja.
        val hoja = Rectangle2D.Double(-0.5, -0.5, c.pagina.anchoMm + 1, c.pagina.altoMm + 1)
        /**
         * The page is widened by 0.5 on every side, and rotated elements are never checked. Such
         * an element is fixable only if it is no larger than the page, since only then can moving
         * it bring it inside.
         */
        c.elementos.filter { it.visible && it.rotacion == 0.0 && !hoja.contains(it.rect) }.forEach {
            salida += Problema(Tipo.FUERA_DE_LA_HOJA, Idiomas.conValores("«%s» se sale de la hoja.", it.nombre), it.id,
                arreglable = it.ancho <= c.pagina.anchoMm && it.alto <= c.pagina.altoMm)
        }

        // Mapa mal encuadrado: las capas no caben en la vista del marco, o la ocupan muy poco.
        if (marco != null) {
            val ext = extensionDeLasCapas(c, marco)
            if (ext != null) {
                val vista = VistaDeMarco(marco).extension
                val dentro = Envelope(ext).intersection(vista)
                // `cubre` is the share of the layer extent visible in the view. An extent with
                // zero area (a point or a line) counts as fully covered if the view contains it,
                // otherwise as not covered.
                val cubre = if (ext.area > 0) dentro.area / ext.area else if (vista.contains(ext)) 1.0 else 0.0
                val ocupa = if (vista.area > 0) dentro.area / vista.area else 1.0
                // Dos síntomas de lo mismo: o se cortan (cubre poco) o quedan minúsculas (ocupa poco).
                if (cubre < 0.9 || (ocupa < 0.12 && ext.area > 0))
                    salida += Problema(Tipo.MAPA_SIN_ENCUADRAR,
                        Idiomas.t("El mapa no está encuadrado en sus capas: se ven cortadas o muy pequeñas."),
                        marco.id, arreglable = true)
            }
            if (!esRedonda(marco.escala))
                salida += Problema(Tipo.ESCALA_NO_REDONDA,
                    Idiomas.conValores("La escala %s no es redonda.", Escalas.texto(marco.escala)),
                    marco.id, arreglable = true)

            // Only a visible north counts; its `marcoId` is not compared with the frame.
            if (c.elementos.none { it is Elemento.Norte && it.visible })
                salida += Problema(Tipo.FALTA_NORTE, Idiomas.t("El mapa no tiene norte."), arreglable = true)

            // Hay escala si hay barra o algún texto que la escriba ({{escala}} en el texto).
            val escrita = c.elementos.filterIsInstance<Elemento.Texto>().any {
                // Only the exact text `{{escala}}` matches here; a spaced form such as `{{ escala
                // }}` does not count.
                it.visible && (it.tipo == TipoDeTexto.ESCALA || it.texto.contains("{{escala}}"))
            }
            if (c.elementos.none { it is Elemento.BarraDeEscala && it.visible } && !escrita)
                salida += Problema(Tipo.FALTA_ESCALA, Idiomas.t("El mapa no tiene escala."), arreglable = true)
        }

        // Datos del plan que faltan y algún texto pide.
        val usados = c.elementos.filterIsInstance<Elemento.Texto>().joinToString("\n") { it.texto }
        DATOS_IMPORTANTES.forEach { (clave, nombre) ->
            if (usados.contains("{{$clave}}") && (Variables.valor(clave, c)?.isBlank() != false))
                salida += Problema(Tipo.DATO_VACIO,
                    Idiomas.conValores("Falta el dato «%s»: escríbelo en Datos del plan.", Idiomas.t(nombre)))
        }

        // Capas que se ven pero no llevan nada (salvo el ráster, que no guarda geometrías).
        c.capas.filter { c.seVe(it) }.forEach { cm ->
            val capa = Biblioteca.capa(cm.capaId) ?: return@forEach
            if (capa.raster == null && capa.elementos.isEmpty())
                salida += Problema(Tipo.CAPA_VACIA,
                    Idiomas.conValores("La capa «%s» está vacía.", cm.nombre()))
        }
        return salida
    }

    /**
     * A scale is round if it is within 0.5 of a standard scale or of its own fine rounding.
     */
    fun esRedonda(e: Double): Boolean =
        Escalas.ESTANDAR.any { abs(it - e) < 0.5 } || abs(e - Escalas.redondearFino(e)) < 0.5

    /** Extensión de las capas que se ven, en el sistema del marco. Null si no hay geometrías. */
    internal fun extensionDeLasCapas(c: Composicion, marco: Elemento.MarcoDeMapa): Envelope? {
        val s = SistemaDeMapa.de(marco.sistema)
        val e = Envelope()
        c.capas.filter { c.seVe(it) && it.capaId !in marco.capasOcultas }
            .mapNotNull { Biblioteca.capa(it.capaId) }
            .forEach { e.expandToInclude(GeometriasEnCache.extensionEn(it, s)) }
        // A new `Envelope` is null, and expanding by null extents keeps it null, so the result is
        // null when no visible layer has geometry.
        return e.takeIf { !it.isNull }
    }

    /** Arregla los problemas arreglables. Devuelve la composición nueva. */
    fun arreglar(c0: Composicion, problemas: List<Problema> = revisar(c0)): Composicion {
        var c = c0
        problemas.filter { it.arreglable }.forEach { p ->
            c = when (p.tipo) {
                Tipo.TEXTO_NO_CABE -> cambiar(c, p.elementoId) { e ->
                    (e as? Elemento.Texto)?.copy(ajustarLetra = true) ?: e
                }
                Tipo.LEYENDA_NO_CABE -> cambiar(c, p.elementoId) { e ->
                    if (e !is Elemento.Leyenda) e
                    else {
                        // The height is measured on the current composition and grows only if the
                        // legend still ends 3 above the page bottom; otherwise it stays as it was.
                        val (_, alto) = Leyendas.tamanoNecesario(c, e)
                        if (alto <= c.pagina.altoMm - e.y - 3) e.copy(alto = alto) else e
                    }
                }
                Tipo.FUERA_DE_LA_HOJA -> cambiar(c, p.elementoId) { e ->
                    (c.pagina.anchoMm - e.ancho).coerceAtLeast(0.0).let { mx ->
                        val ny = (c.pagina.altoMm - e.alto).coerceAtLeast(0.0)
                        e.enCaja(e.x.coerceIn(0.0, mx), e.y.coerceIn(0.0, ny), e.ancho, e.alto)
                    }
                }
                Tipo.MAPA_SIN_ENCUADRAR -> cambiar(c, p.elementoId) { e ->
                    if (e !is Elemento.MarcoDeMapa) e
                    else extensionDeLasCapas(c, e)?.let { VistaDeMarco.encuadrar(e, it) } ?: e
                }
                Tipo.ESCALA_NO_REDONDA -> cambiar(c, p.elementoId) { e ->
                    if (e is Elemento.MarcoDeMapa && !esRedonda(e.escala))
                        // The frame is checked again because earlier fixes in this loop may
                        // already have changed it.
                        e.copy(escala = Escalas.redondearFino(e.escala).toDouble()) else e
                }
                Tipo.FALTA_NORTE -> {
                    c.marcoPrincipal?.let { m ->
                        val lado = (minOf(m.ancho, m.alto) * 0.09).coerceIn(10.0, 22.0)
                        c.copy(elementos = c.elementos + Elemento.Norte(
                            nombre = Idiomas.t("Norte"),
                            x = m.x + m.ancho - lado - 4, y = m.y + 4, ancho = lado, alto = lado,
                            marcoId = m.id, caja = Caja(fondo = Color.WHITE, opacidadFondo = 0.85),
                        ))
                    } ?: c
                }
                Tipo.FALTA_ESCALA -> {
                    c.marcoPrincipal?.let { m ->
                        val ancho = (m.ancho * 0.3).coerceIn(40.0, 90.0)
                        c.copy(elementos = c.elementos + Elemento.BarraDeEscala(
                            nombre = Idiomas.t("Barra de escala"),
                            x = m.x + 4, y = m.y + m.alto - 14, ancho = ancho, alto = 10.0,
                            marcoId = m.id, fuente = FuenteMapa(familia = Familia.SANS, tamanoPt = 6.5),
                            caja = Caja(fondo = Color.WHITE, opacidadFondo = 0.85),
                        ))
                    } ?: c
                }
                else -> c
            }
        }
        return c
    }

    /**
     * Every element with a matching id is passed to `f`; a null id returns the composition
     * unchanged.
     */
    private fun cambiar(c: Composicion, id: String?, f: (Elemento) -> Elemento): Composicion =
        if (id == null) c else c.copy(elementos = c.elementos.map { if (it.id == id) f(it) else it })
}
