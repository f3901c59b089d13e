package com.belleno.escritorio.ui

import com.formdev.flatlaf.FlatLightLaf
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.font.TextAttribute
import java.util.HashMap
import java.util.LinkedHashMap
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.plaf.BorderUIResource
import javax.swing.plaf.InsetsUIResource
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellRenderer

object Tema {
    /**
     * usarPaleta() looks palettes up by nombre. texturaDeCorteza defaults to true, and only
     * NIEBLA_Y_PIZARRA turns it off.
     */
    data class Paleta(
        val nombre: String,
        val corteza: Color,
        val cortezaFisura: Color,
        val cortezaPlaca: Color,
        val cortezaAlta: Color,
        val cortezaActivo: Color,
        val cortezaTexto: Color,
        val resina: Color,
        val tinta: Color,
        val tintaSuave: Color,
        val linea: Color,
        val lineaSuave: Color,
        val fondo: Color,
        val panel: Color,
        val realce: Color,
        val albura: Color,
        val foco: Color,
        val focoBorde: Color,
        val seleccion: Color,
        val rotuloLateral: Color,
        val sombra: Color,
        val barraCarril: Color,
        val barraPulgar: Color,
        val globo: Color,
        val texturaDeCorteza: Boolean = true,
    )

    val CORTEZA_DE_PINO = Paleta(
        nombre = "Corteza de pino",
        corteza = Color(0x4A, 0x36, 0x28),
        cortezaFisura = Color(0x33, 0x24, 0x1A),
        cortezaPlaca = Color(0x5E, 0x44, 0x32),
        cortezaAlta = Color(0x7A, 0x59, 0x40),
        cortezaActivo = Color(0x6B, 0x4C, 0x36),
        cortezaTexto = Color(0xE4, 0xD8, 0xC9),
        resina = Color(0xC8, 0x87, 0x3C),
        tinta = Color(0x24, 0x20, 0x1C),
        tintaSuave = Color(0x6B, 0x63, 0x59),
        linea = Color(0xE2, 0xDA, 0xCE),
        lineaSuave = Color(0xEE, 0xE8, 0xDF),
        fondo = Color(0xF6, 0xF2, 0xEA),
        panel = Color(0xFF, 0xFD, 0xFA),
        realce = Color(0xF3, 0xEA, 0xDB),
        albura = Color(0xF0, 0xE8, 0xDB),
        foco = Color(0x9A, 0x77, 0x5C),
        focoBorde = Color(0x8A, 0x66, 0x4C),
        seleccion = Color(0xE8, 0xDC, 0xCD),
        rotuloLateral = Color(0x9A, 0x88, 0x74),
        sombra = Color(0x3A, 0x2A, 0x1C),
        barraCarril = Color(0xEE, 0xE9, 0xE1),
        barraPulgar = Color(0xB8, 0xAA, 0x98),
        globo = Color(0x2E, 0x26, 0x1E),
    )

    // ---- Paleta "niebla y pizarra" -----------------------------------------
    // Banda de pizarra fría, papel cálido y un acento de cobre; sin textura de
    // corteza.
    val NIEBLA_Y_PIZARRA = Paleta(
        nombre = "Niebla y pizarra",
        corteza = Color(0x2E, 0x3A, 0x40),        // banda vertical: pizarra
        cortezaFisura = Color(0x1E, 0x27, 0x2C),
        cortezaPlaca = Color(0x3A, 0x48, 0x4F),
        cortezaAlta = Color(0x4E, 0x5F, 0x67),
        cortezaActivo = Color(0x41, 0x51, 0x59),
        cortezaTexto = Color(0xD8, 0xDF, 0xE2),    // texto: gris frío muy claro
        resina = Color(0xA8, 0x62, 0x3C),          // cobre: acento ocasional
        tinta = Color(0x1C, 0x22, 0x26),           // títulos, números: casi negro con tinta fría
        tintaSuave = Color(0x5E, 0x67, 0x6C),      // texto secundario: neutro, sin amarillo
        linea = Color(0xDC, 0xD9, 0xD2),           // bordes: gris tibio muy discreto
        lineaSuave = Color(0xEB, 0xE8, 0xE2),
        fondo = Color(0xF7, 0xF4, 0xEE),           // papel: blanco cálido
        panel = Color(0xFF, 0xFD, 0xF9),           // superficies: casi blanco
        realce = Color(0xEE, 0xEF, 0xEF),          // hover: gris frío suave
        albura = Color(0xE9, 0xEC, 0xED),          // cabeceras: gris frío
        foco = Color(0x6E, 0x84, 0x8D),            // foco: gris-pizarra (no ciano)
        focoBorde = Color(0x55, 0x69, 0x72),
        seleccion = Color(0xD9, 0xE3, 0xE7),       // selección: cenizo
        rotuloLateral = Color(0x7C, 0x88, 0x8C),   // rótulos laterales: gris frío atenuado
        sombra = Color(0x22, 0x2C, 0x31),
        barraCarril = Color(0xEC, 0xEA, 0xE5),
        barraPulgar = Color(0xB2, 0xB8, 0xBA),
        globo = Color(0x25, 0x2E, 0x33),
        texturaDeCorteza = false,
    )

