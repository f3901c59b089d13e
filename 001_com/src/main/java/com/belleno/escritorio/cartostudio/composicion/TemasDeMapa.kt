package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import java.awt.Color

/**
 * Temas completos de mapa: combinaciones de letra, paleta, cuadro,
 * estilo de norte y barra de escala.
 */
object TemasDeMapa {

    /**
     * Color(int) reads 0xRRGGBB and ignores the top byte, so every theme colour is opaque.
     */
    private fun Int.c(): Color = Color(this)

    val TODOS: List<TemaDeMapa> = listOf(
        TemaDeMapa(
            "clasico_forestal", "Clásico forestal",
            "Títulos con serifa en verde bosque y recuadros finos: el mapa de un plan de manejo de siempre.",
            "Recuadro fino", Familia.SERIF, Familia.SANS,
            0x1F1B16.c(), 0x1B5E20.c(), 0x2E5E3A.c(), 0xE8F1E4.c(), 0x1F1B16.c(),
            0.4, EstiloDeNorte.CARTOGRAFICO, EstiloDeBarra.PROFESIONAL, true,
        ),
        TemaDeMapa(
            "tecnico", "Técnico",
            "Negro sobre blanco, recuadro doble y letra sin serifa: lo que pide una entrega oficial.",
            "Recuadro doble", Familia.SANS, Familia.SANS,
            0x111111.c(), 0x111111.c(), 0x37474F.c(), 0xF2F2F2.c(), 0x111111.c(),
            0.5, EstiloDeNorte.TECNICO, EstiloDeBarra.SEGMENTADA, true,
        ),
        TemaDeMapa(
            "moderno", "Moderno",
            "Tarjetas blancas con sombra, azul petróleo y símbolos simples.",
            "Tarjeta blanca con sombra", Familia.SANS, Familia.SANS,
            0x263238.c(), 0x00695C.c(), 0x00695C.c(), 0xE0F2F1.c(), 0x455A64.c(),
            0.3, EstiloDeNorte.MINIMALISTA, EstiloDeBarra.MINIMALISTA,
        ),
        TemaDeMapa(
            "nocturno", "Placas oscuras",
            "Leyenda y cajas en placa oscura con letra blanca: resalta sobre imágenes de satélite.",
            "Placa oscura", Familia.SANS, Familia.SANS,
            0x263238.c(), 0x263238.c(), 0x263238.c(), 0xECEFF1.c(), 0x263238.c(),
            0.35, EstiloDeNorte.MINIMALISTA, EstiloDeBarra.LINEA,
        ),
        TemaDeMapa(
            "sobre_imagen", "Sobre imagen",
            "Cajas translúcidas que dejan ver el mapa base; pensado para mapas con imagen de satélite.",
            "Translúcido sobre el mapa", Familia.SANS, Familia.SANS,
            0x1F1B16.c(), 0x1F1B16.c(), 0x3E2723.c(), 0xF5F5F5.c(), 0x1F1B16.c(),
            0.35, EstiloDeNorte.FLECHA_CLASICA, EstiloDeBarra.BLANCO_NEGRO,
        ),
        TemaDeMapa(
            "atlas", "Atlas antiguo",
            "Papel crema, sepia y rosa náutica: el aire de los mapas grabados.",
            "Papel crema", Familia.SERIF, Familia.SERIF,
            0x3E2723.c(), 0x5D4037.c(), 0x5D4037.c(), 0xFBF7EC.c(), 0x5D4037.c(),
            0.5, EstiloDeNorte.ROSA_NAUTICA, EstiloDeBarra.BLANCO_NEGRO, true,
        ),
        TemaDeMapa(
            "grabado", "Grabado",
            "Triple filete y serifa en todo: para un mapa que se enmarca.",
            "Triple clásico", Familia.SERIF, Familia.SERIF,
            0x2B1D14.c(), 0x5A2E1A.c(), 0x5A2E1A.c(), 0xFBF7EC.c(), 0x5A2E1A.c(),
            0.6, EstiloDeNorte.ROSA_NAUTICA, EstiloDeBarra.DOBLE_LINEA, true,
        ),
        TemaDeMapa(
            "institucional", "Institucional",
            "Cuadros con encabezado de color: cada caja dice qué es.",
            "Con encabezado de color", Familia.SANS, Familia.SANS,
            0x1F1B16.c(), 0x2E5E3A.c(), 0x2E5E3A.c(), 0xE8F1E4.c(), 0x2E5E3A.c(),
            0.4, EstiloDeNorte.CARTOGRAFICO, EstiloDeBarra.PROFESIONAL,
        ),
        TemaDeMapa(
            "agua", "Agua",
            "Degradados azules: cuencas, recursos hídricos y zonas de recarga.",
            "Degradado azul", Familia.SANS, Familia.SANS,
            0x0D2A3F.c(), 0x0D47A1.c(), 0x1565C0.c(), 0xE3F2FD.c(), 0x0D47A1.c(),
            0.35, EstiloDeNorte.CARTOGRAFICO, EstiloDeBarra.SEGMENTADA,
        ),
        TemaDeMapa(
            "tierra", "Tonos tierra",
            "Ocres y marrones: suelos, pendientes y caminos.",
            "Degradado tierra", Familia.SANS, Familia.SANS,
            0x3E2723.c(), 0x6D4C41.c(), 0x6D4C41.c(), 0xFFF8E1.c(), 0x6D4C41.c(),
            0.4, EstiloDeNorte.CARTOGRAFICO, EstiloDeBarra.PROFESIONAL,
        ),
        TemaDeMapa(
            "minimalista", "Minimalista",
            "Sin cajas ni bordes: solo el mapa, la letra y lo imprescindible.",
            "Sin fondo ni borde", Familia.SANS, Familia.SANS,
            0x212121.c(), 0x212121.c(), 0x424242.c(), 0xFAFAFA.c(), 0x9E9E9E.c(),
            0.2, EstiloDeNorte.MINIMALISTA, EstiloDeBarra.LINEA,
        ),
    )

