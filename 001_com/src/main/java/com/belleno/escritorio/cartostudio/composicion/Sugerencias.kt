/*
 * Reviews a map composition and returns suggestions, each pairing a message with a function that
 * turns one `Composicion` into a new one. `para` walks the composition's layers and runs the
 * per-layer checks in `deCapa`, which are driven by each layer's profile. It then adds sheet-level
 * checks for orientation, layers outside the frame, legend overflow and draw order. `aplicar`
 * folds the chosen suggestions in list order, so each one sees the result of the previous ones.
 * The apply functions look the layer up again by id in the composition they receive. They return
 * it unchanged when the layer or the frame is gone.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.analisis.PerfilDeCapa
import com.belleno.escritorio.cartostudio.analisis.PerfilesDeCapa
import com.belleno.escritorio.cartostudio.analisis.TemaDeCapa
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.cartostudio.simbologia.Clasificacion
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.EstiloDePoligono
import com.belleno.escritorio.cartostudio.simbologia.EstiloDePunto
import com.belleno.escritorio.cartostudio.simbologia.MetodoDeClases
import com.belleno.escritorio.cartostudio.simbologia.Rampas
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.cartostudio.simbologia.TipoDeRelleno
import com.belleno.escritorio.ui.Idiomas
import org.locationtech.jts.geom.Envelope
import java.util.Locale

/**
 * Revisión del mapa: mira la composición y propone qué mejorar.
 *
 * Cada sugerencia se puede aplicar o no; las marcadas como automáticas se aplican
 * juntas con [aplicarAutomaticas].
 */
object Sugerencias {

    /**
     * Label limit for `deCapa`: a layer with labels on and 401 elements gets the suggestion to
     * turn them off, while one with 400 does not.
     */
    const val MAXIMO_ROTULOS = 400

    /**
     * Output order is fixed: per-layer suggestions in `c.capas` order, then orientation and
     * out-of-frame, which need a main frame, then legend and draw order.
     */
    fun para(c: Composicion): List<Sugerencia> {
        val salida = mutableListOf<Sugerencia>()
        val marco = c.marcoPrincipal

        for (cm in c.capas) {
            // Layers missing from `Biblioteca` and raster layers get no suggestion at all.
            val capa = Biblioteca.capa(cm.capaId) ?: continue
            if (capa.raster != null) continue
            // An empty vector layer gets only the legend suggestion, and only if it is in the
            // legend. Profiling and the other per-layer checks are skipped for it.
            if (capa.elementos.isEmpty()) {
                if (cm.enLeyenda) salida += Sugerencia(
                    "vacia:${capa.id}", Sugerencia.Tipo.CAPA_VACIA,
                    Idiomas.conValores("Quitar «%s» de la leyenda", cm.nombre()),
                    Idiomas.t("La capa no tiene elementos: en la leyenda solo confunde."),
                    automatica = true,
                ) { x -> x.capaEnMapa(cm.capaId)?.let { x.conCapa(it.copy(enLeyenda = false)) } ?: x }
                continue
            }
            val perfil = PerfilesDeCapa.de(capa)
            salida += deCapa(c, cm, capa, perfil)
        }

        if (marco != null) {
            orientacion(c, marco)?.let { salida += it }
            fueraDelMapa(c, marco)?.let { salida += it }
        }
        leyenda(c)?.let { salida += it }
        ordenDeDibujo(c)?.let { salida += it }
        return salida
    }

    /** Aplicá una, varias, todas o ninguna; la que falla se salta. */
    fun aplicar(c: Composicion, lista: List<Sugerencia>): Composicion =
        lista.fold(c) { acc, s -> runCatching { s.aplicar(acc) }.getOrDefault(acc) }

    /** El camino rápido: solo las marcadas como automáticas. */
    fun aplicarAutomaticas(c: Composicion): Pair<Composicion, List<Sugerencia>> {
        // Suggestions are recomputed from `c`. The returned list holds every automatic one that
        // was attempted, including any whose apply threw and was silently skipped by `aplicar`.
        val auto = para(c).filter { it.automatica }
        return aplicar(c, auto) to auto
    }

    // ---------- por capa ----------

