/*
 * Models the items that can be placed on a sheet of paper as an immutable sealed hierarchy of nine
 * data classes, each of which overrides the shared geometry and visibility fields. No element is
 * changed in place: edits produce copies through enCaja (position and size), conBase (name,
 * rotation, lock, visibility) and conId (identity). copia chains conId with a fresh random UUID
 * and then enCaja, so a duplicate gets its own id and sits 5 units right and down by default.
 * clase returns a fixed string tag per subclass, and the scale bar, north arrow, legend and
 * location map store a marcoId that refers to another element's id.
 */
package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.ui.Idiomas
import java.awt.Color
import java.awt.geom.Rectangle2D
import java.util.UUID

/** Elemento colocado en el papel. */
sealed class Elemento {
    /**
     * Every subclass defaults this to a random UUID string, and enCaja and conBase keep it. Only
     * conId, and copia through it, give a copy a different identity, and marcoId fields in other
     * elements point at this value.
     */
    abstract val id: String
    abstract val nombre: String
    /**
     * x, y, ancho and alto are the unrotated box that rect is built from and that enCaja replaces
     * as a group.
     */
    abstract val x: Double
    abstract val y: Double
    abstract val ancho: Double
    abstract val alto: Double
    /**
     * Defaults to 0.0 in every subclass, and rect ignores it, so rect is the box before rotation.
     */
    abstract val rotacion: Double
    /**
     * Defaults to false in every subclass, and the only dedicated way to change it is conBase.
     */
    abstract val bloqueado: Boolean
    /**
     * Defaults to true in every subclass. Like bloqueado, it changes only through conBase or a
     * subclass's own copy.
     */
    abstract val visible: Boolean
    /** Identificador de la clase de elemento. */
    abstract val clase: String

    /**
     * A new Rectangle2D.Double is built on each read, so changing the returned object never alters
     * the element. For example, x=10, y=20, ancho=30, alto=40 gives a box whose far corner is at
     * (40, 60).
     */
    val rect: Rectangle2D get() = Rectangle2D.Double(x, y, ancho, alto)

    /** Copia con otra posición y tamaño. */
    abstract fun enCaja(x: Double, y: Double, ancho: Double, alto: Double): Elemento

    /** Copia con otros valores de los campos comunes a toda clase; por defecto
     *  conserva los actuales. */
    abstract fun conBase(
        nombre: String = this.nombre, rotacion: Double = this.rotacion,
        bloqueado: Boolean = this.bloqueado, visible: Boolean = this.visible,
    ): Elemento

    /** Copia con otro [id]. */
    abstract fun conId(id: String): Elemento

    /** Copia del elemento con id nuevo y desplazada [dx],[dy]. */
    fun copia(dx: Double = 5.0, dy: Double = 5.0): Elemento =
        conId(UUID.randomUUID().toString()).enCaja(x + dx, y + dy, ancho, alto)

    /** Cuadro de texto. */
    data class Texto(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Texto"), // el nombre arranca en el idioma de la app
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        val texto: String = "",
        val tipo: TipoDeTexto = TipoDeTexto.LIBRE,
        val fuente: FuenteMapa = FuenteMapa(Familia.SANS, 10.0),
        val color: Color = TINTA,
        val alineacion: AlineacionH = AlineacionH.IZQUIERDA,
        val alineacionVertical: AlineacionV = AlineacionV.ARRIBA,
        val fondo: Color? = null,
        val borde: Color? = null,
        val grosorBordeMm: Double = 0.25,
        /** Margen interior del cuadro de texto, en mm. */
        val margenMm: Double = 1.0,
        val interlineado: Double = 1.2,
        /** Si es verdadero, se saltan las líneas sin datos. */
        val soloLineasConDatos: Boolean = false,
        /** Muestra el texto en mayúsculas. */
        val mayusculas: Boolean = false,
        /** Ajustar la letra al cajón. */
        val ajustarLetra: Boolean = false,
        /** Color del halo tras la letra; null = sin halo. */
        val halo: Color? = null,
        val caja: Caja = Caja(),
    ) : Elemento() {
        // Uses data-class copy, so every other field, id included, carries over. Moving or
        // resizing a text box therefore keeps its identity and content.
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        // An override cannot redeclare default arguments, so the defaults from the abstract
        // declaration apply. A call such as conBase(visible = false) keeps the current name,
        // rotation and lock.
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        // copy is shallow, so the new element reuses the same Caja, FuenteMapa and Color instances
        // rather than duplicating them.
        override fun conId(id: String) = copy(id = id)
        // Declared in the body rather than the constructor, so it takes no part in this data
        // class's equals, hashCode, toString or copy. Two text boxes with equal fields compare
        // equal regardless of this tag.
        override val clase = "texto"
    }

