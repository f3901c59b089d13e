package com.belleno.escritorio.ui

import com.formdev.flatlaf.FlatLightLaf
import com.formdev.flatlaf.ui.FlatNativeWindowsLibrary
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowEvent
import java.awt.font.TextAttribute
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JScrollBar
import javax.swing.JTable
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.plaf.BorderUIResource
import javax.swing.plaf.InsetsUIResource
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellRenderer

/**
 * Paletas, tipografía y bordes del escritorio.
 *
 * Dos tonos mandan en cada paleta: *corteza* (la marca, el lateral y la barra
 * de título) y *resina* (el acento).
 *
 * Es un `object`: un singleton accesible desde cualquier ventana, sin
 * instanciarlo.
 */
object Tema {

    /** Un tema completo de color. [Tema.paleta] indica cuál está en uso. */
    data class Paleta(
        val nombre: String,
        val corteza: Color,        // tono de marca: lateral y barra de título
        val cortezaFisura: Color,
        val cortezaPlaca: Color,   // barra de título inactiva / columnas calculadas
        val cortezaAlta: Color,    // hover sobre corteza
        val cortezaActivo: Color,  // pulsado / acento sobre corteza
        val cortezaTexto: Color,   // texto sobre la corteza
        val resina: Color,         // acento (borde de la ventana con foco)
        val tinta: Color,          // texto principal
        val tintaSuave: Color,     // texto secundario
        val linea: Color,          // separadores
        val lineaSuave: Color,     // líneas tenues
        val fondo: Color,          // fondo de la app
        val panel: Color,          // superficie de las tablas
        val realce: Color,         // selección / hover
        val albura: Color,         // cabeceras de tabla
        val foco: Color,           // aro de foco
        val focoBorde: Color,
        val seleccion: Color,      // texto seleccionado
        val rotuloLateral: Color,  // tinta suave sobre corteza
        val sombra: Color,         // color de las sombras de este tema
        val barraCarril: Color,    // carril (track) de las barras de scroll
        val barraPulgar: Color,    // pulgar en reposo
        val globo: Color,          // fondo de los tooltips
        /** Lleva la textura de corteza del lateral. */
        val texturaDeCorteza: Boolean = true,
    )

    // --- Paletas -------------------------------------------------------------

    /** Corteza de pino: marrones de pino, acento ámbar. */
    val CORTEZA_DE_PINO = Paleta(
        nombre = "Corteza de pino",
        corteza = Color(0x4A, 0x36, 0x28), cortezaFisura = Color(0x33, 0x24, 0x1A),
        cortezaPlaca = Color(0x5E, 0x44, 0x32), cortezaAlta = Color(0x7A, 0x59, 0x40),
        cortezaActivo = Color(0x6B, 0x4C, 0x36), cortezaTexto = Color(0xE4, 0xD8, 0xC9),
        resina = Color(0xC8, 0x87, 0x3C),
        tinta = Color(0x24, 0x20, 0x1C), tintaSuave = Color(0x6B, 0x63, 0x59),
        linea = Color(0xE2, 0xDA, 0xCE), lineaSuave = Color(0xEE, 0xE8, 0xDF),
        fondo = Color(0xF6, 0xF2, 0xEA), panel = Color(0xFF, 0xFD, 0xFA),
        realce = Color(0xF3, 0xEA, 0xDB), albura = Color(0xF0, 0xE8, 0xDB),
        foco = Color(0x9A, 0x77, 0x5C), focoBorde = Color(0x8A, 0x66, 0x4C),
        seleccion = Color(0xE8, 0xDC, 0xCD), rotuloLateral = Color(0x9A, 0x88, 0x74),
        sombra = Color(0x3A, 0x2A, 0x1C),
        barraCarril = Color(0xEE, 0xE9, 0xE1), barraPulgar = Color(0xB8, 0xAA, 0x98),
        globo = Color(0x2E, 0x26, 0x1E),
    )