    private fun deCapa(c: Composicion, cm: CapaEnMapa, capa: CapaCarto,
                       p: PerfilDeCapa): List<Sugerencia> {
        // Each check below is independent, so one layer can receive several suggestions. `base` is
        // non-null only for single-style or `ComoEnElTelefono` symbology, so colouring, graduating
        // and shrinking points are never offered for a layer that is already classified.
        val salida = mutableListOf<Sugerencia>()
        val base = baseDe(cm.simbologia)
        val nombre = cm.nombre()
        val esPoligono = p.clase == Geometria.Clase.POLIGONO
        val esPunto = p.clase == Geometria.Clase.PUNTO

        // Color por categoría.
        val campoCat = p.campoDeCategorias
        // Applies only to points or polygons with a category field, and never to boundary layers.
        // It is automatic only for thematic polygon layers whose symbology is `Unica`, not
        // `ComoEnElTelefono`.
        if (base != null && campoCat != null && (esPoligono || esPunto) &&
            p.tema != TemaDeCapa.LIMITE) {
            // The class count is used only in the title. It falls back to 0 when the profile has
            // no entry for the field.
            val clases = p.campo(campoCat)?.distintos ?: 0
            val tematico = p.tema in setOf(
                TemaDeCapa.RODALES, TemaDeCapa.USO_DEL_SUELO, TemaDeCapa.PROTECCION,
                TemaDeCapa.CORTA, TemaDeCapa.OTRO,
            )
            salida += Sugerencia(
                "colorear:${capa.id}", Sugerencia.Tipo.COLOREAR_POR_CAMPO,
                Idiomas.conValores("Colorear «%s» por %s (%s clases)", nombre, campoCat, clases),
                Idiomas.t("Un solo color esconde lo que la capa distingue; por clases se lee de un vistazo y la leyenda lo explica."),
                automatica = esPoligono && tematico && cm.simbologia is Simbologia.Unica,
            ) { x ->
                val actual = x.capaEnMapa(cm.capaId)
                // The base style comes from the current layer. If the layer was classified in the
                // meantime, `b` is null and the composition is returned unchanged.
                val b = actual?.let { baseDe(it.simbologia) }
                if (actual == null || b == null) x
                else x.conCapa(actual.copy(simbologia =
                    Clasificacion.categorias(capa, campoCat, b)))
            }
        }

        // Graduar una medida sobre la forma.
        val campoNum = p.campoNumerico
        // This requires `campoCat == null` while colouring requires it non-null, so a layer gets
        // at most one of the two.
        if (base != null && campoNum != null && (esPoligono || esPunto) && campoCat == null) {
            // The ramp depends on the theme. For slopes, the apply function uses the reversed ramp
            // from `rampaInvertidaDePendiente` instead.
            val rampa = when (p.tema) {
                TemaDeCapa.PENDIENTES -> Rampas.ROJO_A_VERDE
                TemaDeCapa.HIDROGRAFIA -> Rampas.AZULES
                else -> Rampas.VERDES
            }
            salida += Sugerencia(
                "graduar:${capa.id}", Sugerencia.Tipo.GRADUAR_POR_CAMPO,
                Idiomas.conValores("Graduar «%s» por %s en 5 clases", nombre, campoNum),
                Idiomas.t("Es una medida: en clases de cortes naturales se ven los valores altos y los bajos sin leer la tabla."),
                automatica = false,
            ) { x ->
                val actual = x.capaEnMapa(cm.capaId)
                val b = actual?.let { baseDe(it.simbologia) }
                if (actual == null || b == null) x
                else {
                    // Slopes ignore `esPunto`. Other themes get five natural-breaks classes with
                    // the point flag passed through.
                    val r = if (p.tema == TemaDeCapa.PENDIENTES)
                        rampaInvertidaDePendiente(capa, campoNum, b)
                    else
                        Clasificacion.graduada(capa, campoNum, 5, MetodoDeClases.CORTES_NATURALES,
                            rampa, b, esPunto)
                    x.conCapa(actual.copy(simbologia = r))
                }
            }
        }

        // Rotular.
        val campoRot = p.campoDeRotulo
        // The label budget depends on geometry: 100 polygons or lines fit, but 100 points do not,
        // since points allow 60.
        val cabenRotulos = if (esPunto) p.elementos <= 60 else p.elementos <= 150
        if (!cm.etiquetas.activa && campoRot != null && cabenRotulos &&
            p.tema != TemaDeCapa.CURVAS && p.tema != TemaDeCapa.ARBOLES) {
            // The `@nombre` marker maps to the `$nombre` expression. Any real field name goes
            // through `Expresion.deCampo`.
            val expresion = if (campoRot == "@nombre") "\$nombre" else Expresion.deCampo(campoRot)
            val importantes = p.tema in setOf(TemaDeCapa.RODALES, TemaDeCapa.PARCELAS,
                TemaDeCapa.CORTA, TemaDeCapa.PROTECCION)
            // This is automatic only for the four key themes and at most 60 elements, stricter
            // than the 150 allowed for offering it.
            salida += Sugerencia(
                "rotular:${capa.id}", Sugerencia.Tipo.ROTULAR,
                Idiomas.conValores(
                    "Rotular «%s» con %s", nombre,
                    if (campoRot == "@nombre") Idiomas.t("el nombre") else campoRot),
                Idiomas.t("Sin rótulo, quien lee el mapa no sabe qué rodal o qué parcela es cada uno."),
                automatica = importantes && p.elementos <= 60,
            ) { x ->
                val actual = x.capaEnMapa(cm.capaId) ?: return@Sugerencia x
                // Only `activa` and `expresion` change. Every other label setting of the current
                // layer is kept.
                x.conCapa(actual.copy(etiquetas = actual.etiquetas.copy(
                    activa = true, expresion = expresion)))
            }
        }

        // Demasiados rótulos: se superponen y no se lee nada.
        if (cm.etiquetas.activa && p.elementos > MAXIMO_ROTULOS) {
            // This is automatic because it just switches labels off. It is the reverse of the
            // labelling suggestion, which cannot also fire, since that one requires labels to be
            // off.
            salida += Sugerencia(
                "sinrotulos:${capa.id}", Sugerencia.Tipo.APAGAR_ROTULOS,
                Idiomas.conValores("Apagar los rótulos de «%s»", nombre),
                Idiomas.conValores(
                    "Son %s elementos: los rótulos se tapan unos a otros y el mapa se vuelve ilegible.",
                    p.elementos),
                automatica = true,
            ) { x ->
                val actual = x.capaEnMapa(cm.capaId) ?: return@Sugerencia x
                x.conCapa(actual.copy(etiquetas = actual.etiquetas.copy(activa = false)))
            }
        }

        // Un límite con relleno tapa el mapa base y las capas de debajo.
        if (p.tema == TemaDeCapa.LIMITE && esPoligono) {
            // Polygon styles are taken from every symbology entry, so a single opaque class is
            // enough.
            val rellenos = cm.simbologia.entradas().map { it.second.poligono }
            // The test is solid fill with opacity of at least 0.45: 0.45 triggers it, 0.44 does
            // not.
            val tapaTodo = rellenos.any {
                it.relleno == TipoDeRelleno.SOLIDO && it.opacidad >= 0.45
            }
            if (tapaTodo) salida += Sugerencia(
                "limite:${capa.id}", Sugerencia.Tipo.LIMITE_SIN_RELLENO,
                Idiomas.conValores("Dejar «%s» sin relleno y con el borde marcado", nombre),
                Idiomas.t("Es un límite: su trabajo es el contorno. Relleno, tapa el mapa base y las capas que quedan debajo."),
                automatica = true,
            ) { x ->
                val actual = x.capaEnMapa(cm.capaId) ?: return@Sugerencia x
                // Every polygon style loses its fill and keeps an outline of at least 0.7 mm. For
                // example, 0.3 becomes 0.7 and 1.0 stays 1.0.
                x.conCapa(actual.copy(simbologia = conPoligonos(actual.simbologia) { pol ->
                    pol.copy(relleno = TipoDeRelleno.SIN_RELLENO,
                        contorno = pol.contorno.copy(grosorMm = maxOf(pol.contorno.grosorMm, 0.7)),
                        conContorno = true)
                }))
            }
        }

        // Sobre imagen, un relleno sólido aplasta el terreno.
        val sobreImagen = c.marcoPrincipal?.mapaBase?.startsWith("imagenes") == true
        // The base map counts as imagery when its id starts with `imagenes`. Boundary layers are
        // left to the previous check.
        if (sobreImagen && esPoligono && p.tema != TemaDeCapa.LIMITE) {
            // The threshold is strict: opacity 0.7 does not trigger it, 0.71 does.
            val opacos = cm.simbologia.entradas().map { it.second.poligono }
                .any { it.relleno == TipoDeRelleno.SOLIDO && it.opacidad > 0.7 }
            if (opacos) salida += Sugerencia(
                "transparencia:${capa.id}", Sugerencia.Tipo.TRANSPARENCIA_SOBRE_IMAGEN,
                Idiomas.conValores("Hacer transparente el relleno de «%s»", nombre),
                Idiomas.t("El mapa base es una imagen de satélite: con el relleno a media transparencia se ve el bosque debajo."),
                automatica = true,
            ) { x ->
                val actual = x.capaEnMapa(cm.capaId) ?: return@Sugerencia x
                // Only the offending styles drop to 0.5 opacity. Hatched or already translucent
                // entries are untouched.
                x.conCapa(actual.copy(simbologia = conPoligonos(actual.simbologia) { pol ->
                    if (pol.relleno == TipoDeRelleno.SOLIDO && pol.opacidad > 0.7)
                        pol.copy(opacidad = 0.5) else pol
                }))
            }
        }

        // Demasiados puntos para el tamaño del mapa.
        val marco = c.marcoPrincipal
        // Only point layers with 300 or more elements are checked.
        if (esPunto && marco != null && p.elementos >= 300) {
            // The frame size is divided by 100. A 180 × 120 frame gives 216, so 1000 points give
            // about 4.6 per unit, which is above the 3.0 limit.
            val cm2 = (marco.ancho * marco.alto / 100.0)
            // The floor of 1.0 keeps a zero-size frame from dividing by zero.
            val densidad = p.elementos / cm2.coerceAtLeast(1.0)
            if (densidad > 3.0 && base != null && base.punto.tamanoMm > 1.2)
                salida += Sugerencia(
                    "densos:${capa.id}", Sugerencia.Tipo.PUNTOS_DENSOS,
                    Idiomas.conValores("Achicar los símbolos de «%s»", nombre),
                    Idiomas.conValores("Hay %s puntos por centímetro cuadrado de mapa: con símbolos más pequeños no se funden en una mancha.",
                        String.format(Locale.US, "%.1f", densidad)),
                    automatica = false,
                ) { x ->
                    val actual = x.capaEnMapa(cm.capaId) ?: return@Sugerencia x
                    // Symbols shrink to 60% but not below 0.9 mm. For example, 2.0 becomes 1.2,
                    // and 1.4 would become 0.84, which is clamped to 0.9.
                    x.conCapa(actual.copy(simbologia = conPuntos(actual.simbologia) { pt ->
                        pt.copy(tamanoMm = maxOf(0.9, pt.tamanoMm * 0.6))
                    }))
                }
        }
        return salida
    }