    fun de(clave: String?): TemaDeMapa? = TODOS.firstOrNull { it.clave == clave }

    /**
     * Aplica el tema a toda la composición, redibujando los acabados de
     * cada cuadro sin tocar medidas ni contenido:
     *  - rectángulos: relleno y borde en los colores del tema;
     *  - marco del mapa: color y grosor del borde;
     *  - leyenda, norte, barra y mapa de ubicación: recuadro del tema,
     *    familias de letra y tinta según el contraste del fondo;
     *  - textos: familia según sean titulares o no, mayúsculas en el
     *    título y color según el fondo propio o el que quede debajo.
     * Si el cuadro del tema no existe en CajasRapidas, devuelve la
     * composición sin cambios.
     */
    fun aplicar(c: Composicion, t: TemaDeMapa): Composicion {
        // The theme's cuadro is matched by display name against CajasRapidas. If either name is
        // renamed, aplicar silently returns the composition untouched.
        val caja = CajasRapidas.TODAS.firstOrNull { it.nombre == t.cuadro } ?: return c
        val conFuentes = c.copy(
            elementos = c.elementos.map { e ->
                when (e) {
                    // Rectángulos:
                    //  - sin relleno: solo el borde, si lo hay, pasa a la
                    //    tinta del tema;
                    //  - de relleno oscuro: relleno y borde en el acento
                    //    del tema;
                    //  - el resto: el blanco se conserva, cualquier otro
                    //    relleno pasa al claro del tema y el borde a la tinta.
                    is Elemento.Rectangulo -> if (e.relleno == null) {
                        if (e.colorBorde != null) e.copy(colorBorde = t.tinta) else e
                    } else if (CajasRapidas.esOscuro(e.relleno)) {
                        // The border follows the fill only when one already existed, so a
                        // borderless dark box stays borderless.
                        e.copy(relleno = t.acento,
                            colorBorde = if (e.colorBorde != null) t.acento else null)
                    } else {
                        // Only an exact Color.WHITE fill survives. A near-white fill is still
                        // replaced by the theme's light colour.
                        e.copy(relleno = if (e.relleno == Color.WHITE) e.relleno else t.claro,
                            colorBorde = if (e.colorBorde != null) t.tinta else null)
                    }
                    is Elemento.MarcoDeMapa -> e.copy(
                        colorBorde = t.bordeDelMapa, grosorBordeMm = t.grosorBordeDelMapa)
                    else -> e
                }
            })
        // This pass must read from conFuentes, not c, because fondoDebajo should see the
        // rectangles already recoloured by the first pass. Merging both passes would measure text
        // contrast against the old fills.
        return conFuentes.copy(elementos = conFuentes.elementos.map { e ->
            val recuadro = when (e) {
                is Elemento.Leyenda, is Elemento.Norte,
                is Elemento.BarraDeEscala, is Elemento.MapaDeUbicacion -> {
                    val r = caja.aplicar(e.recuadro(), e.nombre)
                    val conRecuadro = e.conRecuadro(r)
                    // Sobre un recuadro oscuro la tinta pasa a blanco.
                    val oscuro = CajasRapidas.esOscuro(conRecuadro.recuadro().fondo)
                    // The symbol, legend and scale text all switch together, so they stay readable
                    // on dark plates.
                    val tinta = if (oscuro) Color.WHITE else t.tinta
                    when (conRecuadro) {
                        is Elemento.Leyenda -> conRecuadro.copy(
                            fuenteTitulo = conRecuadro.fuenteTitulo.copy(familia = t.letraTitulo),
                            fuenteCapa = conRecuadro.fuenteCapa.copy(familia = t.letraTexto),
                            fuenteElemento = conRecuadro.fuenteElemento.copy(familia = t.letraTexto),
                            color = tinta)
                        is Elemento.Norte -> conRecuadro.copy(
                            estilo = t.norte,
                            color = tinta,
                            colorClaro = if (oscuro) Color(38, 50, 56) else Color.WHITE,
                            fuente = conRecuadro.fuente.copy(familia = t.letraTexto))
                        is Elemento.BarraDeEscala -> conRecuadro.copy(
                            estilo = t.barra,
                            fuente = conRecuadro.fuente.copy(familia = t.letraTexto),
                            color = tinta)
                        is Elemento.MapaDeUbicacion -> conRecuadro.copy(
                            colorIndicador = if (t.clave == "minimalista") t.tinta
                                else Color(0xC0, 0x39, 0x2B),
                            colorLimites = t.tinta,
                            fuente = conRecuadro.fuente.copy(familia = t.letraTexto))
                        else -> conRecuadro
                    }
                }
                else -> null
            }
            when {
                recuadro != null -> recuadro
                e is Elemento.Texto -> {
                    val titular = e.tipo in TITULARES
                    // Solo los textos que ya tienen caja propia reciben el
                    // recuadro del tema.
                    val conCaja = e.recuadro().let { it.fondo != null || it.borde != null }
                    var nuevo: Elemento.Texto = if (conCaja) {
                        // The cast relies on conRecuadro returning the same Texto subtype. It
                        // throws if that ever changes.
                        e.conRecuadro(caja.aplicar(e.recuadro(), e.nombre)) as Elemento.Texto
                    } else {
                        e
                    }
                    nuevo = nuevo.copy(fuente = nuevo.fuente.copy(
                        familia = if (titular) t.letraTitulo else t.letraTexto))
                    // Only TITULO takes the theme's uppercase flag. SUBTITULO shares the heading
                    // font but keeps its own casing.
                    if (e.tipo == TipoDeTexto.TITULO) {
                        nuevo = nuevo.copy(mayusculas = t.titulosEnMayusculas)
                    }
                    // Si el texto no tiene fondo propio, el contraste se mide
                    // contra el rectángulo que quede debajo en la misma
                    // coordenada.
                    val fondo = nuevo.recuadro().fondo
                        ?: fondoDebajo(conFuentes.elementos, nuevo)
                    // A dark background wins over the heading colour. A title on a dark plate is
                    // white even when colorTitulo is set.
                    nuevo.copy(color = if (CajasRapidas.esOscuro(fondo)) Color.WHITE
                        else if (titular) t.colorTitulo else t.tinta)
                }
                else -> e
            }
        })
    }