    // ---- Paleta "tierra y hoja seca" ---------------------------------------
    // La más cálida: banda oscura de tierra/castaño con texto crema, panel casi
    // blanco, marcos y divisores en arena y un naranja tierra como nota escasa.
    val TIERRA_Y_HOJA_SECA = Paleta(
        nombre = "Tierra y hoja seca",
        corteza = Color(0x4A, 0x3B, 0x2A),        // banda: marrón
        cortezaFisura = Color(0x33, 0x28, 0x1C),
        cortezaPlaca = Color(0x5D, 0x4B, 0x36),
        cortezaAlta = Color(0x7B, 0x64, 0x48),
        cortezaActivo = Color(0x69, 0x55, 0x3D),
        cortezaTexto = Color(0xEC, 0xE1, 0xCE),    // texto de banda: crema cálido
        resina = Color(0xB8, 0x5C, 0x38),          // naranja tierra: UNA nota
        tinta = Color(0x24, 0x1E, 0x17),           // números/títulos
        tintaSuave = Color(0x6D, 0x62, 0x53),      // secundario: castaño grisáceo
        linea = Color(0xE4, 0xDA, 0xC7),           // marcos: arena
        lineaSuave = Color(0xF0, 0xE9, 0xDA),
        fondo = Color(0xF8, 0xF3, 0xE9),           // papel: crema muy claro
        panel = Color(0xFF, 0xFC, 0xF6),           // superficies: casi blanco cálido
        realce = Color(0xF5, 0xEC, 0xD9),
        albura = Color(0xF2, 0xE8, 0xD2),
        foco = Color(0xA8, 0x86, 0x5E),            // borde focal: arena quemada
        focoBorde = Color(0x8E, 0x6F, 0x4B),
        seleccion = Color(0xEE, 0xDF, 0xC6),
        rotuloLateral = Color(0xA3, 0x91, 0x77),
        sombra = Color(0x3B, 0x2E, 0x1F),
        barraCarril = Color(0xF0, 0xE9, 0xDB),
        barraPulgar = Color(0xC0, 0xAE, 0x92),
        globo = Color(0x30, 0x27, 0x1C),
    )

    // ---- Paleta "caoba y latón" --------------------------------------------
    // Banda caoba oscura (borgoña desaturado) con texto crema; fondo y paneles
    // siguen claros; el latón queda como acento escaso.
    val CAOBA_Y_LATON = Paleta(
        nombre = "Caoba y laton",
        corteza = Color(0x3B, 0x23, 0x20),        // banda: caoba bajísimo de luz
        cortezaFisura = Color(0x28, 0x16, 0x14),
        cortezaPlaca = Color(0x4C, 0x2E, 0x29),
        cortezaAlta = Color(0x66, 0x40, 0x38),
        cortezaActivo = Color(0x55, 0x34, 0x2E),
        cortezaTexto = Color(0xEA, 0xDC, 0xC6),    // crema cálido
        resina = Color(0xB0, 0x89, 0x42),          // latón: escaso
        tinta = Color(0x22, 0x1A, 0x16),
        tintaSuave = Color(0x6A, 0x5D, 0x52),
        linea = Color(0xE0, 0xD5, 0xC4),           // marcos crema-neutros
        lineaSuave = Color(0xEE, 0xE7, 0xDA),
        fondo = Color(0xF6, 0xF1, 0xE7),           // papel: crema tabaco
        panel = Color(0xFF, 0xFC, 0xF5),
        realce = Color(0xF4, 0xEA, 0xD6),
        albura = Color(0xEF, 0xE4, 0xCE),
        foco = Color(0xA6, 0x83, 0x4A),            // borde focal: latón oscuro
        focoBorde = Color(0x8A, 0x6A, 0x36),
        seleccion = Color(0xEC, 0xDD, 0xBE),
        rotuloLateral = Color(0xA0, 0x88, 0x6A),
        sombra = Color(0x2E, 0x1C, 0x18),
        barraCarril = Color(0xEE, 0xE6, 0xD8),
        barraPulgar = Color(0xBE, 0xA9, 0x88),
        globo = Color(0x28, 0x19, 0x16),
    )