    /**
     * Returns the single style that a classification can start from. `Categorias`, `Graduada` and
     * any other case give null.
     */
    private fun baseDe(s: Simbologia): EstiloDeElemento? = when (s) {
        is Simbologia.Unica -> s.estilo
        is Simbologia.ComoEnElTelefono -> s.base
        else -> null
    }

    /** Graduada con la rampa rojo-verde al revés: más pendiente, más rojo. */
    private fun rampaInvertidaDePendiente(capa: CapaCarto, campo: String,
                                          base: EstiloDeElemento): Simbologia.Graduada {
        // The classification is first built with the normal ramp. Then each class is recoloured
        // from the same ramp reversed, so the first class takes the ramp's last colour. The colour
        // count follows the classes actually produced, which may be fewer than five.
        val g = Clasificacion.graduada(capa, campo, 5, MetodoDeClases.CORTES_NATURALES,
            Rampas.ROJO_A_VERDE, base)
        val colores = Rampas.ROJO_A_VERDE.colores(g.clases.size).reversed()
        return g.copy(clases = g.clases.mapIndexed { i, cl ->
            cl.copy(estilo = cl.estilo.enColor(colores[i]))
        })
    }

    /**
     * Applies `f` to the polygon part of every style in the symbology, including the `resto` style
     * of categories. The `when` has no `else`, so these four cases cover every `Simbologia`.
     */
    private fun conPoligonos(s: Simbologia, f: (EstiloDePoligono) -> EstiloDePoligono): Simbologia {
        fun e(x: EstiloDeElemento): EstiloDeElemento = x.copy(poligono = f(x.poligono))
        return when (s) {
            is Simbologia.Unica -> s.copy(e(s.estilo))
            is Simbologia.ComoEnElTelefono -> s.copy(e(s.base))
            is Simbologia.Categorias -> s.copy(
                clases = s.clases.map { it.copy(estilo = e(it.estilo)) },
                resto = s.resto?.let { e(it) })
            is Simbologia.Graduada -> s.copy(
                clases = s.clases.map { it.copy(estilo = e(it.estilo)) })
        }
    }