    /** Mapa: una vista con su mapa base, sus capas a la vista y su cuadrícula. */
    data class MarcoDeMapa(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Mapa principal"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        val centroX: Double = 0.0, val centroY: Double = 0.0,
        val escala: Double = 10_000.0,
        val sistema: String = "EPSG:4326",
        val fondo: Color = Color(255, 255, 255),
        val colorBorde: Color = TINTA,
        val grosorBordeMm: Double = 0.35,
        val cuadricula: ConfigDeCuadricula = ConfigDeCuadricula(),
        /** Capas que no se ven en este mapa. */
        val capasOcultas: Set<String> = emptySet(),
        val escalaFija: Boolean = true,
        /** Mapa base propio de este mapa. */
        val mapaBase: String = "",
        /** Opacidad del mapa base. */
        val opacidadMapaBase: Double = 1.0,
        val caja: Caja = Caja(),
    ) : Elemento() {
        /**
         * Only the frame's box on paper changes here. centroX, centroY and escala stay as they
         * were, so resizing the frame does not move the map's centre or change its scale value.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        /**
         * Same contract as the other subclasses: all map-specific settings, including capasOcultas
         * and cuadricula, carry over unchanged.
         */
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        /**
         * A new id here breaks any link from a BarraDeEscala, Norte, Leyenda or MapaDeUbicacion
         * whose marcoId held the old value, because those fields are plain strings that are not
         * updated.
         */
        override fun conId(id: String) = copy(id = id)
        /**
         * This is the tag for MarcoDeMapa. It differs from the class name, so code that matches on
         * the tag must use "mapa".
         */
        override val clase = "mapa"
    }

    /**
     * Scale bar linked to a map element by marcoId. By default it has 4 segments, each split into
     * 2 subdivisions, and tramo starts at 0.0.
     */
    data class BarraDeEscala(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Barra de escala"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        /** Mapa al que sigue. */
        val marcoId: String = "",
        val estilo: EstiloDeBarra = EstiloDeBarra.PROFESIONAL,
        val unidad: UnidadDeBarra = UnidadDeBarra.AUTOMATICA,
        /** Número de segmentos. */
        val segmentos: Int = 4,
        /** Tamaño de un segmento. */
        val tramo: Double = 0.0,
        /** Número de subdivisiones. */
        val subdivisiones: Int = 2,
        val fuente: FuenteMapa = FuenteMapa(Familia.SANS, 6.5),
        val color: Color = TINTA,
        /** Altura de las barras, en mm. */
        val altoBarraMm: Double = 1.6,
        val caja: Caja = Caja(),
    ) : Elemento() {
        /**
         * Changes the outer box only. altoBarraMm is a separate field, so the drawn bar height
         * does not follow alto.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        /**
         * Keeps marcoId, so a duplicated scale bar still follows the same map as the original.
         */
        override fun conId(id: String) = copy(id = id)
        /**
         * The tag "barra" is shorter than the class name.
         */
        override val clase = "barra"
    }

