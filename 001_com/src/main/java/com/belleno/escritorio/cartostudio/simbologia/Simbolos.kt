package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.render.Superficie
import com.belleno.escritorio.cartostudio.render.Trazo
import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.util.LinkedHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Biblioteca de símbolos de mapa de temática forestal y cartográfica.
 *
 * ### Cómo se dibuja un símbolo
 *
 * Cada símbolo es una lista de [Parte]s, cada una con su rol. El dibujador itera
 * las partes y las pinta **según el rol y los colores de la capa**, así que una
 * misma definición vectorial sirve para cualquier color de relleno y de borde.
 *
 * - Las partes [Rol.COLOR] adoptan el color de relleno de la capa.
 * - Las [Rol.PROPIO] usan `propio` tal cual (o el de la capa si no tiene), con el
 *   alfa de la capa.
 * - Las [Rol.CLARO] se rellenan de blanco con el alfa de la capa.
 *
 * **Importados**: los íconos del teléfono se asignan a un símbolo del catálogo por
 * [deIconoDelTelefono]; las imágenes llegan por [registrarImagen] y se pintan como
 * imagen con el alfa de la capa.
 */
internal object Simbolos {

    /** Tonos con significado que los símbolos usan como “color propio”. */
    internal val TRONCO = Color(0x6D, 0x4C, 0x2F)
    internal val AGUA = Color(0x2E, 0x86, 0xC1)
    internal val FUEGO = Color(0xE6, 0x7E, 0x22)

    /** Rol de cada parte que compone un símbolo. */
    enum class Rol {
        /** Relleno principal: adopta el color de la capa. */
        COLOR,

        /** Relleno del color del borde de la capa. */
        BORDE,

        /** Color propio del símbolo (no cambia con la capa). */
        PROPIO,

        /** Trazo sin relleno, del color del borde (o del de la capa si no hay borde). */
        SOLO_LINEA,

        /** Relleno blanco con el alfa de la capa. */
        CLARO,
    }

    /** Una pieza del símbolo: geometría unitaria + rol + color opcional + grosor. */
    class Parte(
        val forma: Shape,
        val rol: Rol,
        val propio: Color? = null,
        /** Grosor del trazo para [Rol.SOLO_LINEA], proporcional (1 = trazo base). */
        val grosor: Double = 1.0,
    )

    enum class Categoria(val nombre: String) {
        BASICOS("Básicos"),
        FORESTAL("Forestal"),
        INFRAESTRUCTURA("Infraestructura"),
        NATURALES("Recursos naturales"),
        TOPOGRAFIA("Topografía y campo"),
        PROPIOS("Importados"),
    }

    /**
     * Un símbolo del catálogo, identificado por su [clave].
     *
     * Los símbolos importados como imagen ([registrarImagen]) no traen [partes]: se
     * dibujan con la imagen de [imagenDe].
     */
    class Simbolo(
        val clave: String,
        val nombre: String,
        val categoria: Categoria,
        val partes: List<Parte>,
    )

    // ── Geometría unitaria (caja −0.5..0.5, centrada) ─────────────────────

    private val arco = Arc2D.Double()

    internal fun construirTrazado(bloque: (Path2D.Double) -> Unit): Path2D.Double =
        Path2D.Double().also(bloque)

    /** Trazado armado con [bloque] sobre el propio [Path2D.Double] (moveTo, lineTo, append...). */
    internal fun p(bloque: Path2D.Double.() -> Unit): Path2D.Double = Path2D.Double().apply(bloque)

    /** Polígono cerrado desde pares `x,y`. */
    internal fun poligono(vararg puntos: Double): Path2D.Double = construirTrazado {
        /**
         * At least two values are needed. A trailing unpaired value is ignored because the loop
         * stops at size − 1.
         */
        it.moveTo(puntos[0], puntos[1])
        for (i in 2 until puntos.size - 1 step 2) it.lineTo(puntos[i], puntos[i + 1])
        it.closePath()
    }