    /**
     * Same walk as `conPoligonos`, but it rewrites the point part of each style.
     */
    private fun conPuntos(s: Simbologia, f: (EstiloDePunto) -> EstiloDePunto): Simbologia {
        fun e(x: EstiloDeElemento): EstiloDeElemento = x.copy(punto = f(x.punto))
        return when (s) {
            is Simbologia.Unica -> s.copy(e(s.estilo))
            is Simbologia.ComoEnElTelefono -> s.copy(e(s.base))
            is Simbologia.Categorias -> s.copy(
                clases = s.clases.map { it.copy(estilo = e(it.estilo)) },
                resto = s.resto?.let { e(it) })
            is Simbologia.Graduada -> s.copy(
                clases = s.clases.map { it.copy(estilo = e(it.estilo)) })
        }
    }

    // ---------- la hoja ----------

    /** Extensión de las capas que se ven, en el sistema dado. */
    internal fun extensionDeLasCapas(c: Composicion, sistema: SistemaDeMapa): Envelope =
        Envelope().also { e ->
            c.capas.filter { c.seVe(it) }.mapNotNull { Biblioteca.capa(it.capaId) }.forEach {
                // The result is the union over visible layers that exist in `Biblioteca`. With
                // none, the envelope stays null, which callers check with `isNull`.
                e.expandToInclude(GeometriasEnCache.extensionEn(it, sistema))
            }
        }