    // Paletas disponibles, en orden.
    val PALETAS = listOf(CORTEZA_DE_PINO, NIEBLA_Y_PIZARRA, TIERRA_Y_HOJA_SECA, CAOBA_Y_LATON)

    // Paleta activa; por defecto, niebla y pizarra.
    var paleta: Paleta = NIEBLA_Y_PIZARRA

    // Colores de estado, fijos: no dependen de la paleta activa.
    val ERROR = Color(0xC0, 0x39, 0x2B)
    val AVISO = Color(0xC8, 0x84, 0x0C)
    val CORRECTO = Color(0x2E, 0x7D, 0x32)

    /** Activa una paleta por nombre (sin distinguir mayúsculas, ignorando espacios
     *  alrededor); true si existe. */
    fun usarPaleta(nombre: String): Boolean {
        // Only the argument is trimmed; the stored names are compared as written. " niebla y
        // pizarra " matches, but "Caoba y latón" with an accent does not match "Caoba y laton". On
        // no match, the active palette is left unchanged.
        val p = PALETAS.firstOrNull { it.nombre.equals(nombre.trim(), ignoreCase = true) } ?: return false
        paleta = p
        return true
    }

    // ---- Tokens (getters → siempre la paleta vigente) ----------------------
    // Cada token lee la paleta activa; los alias LATERAL* reusan los de CORTEZA.
    val CORTEZA get() = paleta.corteza            // banda vertical del menú (siempre oscura)
    /**
     * Each token rereads paleta on every access. Components styled after usarPaleta() get the new
     * colours, while those already styled keep the Color they were given.
     */
    val CORTEZA_FISURA get() = paleta.cortezaFisura
    val CORTEZA_PLACA get() = paleta.cortezaPlaca
    val CORTEZA_ALTA get() = paleta.cortezaAlta
    val CORTEZA_TEXTO get() = paleta.cortezaTexto
    val CORTEZA_ACTIVO get() = paleta.cortezaActivo

    val RESINA get() = paleta.resina              // acento
    val TINTA get() = paleta.tinta               // texto principal
    val TINTA_SUAVE get() = paleta.tintaSuave
    val LINEA get() = paleta.linea              // divisores, separadores y bordes
    val LINEA_SUAVE get() = paleta.lineaSuave

    // Blancos limpios: superficies funcionales luminosas.
    val FONDO get() = paleta.fondo             // papel (formularios)
    val PANEL get() = paleta.panel              // tarjetas, filas ordinarias
    val REALCE get() = paleta.realce              // hover
    val ALBURA get() = paleta.albura              // cabeceras de tabla

    // Alias de la banda lateral.
    val LATERAL get() = CORTEZA
    val LATERAL_TEXTO get() = CORTEZA_TEXTO
    val LATERAL_ACTIVO get() = CORTEZA_ACTIVO

    // ---- Medidas -----------------------------------------------------------
    // Espaciado base entre y alrededor de componentes.
    val ESPACIO = 12

    // ---- Tipografía --------------------------------------------------------
    // Segoe UI; la variante Semibold no siempre está instalada, así que se
    // comprueba y si falta se usa negrita.
    private const val FAMILIA = "Segoe UI"
    private const val FAMILIA_MEDIA = "Segoe UI Semibold"

    /** Familias instaladas en la JVM, consultadas una sola vez. Si no hay entorno
     *  gráfico disponible, queda un conjunto vacío. */
    private val instaladas: Set<String> by lazy {
        runCatching {
            // A headless environment or any other failure leaves the set empty. Then hayMedia is
            // false and MEDIA always falls back to bold.
            GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toSet()
        }.getOrElse { emptySet() }
    }

    /** ¿Está "Segoe UI Semibold" instalada? Se calcula una sola vez. */
    private val hayMedia: Boolean by lazy { instaladas.contains(FAMILIA_MEDIA) }