    /** Indicador de norte. */
    data class Norte(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Norte"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        /** Mapa al que sigue. */
        val marcoId: String = "",
        val estilo: EstiloDeNorte = EstiloDeNorte.CARTOGRAFICO,
        val modo: ModoDeNorte = ModoDeNorte.VERDADERO,
        val color: Color = TINTA,
        val colorClaro: Color = Color(255, 255, 255),
        val fuente: FuenteMapa = FuenteMapa(Familia.SANS, 9.0, true),
        val caja: Caja = Caja(),
    ) : Elemento() {
        /**
         * Resizing keeps estilo, modo and both colours, so only the box the arrow occupies
         * changes.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        /**
         * As with the other kinds, marcoId is copied as is. The copy follows the same map.
         */
        override fun conId(id: String) = copy(id = id)
        /**
         * Tag for Norte.
         */
        override val clase = "norte"
    }

    /** Rectángulo con relleno y borde opcionales. */
    data class Rectangulo(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Rectángulo"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        val relleno: Color? = null,
        val colorBorde: Color? = TINTA,
        val grosorBordeMm: Double = 0.35,
        /** Radio de la esquina, en mm. */
        val radioMm: Double = 0.0,
        /** Estilo del trazo del borde. */
        val estiloBorde: EstiloDeBorde = EstiloDeBorde.CONTINUO,
        val caja: Caja = Caja(),
    ) : Elemento() {
        /**
         * radioMm and grosorBordeMm are in millimetres and are independent of the box, so a resize
         * keeps the same corner radius and border width.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        /**
         * relleno and colorBorde are both nullable. colorBorde defaults to TINTA and relleno to
         * null, and conBase leaves both unchanged.
         */
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        override fun conId(id: String) = copy(id = id)
        /**
         * Tag for Rectangulo.
         */
        override val clase = "rectangulo"
    }

    /** Línea dentro del rectángulo del elemento. */
    data class Linea(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Línea"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        val color: Color = TINTA,
        val grosorMm: Double = 0.35,
    ) : Elemento() {
        /**
         * Linea is the only subclass with no caja field, and it carries just its colour and width
         * besides the common fields.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        /**
         * Only the id changes. The colour and grosorMm carry over.
         */
        override fun conId(id: String) = copy(id = id)
        /**
         * Tag for Linea.
         */
        override val clase = "linea"
    }

    /** Imagen; [archivo] es su ruta. */
    data class Imagen(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Imagen"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        val archivo: String = "",
        val mantenerProporcion: Boolean = true,
        /** Opacidad, de 0 a 1. */
        val opacidad: Double = 1.0,
        /** Color del recuadro; null = sin recuadro. */
        val colorBorde: Color? = null,
        val grosorBordeMm: Double = 0.25,
        /** La imagen es el logo de la composición. */
        val esLogo: Boolean = false,
        val caja: Caja = Caja(),
    ) : Elemento() {
        /**
         * Replaces the box as given, without applying mantenerProporcion. Any aspect-ratio
         * handling happens outside this method.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        /**
         * archivo is copied as the same path string, so the original and the copy refer to the
         * same image file.
         */
        override fun conId(id: String) = copy(id = id)
        /**
         * Tag for Imagen.
         */
        override val clase = "imagen"
    }