    private fun orientacion(c: Composicion, m: Elemento.MarcoDeMapa): Sugerencia? {
        val sistema = SistemaDeMapa.de(m.sistema)
        val e = extensionDeLasCapas(c, sistema)
        // No suggestion for an empty extent or a degenerate one, such as a single point or a
        // horizontal line, where the proportion would be infinite or undefined.
        if (e.isNull || e.height <= 0.0 || e.width <= 0.0) return null
        val proporcion = e.width / e.height
        val hoja = c.pagina.orientacion
        // For example, an extent 3000 wide and 2000 high gives 1.5. That is above 1.35, so a
        // vertical sheet is told to turn horizontal. Proportions between 0.74 and 1.35, or a sheet
        // already matching, give no suggestion.
        val mejor = when {
            proporcion > 1.35 && hoja == Orientacion.VERTICAL -> Orientacion.HORIZONTAL
            proporcion < 0.74 && hoja == Orientacion.HORIZONTAL -> Orientacion.VERTICAL
            else -> return null
        }
        // The template name is the part before `|`. A blank name drops the suggestion, because
        // there would be nothing to reapply.
        val plantilla = Plantillas.de(c.plantilla.substringBefore("|").ifBlank { return null })
        // The ratio is always at least 1 for the message: a proportion of 0.5 is reported as 2.0
        // times taller than wide.
        val ratio = if (proporcion > 1) proporcion else 1 / proporcion
        return Sugerencia(
            "orientacion", Sugerencia.Tipo.ORIENTACION,
            Idiomas.conValores("Pasar la hoja a %s", Idiomas.t(mejor.nombre).lowercase()),
            Idiomas.conValores("El área es %s veces más %s que %s: en la otra orientación el mapa sale más grande y a mejor escala.",
                String.format(Locale.US, "%.1f", ratio), Idiomas.t(if (proporcion > 1) "ancha" else "alta"),
                Idiomas.t(if (proporcion > 1) "alta" else "ancha")),
            automatica = false,
        ) { x -> ComposicionAutomatica.reaplicar(x, plantilla, orientacion = mejor) }
    }

    private fun fueraDelMapa(c: Composicion, m: Elemento.MarcoDeMapa): Sugerencia? {
        val vista = VistaDeMarco(m)
        // A layer counts as outside only when its extent is known and misses the frame's view
        // entirely. A partial overlap does not count.
        val fuera = c.capas.filter { c.seVe(it) }.mapNotNull { Biblioteca.capa(it.capaId) }
            .filter { capa ->
                val e = GeometriasEnCache.extensionEn(capa, vista.sistema)
                !e.isNull && !e.intersects(vista.extension)
            }
        if (fuera.isEmpty()) return null
        return Sugerencia(
            "fuera", Sugerencia.Tipo.CAPA_FUERA_DEL_MAPA,
            Idiomas.conValores("Encuadrar el mapa para que se vea %s",
                fuera.joinToString(", ") { "«${it.nombre}»" }),
            Idiomas.t("Está encendida pero cae fuera del marco: no sale en el mapa impreso."),
            automatica = false,
        ) { x ->
            val mm = x.marcoPrincipal ?: return@Sugerencia x
            // The apply function reframes to the union of all visible layers in `x`, not just the
            // ones that were outside. If that union is empty, `x` is kept.
            val e = extensionDeLasCapas(x, SistemaDeMapa.de(mm.sistema))
            if (e.isNull) x else x.con(VistaDeMarco.encuadrar(mm, e))
        }
    }