    /** Niebla y pizarra: gris azulado frío, acento de cobre. */
    val NIEBLA_Y_PIZARRA = Paleta(
        nombre = "Niebla y pizarra",
        corteza = Color(0x2E, 0x3A, 0x40), cortezaFisura = Color(0x1E, 0x27, 0x2C),
        cortezaPlaca = Color(0x3A, 0x48, 0x4F), cortezaAlta = Color(0x4E, 0x5F, 0x67),
        cortezaActivo = Color(0x41, 0x51, 0x59), cortezaTexto = Color(0xD8, 0xDF, 0xE2),
        resina = Color(0xA8, 0x62, 0x3C),
        tinta = Color(0x1C, 0x22, 0x26), tintaSuave = Color(0x5E, 0x67, 0x6C),
        linea = Color(0xDC, 0xD9, 0xD2), lineaSuave = Color(0xEB, 0xE8, 0xE2),
        fondo = Color(0xF7, 0xF4, 0xEE), panel = Color(0xFF, 0xFD, 0xF9),
        realce = Color(0xEE, 0xEF, 0xEF), albura = Color(0xE9, 0xEC, 0xED),
        foco = Color(0x6E, 0x84, 0x8D), focoBorde = Color(0x55, 0x69, 0x72),
        seleccion = Color(0xD9, 0xE3, 0xE7), rotuloLateral = Color(0x7C, 0x88, 0x8C),
        sombra = Color(0x22, 0x2C, 0x31),
        barraCarril = Color(0xEC, 0xEA, 0xE5), barraPulgar = Color(0xB2, 0xB8, 0xBA),
        globo = Color(0x25, 0x2E, 0x33),
        texturaDeCorteza = false,
    )

    /** Tierra y hoja seca: marrones cálidos y óxido. */
    val TIERRA_Y_HOJA_SECA = Paleta(
        nombre = "Tierra y hoja seca",
        corteza = Color(0x4A, 0x3B, 0x2A), cortezaFisura = Color(0x33, 0x28, 0x1C),
        cortezaPlaca = Color(0x5D, 0x4B, 0x36), cortezaAlta = Color(0x7B, 0x64, 0x48),
        cortezaActivo = Color(0x69, 0x55, 0x3D), cortezaTexto = Color(0xEC, 0xE1, 0xCE),
        resina = Color(0xB8, 0x5C, 0x38),
        tinta = Color(0x24, 0x1E, 0x17), tintaSuave = Color(0x6D, 0x62, 0x53),
        linea = Color(0xE4, 0xDA, 0xC7), lineaSuave = Color(0xF0, 0xE9, 0xDA),
        fondo = Color(0xF8, 0xF3, 0xE9), panel = Color(0xFF, 0xFC, 0xF6),
        realce = Color(0xF5, 0xEC, 0xD9), albura = Color(0xF2, 0xE8, 0xD2),
        foco = Color(0xA8, 0x86, 0x5E), focoBorde = Color(0x8E, 0x6F, 0x4B),
        seleccion = Color(0xEE, 0xDF, 0xC6), rotuloLateral = Color(0xA3, 0x91, 0x77),
        sombra = Color(0x3B, 0x2E, 0x1F),
        barraCarril = Color(0xF0, 0xE9, 0xDB), barraPulgar = Color(0xC0, 0xAE, 0x92),
        globo = Color(0x30, 0x27, 0x1C),
    )

    /** Caoba y latón: tintos muy oscuros, acento cálido tipo latón. */
    val CAOBA_Y_LATON = Paleta(
        nombre = "Caoba y laton",
        corteza = Color(0x3B, 0x23, 0x20), cortezaFisura = Color(0x28, 0x16, 0x14),
        cortezaPlaca = Color(0x4C, 0x2E, 0x29), cortezaAlta = Color(0x66, 0x40, 0x38),
        cortezaActivo = Color(0x55, 0x34, 0x2E), cortezaTexto = Color(0xEA, 0xDC, 0xC6),
        resina = Color(0xB0, 0x89, 0x42),
        tinta = Color(0x22, 0x1A, 0x16), tintaSuave = Color(0x6A, 0x5D, 0x52),
        linea = Color(0xE0, 0xD5, 0xC4), lineaSuave = Color(0xEF, 0xE7, 0xDA),
        fondo = Color(0xF6, 0xF1, 0xE7), panel = Color(0xFF, 0xFC, 0xF5),
        realce = Color(0xF4, 0xEA, 0xD6), albura = Color(0xEF, 0xE4, 0xCE),
        foco = Color(0xA6, 0x83, 0x4A), focoBorde = Color(0x8A, 0x6A, 0x36),
        seleccion = Color(0xEC, 0xDD, 0xBE), rotuloLateral = Color(0xA0, 0x88, 0x6A),
        sombra = Color(0x2E, 0x1C, 0x18),
        barraCarril = Color(0xEE, 0xE6, 0xD8), barraPulgar = Color(0xBE, 0xA9, 0x88),
        globo = Color(0x28, 0x19, 0x16),
    )

