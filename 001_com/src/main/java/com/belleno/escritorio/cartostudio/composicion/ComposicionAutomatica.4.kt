package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.cartostudio.render.Metricas
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.ui.Idiomas
import org.locationtech.jts.geom.Envelope
import java.awt.Color
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

// Builds the automatic page layout: the map frame, the title block, the legend,
// the scale bar and the north arrow, depending on the chosen template archetype.
object ComposicionAutomatica {
    private val VERDE_CLARO = Color(230, 245, 192)

    private fun componer(
        pagina: Pagina, pl: Plantilla, capas: List<CapaEnMapa>,
        sistema: SistemaDeMapa, extension: Envelope, conUbicacion: Boolean, p: Pedido,
    ): Composicion {
        val variables = variablesDe(pl, p)
        // Nombre: el del pedido; si falta, su título o el nombre de la plantilla.
        val nombre = p.nombre.ifBlank { p.titulo.ifBlank { pl.nombre } }
        val parejaPlRe = "${pl.id}|arq:${pl.arquetipo.clave}"
        val base = Composicion(nombre = nombre, pagina = pagina, capas = capas, variables = variables, parejaPlRe = parejaPlRe)
        val w = pagina.anchoMm
        val h = pagina.altoMm
        val corto = min(w, h)
        // The outer margin is 3% of the short side of the sheet, clamped to 6–22 mm. A letter
        // sheet (215.9 mm short side) gets about 6.5 mm. An 841 mm short side would give 25.2 mm,
        // which is capped at 22.
        val m = (corto * 0.03).coerceIn(6.0, 22.0) // margen exterior (mm)

        // La cuadrícula del pedido prevalece sobre la de la plantilla; si lleva rótulos,
        // el marco se recorta para dejarles borde.
        val cuadricula = p.cuadricula ?: pl.cuadricula
        // The coordinate font is 5.5 pt at a 215.9 mm short side and grows linearly with the
        // sheet, clamped to 5–12 pt. It is computed before borde because the label border depends
        // on its ascent.
        val fuenteCoord = FuenteMapa(Familia.SANS, (corto / 215.9 * 5.5).coerceIn(5.0, 12.0))
        // The label border is 2.4 mm, plus the coordinate font ascent, plus 1.2 mm. It is
        // subtracted on both sides of the frame in every archetype. When the grid is off or has no
        // labels it is 0, and the frame touches its layout box.
        val borde = if (cuadricula.activa && cuadricula.rotulos != RotulosDeCuadricula.NINGUNO) {
            2.4 + Metricas.ascenso(fuenteCoord) + 1.2
        } else 0.0
        // A short side of 210 mm gives 0.97, which is raised to 1. A short side of 841 mm gives
        // about 3.9. Every size, gap and stroke below is multiplied by k, so layouts keep their
        // proportions as the sheet grows.
        val k = (corto / 215.9).coerceIn(1.0, 4.0) // escala de tipografía: 1× a media carta, 4× a un póster

        val fuenteTitulo = FuenteMapa(pl.familia, 15.0 * k, negritas = true)
        val fuenteSub = FuenteMapa(pl.familia, 9.5 * k)
        val fuenteInfo = FuenteMapa(Familia.SANS, 6.5 * k)
        val elementos = mutableListOf<Elemento>()

        // A new id is generated on each call. The north arrow, scale bars, legends and location
        // maps are all linked to the frame through this same value.
        val marcoId = UUID.randomUUID().toString()
        val escalaBase = sistema.codigo
        // La cuadrícula conserva su configuración, con la fuente de coordenadas a la escala de la hoja.
        val cuadricula0 = cuadricula.copy(fuente = fuenteCoord)
        // The 10×10 geometry at the origin is only a placeholder. Every archetype branch replaces
        // it through copy, which keeps marcoId, so the elements that reference the frame still
        // point to it.
        val marcoBase = Elemento.MarcoDeMapa(
            id = marcoId, x = 0.0, y = 0.0, ancho = 10.0, alto = 10.0,
            codigoCrs = escalaBase, marcaDeRecorte = 0.35 * k, cuadricula = cuadricula0,
            mapaBase = p.mapaBase ?: pl.mapaBase,
        )
        // A title from the request is emitted as the {{titulo}} placeholder and resolved later
        // from the variables. Otherwise the template title is translated, falling back to the
        // placeholder when it is blank.
        val titulo = if (p.titulo.isNotBlank()) "{{titulo}}" else Idiomas.t(pl.titulo.ifBlank { "{{titulo}}" })
        // The author line is dropped when the "autor" variable is missing or blank. The other
        // lines always appear, and template notes are appended as a final line when present.
        val infoTexto = listOf("Sistema de coordenadas:" to "{{sistema_coordenadas}}",
            "Datum:" to "{{datum}}", "Fuente:" to "{{fuente}}", "Elaboró:" to "{{autor}}", "Fecha:" to "{{fecha}}")
            .filter { (_, cuerpo) -> !cuerpo.contains("{{autor}}") || (variables["autor"] ?: "").isNotBlank() }
            .joinToString("\n") { (etiqueta, cuerpo) -> "${Idiomas.t(etiqueta)} $cuerpo" } +
            if (pl.notas.isNotBlank()) "\n${Idiomas.t(pl.notas)}" else ""

        // La composición define la geometría del marco; el encuadre lo fija la vista del área.
        var marco = marcoBase
        when (pl.arquetipo) {

            // ===================== Cajetín lateral (o sin cajetín) =====================
            Arquetipo.CAJETIN_DERECHO, Arquetipo.CAJETIN_IZQUIERDO, Arquetipo.MINIMALISTA -> {
                val minimal = pl.arquetipo == Arquetipo.MINIMALISTA
                val izquierda = pl.arquetipo == Arquetipo.CAJETIN_IZQUIERDO
                // The side panel is 25% of the width, clamped to 52k–120k. Letter portrait (215.9
                // mm wide, k = 1) gives 54 mm. Letter landscape (279.4 mm) gives about 70 mm.
                val panel = if (minimal) 0.0 else (w * 0.25).coerceIn(52.0 * k, 120.0 * k)
                val g = if (minimal) 0.0 else 3.0 * k
                // A left panel pushes the frame right by the panel plus its gap. In both cases the
                // frame width loses the panel, the gap and borde on each side.
                val mx = if (izquierda) m + panel + g + borde else m + borde
                marco = marcoBase.copy(
                    x = mx, y = m + borde, ancho = w - 2 * m - panel - g - 2 * borde,
                    alto = h - 2 * m - 2 * borde,
                )
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Marco de la hoja"), x = m * 0.5, y = m * 0.5, ancho = w - m, alto = h - m,
                    colorTrazo = pl.acento, grosor = 0.6 * k,
                )
                if (!minimal) {
                    val px = if (izquierda) m else w - m - panel
                    var y = m
                    val pad = 3.0 * k
                    val anchoUtil = panel - 2 * pad
                    elementos += Elemento.Rectangulo(
                        nombre = Idiomas.t("Cajetín"), x = px, y = y, ancho = panel, alto = h - 2 * m,
                        colorTrazo = pl.acento, grosor = 0.35 * k, colorRelleno = pl.fondoCajetin,
                    )
                    val tit = Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = px, y = y, ancho = panel, alto = 10.0, texto = titulo,
                        tipo = TipoDeTexto.TITULO, fuente = fuenteTitulo, color = Color.WHITE,
                        colorRelleno = pl.acento, alineacionH = AlineacionH.CENTRO, alineacionV = AlineacionV.MEDIO,
                        relleno = pad,
                    )
                    // The 10 mm height is only a seed for measuring. The real height comes from
                    // the renderer, with pad added below.
                    val altoTit = DibujanteDePagina.altoNecesario(base, tit) + pad
                    elementos += tit.copy(alto = altoTit)
                    y += altoTit + pad * 0.6
                    val sub = Elemento.Texto(
                        nombre = Idiomas.t("Subtítulo"), x = px + pad, y = y, ancho = anchoUtil, alto = 8.0,
                        texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO, fuente = fuenteSub,
                        alineacionH = AlineacionH.CENTRO, relleno = 0.5,
                    )
                    val altoSub = DibujanteDePagina.altoNecesario(base, sub)
                    elementos += sub.copy(alto = altoSub)
                    y += altoSub + pad
                    elementos += Elemento.Linea(
                        nombre = Idiomas.t("Separador"), x = px + pad, y = y, ancho = anchoUtil, alto = 0.5,
                        colorTrazo = pl.acento, grosor = 0.3 * k,
                    )
                    y += pad
                    // El bloque de la base crece hacia arriba: el norte y la escala se anclan al texto.
                    val info = Elemento.Texto(
                        nombre = Idiomas.t("Información"), x = px + pad, y = 0.0, ancho = anchoUtil, alto = 10.0,
                        texto = infoTexto, tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo,
                        relleno = 0.5, interlineado = 1.25,
                    )
                    val altoInfo = DibujanteDePagina.altoNecesario(base, info)
                    // The information block is anchored to the bottom margin and grows upward by
                    // its measured height. The north arrow, scale and location map are then placed
                    // above it.
                    val yInfo = h - m - pad - altoInfo
                    elementos += info.copy(y = yInfo, alto = altoInfo)
                    val norteTam = min(anchoUtil * 0.3, 22.0 * k)
                    // This puts the bottom of the north arrow pad + 7k above the top of the
                    // information block.
                    val yNorte = yInfo - pad - norteTam - 7.0 * k
                    elementos += Elemento.Norte(x = px + pad, y = yNorte, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte, fuente = FuenteMapa(Familia.SANS, 9.0 * k, negritas = true))
                    // La escala va a la derecha del norte.
                    val xEscala = px + pad + norteTam + pad
                    elementos += Elemento.BarraDeEscala(
                        x = xEscala, y = yNorte + norteTam * 0.1,
                        ancho = px + panel - pad - xEscala, alto = 9.0 * k,
                        marcoId = marcoId, estilo = pl.barra, divisiones = 3, grosor = 1.6 * k,
                        fuente = FuenteMapa(Familia.SANS, 6.0 * k),
                    )
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Escala numérica"), x = xEscala, y = yNorte + norteTam * 0.1 + 9.5 * k,
                        ancho = px + panel - pad - xEscala, alto = 6.0 * k, texto = Idiomas.t("Escala") + " {{escala}}",
                        tipo = TipoDeTexto.ESCALA, fuente = FuenteMapa(Familia.SANS, 8.0 * k, negritas = true),
                        alineacionH = AlineacionH.CENTRO, relleno = 0.3,
                    )
                    // La ubicación (opcional) ocupa la parte baja del espacio libre; la leyenda se
                    // ajusta entre el título y la ubicación.
                    val yAncla = yNorte - pad
                    var yLeyendaAncla = yAncla
                    if (conUbicacion) {
                        // The location map is square. Its side is the smaller of the usable width
                        // and 45% of the free height between the separator and the anchor. It is
                        // added only when that side exceeds 30 mm; otherwise the legend keeps all
                        // the free space.
                        val lado = min(anchoUtil, (yAncla - y) * 0.45)
                        if (lado > 30.0) {
                            // The 4k reserved above the map holds its caption. The legend anchor
                            // then moves up past both.
                            yLeyendaAncla = yAncla - lado - 4.0 * k
                            elementos += Elemento.Texto(
                                nombre = Idiomas.t("Título de ubicación"), x = px + pad, y = yLeyendaAncla,
                                ancho = anchoUtil, alto = 4.0 * k, texto = Idiomas.t("Ubicación del área"),
                                fuente = FuenteMapa(pl.familia, 7.5 * k, negritas = true), relleno = 0.2,
                            )
                            elementos += Elemento.MapaDeUbicacion(
                                x = px + pad, y = yLeyendaAncla + 4.0 * k, ancho = anchoUtil, alto = lado,
                                marcoId = marcoId, fuente = FuenteMapa(Familia.SANS, 5.5 * k), grosorBorde = 0.25 * k,
                            )
                            yLeyendaAncla -= pad
                        }
                    }
                    // The legend height is its measured one-column height capped by the free space
                    // above yLeyendaAncla. The element itself is given at least 12 mm.
                    val altoLey = min(componerAltoDeLeyenda(base, marcoBase, pl, k, marcoId, anchoUtil), yLeyendaAncla - y)
                    elementos += componerLeyenda(
                        pl, k, marcoId, x = px + pad * 0.3, y = y, ancho = anchoUtil + pad * 0.7,
                        alto = max(altoLey, 12.0),
                    )
                } else {
                    // Título, norte y escala van dentro del marco del mapa.
                    val caja = 70.0 * k
                    val tx = marco.x + 3 * k
                    val ty = marco.y + 3 * k
                    val t = Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = tx, y = ty, ancho = caja, alto = 10.0, texto = "$titulo\n${pl.subtitulo}",
                        tipo = TipoDeTexto.TITULO, fuente = FuenteMapa(pl.familia, 11.0 * k, negritas = true),
                        colorRelleno = Color(255, 255, 255, 225), colorTrazo = pl.acento, relleno = 2.0 * k,
                    )
                    elementos += t.copy(alto = DibujanteDePagina.altoNecesario(base, t))
                    val norteTam = 16.0 * k
                    elementos += Elemento.Norte(x = marco.x + marco.ancho - norteTam - 4 * k, y = marco.y + 4 * k, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte)
                    // La escala va sobre un recuadro blanco semitransparente.
                    elementos += Elemento.Rectangulo(nombre = Idiomas.t("Fondo de la escala"), x = marco.x + 3 * k, y = marco.y + marco.alto - 15 * k, ancho = 72 * k, alto = 12 * k, colorRelleno = Color(255, 255, 255, 225), colorTrazo = null)
                    elementos += Elemento.BarraDeEscala(
                        x = marco.x + 4 * k, y = marco.y + marco.alto - 14 * k, ancho = 70 * k, alto = 10 * k,
                        marcoId = marcoId, estilo = pl.barra, fuente = FuenteMapa(Familia.SANS, 6.0 * k),
                    )
                }
            }

            // ===================== Cajetín inferior o cabecera =====================
            Arquetipo.CAJETIN_INFERIOR, Arquetipo.CABECERA -> {
                val cabecera = pl.arquetipo == Arquetipo.CABECERA
                // The bottom band is 20% of the height, clamped to 38k–75k. With a header it is
                // 17%, clamped to 32k–62k. Letter portrait at k = 1 gives 55.9 mm.
                val banda = if (cabecera) (h * 0.17).coerceIn(32.0 * k, 62.0 * k) else (h * 0.20).coerceIn(38.0 * k, 75.0 * k)
                var arriba = m
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Marco de la hoja"), x = m * 0.5, y = m * 0.5, ancho = w - m, alto = h - m,
                    colorTrazo = pl.acento, grosor = 0.6 * k,
                )
                if (cabecera) {
                    val altoCab = (h * 0.085).coerceIn(16.0 * k, 34.0 * k)
                    val padC = 4.0 * k
                    val anchoT = (w - 2 * m) * 0.64
                    elementos += Elemento.Rectangulo(
                        nombre = Idiomas.t("Cabecera"), x = m, y = m, ancho = w - 2 * m, alto = altoCab,
                        colorRelleno = pl.acento, colorTrazo = null,
                    )
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = m + padC, y = m, ancho = anchoT - padC, alto = altoCab,
                        texto = titulo, tipo = TipoDeTexto.TITULO, fuente = fuenteTitulo, color = Color.WHITE,
                        alineacionV = AlineacionV.MEDIO, relleno = 0.5,
                    )
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Subtítulo"), x = m + anchoT, y = m, ancho = w - 2 * m - anchoT - padC,
                        alto = altoCab, texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO,
                        fuente = fuenteSub, color = Color(255, 255, 255, 235),
                        alineacionH = AlineacionH.DERECHA, alineacionV = AlineacionV.MEDIO, relleno = 0.5,
                    )
                    // Below the header the frame starts after a 3k gap. Without a header, arriba
                    // stays at the top margin.
                    arriba = m + altoCab + 3.0 * k
                }
                // The frame height subtracts the band, a 3k gap, borde twice, and arriba, which
                // already includes the top margin.
                marco = marcoBase.copy(x = m + borde, y = arriba + borde, ancho = w - 2 * m - 2 * borde, alto = h - m - banda - 3 * k - 2 * borde - arriba)
                val yb = h - m - banda
                val pad = 2.5 * k
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Franja"), x = m, y = yb, ancho = w - 2 * m, alto = banda,
                    colorTrazo = pl.acento, grosor = 0.35 * k, colorRelleno = pl.fondoCajetin,
                )
                val ancho = w - 2 * m
                // Column shares with a location map are 36/28/16/20%; without one they are
                // 44/34/0/22%. A header moves the title out of the band, so 20% of the first
                // column goes to the legend. With a location map that gives 28.8% and 35.2%.
                val c1 = ancho * (if (conUbicacion) 0.36 else 0.44) * (if (cabecera) 0.8 else 1.0) // título / información
                val c2 = ancho * (if (conUbicacion) 0.28 else 0.34) + // leyenda
                    ancho * (if (conUbicacion) 0.36 else 0.44) * (if (cabecera) 0.2 else 0.0)
                val c3 = if (conUbicacion) ancho * 0.16 else 0.0 // mapa de ubicación
                // The north-and-scale column takes the remainder, so the four widths always add up
                // to the band width.
                val c4 = ancho - c1 - c2 - c3 // norte y escala
                var x = m
                if (cabecera) {
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Información"), x = x + pad, y = yb + pad, ancho = c1 - 2 * pad, alto = banda - 2 * pad,
                        texto = infoTexto, tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo,
                        relleno = 0.5, interlineado = 1.25,
                    )
                } else {
                    val tit = Elemento.Texto(
                        nombre = Idiomas.t("Título"), x = x + pad, y = yb + pad, ancho = c1 - 2 * pad, alto = 10.0,
                        texto = titulo, tipo = TipoDeTexto.TITULO,
                        fuente = fuenteTitulo.copy(tamanoPt = fuenteTitulo.tamanoPt * 0.9), color = pl.acento,
                        relleno = 0.5,
                    )
                    val altoTit = DibujanteDePagina.altoNecesario(base, tit)
                    elementos += tit.copy(alto = altoTit)
                    val sub = Elemento.Texto(
                        nombre = Idiomas.t("Subtítulo"), x = x + pad, y = yb + pad + altoTit, ancho = c1 - 2 * pad, alto = 8.0,
                        texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO, fuente = fuenteSub, relleno = 0.5,
                    )
                    val altoSub = DibujanteDePagina.altoNecesario(base, sub)
                    elementos += sub.copy(alto = altoSub)
                    val yi = yb + pad + altoTit + altoSub + pad
                    elementos += Elemento.Texto(
                        nombre = Idiomas.t("Información"), x = x + pad, y = yi, ancho = c1 - 2 * pad, alto = yb + banda - pad - yi,
                        texto = infoTexto, tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo, relleno = 0.5,
                    )
                }
                x += c1
                elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = x, y = yb + pad, ancho = 0.5, alto = banda - 2 * pad, colorTrazo = pl.acento, grosor = 0.25 * k)
                elementos += componerLeyenda(
                    pl, k, marcoId, x = x + pad * 0.4, y = yb + pad * 0.4,
                    ancho = c2 - pad * 0.8, alto = banda - pad * 0.8,
                    columnas = if (componerAltoDeLeyenda(base, marcoBase, pl, k, marcoId, c2 - pad) > banda - pad) 2 else 1,
                )
                x += c2
                if (conUbicacion) {
                    elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = x, y = yb + pad, ancho = 0.5, alto = banda - 2 * pad, colorTrazo = pl.acento, grosor = 0.25 * k)
                    elementos += Elemento.MapaDeUbicacion(
                        x = x + pad, y = yb + pad, ancho = c3 - 2 * pad, alto = banda - 2 * pad,
                        marcoId = marcoId, fuente = FuenteMapa(Familia.SANS, 5.0 * k), grosorBorde = 0.25 * k,
                    )
                    x += c3
                }
                elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = x, y = yb + pad, ancho = 0.5, alto = banda - 2 * pad, colorTrazo = pl.acento, grosor = 0.25 * k)
                // The north arrow is the smaller of half the band and 40% of its column. It is
                // centered horizontally, with the scale bar and numeric scale stacked beneath it.
                val norteTam = min(banda * 0.5, c4 * 0.4)
                elementos += Elemento.Norte(x = x + (c4 - norteTam) / 2, y = yb + pad, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte, fuente = FuenteMapa(Familia.SANS, 8.0 * k, negritas = true))
                elementos += Elemento.BarraDeEscala(
                    x = x + pad, y = yb + pad + norteTam + 1.5 * k, ancho = c4 - 2 * pad, alto = 9.0 * k,
                    marcoId = marcoId, estilo = pl.barra, divisiones = 3, fuente = FuenteMapa(Familia.SANS, 5.8 * k),
                )
                elementos += Elemento.Texto(
                    nombre = Idiomas.t("Escala numérica"), x = x + pad, y = yb + pad + norteTam + 11.0 * k, ancho = c4 - 2 * pad,
                    alto = 5.0 * k, texto = Idiomas.t("Escala") + " {{escala}}", tipo = TipoDeTexto.ESCALA,
                    fuente = FuenteMapa(Familia.SANS, 7.5 * k, negritas = true),
                    alineacionH = AlineacionH.CENTRO, relleno = 0.2,
                )
            }

            // ===================== Título arriba o marco doble =====================
            Arquetipo.TITULO_ARRIBA, Arquetipo.MARCO_DOBLE -> {
                val doble = pl.arquetipo == Arquetipo.MARCO_DOBLE
                // The double border is drawn at 0.6·m, so the content is inset 3.5k further to
                // keep it inside that border.
                val mi = if (doble) m + 3.5 * k else m
                if (doble) {
                    elementos += Elemento.Rectangulo(
                        nombre = Idiomas.t("Marco de la hoja"), x = m * 0.6, y = m * 0.6, ancho = w - 1.2 * m,
                        alto = h - 1.2 * m, colorTrazo = pl.acento, grosor = 0.9 * k, estiloBorde = EstiloDeBorde.DOBLE,
                    )
                }
                val tit = Elemento.Texto(
                    nombre = Idiomas.t("Título"), x = mi, y = mi, ancho = w - 2 * mi, alto = 10.0, texto = titulo,
                    tipo = TipoDeTexto.TITULO, fuente = fuenteTitulo.copy(tamanoPt = fuenteTitulo.tamanoPt * 1.1),
                    color = pl.acento, alineacionH = AlineacionH.CENTRO, relleno = 0.5, subrayado = doble,
                )
                val altoTit = DibujanteDePagina.altoNecesario(base, tit)
                elementos += tit.copy(alto = altoTit)
                val sub = Elemento.Texto(
                    nombre = Idiomas.t("Subtítulo"), x = mi, y = mi + altoTit, ancho = w - 2 * mi, alto = 8.0,
                    texto = pl.subtitulo, tipo = TipoDeTexto.SUBTITULO, fuente = fuenteSub.copy(cursiva = doble),
                    alineacionH = AlineacionH.CENTRO, relleno = 0.5,
                )
                val altoSub = DibujanteDePagina.altoNecesario(base, sub)
                elementos += sub.copy(alto = altoSub)
                // bajoTitulo marks the bottom edge of the title block. In MARCO_DOBLE it is pushed
                // down 2k more to clear the centered 50k separator.
                var bajoTitulo = mi + altoTit + altoSub
                if (doble) {
                    elementos += Elemento.Linea(nombre = Idiomas.t("Separador"), x = w / 2 - 25.0 * k, y = bajoTitulo + 0.8 * k, ancho = 50.0 * k, alto = 0.5, colorTrazo = pl.acento, grosor = 0.35 * k)
                    bajoTitulo += 2.0 * k
                }
                // El bloque inferior (información) crece hacia arriba desde el margen inferior.
                val info = Elemento.Texto(
                    nombre = Idiomas.t("Información"), x = mi, y = 0.0, ancho = w - 2 * mi, alto = 6.0,
                    texto = "{{sistema_coordenadas}} · " + Idiomas.t("Escala") + " {{escala}} · " +
                        Idiomas.t("Fuente:") + " {{fuente}} · {{fecha}}",
                    tipo = TipoDeTexto.FUENTE, fuente = fuenteInfo, alineacionH = AlineacionH.CENTRO, relleno = 0.5,
                )
                val altoInfo = DibujanteDePagina.altoNecesario(base, info)
                // The one-line information strip is anchored to the bottom inner margin by its
                // measured height.
                elementos += info.copy(y = h - mi - altoInfo, alto = altoInfo)
                // El marco llena el espacio que queda entre el título y la información.
                val sup = bajoTitulo + 2 * k + borde
                marco = marcoBase.copy(
                    x = mi + borde, y = sup, ancho = w - 2 * mi - 2 * borde,
                    alto = h - mi - altoInfo - 2 * k - borde - sup,
                )
            }

            // ===================== Plan de manejo: recuadro de título + franja inferior =====================
            Arquetipo.PLAN_DE_MANEJO -> {
                val pad = 2.2 * k
                val oscuro = Color(38, 38, 38)
                // --- 1. Marco fino alrededor de toda la hoja ---
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Marco de la hoja"), x = m * 0.5, y = m * 0.5, ancho = w - m, alto = h - m,
                    colorTrazo = Color(128, 128, 128), grosor = 0.3 * k,
                )
                val fuenteT = FuenteMapa(pl.familia, 11.5 * k, negritas = true)
                // The title box height is measured from a fixed three-line sample at the title
                // font. The box therefore has the same height whatever the actual title, plan type
                // and site text, which also fill three lines.
                val muestra = Elemento.Texto(x = 0.0, y = 0.0, ancho = w, alto = 10.0, texto = "A\nB\nC", fuente = fuenteT, relleno = pad, interlineado = 1.25)
                val altoTit = DibujanteDePagina.altoNecesario(base, muestra)
                // 2. Recuadro conjunto (título + insignias): relleno verde claro si la plantilla
                // no da otro, borde de raya y punto
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Recuadro del título"), x = m, y = m, ancho = w - 2 * m, alto = altoTit,
                    colorTrazo = oscuro, grosor = 0.35 * k, colorRelleno = pl.fondoTitulo ?: VERDE_CLARO,
                    estiloBorde = EstiloDeBorde.RAYA_PUNTO,
                )
                // Badges appear only when the template enables them and the "sigla_plan" variable
                // resolves to non-blank text. Each badge takes 13k on each side, and the title
                // narrows by twice that width.
                val anchoIns = if (pl.insignias && (Variables.valor("sigla_plan", base)?.isNotBlank() == true)) 13.0 * k else 0.0
                // Título en mayúsculas y subrayado; debajo, tipo de plan y sitio.
                elementos += Elemento.Texto(
                    nombre = Idiomas.t("Título"), x = m + anchoIns, y = m, ancho = w - 2 * m - 2 * anchoIns, alto = altoTit,
                    texto = "$titulo\n{{tipo_de_plan}}\n" + Idiomas.t("Sitio:") + " {{sitio}}", tipo = TipoDeTexto.TITULO, fuente = fuenteT,
                    color = oscuro, alineacionH = AlineacionH.CENTRO, alineacionV = AlineacionV.MEDIO,
                    relleno = 0.8, interlineado = 1.25, mayusculas = true, subrayado = true,
                )
                // 3. Insignias verticales a ambos lados; se omiten sin sigla del plan
                if (anchoIns > 0.0) {
                    // The left badge is rotated −90° and the right one +90°, so each reads along
                    // the sheet edge nearest to it.
                    val centrosX = listOf(m + anchoIns / 2 to -90.0, w - m - anchoIns / 2 to 90.0)
                    for ((cx, rot) in centrosX) {
                        val cy = m + altoTit / 2
                        // Texto de ancho = altoTit y grosor = anchoIns, rotado para leerse bien:
                        // la banda reserva anchoIns y el texto rotado se centra en ella.
                        elementos += Elemento.Texto(
                            nombre = Idiomas.t("Siglas del plan"), x = cx - altoTit / 2, y = cy - anchoIns / 2, ancho = altoTit, alto = anchoIns, rotacion = rot,
                            texto = "{{sigla_plan}}", fuente = FuenteMapa(Familia.SANS, 13.0 * k, negritas = true),
                            color = pl.acento, alineacionH = AlineacionH.CENTRO, alineacionV = AlineacionV.MEDIO, relleno = 0.3,
                        )
                    }
                }
                // 4. Franja inferior: leyenda | escala+norte | recuadro de información
                val banda = (h * 0.215).coerceIn(44.0 * k, 78.0 * k)
                val yb = h - m - banda
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Franja"), x = m, y = yb, ancho = w - 2 * m, alto = banda,
                    colorTrazo = pl.acento, grosor = 0.35 * k, colorRelleno = pl.fondoCajetin, estiloBorde = EstiloDeBorde.DISCONTINUO,
                )
                val ancho = w - 2 * m
                // The bottom band is split 36% legend, 25% north and scale, and the rest (39%) for
                // the data box.
                val c1 = ancho * 0.36 // leyenda
                val c2 = ancho * 0.25 // escala + norte
                val c3 = ancho - c1 - c2 // recuadro de información
                // Leyenda sobre fondo gris; dos columnas si no cabe en una
                val anchoL = c1 - 2 * pad
                val altoL = banda - 2 * pad
                elementos += Elemento.Rectangulo(
                    nombre = Idiomas.t("Fondo de la leyenda"), x = m + pad, y = yb + pad, ancho = anchoL, alto = altoL,
                    colorTrazo = Color(0x9A, 0x9A, 0x9A), grosor = 0.25 * k, colorRelleno = Color(0xEE, 0xEE, 0xEE),
                )
                elementos += componerLeyenda(
                    pl, k, marcoId, x = m + pad, y = yb + pad, ancho = anchoL, alto = altoL,
                    columnas = if (componerAltoDeLeyenda(base, marcoBase, pl, k, marcoId, anchoL) > altoL) 2 else 1,
                )
                // Escala + norte
                val x2 = m + c1
                // The north arrow is the smaller of 42% of the band and 55% of its column. The
                // scale caption and numeric scale follow at fixed 4.2k and 5k steps.
                val norteTam = min(banda * 0.42, c2 * 0.55)
                elementos += Elemento.Norte(x = x2 + (c2 - norteTam) / 2, y = yb + pad, ancho = norteTam, alto = norteTam, marcoId = marcoId, estilo = pl.norte, fuente = FuenteMapa(Familia.SANS, 7.5 * k, negritas = true))
                var yEsc = yb + pad + norteTam + 0.8 * k
                elementos += Elemento.Texto(nombre = Idiomas.t("Rótulo de la escala"), x = x2 + pad, y = yEsc, ancho = c2 - 2 * pad, alto = 4.2 * k, texto = Idiomas.t("Escala"), fuente = FuenteMapa(pl.familia, 7.5 * k, negritas = true), alineacionH = AlineacionH.CENTRO, relleno = 0.2)
                yEsc += 4.2 * k
                elementos += Elemento.Texto(nombre = Idiomas.t("Escala numérica"), x = x2 + pad, y = yEsc, ancho = c2 - 2 * pad, alto = 4.8 * k, texto = "{{escala}}", tipo = TipoDeTexto.ESCALA, fuente = FuenteMapa(pl.familia, 8.5 * k, negritas = true, cursiva = true), alineacionH = AlineacionH.CENTRO, relleno = 0.2)
                yEsc += 5.0 * k
                elementos += Elemento.BarraDeEscala(
                    x = x2 + pad, y = yEsc, ancho = c2 - 2 * pad, alto = max(yb + banda - pad - yEsc, 7.0 * k),
                    marcoId = marcoId, estilo = pl.barra, divisiones = 4, fuente = FuenteMapa(Familia.SANS, 5.5 * k), grosor = 1.4 * k,
                )
                // Recuadro de datos
                val x3 = m + c1 + c2
                elementos += Elemento.Rectangulo(nombre = Idiomas.t("Recuadro de datos"), x = x3 + pad, y = yb + pad, ancho = c3 - 2 * pad, alto = banda - 2 * pad, colorTrazo = oscuro, grosor = 0.3 * k, colorRelleno = Color.WHITE)
                // Entries with a null label are emitted as bare lines, continuing the entry above
                // them without a label.
                val infoPlan = listOf(
                    "Información espacial en datum" to "{{datum}}",
                    null to "{{sistema_coordenadas}}",
                    "Propietario:" to "{{propietario}}",
                    "Área de manejo:" to "{{area_manejo}}",
                    "Área de corta anual:" to "{{area_anual}}",
                    "Registro:" to "{{registro}}",
                    "Hoja cartográfica:" to "{{hoja_cartografica}}",
                    "Mapa elaborado por:" to "{{autor}}",
                    null to "{{registro_profesional}}",
                    "Fecha:" to "{{fecha}}",
                ).joinToString("\n") { (etiqueta, cuerpo) ->
                    if (etiqueta == null) cuerpo else "${Idiomas.t(etiqueta)} $cuerpo"
                } + (if (pl.notas.isNotBlank()) "\n${Idiomas.t(pl.notas)}" else "")
                elementos += Elemento.Texto(
                    nombre = Idiomas.t("Información"), x = x3 + pad * 1.6, y = yb + pad * 1.6, ancho = c3 - 3.2 * pad,
                    alto = banda - 3.2 * pad, texto = infoPlan, tipo = TipoDeTexto.FUENTE,
                    fuente = FuenteMapa(Familia.SANS, 6.3 * k), relleno = 0.4, interlineado = 1.22, mayusculas = true,
                )
                // El marco ocupa lo que queda entre el recuadro del título y la franja
                val sup = m + altoTit + 2.5 * k + borde
                marco = marcoBase.copy(x = m + borde, y = sup, ancho = w - 2 * m - 2 * borde, alto = yb - 2.5 * k - borde - sup)
            }
        }

        // El marco se encuadra sobre la extensión; el plan de manejo deja menos margen alrededor.
        val margenEncuadre = if (pl.arquetipo == Arquetipo.PLAN_DE_MANEJO) 0.035 else 0.06
        // Framing runs only after the branch has fixed the frame geometry. The management plan
        // uses a 3.5% margin instead of 6%, and it is the only archetype that passes completo.
        marco = VistaDeMarco.encuadrar(marco, extension, margenEncuadre, completo = pl.arquetipo == Arquetipo.PLAN_DE_MANEJO)
        // La escala pedida, si la hay, se impone al encuadre.
        p.escala?.let { marco = marco.copy(escala = it) }

        // The frame comes first in the element list, ahead of every element built by the branch.
        var resultado = base.copy(elementos = listOf(marco) + elementos)
        if (pl.arquetipo == Arquetipo.TITULO_ARRIBA || pl.arquetipo == Arquetipo.MARCO_DOBLE) {
            // These overlays need the final framed geometry, which is why they are added only
            // after encuadrar.
            resultado = colocarSobreElMapa(resultado, marco, pl, k)
        }
        if (pl.arquetipo == Arquetipo.PLAN_DE_MANEJO) {
            // La leyenda temática y, si se pide, la ubicación flotan sobre el mapa.
            resultado = conLeyendaTematica(resultado, marco, pl, k)
            if (conUbicacion) resultado = conUbicacionFlotante(resultado, marco, k)
        }
        if (pl.arquetipo == Arquetipo.MINIMALISTA) {
            // Sin cajetín, la leyenda flota sobre el mapa, en la esquina inferior derecha.
            val ley = leyendaFlotante(marco, pl, k)
            val (lw, lh) = Leyendas.tamanoNecesario(resultado, ley)
            // The floating legend is at least 40k wide but no wider than 40% of the frame. Its
            // height is capped at 60% of the frame. It sits 3k in from the frame's lower right
            // corner.
            val anchoL = min(max(lw, 40.0 * k), marco.ancho * 0.4)
            val altoL = min(lh, marco.alto * 0.6)
            resultado = resultado.copy(elementos = resultado.elementos + ley.copy(
                x = marco.x + marco.ancho - anchoL - 3 * k,
                y = marco.y + marco.alto - altoL - 3 * k,
                ancho = anchoL, alto = altoL,
            ))
        }
        // El logo, si lo hay, y los cuadros de la plantilla se añaden al final.
        val logo = p.logo?.takeIf { it.isNotBlank() }
        if (logo != null) resultado = conLogo(resultado, logo, pl, k)
        // Template boxes are added after the logo, so they come later in the element list.
        resultado = conCuadros(resultado, pl)
        // Por último, los textos se ajustan para que quepan.
        return conTextosQueCaben(resultado)
    }
}