    // Color de relleno del rectángulo visible que cae debajo del centro del
    // texto (el más de frente de los que lo contienen y están antes que él),
    // o null si no hay ninguno o solo dibuja borde.
    private fun fondoDebajo(elementos: List<Elemento>, texto: Elemento.Texto): Color? {
        // The centre is the point that is tested, for example x=10 and ancho=40 give cx=30.
        val cx = texto.x + texto.ancho / 2
        val cy = texto.y + texto.alto / 2
        // List order is drawing order, so only elements before the text can lie beneath it. If the
        // text's id is not found, every element is searched. asReversed makes firstOrNull return
        // the frontmost match.
        val iTexto = elementos.indexOfFirst { it.id == texto.id }
        return elementos.take(if (iTexto < 0) elementos.size else iTexto)
            .asReversed()
            .filterIsInstance<Elemento.Rectangulo>()
            .firstOrNull {
                // Hidden rectangles and outline-only rectangles are skipped. The ranges include
                // the edges, so a centre exactly on a border counts as inside.
                it.visible && it.relleno != null &&
                    cx in it.x..(it.x + it.ancho) && cy in it.y..(it.y + it.alto)
            }?.relleno
    }

    private val TITULARES = setOf(TipoDeTexto.TITULO, TipoDeTexto.SUBTITULO)
}