    private fun leyenda(c: Composicion): Sugerencia? {
        // Only the first visible legend is examined, and one already in several columns is left
        // alone.
        val l = c.elementos.filterIsInstance<Elemento.Leyenda>().firstOrNull { it.visible }
            ?: return null
        if (l.columnas > 1) return null
        // Each legend layer that is visible and not hidden in this legend counts its entries, at
        // least 1. For example, layers with 0, 4 and 8 entries give 13, which exceeds 10.
        val entradas = c.capas.filter { it.enLeyenda && c.seVe(it) && it.capaId !in l.capasOcultas }
            .sumOf { it.simbologia.entradas().size.coerceAtLeast(1) }
        if (entradas <= 10) return null
        // A failure in `Leyendas.tamanoNecesario` or a null size means no suggestion.
        val alto = runCatching { Leyendas.tamanoNecesario(c, l)?.second }
            .getOrNull() ?: return null
        // There is 5% slack: with a box 100 high, the needed height must exceed 105.
        if (alto <= l.alto * 1.05) return null
        return Sugerencia(
            "leyenda", Sugerencia.Tipo.LEYENDA_EN_COLUMNAS,
            Idiomas.t("Poner la leyenda en dos columnas"),
            Idiomas.conValores("Tiene %s entradas y no cabe en su cuadro en una sola columna.", entradas),
            automatica = false,
        ) { x ->
            val actual = x.elementos.filterIsInstance<Elemento.Leyenda>().firstOrNull { it.visible }
                ?: return@Sugerencia x
            // The apply function switches the first visible legend of `x` to two columns. It may
            // not be the same legend that was measured if the elements changed.
            x.con(actual.copy(columnas = 2))
        }
    }

    private fun ordenDeDibujo(c: Composicion): Sugerencia? {
        val ordenado = ComposicionAutomatica.ordenDeDibujo(c.capas)
        // Layers are compared by id order only. If the automatic order already matches, nothing is
        // said.
        if (ordenado.map { it.capaId } == c.capas.map { it.capaId }) return null
        // A layer's class is the common class of its first 50 elements. A layer missing from
        // `Biblioteca` maps to null and never matches any class below.
        val claseDe = c.capas.associate {
            it.capaId to Biblioteca.capa(it.capaId)?.let { capa ->
                Geometria.claseComun(capa.elementos.take(50)
                    .map { e -> Geometria.claseDe(Geometria.deGeoJson(e.geometryJson)) })
            }
        }
        // Solo avisa cuando hay un polígono relleno tapando puntos o líneas.
        val tapa = c.capas.withIndex().any { (i, cm) ->
            claseDe[cm.capaId] == Geometria.Clase.POLIGONO &&
                cm.simbologia.entradas().any { it.second.poligono.relleno == TipoDeRelleno.SOLIDO
                    && it.second.poligono.opacidad > 0.6 } &&
                c.capas.drop(i + 1).any { claseDe[it.capaId] == Geometria.Clase.PUNTO ||
                    claseDe[it.capaId] == Geometria.Clase.LINEA }
        }
        // The check treats a later position in `capas` as lying underneath. A solid polygon above
        // 0.6 opacity followed by any point or line layer is what triggers the suggestion.
        if (!tapa) return null
        // The apply function reorders the layers of `x` with the same function that produced
        // `ordenado`, so layers added since are sorted too.
        return Sugerencia(
            "orden", Sugerencia.Tipo.ORDEN_DE_DIBUJO,
            Idiomas.t("Poner puntos y líneas encima de los polígonos"),
            Idiomas.t("Hay un polígono relleno por encima de puntos o líneas: los esconde."),
            automatica = false,
        ) { x -> x.copy(capas = ComposicionAutomatica.ordenDeDibujo(x.capas)) }
    }
}