    /** Peso tipográfico. */
    enum class Peso { NORMAL, MEDIA, FUERTE }

    /** Fuente por peso. MEDIA usa la variante Semibold si está instalada. */
    fun fuente(tam: Float, peso: Peso): Font = when (peso) {
        // tam is truncated, not rounded: 12.5f gives 12 pt, and the 10.5f label default gives 10
        // pt.
        Peso.NORMAL -> Font(FAMILIA, Font.PLAIN, tam.toInt())
        // PLAIN is used because the weight is already in the family name.
        Peso.MEDIA -> if (hayMedia) Font(FAMILIA_MEDIA, Font.PLAIN, tam.toInt())
                      else Font(FAMILIA, Font.BOLD, tam.toInt()) // negrita si falta Semibold
        Peso.FUERTE -> Font(FAMILIA, Font.BOLD, tam.toInt())
    }

    /** Compatibilidad: `negrita=true` → FUERTE. */
    fun fuente(tam: Float, negrita: Boolean = false): Font = fuente(tam, if (negrita) Peso.FUERTE else Peso.NORMAL)

    /** Separación entre letras (TextAttribute.TRACKING, fracción del tamaño) sobre
     *  cualquier Font. */
    fun conSeparacion(base: Font, separacion: Double = 0.08): Font {
        val atributos = LinkedHashMap<TextAttribute, Any>()
        // Tracking is a fraction of the font size. For example, 0.08 on 11 pt adds about 0.9 pt
        // between letters, and negative values tighten the spacing.
        atributos[TextAttribute.TRACKING] = separacion
        return base.deriveFont(atributos)
    }

    /** Título de sección; desde 15 pt se estrecha apenas el espaciado. */
    fun titulo(texto: String, tam: Float = 16f): JLabel = Etiqueta(texto).apply {
        // At the 16 pt default, -0.005 pulls each letter in by about 0.08 pt.
        font = if (tam >= 15f) conSeparacion(fuente(tam, Peso.FUERTE), -0.005) else fuente(tam, Peso.FUERTE)
        foreground = TINTA
    }

    /** Línea de contexto bajo un título, secundaria. */
    fun subtitulo(texto: String): Etiqueta = Etiqueta(texto).apply {
        font = fuente(12.5f, Peso.MEDIA)
        foreground = TINTA_SUAVE
    }

    /** Rótulo de campo: chico, peso MEDIA, espaciado, gris-tinta. */
    fun rotulo(texto: String, tam: Float = 10.5f): Etiqueta = Etiqueta(texto, true).apply {
        font = conSeparacion(fuente(tam, Peso.MEDIA), 0.10)
        foreground = TINTA_SUAVE
    }

    /** Margen simple = espaciado dentro/alrededor de componentes. */
    fun margen(arriba: Int = ESPACIO, izq: Int = ESPACIO, abajo: Int = ESPACIO, der: Int = ESPACIO): Border =
        BorderFactory.createEmptyBorder(arriba, izq, abajo, der)

    /**
     * Tarjeta: borde con sombra en color LINEA y padding ESPACIO.
     */
    fun tarjeta(): Border = Sombra(12, 5, 0, null, LINEA, Insets(ESPACIO, ESPACIO, ESPACIO, ESPACIO))

    /**
     * Variante SIN sombra: borde suave y padding parejo.
     */
    fun tarjetaPlana(): Border =
        BorderFactory.createCompoundBorder(BordeSuave(10, LINEA), BorderFactory.createEmptyBorder(ESPACIO, ESPACIO, ESPACIO, ESPACIO))

    /** Línea divisoria arriba. */
    fun separadorSuperior(): Border = BorderFactory.createMatteBorder(1, 0, 0, 0, LINEA)

    /** Línea divisoria abajo. */
    fun separadorInferior(): Border = BorderFactory.createMatteBorder(0, 0, 1, 0, LINEA)