    /** Leyenda de las capas de un mapa. */
    data class Leyenda(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Leyenda"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        /** Mapa al que sigue. */
        val marcoId: String = "",
        val titulo: String = "Leyenda",
        val fuenteTitulo: FuenteMapa = FuenteMapa(Familia.SANS, 9.0, true),
        val fuenteCapa: FuenteMapa = FuenteMapa(Familia.SANS, 7.5, true),
        val fuenteElemento: FuenteMapa = FuenteMapa(Familia.SANS, 7.0),
        val columnas: Int = 1,
        /** Tamaño del símbolo de cada fila. */
        val anchoSimboloMm: Double = 6.0,
        val altoSimboloMm: Double = 3.6,
        val espaciadoMm: Double = 1.4,
        /** Capas que no salen en la leyenda. */
        val capasOcultas: Set<String> = emptySet(),
        /** Orden de las capas en la leyenda. */
        val orden: List<String> = emptyList(),
        val marco: Boolean = true,
        val fondo: Color? = Color(255, 255, 255),
        val colorBorde: Color = TINTA,
        val grosorBordeMm: Double = 0.25,
        val margenMm: Double = 2.5,
        val color: Color = TINTA,
        /** Mostrar el nombre de la capa. */
        val nombresDeCapa: Boolean = true,
        val caja: Caja = Caja(),
    ) : Elemento() {
        /**
         * Changes the frame only. The column count, symbol sizes and spacing keep their millimetre
         * values.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        /**
         * titulo is separate from nombre, and its default is the literal "Leyenda", whereas
         * nombre's default goes through Idiomas.t. Changing nombre here leaves the printed title
         * unchanged.
         */
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        /**
         * capasOcultas and orden are copied as the same Set and List references along with
         * marcoId.
         */
        override fun conId(id: String) = copy(id = id)
        /**
         * Tag for Leyenda.
         */
        override val clase = "leyenda"
    }

    /** Mapa de ubicación: sitúa el mapa principal en su contexto, con su lugar marcado. */
    data class MapaDeUbicacion(
        override val id: String = UUID.randomUUID().toString(),
        override val nombre: String = Idiomas.t("Mapa de ubicación"),
        override val x: Double, override val y: Double,
        override val ancho: Double, override val alto: Double,
        override val rotacion: Double = 0.0,
        override val bloqueado: Boolean = false,
        override val visible: Boolean = true,
        /** Mapa cuyo lugar marca. */
        val marcoId: String = "",
        val nivel: NivelDeUbicacion = NivelDeUbicacion.PAIS,
        /** Capa de referencia del mapa. */
        val capaReferencia: String = "",
        val indicador: IndicadorDeUbicacion = IndicadorDeUbicacion.RECUADRO,
        val colorIndicador: Color = Color(0xC0, 0x39, 0x2B),
        val colorTierra: Color = Color(0xF1, 0xEC, 0xDF),
        /** Color de las zonas vecinas. */
        val colorVecinos: Color = Color(0xE0, 0xDA, 0xCC),
        val colorAgua: Color = Color(0xD6, 0xE6, 0xF0),
        val colorLimites: Color = Color(0x8A, 0x80, 0x72),
        val rotulos: Boolean = true,
        val fuente: FuenteMapa = FuenteMapa(Familia.SANS, 5.5),
        val colorBorde: Color = TINTA,
        val grosorBordeMm: Double = 0.25,
        /** Cuánto contexto se muestra alrededor del lugar marcado. */
        val contexto: Double = 1.0,
        val caja: Caja = Caja(),
    ) : Elemento() {
        /**
         * Only the box changes. contexto, nivel and capaReferencia, which govern what area is
         * shown, carry over untouched.
         */
        override fun enCaja(x: Double, y: Double, ancho: Double, alto: Double) =
            copy(x = x, y = y, ancho = ancho, alto = alto)
        /**
         * Keeps all colours and the indicator style, so only the common fields can differ in the
         * result.
         */
        override fun conBase(
            nombre: String, rotacion: Double, bloqueado: Boolean, visible: Boolean,
        ) = copy(nombre = nombre, rotacion = rotacion, bloqueado = bloqueado, visible = visible)
        /**
         * Like the others, the copy keeps marcoId, so a duplicated location map marks the same
         * map's area.
         */
        override fun conId(id: String) = copy(id = id)
        /**
         * The tag "ubicacion" does not match the class name MapaDeUbicacion. The nine tags across
         * the subclasses are all different.
         */
        override val clase = "ubicacion"
    }
}
