package com.talbetec.data

import kotlin.math.roundToInt
import kotlin.text.Regex

/**
 * Paleta de colores fijos agrupada por familia.
 */
object PaletaDeColores {

    /** Una fila de la rejilla: nombre de la familia y sus tonos. */
    data class Familia(val nombre: String, val tonos: List<String>)

    val FAMILIAS: List<Familia> = listOf(
        Familia("Colores del mapa", listOf(
            "#1A3D20",
            "#27AE60",
            "#F28C28",
            "#C17F24",
            "#E5564E",
            "#3388FF",
            "#F4C24B",
            "#2D6CDF",
            "#8FE388",
            "#6FD8E8",
            "#101010",
            "#FFFFFF",
        )),
        Familia("Rojos",          listOf("#FFCDD2", "#E57373", "#F44336", "#E53935", "#C62828", "#8E1B1B")),
        Familia("Rosas",          listOf("#F8BBD0", "#F06292", "#E91E63", "#D81B60", "#AD1457", "#880E4F")),
        Familia("Morados",        listOf("#E1BEE7", "#BA68C8", "#9C27B0", "#8E24AA", "#6A1B9A", "#4A148C")),
        Familia("Violetas",       listOf("#D1C4E9", "#9575CD", "#7E57C2", "#5E35B1", "#4527A0", "#311B92")),
        Familia("Índigos",        listOf("#C5CAE9", "#7986CB", "#3F51B5", "#3949AB", "#283593", "#1A237E")),
        Familia("Azules",         listOf("#BBDEFB", "#64B5F6", "#2196F3", "#1E88E5", "#1565C0", "#0D47A1")),
        Familia("Celestes",       listOf("#B3E5FC", "#4FC3F7", "#03A9F4", "#039BE5", "#0277BD", "#01579B")),
        Familia("Cian",           listOf("#B2EBF2", "#4DD0E1", "#00BCD4", "#00ACC1", "#00838F", "#006064")),
        Familia("Turquesas",      listOf("#B2DFDB", "#4DB6AC", "#009688", "#00897B", "#00695C", "#004D40")),
        Familia("Verdes",         listOf("#C8E6C9", "#81C784", "#4CAF50", "#43A047", "#2E7D32", "#1B5E20")),
        Familia("Verdes claros",  listOf("#DCEDC8", "#AED581", "#8BC34A", "#7CB342", "#558B2F", "#33691E")),
        Familia("Lima",           listOf("#F0F4C3", "#DCE775", "#CDDC39", "#C0CA33", "#9E9D24", "#827717")),
        Familia("Amarillos",      listOf("#FFF9C4", "#FFF176", "#FFEB3B", "#FDD835", "#F9A825", "#F57F17")),
        Familia("Ámbar",          listOf("#FFECB3", "#FFD54F", "#FFC107", "#FFB300", "#FF8F00", "#FF6F00")),
        Familia("Naranjas",       listOf("#FFE0B2", "#FFB74D", "#FF9800", "#FB8C00", "#EF6C00", "#E65100")),
        Familia("Corales",        listOf("#FFCCBC", "#FF8A65", "#FF5722", "#F4511E", "#D84315", "#BF360C")),
        Familia("Marrones",       listOf("#D7CCC8", "#A1887F", "#795548", "#6D4C41", "#4E342E", "#3E2723")),
        Familia("Bosque y tierra", listOf("#C2B280", "#BDB76B", "#8A9A5B", "#6B8E23", "#4F7942", "#2E5E38")),
        Familia("Grises",         listOf("#E0E0E0", "#BDBDBD", "#9E9E9E", "#757575", "#424242", "#000000")),
        Familia("Gris azulado",   listOf("#CFD8DC", "#90A4AE", "#607D8B", "#546E7A", "#37474F", "#263238")),
    )

    /** Lista plana de los colores fijos de la paleta, en mayúsculas y sin repetidos. */
    val TODOS: List<String> = FAMILIAS
        .flatMap { it.tonos }
        .map { it.uppercase() }
        .distinct()

    /**
     * The match requires exactly six hex digits and at most one leading `#`. Three-digit and alpha
     * forms do not match.
     */
    private val HEX = Regex("^#?([0-9a-fA-F]{6})$")

    /**
     * Normaliza un color a `#RRGGBB` mayúsculas. Acepta el color con o sin `#`.
     * `null` cuando el texto no es un color reconocible.
     */
    fun normalizar(texto: String?): String? =
        HEX.matchEntire(texto?.trim().orEmpty())?.let { "#${it.groupValues[1].uppercase()}" }

    /**
     * Quita la transparencia de un color. Acepta `#RRGGBB` y `#AARRGGBB`:
     * conserva el tono y descarta el componente alfa.
     * `null` cuando el texto no es un color reconocible.
     */
    fun sinAlfa(hex: String): String? {
        // `#` is removed before measuring, so the length counts only digits. This works with or
        // without the prefix.
        val limpio = hex.trim().removePrefix("#")
        return when (limpio.length) {
            6 -> normalizar(limpio)
            // The first two digits are the alpha and are dropped. The remaining six are still
            // checked by `normalizar`.
            8 -> normalizar(limpio.substring(2))   // AARRGGBB → RRGGBB
            else -> null
        }
    }

    /**
     * Color de la capa con la opacidad del deslizador, en formato `#AARRGGBB`.
     */
    fun conOpacidad(rgb: String, opacidadPorcentaje: Int): String {
        // Text that is not a recognizable color is returned as is, without an alpha prefix.
        val base = sinAlfa(rgb) ?: return rgb
        // The slider value is clamped to 0–100 before scaling to 0–255 and rounded to the nearest
        // step. For example, 50 % gives 127.5, which rounds to 128 (`80`), so `#3388FF` becomes
        // `#803388FF`.
        val alfa = (opacidadPorcentaje.coerceIn(0, 100) * 255 / 100.0).roundToInt()
        return "#%02X%s".format(alfa, base.removePrefix("#"))
    }

    /**
     * Opacidad (0-100) que encierra un color `#AARRGGBB`. `null` cuando el color
     * no lleva alfa (`#RRGGBB`), para distinguir de "0 % opaco".
     */
    fun opacidadDe(hex: String): Int? {
        val limpio = hex.trim().removePrefix("#")
        // Only the 8-digit form carries alpha. `#RRGGBB` and any other length give `null`.
        if (limpio.length != 8) return null
        // This is the inverse of `conOpacidad`. `80` is 128, and 128 * 100 / 255 = 50.2, which
        // rounds to 50, so the percentage survives a round trip. Non-hex alpha digits give `null`.
        return limpio.substring(0, 2).toIntOrNull(16)?.let {
            (it * 100 / 255.0).roundToInt()
        }
    }
}