    /**
     * Tabla: cabecera gris-tinta con letras espaciadas, divisores horizontales
     * tenues, sin verticales, zebra sutil. Las columnas (índice del modelo) que
     * figuran en [columnasCalculadas] van en negrita y color de corteza.
     */
    fun tabla(t: JTable, columnasCalculadas: Set<Int> = emptySet()) {
        // This per-table value overrides the Table.rowHeight default of 28 set in instalar().
        t.rowHeight = 26
        t.font = fuente(13f)
        t.gridColor = LINEA
        t.showVerticalLines = false
        // La tabla ocupa todo el viewport aunque tenga pocas filas.
        t.fillsViewportHeight = true
        // Ordenar desde la cabecera.
        t.autoCreateRowSorter = true
        t.rowSelectionAllowed = true
        cabecera(t.tableHeader)
        // The renderer is registered for Object only. Columns whose class has its own JTable
        // default renderer, such as Number or Boolean, are drawn by that renderer and get no
        // zebra, bold or padding from RenderFilas.
        t.setDefaultRenderer(Any::class.java, RenderFilas(columnasCalculadas))
    }

    /**
     * Ajusta el ancho preferido de cada columna a su contenido (cabecera y
     * celdas, más 16 px), partiendo de [minimo] y con tope de [maximo] px.
     */
    fun ajustarColumnas(t: JTable, maximo: Int = 320, minimo: Int = 60) {
        val cab = t.tableHeader
        // The header may be missing; in that case only the cells are measured.
        val rendCab = cab?.defaultRenderer
        for (col in 0 until t.columnCount) {
            val columna = t.columnModel.getColumn(col)
            var ancho = minimo
            if (rendCab != null) {
                // Row -1 is the header row. Example: a header 70 px wide gives 86, which becomes
                // the starting width for this column.
                val c = rendCab.getTableCellRendererComponent(t, columna.headerValue, false, false, -1, col)
                ancho = maxOf(ancho, c.preferredSize.width + 16)
            }
            for (fila in 0 until t.rowCount) {
                // prepareRenderer applies the real font and content, so bold calculated columns
                // are measured bold. Every row is visited, so the cost grows as rows × columns.
                val c = t.prepareRenderer(t.getCellRenderer(fila, col), fila, col)
                ancho = maxOf(ancho, c.preferredSize.width + 16)
            }
            // The cap is applied last. Content 400 px wide gives 320, and an empty column gives
            // 60. If minimo is greater than maximo, maximo wins.
            columna.preferredWidth = ancho.coerceAtMost(maximo)
        }
    }

    /**
     * Estilo de la cabecera de tabla; envuelve su render para traducir los
     * títulos de columna.
     */
    private fun cabecera(h: JTableHeader?) {
        if (h == null) return
        h.font = conSeparacion(fuente(11f, Peso.MEDIA), 0.08)
        h.foreground = TINTA_SUAVE
        h.background = ALBURA
        h.border = BorderFactory.createMatteBorder(0, 0, 1, 0, LINEA)
        h.reorderingAllowed = false // sin arrastrar columnas
        // The wrapper goes around whatever renderer is current. Calling tabla() twice on the same
        // table wraps it twice, so the title passes through Idiomas.t twice.
        h.defaultRenderer = CabeceraTraducida(h.defaultRenderer) // solo traduce el valor
    }

    /** Envuelve el render de cabecera para traducir su valor; el resto delega. Sin
     *  render base, usa uno por defecto. */
    private class CabeceraTraducida(private val base: TableCellRenderer?) : TableCellRenderer {
        override fun getTableCellRendererComponent(
            tabla: JTable?, valor: Any?, seleccionado: Boolean, conFoco: Boolean, fila: Int, columna: Int,
        ): Component {
            // Only non-null values go through Idiomas.t; null is passed on unchanged.
            val traducido = valor?.toString()?.let { Idiomas.t(it) } ?: valor
            // Without a base renderer, a new DefaultTableCellRenderer is built on every call.
            val render = base ?: DefaultTableCellRenderer()
            return render.getTableCellRendererComponent(tabla, traducido, seleccionado, conFoco, fila, columna)
        }
    }

