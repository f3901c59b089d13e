package com.belleno.escritorio.cartostudio.composicion

import org.json.JSONObject

/**
 * El tamaño y la orientación del papel. Con un tamaño personalizado se usan
 * tal cual el ancho y el alto propios.
 */
data class Pagina(
    val tamano: TamanoDePapel = TamanoDePapel.CARTA,
    val orientacion: Orientacion = Orientacion.HORIZONTAL,
    val anchoPersonalMm: Double = 500.0,
    val altoPersonalMm: Double = 400.0,
) {
    // Las dos medidas del papel ordenadas: cuál es el lado corto y cuál el largo.

    private val ladoCorto: Double get() = if (tamano == TamanoDePapel.PERSONALIZADO) minOf(anchoPersonalMm, altoPersonalMm) else tamano.anchoMm
    private val ladoLargo: Double get() = if (tamano == TamanoDePapel.PERSONALIZADO) maxOf(anchoPersonalMm, altoPersonalMm) else tamano.altoMm

    /**
     * A custom size ignores orientation. Otherwise horizontal puts the long side across, so a 100
     * × 150 mm size becomes 150 wide.
     */
    val anchoMm: Double get() = when {
        tamano == TamanoDePapel.PERSONALIZADO -> anchoPersonalMm
        orientacion == Orientacion.HORIZONTAL -> ladoLargo
        else -> ladoCorto
    }
    /**
     * This mirrors anchoMm: horizontal takes the short side as the height.
     */
    val altoMm: Double get() = when {
        tamano == TamanoDePapel.PERSONALIZADO -> altoPersonalMm
        orientacion == Orientacion.HORIZONTAL -> ladoCorto
        else -> ladoLargo
    }

    /** Texto corto del papel: nombre y orientación, o "500 × 400 mm" si es personalizado. */
    val descripcion: String get() =
        if (tamano == TamanoDePapel.PERSONALIZADO) "${anchoMm.toInt()} × ${altoMm.toInt()} mm"
        else "${tamano.nombre.substringBefore(" (")} ${orientacion.nombre.lowercase()}"

    /**
     * Custom measures are stored even for standard sizes, so they survive a change of size.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("tamano", tamano.clave).put("orientacion", orientacion.clave)
        .put("anchoPersonal", anchoPersonalMm).put("altoPersonal", altoPersonalMm)

    companion object {
        // Missing keys give "" or the fallback, so a partial object loads with the constructor's
        // defaults.
        fun deJson(o: JSONObject?): Pagina = if (o == null) Pagina() else Pagina(
            tamano = TamanoDePapel.deClave(o.optString("tamano")),
            orientacion = Orientacion.deClave(o.optString("orientacion")),
            anchoPersonalMm = o.optDouble("anchoPersonal", 500.0),
            altoPersonalMm = o.optDouble("altoPersonal", 400.0),
        )
    }
}