    /** Polígono regular de [radio] (0–1) con [lados] e inicio de ángulo [giro]. */
    internal fun regular(lados: Int, radio: Double = 0.5, giro: Double = -PI / 2): Path2D.Double =
        construirTrazado {
            for (i in 0 until lados) {
                // With the default giro of −π/2 the first vertex is at (0, −0.5), so `rombo`
                // points up and `triangulo` has its apex on top.
                val angulo = giro + 2 * PI * i / lados
                val px = radio * cos(angulo)
                val py = radio * sin(angulo)
                if (i == 0) it.moveTo(px, py) else it.lineTo(px, py)
            }
            it.closePath()
        }

    /** Estrella de [puntas] con radios exterior/interior (0–1). */
    internal fun estrella(puntas: Int, exterior: Double = 0.5, interior: Double = 0.21): Path2D.Double =
        construirTrazado {
            for (i in 0 until puntas * 2) {
                val radio = if (i % 2 == 0) exterior else interior
                // Vertices are spaced π/puntas apart, alternating outer and inner radius. Five
                // points give 10 vertices 36° apart, starting at the top.
                val angulo = -PI / 2 + PI * i / puntas
                val px = radio * cos(angulo)
                val py = radio * sin(angulo)
                if (i == 0) it.moveTo(px, py) else it.lineTo(px, py)
            }
            it.closePath()
        }