    // ---- Bootstrap del LAF -------------------------------------------------
    fun instalar() {
        // Un fallo del LaF no detiene el arranque.
        runCatching {
            // Mejor render de texto: subpíxel LCD + hints del sistema.
            System.setProperty("awt.useSystemAAFontSettings", "lcd")
            // Both rendering properties are set before FlatLightLaf.setup(). AWT reads them only
            // when text rendering is first set up, so instalar() has to run before any window is
            // shown.
            System.setProperty("swing.aatext", "true")
            // If setup() or any put below throws, runCatching skips every remaining put. The
            // values already stored stay in place, and startup continues with a partly styled look
            // and feel.
            FlatLightLaf.setup()

            // Esquinas redondeadas de los controles.
            UIManager.put("Component.arc", 10)
            UIManager.put("Button.arc", 10)
            UIManager.put("TextComponent.arc", 10)
            UIManager.put("CheckBox.arc", 6)
            UIManager.put("ProgressBar.arc", 10)

            // Bordes neutros; foco y selección con los colores de la paleta.
            UIManager.put("Component.borderColor", Color(0xD6, 0xD2, 0xCC))
            UIManager.put("Component.disabledBorderColor", Color(0xE7, 0xE4, 0xE0))
            UIManager.put("Component.focusWidth", 2)
            UIManager.put("Component.innerFocusWidth", 0)
            // UIManager keeps these Color objects, not the getters. A later usarPaleta() leaves
            // these defaults on the old palette until instalar() runs again.
            UIManager.put("Component.focusColor", paleta.foco)
            UIManager.put("Component.focusedBorderColor", paleta.focoBorde)
            UIManager.put("TextComponent.selectionBackground", paleta.seleccion)
            UIManager.put("TextComponent.selectionForeground", TINTA)
            UIManager.put("TextField.placeholderForeground", Color(0xA6, 0xA2, 0x9C))

            // Márgenes internos de campos, botones y combos.
            UIManager.put("TextComponent.margin", InsetsUIResource(4, 8, 4, 8))
            UIManager.put("Button.margin", InsetsUIResource(5, 14, 5, 14))
            UIManager.put("ComboBox.padding", InsetsUIResource(3, 8, 3, 8))
            UIManager.put("Component.minimumWidth", 60)

            // Barras de desplazamiento redondeadas con los colores de la paleta.
            UIManager.put("ScrollBar.width", 16)
            UIManager.put("ScrollBar.thumbArc", 10)
            UIManager.put("ScrollBar.trackArc", 10)
            UIManager.put("ScrollBar.thumbInsets", InsetsUIResource(2, 2, 2, 2))
            UIManager.put("ScrollBar.track", paleta.barraCarril)
            UIManager.put("ScrollBar.thumb", paleta.barraPulgar)
            UIManager.put("ScrollBar.hoverThumbColor", CORTEZA_ALTA)
            UIManager.put("ScrollBar.pressedThumbColor", CORTEZA)
            UIManager.put("ScrollBar.showButtons", true) // con botones de flecha

            // Tablas: solo divisores horizontales.
            UIManager.put("Table.showHorizontalLines", true)
            UIManager.put("Table.showVerticalLines", false)
            UIManager.put("Table.gridColor", LINEA)
            UIManager.put("Table.rowHeight", 26)

            // Pestañas: subrayado de corteza en la activa.
            UIManager.put("TabbedPane.showTabSeparators", true)
            UIManager.put("TabbedPane.tabInsets", InsetsUIResource(8, 20, 8, 20))
            UIManager.put("TabbedPane.tabHeight", 36)
            UIManager.put("TabbedPane.underlineColor", CORTEZA)
            UIManager.put("TabbedPane.selectedForeground", TINTA)
            UIManager.put("TabbedPane.hoverColor", REALCE)
            UIManager.put("TabbedPane.contentAreaColor", LINEA)

            // Todo panel nace en FONDO; las tarjetas se pintan encima.
            UIManager.put("Panel.background", FONDO)

            // Flechas de combo: chevron sobrio en vez de triángulo.
            UIManager.put("Component.arrowType", "chevron")

            // Antialiasing de texto LCD.
            UIManager.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB)

            // Fuente por defecto de la aplicación.
            UIManager.put("defaultFont", Font(FAMILIA, Font.PLAIN, 14))

            // Tablas y listas: zebra PANEL/FONDO y selección en REALCE con texto
            // en TINTA; globos de ayuda con el color de la paleta.
            UIManager.put("Table.background", PANEL)
            UIManager.put("Table.alternateRowColor", FONDO)
            UIManager.put("Table.selectionBackground", REALCE)
            UIManager.put("Table.selectionForeground", TINTA)
            // This later put replaces the 26 stored above, so 28 is the default row height. Tables
            // passed through tabla() still get 26, because it assigns rowHeight directly.
            UIManager.put("Table.rowHeight", 28)
            UIManager.put("ToolTip.background", paleta.globo)
            UIManager.put("ToolTip.foreground", CORTEZA_TEXTO)
            // The UIResource wrappers mark these values as look-and-feel defaults, so a later
            // updateUI or look-and-feel switch may replace them.
            UIManager.put("ToolTip.border", BorderUIResource(margen(6, 10, 6, 10)))
            UIManager.put("Button.hoverBackground", REALCE)
            UIManager.put("Button.pressedBackground", ALBURA)
            UIManager.put("Button.default.hoverBackground", REALCE)
            UIManager.put("List.selectionBackground", REALCE)
            UIManager.put("List.selectionForeground", TINTA)
            UIManager.put("Separator.foreground", LINEA)
        }
    }

    /**
     * Render de filas: zebra (par PANEL / impar FONDO), columnas calculadas en
     * negrita y color de corteza, alineación según el contenido de la columna
     * (numéricas a la derecha, texto a la izquierda) y padding lateral.
     */
    private class RenderFilas(private val calculadas: Set<Int>) : DefaultTableCellRenderer() {
        // Alineación de cada columna, calculada mirando sus primeras 60 filas. Se
        // recalcula si cambia la cantidad de filas, no por celda.
        private val alineacion = HashMap<Int, Int>()
        /**
         * -1 never equals a row count, so the first call always fills the cache.
         */
        private var filasCuandoSeMiro = -1

        override fun getTableCellRendererComponent(
            tabla: JTable, valor: Any?, seleccionada: Boolean, foco: Boolean, fila: Int, columna: Int,
        ): Component {
            // DefaultTableCellRenderer returns itself, so the property changes below apply to c.
            val c = super.getTableCellRendererComponent(tabla, valor, seleccionada, foco, fila, columna)
            // calculadas holds model indices, so the check follows the data column even when the
            // view order differs.
            val modelo = tabla.convertColumnIndexToModel(columna)
            val esCalculada = modelo in calculadas
            // Selected cells keep the selection colours set by super. Calculated columns then lose
            // CORTEZA_PLACA but stay bold, because the font below is set regardless of selection.
            if (!seleccionada) {
                // Zebra explícita: filas pares PANEL, impares FONDO.
                background = if (fila % 2 == 0) PANEL else FONDO
                foreground = if (esCalculada) CORTEZA_PLACA else TINTA
            }
            font = if (esCalculada) fuente(13f, true) else fuente(13f)
            horizontalAlignment = alineacionDe(tabla, columna)
            // The same component is reused for every cell, so the border and tooltip are
            // reassigned on each call. This border replaces the one super set, including the focus
            // border. A blank value sets the tooltip to null, so the previous cell's tooltip does
            // not remain.
            border = BorderFactory.createEmptyBorder(0, 8, 0, 8)
            // Tooltip con el contenido completo, por si no cabe.
            toolTipText = valor?.toString()?.takeIf { it.isNotBlank() }
            return c
        }

        /** Derecha si la mayoría de los valores no vacíos de la columna son
         *  numéricos, izquierda si no. Cacheado por columna. */
        private fun alineacionDe(tabla: JTable, columna: Int): Int {
            // The cache is cleared only when the row count changes. Edits that keep the count keep
            // the old alignment, even if a column turns numeric.
            if (tabla.rowCount != filasCuandoSeMiro) {
                alineacion.clear()
                filasCuandoSeMiro = tabla.rowCount
            }
            // The key is the view column index, because getValueAt below also reads by view index.
            return alineacion.getOrPut(columna) {
                var numeros = 0; var otros = 0
                // At most 60 rows are sampled, taken in the current view order, so sorting can
                // change which rows are seen.
                val min = minOf(tabla.rowCount, 60)
                for (f in 0 until min) {
                    // A value that throws when read counts as empty and is skipped.
                    val v = runCatching { tabla.getValueAt(f, columna) }.getOrNull()
                    val s = v?.toString()?.trim().orEmpty()
                    if (s.isEmpty()) continue
                    // Number values count as numeric whatever their text looks like.
                    if (v is Number || esNumero(s)) numeros++ else otros++
                }
                // Ties go left. For example, 3 numbers and 3 texts align left, and so does a
                // column whose sampled values are all empty.
                if (numeros > otros) SwingConstants.RIGHT else SwingConstants.LEFT
            }
        }

        private fun esNumero(s: String): Boolean {
            if (s.isEmpty()) return false
            // "12,5 %" becomes "12.5" and counts as a number. "1.234,5" becomes "1.234.5" and does
            // not, so thousands separators make a value count as text.
            return s.replace('%', ' ').trim().replace(',', '.').toDoubleOrNull() != null
        }
    }
}