    /** Todas las paletas que ofrece el programa. */
    val PALETAS = listOf(CORTEZA_DE_PINO, NIEBLA_Y_PIZARRA, TIERRA_Y_HOJA_SECA, CAOBA_Y_LATON)

    /**
     * La paleta en uso. Las propiedades de este objeto la consultan "en caliente",
     * así que cambiarla y rearmar la ventana basta para estrenar el tema.
     */
    var paleta: Paleta = NIEBLA_Y_PIZARRA

    // Semánticos invariantes — van "por encima" de la paleta.
    val ERROR    = Color(0xC0, 0x39, 0x2B)
    val AVISO    = Color(0xC8, 0x84, 0x0C)
    val CORRECTO = Color(0x2E, 0x7D, 0x32)

    /** Espaciado base: todo margen y relleno sale de aquí. */
    val ESPACIO = 12

    private const val CLASICA = "Segoe UI"
    private const val FAMILIA_MEDIA = "Segoe UI Semibold"

    // --- La paleta en uso, como propiedades (lectura en cada pintado) --------
    // Cada `get()` lee la paleta en el momento del pintado: basta con reasignar
    // `Tema.paleta` y rearmar la ventana para que los renders nuevos usen los
    // colores nuevos.
    val CORTEZA: Color get() = paleta.corteza
    val CORTEZA_FISURA: Color get() = paleta.cortezaFisura
    val CORTEZA_PLACA: Color get() = paleta.cortezaPlaca
    val CORTEZA_ALTA: Color get() = paleta.cortezaAlta
    val CORTEZA_TEXTO: Color get() = paleta.cortezaTexto
    val CORTEZA_ACTIVO: Color get() = paleta.cortezaActivo
    val RESINA: Color get() = paleta.resina
    val TINTA: Color get() = paleta.tinta
    val TINTA_SUAVE: Color get() = paleta.tintaSuave
    val LINEA: Color get() = paleta.linea
    val LINEA_SUAVE: Color get() = paleta.lineaSuave
    val FONDO: Color get() = paleta.fondo
    val PANEL: Color get() = paleta.panel
    val REALCE: Color get() = paleta.realce
    val ALBURA: Color get() = paleta.albura

    // El panel lateral usa los tonos de corteza.
    val LATERAL get() = CORTEZA
    val LATERAL_TEXTO get() = CORTEZA_TEXTO
    val LATERAL_ACTIVO get() = CORTEZA_ACTIVO

    /** Activa la paleta con ese nombre (sin distinguir mayúsculas); false si no existe. */
    fun usarPaleta(nombre: String): Boolean {
        // Only the argument is trimmed. The match ignores case but not accents, so " niebla y
        // pizarra " finds a palette while "Caoba y latón" does not match "Caoba y laton". On
        // false, paleta is left as it was.
        val encontrada = PALETAS.firstOrNull { it.nombre.equals(nombre.trim(), ignoreCase = true) }
            ?: return false
        paleta = encontrada
        return true
    }

