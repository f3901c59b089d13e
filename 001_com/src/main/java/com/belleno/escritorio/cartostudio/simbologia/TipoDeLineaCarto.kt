/*
 * Defines the line types of the map, each with a stored key and a display name. Keys resolve back
 * to entries through two companion lookups, and both fall back to CONTINUA on null or unknown
 * input. deClave matches the desktop keys below exactly. delTelefono translates a separate set of
 * phone keys and folds several of them onto one desktop type. Phone keys that are spelled like
 * desktop keys do not always map to the entry of that spelling: "rayas_largas" gives DISCONTINUA
 * and "flecha_final" gives RUTA.
 */
package com.belleno.escritorio.cartostudio.simbologia

/**
 * Tipos de línea de la cartografía: patrones de raya, vías, ríos, límites y
 * otros elementos lineales.
 */
enum class TipoDeLineaCarto(val clave: String, val nombre: String) {
    /**
     * Some keys differ from the constant names, such as TRACK_GPS with "track" and CURVA_DE_NIVEL
     * with "curva". Lookups therefore must use clave, not name. Every key must stay unique,
     * because only the first match is found.
     */
    CONTINUA("continua", "Continua"),
    DISCONTINUA("discontinua", "Discontinua"),
    PUNTEADA("punteada", "Punteada"),
    PUNTO_RAYA("punto_raya", "Punto y raya"),
    RAYA_DOS_PUNTOS("raya_dos_puntos", "Raya y dos puntos"),
    DOBLE("doble", "Doble"),
    CARRETERA("carretera", "Carretera"),
    CAMINO("camino", "Camino de tierra"),
    SENDERO("sendero", "Sendero"),
    RIO("rio", "Río"),
    QUEBRADA("quebrada", "Quebrada"),
    LIMITE("limite", "Límite de propiedad"),
    LIMITE_ADMINISTRATIVO("limite_admin", "Límite administrativo"),
    CERCA("cerca", "Cerca"),
    RUTA("ruta", "Ruta"),
    TRACK_GPS("track", "Track GPS"),
    FERROCARRIL("ferrocarril", "Vía férrea"),
    AUTOPISTA("autopista", "Autopista"),
    CALLE("calle", "Calle"),
    CAMINO_FORESTAL("camino_forestal", "Camino forestal"),
    VIA_DE_ARRASTRE("via_arrastre", "Vía de arrastre"),
    RIO_ANCHO("rio_ancho", "Río ancho"),
    ARROYO_INTERMITENTE("intermitente", "Arroyo intermitente"),
    CANAL("canal", "Canal"),
    CURVA_DE_NIVEL("curva", "Curva de nivel"),
    CURVA_MAESTRA("curva_maestra", "Curva de nivel maestra"),
    CORTAFUEGO("cortafuego", "Brecha cortafuego"),
    LINEA_ELECTRICA("electrica", "Línea eléctrica"),
    TUBERIA("tuberia", "Tubería"),
    DIVISORIA("divisoria", "Divisoria de aguas"),
    ESCARPE("escarpe", "Escarpe o talud"),
    MURO("muro", "Muro"),
    CERCA_VIVA("cerca_viva", "Cerca viva"),
    AREA_PROTEGIDA("area_protegida", "Límite de área protegida"),
    LINDERO_CON_MOJONES("mojones", "Lindero con mojones"),
    LIMITE_ENTRE_PAISES("limite_pais", "Límite entre países"),
    ONDULADA("ondulada", "Ondulada"),
    ZIGZAG("zigzag", "Zigzag"),
    FLECHA_FINAL("flecha_final", "Con flecha al final"),
    PUNTOS_REDONDOS("puntos_redondos", "Puntos redondos"),
    RAYAS_LARGAS("rayas_largas", "Rayas largas"),
    RESALTADA("resaltada", "Resaltada con brillo");

    companion object {
        /**
         * Runs a linear, case-sensitive search of the entries by clave. For example, "track" gives
         * TRACK_GPS, while "TRACK_GPS", "" or null gives CONTINUA.
         */
        fun deClave(c: String?): TipoDeLineaCarto = entries.find { it.clave == c } ?: CONTINUA

        /** Mapea los tipos de línea del teléfono a los de escritorio. */
        fun delTelefono(clave: String?): TipoDeLineaCarto = when (clave) {
            "discontinua" -> DISCONTINUA
            "punteada" -> PUNTEADA
            "rayas_largas", "rayas_cortas" -> DISCONTINUA
            "raya_punto" -> PUNTO_RAYA
            "raya_dos_puntos" -> RAYA_DOS_PUNTOS
            "doble", "contorno" -> DOBLE
            "cerca" -> CERCA
            "puntos_grandes" -> PUNTEADA
            "flechas", "flecha_final" -> RUTA
            else -> CONTINUA
        }
    }
}