    internal fun circulo(cx: Double, cy: Double, r: Double): Ellipse2D.Double =
        Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r)

    internal fun rect(x: Double, y: Double, w: Double, h: Double): Rectangle2D.Double = Rectangle2D.Double(x, y, w, h)

    /** Polilínea abierta desde pares `x,y` (usar con [trazo]). */
    internal fun linea(vararg puntos: Double): Path2D.Double = construirTrazado {
        // The path is not closed, so it is meant to be stroked rather than filled.
        it.moveTo(puntos[0], puntos[1])
        for (i in 2 until puntos.size - 1 step 2) it.lineTo(puntos[i], puntos[i + 1])
    }

    internal fun color(f: Shape): Parte = Parte(f, Rol.COLOR)
    internal fun propio(f: Shape, c: Color): Parte = Parte(f, Rol.PROPIO, c)

    /** Parte de sólo línea del color del borde, de [grosor] proporcional (1 = trazo base). */
    internal fun trazo(f: Shape, grosor: Double = 1.0): Parte =
        Parte(f, Rol.SOLO_LINEA, grosor = grosor)

    internal fun claro(f: Shape): Parte = Parte(f, Rol.CLARO)

    /** Copa de conífera unitaria, desplazada a [cx] y escalada por [escala]. */
    internal fun conifera(cx: Double = 0.0, escala: Double = 1.0): Path2D.Double =
        construirTrazado {
            it.moveTo(0.0, -0.5)
            it.lineTo(0.32, 0.22)
            it.lineTo(-0.32, 0.22)
            it.closePath()
        }.also {
            // The shape is scaled about the origin, then shifted horizontally by cx. The apex ends
            // up at (cx, −0.5·escala).
            it.transform(AffineTransform(escala, 0.0, 0.0, escala, cx, 0.0))
        }

    /** Copa redonda de latifoliada de radio [r], centrada en ([cx], [cy]). */
    internal fun latifoliada(cx: Double = 0.0, cy: Double = -0.08, r: Double = 0.34): Path2D.Double =
        construirTrazado { it.append(Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r), false) }

    /**
     * Pinta un reflejo blanco suave sobre las partes [Rol.COLOR] y [Rol.PROPIO] del
     * símbolo [clave]; los símbolos importados como imagen no lo llevan.
     */
    fun brillo(s: Superficie, clave: String, x: Double, y: Double, tamanoMm: Double, rotacionGrados: Double = 0.0, opacidad: Double = 1.0) {
        if (tamanoMm <= 0.0) return
        val simbolo = de(clave)
        // Image symbols have no vector parts, so they get no highlight.
        if (imagenDe(simbolo.clave) != null) return
        s.guardar()
        s.transformar(AffineTransform.getTranslateInstance(x, y))
        if (rotacionGrados != 0.0) s.transformar(AffineTransform.getRotateInstance(Math.toRadians(rotacionGrados)))
        s.transformar(AffineTransform.getScaleInstance(tamanoMm, tamanoMm))
        // The base alpha is 82, scaled by opacidad and clamped to 0..255. For example, opacidad
        // 0.5 gives 41.
        val luz = Color(255, 255, 255, (82 * opacidad).toInt().coerceIn(0, 255))
        simbolo.partes.filter { it.rol == Rol.COLOR || it.rol == Rol.PROPIO }.forEach { parte ->
            val c = parte.forma.bounds2D
            // Each part gets its own guardar/restaurar so clips don't accumulate across parts.
            s.guardar()
            s.recortar(parte.forma)
            // The ellipse starts 12% of the height above the part's bounds and is 60% tall, so
            // only the top ~48% of the clipped part is lit.
            s.rellenar(Ellipse2D.Double(c.x + c.width * 0.05, c.y - c.height * 0.12, c.width * 0.9, c.height * 0.6), luz)
            s.restaurar()
        }
        s.restaurar()
    }

    // ── Render ────────────────────────────────────────────────────────────

    /**
     * Dibuja el símbolo [clave] centrado en ([x], [y]) en mm de salida, de [tamanoMm]
     * de lado, girado [rotacionGrados].
     *
     * @param colorPrincipal color de relleno de la capa.
     * @param colorBorde color del borde.
     * @param grosorBordeMm grosor del borde en mm de salida; `0` lo omite.
     */
    fun dibujar(
        s: Superficie,
        clave: String,
        x: Double,
        y: Double,
        tamanoMm: Double,
        colorPrincipal: Color,
        colorBorde: Color,
        grosorBordeMm: Double,
        rotacionGrados: Double = 0.0,
    ) {
        // A zero or negative size draws nothing and also avoids dividing by zero for the border
        // width.
        if (tamanoMm <= 0.0) return
        val simbolo = de(clave)
        s.guardar()
        // Translate, then rotate, then scale: the rotation turns about the symbol's centre, and
        // the unit geometry ends up tamanoMm wide.
        s.transformar(AffineTransform.getTranslateInstance(x, y))
        if (rotacionGrados != 0.0) s.transformar(AffineTransform.getRotateInstance(Math.toRadians(rotacionGrados)))
        s.transformar(AffineTransform.getScaleInstance(tamanoMm, tamanoMm))
        // Símbolo importado como imagen: se pinta con el alfa de la capa y no usa
        // la geometría unitaria de abajo.
        imagenDe(simbolo.clave)?.let { img ->
            val lado = maxOf(img.width, img.height).toDouble()
            // Centrado y contenido en la caja unitaria (−0.5..0.5).
            val t = AffineTransform.getTranslateInstance(-img.width / (2 * lado), -img.height / (2 * lado))
            // For a 200×100 image, lado is 200, so the image becomes 1 × 0.5 units and is shifted
            // by (−0.5, −0.25). It stays centred and the longer side fills the box.
            t.scale(1.0 / lado, 1.0 / lado)
            s.imagen(img, t, colorPrincipal.alpha / 255.0)
            // Restores before the early return so every guardar stays paired with one restaurar.
            s.restaurar()
            return
        }
        // Grosor del borde llevado a las unidades del símbolo escalado.
        val borde = grosorBordeMm / tamanoMm
        val claro = Color(255, 255, 255, colorPrincipal.alpha)
        // Parts are painted in list order, and later ones cover earlier ones. This is why the
        // trunk is listed before the crown and the highlight after it.
        for (parte in simbolo.partes) {
            when (parte.rol) {
                Rol.COLOR -> {
                    s.rellenar(parte.forma, colorPrincipal)
                    if (borde > 0.0) s.trazar(parte.forma, Trazo(borde, colorBorde, union = Trazo.Union.REDONDA))
                }
                Rol.PROPIO -> {
                    // Mismo alfa que el resto del símbolo.
                    val c = parte.propio ?: colorPrincipal
                    // The own colour's alpha is dropped, and the layer's alpha is used so the
                    // whole symbol fades together.
                    s.rellenar(parte.forma, Color(c.red, c.green, c.blue, colorPrincipal.alpha))
                    if (borde > 0.0) s.trazar(parte.forma, Trazo(borde, colorBorde))
                }
                Rol.CLARO -> s.rellenar(parte.forma, claro)
                Rol.BORDE -> s.rellenar(parte.forma, colorBorde)
                // The width is never below 0.06 units per grosor and grows to the border if that
                // is thicker. For example, grosor 2 gives 0.12 units, which is 0.6 mm on a 5 mm
                // symbol. With no border the line takes the fill colour.
                Rol.SOLO_LINEA -> s.trazar(parte.forma, Trazo((0.06 * parte.grosor).coerceAtLeast(borde), if (borde > 0.0) colorBorde else colorPrincipal))
            }
        }
        s.restaurar()
    }

    // ── Catálogo ──────────────────────────────────────────────────────────

    private val lista: List<Simbolo> by lazy {
        // Built once on first use. Its first entry, `circulo`, is the fallback returned by [de].
        // The rest of [ListaSimbolos] follows, with the keys this list lacks (casa, lago,
        // vehiculo…) that [deIconoDelTelefono] gives.
        listOf(
            Simbolo("circulo", "Círculo", Categoria.BASICOS, listOf(color(circulo(0.0, 0.0, 0.45)))),
            Simbolo("cuadrado", "Cuadrado", Categoria.BASICOS, listOf(color(rect(-0.4, -0.4, 0.8, 0.8)))),
            Simbolo("triangulo", "Triángulo", Categoria.BASICOS, listOf(color(regular(3)))),
            Simbolo("rombo", "Rombo", Categoria.BASICOS, listOf(color(regular(4)))),
            Simbolo("estrella", "Estrella", Categoria.BASICOS, listOf(color(estrella(5)))),
            Simbolo(
                "cruz", "Cruz", Categoria.BASICOS,
                listOf(
                    color(
                        poligono(
                            -0.12, -0.45, 0.12, -0.45, 0.12, -0.12, 0.45, -0.12, 0.45, 0.12, 0.12, 0.12,
                            0.12, 0.45, -0.12, 0.45, -0.12, 0.12, -0.45, 0.12, -0.45, -0.12, -0.12, -0.12,
                        ),
                    ),
                ),
            ),
            Simbolo(
                "conifera", "Conífera", Categoria.FORESTAL,
                listOf(propio(rect(-0.05, 0.22, 0.1, 0.23), TRONCO), color(conifera())),
            ),
            Simbolo(
                "arbol", "Árbol", Categoria.FORESTAL,
                listOf(
                    propio(rect(-0.05, 0.2, 0.1, 0.25), TRONCO),
                    color(latifoliada()),
                    claro(latifoliada(-0.1, -0.18, 0.1)),
                ),
            ),
            Simbolo(
                "incendio", "Incendio", Categoria.FORESTAL,
                listOf(propio(poligono(0.0, -0.45, 0.3, 0.05, 0.2, 0.4, -0.2, 0.4, -0.3, 0.05), FUEGO)),
            ),
            Simbolo(
                "nacimiento", "Nacimiento de agua", Categoria.NATURALES,
                listOf(propio(circulo(0.0, 0.1, 0.3), AGUA)),
            ),
            Simbolo(
                "marcador", "Marcador", Categoria.TOPOGRAFIA,
                listOf(color(circulo(0.0, -0.2, 0.22)), trazo(linea(0.0, 0.02, 0.0, 0.45), 2.0)),
            ),
        ).let { propios -> propios + ListaSimbolos().filter { s -> propios.none { it.clave == s.clave } } }
    }

    /** Símbolos importados, registrados en caliente. */
    private val propios = LinkedHashMap<String, Simbolo>()

    /** Imagen de cada símbolo importado como imagen. */
    private val imagenes = LinkedHashMap<String, BufferedImage>()

    /** Catálogo completo (el inicial + los importados registrados). */
    fun todos(): List<Simbolo> = lista + synchronized(propios) { propios.values.toList() }

    /** El símbolo de [clave], o el primero del catálogo si no existe. */
    fun de(clave: String?): Simbolo = todos().firstOrNull { it.clave == clave } ?: lista.first()

    /**
     * A null key is never present.
     */
    fun existe(clave: String?): Boolean = clave != null && todos().any { it.clave == clave }

    /** Agrupa por categoría, en el orden del catálogo. */
    fun porCategoria(): Map<Categoria, List<Simbolo>> = todos().groupBy { it.categoria }

    /** Registra un símbolo importado **vectorial** con sus [partes]. */
    fun registrarVectorial(clave: String, nombre: String, partes: List<Parte>) {
        synchronized(propios) {
            imagenes.remove(clave)
            propios[clave] = Simbolo(clave, nombre, Categoria.PROPIOS, partes)
        }
    }

    /** Registra un símbolo importado **como imagen**, por su [clave]. */
    fun registrarImagen(clave: String, nombre: String, imagen: BufferedImage) {
        // Both maps are updated under the same lock as [imagenDe] reads, so a symbol with empty
        // parts is never seen without its image.
        synchronized(propios) {
            imagenes[clave] = imagen
            propios[clave] = Simbolo(clave, nombre, Categoria.PROPIOS, emptyList())
        }
    }

    /** La imagen de un símbolo importado (null si no es una imagen). */
    fun imagenDe(clave: String): BufferedImage? = synchronized(propios) { imagenes[clave] }

    // ── Íconos del teléfono ───────────────────────────────────────────────

    /**
     * Clave del símbolo del catálogo para un ícono del teléfono, según las palabras
     * de su nombre; `circulo` si ninguna coincide.
     */
    fun deIconoDelTelefono(icono: String?): String {
        // A null icon becomes an empty key and maps to `circulo`. Only a leading `ico_` is
        // stripped, after lowercasing, so `ICO_Pino` matches as `pino`.
        val k = icono?.lowercase()?.removePrefix("ico_").orEmpty()
        // The first matching branch wins, so order matters. `pino` also contains `pin`, but it
        // resolves to `conifera` because that branch is checked before `marcador`.
        return when {
            k.isBlank() -> "circulo"
            k.contains("conifer") || k.contains("pino") -> "conifera"
            k.contains("arbol") || k.contains("tree") || k.contains("palma") -> "arbol"
            k.contains("tocon") -> "tocon"
            k.contains("brote") || k.contains("planta") || k.contains("semilla") || k.contains("hoja") -> "regeneracion"
            k.contains("fuego") || k.contains("incendio") -> "incendio"
            k.contains("tienda") || k.contains("campamento") -> "campamento"
            k.contains("casa") || k.contains("hogar") -> "casa"
            k.contains("escuela") -> "escuela"
            k.contains("hospital") -> "hospital"
            k.contains("iglesia") -> "iglesia"
            k.contains("puente") -> "puente"
            k.contains("agua") || k.contains("gota") || k.contains("nacimiento") -> "nacimiento"
            k.contains("lago") || k.contains("ola") -> "lago"
            k.contains("montana") || k.contains("cerro") || k.contains("volcan") -> "montana"
            k.contains("camara") || k.contains("foto") -> "camara"
            k.contains("bandera") || k.contains("meta") -> "bandera"
            k.contains("control") || k.contains("diana") -> "diana"
            k.contains("mojon") || k.contains("chincheta") || k.contains("pin") -> "marcador"
            k.contains("peligro") || k.contains("aviso") -> "peligro"
            k.contains("coche") || k.contains("auto") || k.contains("camion") -> "vehiculo"
            k.contains("estrella") -> "estrella"
            k.contains("cuadrado") -> "cuadrado"
            k.contains("triangulo") -> "triangulo"
            k.contains("rombo") || k.contains("diamante") -> "rombo"
            k.contains("cruz") -> "cruz"
            else -> "circulo"
        }
    }
}