    /**
     * Las familias instaladas, consultadas una sola vez y reutilizadas después.
     * Si la consulta falla, queda vacía.
     */
    private val instaladas: Set<String> by lazy {
        // If the font query fails the set is empty. conVariable and hayMedia then stay false,
        // familia is "Segoe UI" and MEDIA is drawn bold.
        runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toSet() }
            .getOrDefault(emptySet())
    }

    /** ¿Hay semi-negrita real? Sin ella, el medio peso se pinta en negrita franca. */
    private val hayMedia: Boolean by lazy { FAMILIA_MEDIA in instaladas }

    /** El oyente que colorea los marcos de ventana se registra una sola vez. */
    @Volatile private var marcoPuesto = false

    /** ¿Está instalada **Segoe UI Variable**? */
    internal val conVariable: Boolean by lazy { "Segoe UI Variable" in instaladas }

    /** La familia a usar: la variable si está, y si no, la clásica de Windows. */
    private val familia: String get() = if (conVariable) "Segoe UI Variable" else CLASICA

    /**
     * Everything runs in one runCatching. An exception stops the remaining puts silently and keeps
     * the ones already made. UIManager stores the Color objects read at this moment, so after
     * changing paleta these defaults change only when instalar runs again.
     */
    fun instalar() {
        runCatching {
            // Base FlatLaf y redondeos.
            FlatLightLaf.setup()
            UIManager.put("Component.arc", 10)
            UIManager.put("Button.arc", 10)
            UIManager.put("TextComponent.arc", 10)
            UIManager.put("CheckBox.arc", 6)
            UIManager.put("ProgressBar.arc", 10)

            // Trazos y foco: borde gris cálido en reposo y anillo con los colores
            // de foco de la paleta.
            UIManager.put("Component.borderColor", Color(0xD6, 0xD2, 0xCC))
            // These border colors stay the same in every palette.
            UIManager.put("Component.disabledBorderColor", Color(0xE7, 0xE4, 0xE0))
            UIManager.put("Component.focusWidth", 2)
            UIManager.put("Component.innerFocusWidth", 0)
            UIManager.put("Component.focusColor", paleta.foco)
            UIManager.put("Component.focusedBorderColor", paleta.focoBorde)

            // Selección de texto y placeholders con tono de marca.
            UIManager.put("TextComponent.selectionBackground", paleta.seleccion)
            UIManager.put("TextComponent.selectionForeground", TINTA)
            UIManager.put("TextField.placeholderForeground", Color(0xA6, 0xA2, 0x9C))

            // Aire interior en los controles.
            UIManager.put("TextComponent.margin", InsetsUIResource(4, 8, 4, 8))
            UIManager.put("Button.margin", InsetsUIResource(5, 14, 5, 14))
            UIManager.put("ComboBox.padding", InsetsUIResource(3, 8, 3, 8))
            UIManager.put("Component.minimumWidth", 60)

            // Barras de scroll: pulgar redondo con los colores de la paleta.
            UIManager.put("ScrollBar.width", 16)
            UIManager.put("ScrollBar.thumbArc", 10)
            UIManager.put("ScrollBar.trackArc", 10)
            UIManager.put("ScrollBar.thumbInsets", InsetsUIResource(2, 2, 2, 2))
            UIManager.put("ScrollBar.track", paleta.barraCarril)
            UIManager.put("ScrollBar.thumb", paleta.barraPulgar)
            UIManager.put("ScrollBar.hoverThumbColor", CORTEZA_ALTA)
            UIManager.put("ScrollBar.pressedThumbColor", CORTEZA)
            UIManager.put("ScrollBar.showButtons", true)  // con flechas

            // Tablas: solo líneas horizontales.
            UIManager.put("Table.showHorizontalLines", true)
            UIManager.put("Table.showVerticalLines", false)
            UIManager.put("Table.gridColor", LINEA)
            UIManager.put("Table.rowHeight", 26)

            // Pestañas: subrayado de marca bajo la activa.
            UIManager.put("TabbedPane.showTabSeparators", true)
            UIManager.put("TabbedPane.tabInsets", InsetsUIResource(8, 20, 8, 20))
            UIManager.put("TabbedPane.tabHeight", 36)
            UIManager.put("TabbedPane.underlineColor", CORTEZA)
            UIManager.put("TabbedPane.selectedForeground", TINTA)
            UIManager.put("TabbedPane.hoverColor", REALCE)
            UIManager.put("TabbedPane.contentAreaColor", LINEA)

            // Superficies
            UIManager.put("Panel.background", FONDO)
            UIManager.put("Component.arrowType", "chevron")

            // Barra de título con los tonos de corteza.
            UIManager.put("TitlePane.unifiedBackground", false)
            UIManager.put("TitlePane.background", CORTEZA)
            UIManager.put("TitlePane.inactiveBackground", CORTEZA_PLACA)
            // The title text colors are fixed and stay the same in every palette.
            UIManager.put("TitlePane.foreground", Color.WHITE)
            UIManager.put("TitlePane.inactiveForeground", Color(0xC4, 0xCC, 0xD0))
            UIManager.put("TitlePane.buttonHoverBackground", CORTEZA_ALTA)
            UIManager.put("TitlePane.buttonPressedBackground", CORTEZA_ACTIVO)
            // La fuente del título del marco.
            UIManager.put("TitlePane.font", Font(familia, Font.PLAIN, 13))
            marcoDeVentanas()

            // Fuente por defecto de todos los componentes.
            UIManager.put("defaultFont", Font(familia, Font.PLAIN, 14))

            // Tablas: superficies y selección.
            UIManager.put("Table.background", PANEL)
            UIManager.put("Table.alternateRowColor", FONDO)
            UIManager.put("Table.selectionBackground", REALCE)
            UIManager.put("Table.selectionForeground", TINTA)
            // UIManager keeps the last value put for a key, so this 28 replaces the 26 put above.
            // It applies to tables not styled through tabla().
            UIManager.put("Table.rowHeight", 28)

            // Tooltips: globo propio.
            UIManager.put("ToolTip.background", paleta.globo)
            UIManager.put("ToolTip.foreground", CORTEZA_TEXTO)
            UIManager.put("ToolTip.border", BorderUIResource(margen(6, 10, 6, 10)))

            // Hover de botones y la selección de listas, con tono de marca.
            UIManager.put("Button.hoverBackground", REALCE)
            UIManager.put("Button.pressedBackground", ALBURA)
            UIManager.put("Button.default.hoverBackground", REALCE)
            UIManager.put("List.selectionBackground", REALCE)
            UIManager.put("List.selectionForeground", TINTA)
            UIManager.put("Separator.foreground", LINEA)
        }
    }

    /**
     * Suaviza el texto que se pinta en [g]: usa las pistas de renderizado del
     * escritorio si las hay y, si no, el antialias genérico.
     */
    fun suavizarTexto(g: Graphics2D) {
        // Las pistas de texto del escritorio, tal como las publica el Toolkit.
        val delSistema = runCatching {
            // The property can be absent or not a map. Both give null and fall through to the
            // generic antialias.
            Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints") as? Map<*, *>
        }.getOrNull()
        // An empty map is treated like a missing one.
        if (!delSistema.isNullOrEmpty()) {
            @Suppress("UNCHECKED_CAST")
            g.addRenderingHints(delSistema as Map<RenderingHints.Key, *>)
        } else {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        }
    }

    /**
     * Deja una barra de scroll translúcida, sin carril ni botones y del ancho
     * dado, para que flote sobre la banda que tiene debajo. El estilo va en la
     * propia barra: no toca UIManager ni las demás barras.
     */
    fun barraSobreLaBanda(barra: JScrollBar, ancho: Int) {
        // The bar is not opaque, so the band underneath shows through the transparent track.
        barra.isOpaque = false
        // This FlatLaf style applies to this bar only. The track is fully transparent, the thumb
        // is white with a rising alpha for hover and press, and an arc of 999 fully rounds the
        // thumb ends at any width.
        barra.putClientProperty("FlatLaf.style",
            "track: #00000000; thumb: #ffffff33; hoverThumbColor: #ffffff55; " +
            "pressedThumbColor: #ffffff70; showButtons: false; thumbArc: 999; " +
            "thumbInsets: 1,1,1,1; width: $ancho")
        // Height 0 leaves the bar's length to the layout, so only the width is fixed.
        barra.preferredSize = Dimension(ancho, 0)
    }

    /**
     * Registra, una sola vez, un oyente de eventos de ventana que colorea el
     * marco nativo de cada ventana al abrirse, activarse y desactivarse.
     */
    private fun marcoDeVentanas() {
        // The flag is set before the listener is added, so a registration that fails is not
        // retried on a later instalar().
        if (marcoPuesto) return
        marcoPuesto = true
        runCatching {
            Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
                val w = (e as? WindowEvent)?.window ?: return@addAWTEventListener
                when (e.id) {
                    WindowEvent.WINDOW_OPENED, WindowEvent.WINDOW_ACTIVATED ->
                        colorearMarco(w, w.isActive || e.id == WindowEvent.WINDOW_ACTIVATED)
                    WindowEvent.WINDOW_DEACTIVATED -> colorearMarco(w, false)
                }
            }, AWTEvent.WINDOW_EVENT_MASK)
        }
    }

    /**
     * Colorea el borde nativo de la ventana (Windows 11 en adelante): resina con
     * foco, corteza alta sin él. Devuelve si se pudo aplicar.
     */
    internal fun colorearMarco(w: Window, conFoco: Boolean): Boolean = runCatching {
        // Any exception from the native library ends in false.
        when {
            !FlatNativeWindowsLibrary.isLoaded() -> false
            // Builds below 22000 predate Windows 11, which the DWMWA_BORDER_COLOR attribute needs,
            // so nothing is attempted there.
            FlatNativeWindowsLibrary.getOSBuildNumber() < 22000 -> false
            else -> {
                val hwnd = FlatNativeWindowsLibrary.getHWND(w)
                // A zero handle means there is no native window yet, and nothing is painted.
                if (hwnd == 0L) false else FlatNativeWindowsLibrary.dwmSetWindowAttributeCOLORREF(
                    hwnd,
                    34, // DWMWA_BORDER_COLOR
                    if (conFoco) RESINA else CORTEZA_ALTA,
                )
            }
        }
    }.getOrDefault(false)

    /** Los tres pesos de letra que se usan. */
    enum class Peso { NORMAL, MEDIA, FUERTE }

    /**
     * Una fuente de la familia, en el peso pedido. El peso MEDIA usa "Segoe UI
     * Semibold" si está instalada, y si no negrita.
     */
    fun fuente(tam: Float, peso: Peso): Font = when {
        // The size is truncated to whole points, so 12.5f gives 12 and 10.5f gives 10.
        peso == Peso.NORMAL -> Font(familia, Font.PLAIN, tam.toInt())
        peso == Peso.MEDIA ->
            if (hayMedia) Font(FAMILIA_MEDIA, Font.PLAIN, tam.toInt())
            else Font(familia, Font.BOLD, tam.toInt())
        else -> Font(familia, Font.BOLD, tam.toInt())
    }

    /** Compat: `negrita` → FUERTE; si no, NORMAL. */
    fun fuente(tam: Float, negrita: Boolean = false): Font =
        fuente(tam, if (negrita) Peso.FUERTE else Peso.NORMAL)

    /** La fuente con separación entre letras (TRACKING). */
    fun conSeparacion(base: Font, separacion: Double = 0.08): Font =
        base.deriveFont(mapOf(TextAttribute.TRACKING to separacion))

    /** El encabezado: peso FUERTE en tinta; desde 15pt, letras un poco más juntas. */
    fun titulo(texto: String, tam: Float = 16f): JLabel = Etiqueta(texto).apply {
        // The slight negative tracking applies from 15pt up. The default 16f gets it and 14f does
        // not.
        font = if (tam >= 15f) conSeparacion(fuente(tam, Peso.FUERTE), -0.005) else fuente(tam, Peso.FUERTE)
        foreground = TINTA
    }

    /** Texto de apoyo bajo el título: peso MEDIA en tinta suave, más chico. */
    fun subtitulo(texto: String): Etiqueta = Etiqueta(texto).apply {
        font = fuente(12.5f, Peso.MEDIA)
        foreground = TINTA_SUAVE
    }

    /** Rótulo en mayúsculas, peso MEDIA y letras separadas. */
    fun rotulo(texto: String, tam: Float = 10.5f): Etiqueta = Etiqueta(texto, true).apply {
        font = conSeparacion(fuente(tam, Peso.MEDIA), 0.10)
        foreground = TINTA_SUAVE
    }

    /** Relleno de todo. */
    fun margen(arriba: Int = ESPACIO, izq: Int = ESPACIO, abajo: Int = ESPACIO, der: Int = ESPACIO): Border =
        BorderFactory.createEmptyBorder(arriba, izq, abajo, der)

    /** La tarjeta: sombra + aire por dentro, sin bordes duros. */
    fun tarjeta(): Border =
        Sombra(radio = 12, difusion = 5, relleno = null,
            borde = LINEA, margen = Insets(ESPACIO, ESPACIO, ESPACIO, ESPACIO))

    /** Variante plana (sin sombra), para filas que ya viven dentro de una tarjeta. */
    fun tarjetaPlana(): Border = BorderFactory.createCompoundBorder(
        BordeSuave(10, LINEA), BorderFactory.createEmptyBorder(ESPACIO, ESPACIO, ESPACIO, ESPACIO),
    )

    // --- Divisores -----------------------------------------------------------

    /** Una línea que solo se ve arriba. */
    fun separadorSuperior(): Border = BorderFactory.createMatteBorder(1, 0, 0, 0, LINEA)

    /** Una línea que solo se ve abajo. */
    fun separadorInferior(): Border = BorderFactory.createMatteBorder(0, 0, 1, 0, LINEA)

    /**
     * Tabla con el look del programa: cabecera en rótulo suave sobre albura,
     * filas aireadas sin rejilla vertical y números alineados a la derecha.
     */
    fun tabla(t: JTable, columnasCalculadas: Set<Int> = emptySet()) {
        // This overrides the row height of 28 that instalar puts into UIManager.
        t.rowHeight = 26
        t.font = fuente(13f)
        t.gridColor = LINEA
        t.showVerticalLines = false
        t.fillsViewportHeight = true
        t.autoCreateRowSorter = true // clic en el encabezado ordena
        t.rowSelectionAllowed = true
        cabecera(t.tableHeader)
        // This is registered for Object only. JTable picks a renderer by column class, so columns
        // that report Number, Boolean or another class with its own default keep JTable's renderer
        // and skip these stripes and alignments.
        t.setDefaultRenderer(Any::class.java, RenderFilas(columnasCalculadas))
    }

    /**
     * Ajusta cada columna al ancho de su cabecera y sus celdas (más 16px), sin
     * bajar de [minimo] ni pasar de [maximo].
     */
    fun ajustarColumnas(t: JTable, maximo: Int = 320, minimo: Int = 60) {
        val cabecera = t.tableHeader
        val render = cabecera?.defaultRenderer
        for (col in 0 until t.columnCount) {
            val columna = t.columnModel.getColumn(col)
            var ancho = minimo
            if (render != null) {
                // Row -1 stands for the header, which is measured with the column's header value.
                val c = render.getTableCellRendererComponent(t, columna.headerValue, false, false, -1, col)
                ancho = maxOf(ancho, c.preferredSize.width + 16)
            }
            for (fila in 0 until t.rowCount) {
                // Every row is prepared and measured, so the cost grows with rows times columns.
                val c = t.prepareRenderer(t.getCellRenderer(fila, col), fila, col)
                ancho = maxOf(ancho, c.preferredSize.width + 16)
            }
            // The lower bound is applied first and the cap last, so maximo wins if it is below
            // minimo. A 70px header with a widest cell of 250px gives 266. A 400px cell is capped
            // at 320. An empty table with a 30px header gets 60.
            columna.preferredWidth = ancho.coerceAtMost(maximo)
        }
    }

    private fun cabecera(h: JTableHeader?) {
        // A table without a header is left as it is.
        if (h == null) return
        h.font = conSeparacion(fuente(11f, Peso.MEDIA), 0.08)
        h.foreground = TINTA_SUAVE
        h.background = ALBURA
        h.border = BorderFactory.createMatteBorder(0, 0, 1, 0, LINEA)
        // Las columnas no se reordenan.
        h.reorderingAllowed = false
        // Envuelvo el renderer para traducir los títulos de la cabecera.
        h.defaultRenderer = CabeceraTraducida(h.defaultRenderer)
    }

    /**
     * Envuelve al renderer de la cabecera y le pasa el título traducido; si no
     * hay traducción, el valor original.
     */
    private class CabeceraTraducida(private val base: TableCellRenderer?) : TableCellRenderer {
        override fun getTableCellRendererComponent(
            tabla: JTable?, valor: Any?, seleccionado: Boolean, conFoco: Boolean, fila: Int, columna: Int
        ): Component {
            // When the lookup returns null, the original value is shown.
            val traducido = if (valor != null) Idiomas.t(valor.toString()) ?: valor else valor
            // Without a base renderer, a new DefaultTableCellRenderer is built on every call.
            val render = base ?: DefaultTableCellRenderer()
            return render.getTableCellRendererComponent(tabla, traducido, seleccionado, conFoco, fila, columna)
        }
    }

    /**
     * Renderer de filas: las columnas de [calculadas] van en negrita y corteza
     * placa, el resto en tinta; las columnas mayoritariamente numéricas se
     * alinean a la derecha; las filas alternan panel y fondo.
     */
    private class RenderFilas(private val calculadas: Set<Int>) : DefaultTableCellRenderer() {
        private val alineacion = HashMap<Int, Int>()
        private var filasCuandoSeMiro = -1

        override fun getTableCellRendererComponent(
            tabla: JTable, valor: Any?, seleccionada: Boolean, foco: Boolean, fila: Int, columna: Int,
        ): Component {
            // DefaultTableCellRenderer returns itself, so the background, font and border set
            // below on this object are what c paints.
            val c = super.getTableCellRendererComponent(tabla, valor, seleccionada, foco, fila, columna)
            // calculadas holds model indices. The view index is converted so that an entry follows
            // its column if the view order differs from the model.
            val modelo = tabla.convertColumnIndexToModel(columna)
            val esCalculada = modelo in calculadas
            if (!seleccionada) {
                // Parity uses the view row, so after a sort the stripes still alternate in visual
                // order. Selected cells keep the selection colors set by super.
                background = if (fila % 2 == 0) PANEL else FONDO
                foreground = if (esCalculada) CORTEZA_PLACA else TINTA
            }
            // The font is built again for every cell painted, selected or not.
            font = if (esCalculada) fuente(13f, true) else fuente(13f)
            horizontalAlignment = alineacionDe(tabla, columna)
            border = BorderFactory.createEmptyBorder(0, 8, 0, 8)
            // El contenido completo al pasar el ratón, por si la columna lo recorta.
            val s = valor?.toString() ?: ""
            // A blank value clears the tooltip, so the previous cell's text is not carried over by
            // this shared renderer.
            toolTipText = if (s.isNotBlank()) s else null
            return c
        }

        /** DERECHA si la columna es mayoría-numérica, IZQUIERDA si no — medida sobre
         *  las primeras 60 filas. Se vuelve a medir cuando cambia el número de filas. */
        private fun alineacionDe(tabla: JTable, columna: Int): Int {
            // The alignment cache is keyed by view column and cleared only when the row count
            // changes, so edits that keep the same number of rows reuse the alignment measured
            // before.
            if (tabla.rowCount != filasCuandoSeMiro) { alineacion.clear(); filasCuandoSeMiro = tabla.rowCount }
            return alineacion.getOrPut(columna) {
                var num = 0; var cad = 0
                // Only the first 60 view rows are sampled, and blank cells count for neither side.
                // With 31 numeric and 29 text cells the column goes right. A 30 to 30 tie, or a
                // column with only blanks, goes left.
                val n = minOf(tabla.rowCount, 60)
                for (f in 0 until n) {
                    // A failing getValueAt yields null, which is then skipped like an empty cell.
                    val v = runCatching { tabla.getValueAt(f, columna) }.getOrNull()
                    val s = v?.toString()?.trim() ?: ""
                    if (s.isEmpty()) continue // los vacíos no cuentan
                    // For text, '%' is dropped and a comma becomes a point. "12,5%" reads as 12.5
                    // and counts as a number, while "1.234,5" becomes "1.234.5", fails to parse
                    // and counts as text.
                    if (v is Number || esNumero(s)) num++ else cad++
                }
                // Empate o mayoría de texto: izquierda.
                if (num > cad) javax.swing.SwingConstants.RIGHT
                else javax.swing.SwingConstants.LEFT
            }
        }

        // ¿Se lee como número? Admite '%' y la coma decimal.
        private fun esNumero(s: String): Boolean =
            s.isNotEmpty() && s.replace('%', ' ').trim().replace(',', '.').toDoubleOrNull() != null
    }
}
