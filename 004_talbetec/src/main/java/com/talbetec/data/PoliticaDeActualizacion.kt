package com.talbetec.data

/** Decide qué pedir a Play In-App Updates. Toda la lógica es pura (sin [android.content.Context]). */
object PoliticaDeActualizacion {

    /** 24 h antes de volver a ofrecer una actualización flexible de la misma versión. Una versión nueva rompe el cooldown siempre. */
    const val HORAS_ENTRE_OFERTAS_FLEXIBLES = 24L

    /** Días que Play lleva ofreciendo una actualización a partir de los cuales se trata como urgente. */
    const val DIAS_ANTES_DE_INSISTIR = 7

    /** 12 h entre sugerencias de "actualiza desde la tienda" de la misma versión. */
    const val HORAS_ENTRE_OFERTAS_DE_TIENDA = 12L

    /** Cooldown mínimo de la ruta inmediata (fuera del arranque en frío): solo frena rebotes de un mismo arranque. */
    const val HORAS_ENTRE_OFERTAS_INMEDIATAS = 1L

    /** Una hora en milisegundos. */
    private const val HORA_MS = 3_600_000L

    enum class Disponibilidad { NO_HAY, HAY, EN_CURSO, DESCONOCIDA }

    enum class Descarga { NINGUNA, EN_MARCHA, DESCARGADA }

    enum class Accion { NADA, INSTALAR_YA, AVISAR_LISTA, REANUDAR_INMEDIATA, PEDIR_INMEDIATA, PEDIR_FLEXIBLE, SUGERIR_TIENDA }

    /** Una oferta ya hecha (versión y momento), para los cooldowns. */
    data class Oferta(val versionCode: Int, val cuandoMs: Long)

    data class Estado(
        val disponibilidad: Disponibilidad,
        val descarga: Descarga,
        val flexiblePermitida: Boolean,
        val inmediataPermitida: Boolean,
        val diasDesdeQuePlayLaOfrece: Int?,
        /** versionCode de esta instalación. */
        val versionInstalada: Int,
        /** Versión que ofrece Play, o null si no se sabe. */
        val versionEnPlay: Int?,
        /** Versión publicada + su código mínimo, o null si no se pudo consultar. */
        val publicada: com.talbetec.data.VersionPublicada?,
        /** ¿Se abrió la app ahora mismo (arranque en frío)? */
        val arranqueEnFrio: Boolean,
        /** ¿Hay trabajo de campo abierto? Entonces no se instala lo ya bajado. */
        val trabajoEnCurso: Boolean,
        val ultimaFlexible: Oferta?,
        val ultimaInmediata: Oferta?,
        /** Última sugerencia de actualizar desde la tienda. */
        val ultimaTienda: Oferta?,
        val ahoraMs: Long,
    )

    /** Urgente si Play ya la lleva ofreciendo [DIAS_ANTES_DE_INSISTIR] días o si la versión mínima publicada supera a la instalada. */
    fun esUrgente(e: Estado): Boolean {
        /**
         * Without a published minimum this counts as 0, so it never makes the update urgent.
         */
        val debajoDeLaMinima = (e.publicada?.minima ?: 0) > e.versionInstalada
        /**
         * Unknown days count as 0, so only the published minimum can make it urgent.
         */
        val llevaDias = (e.diasDesdeQuePlayLaOfrece ?: 0) >= DIAS_ANTES_DE_INSISTIR
        return llevaDias || debajoDeLaMinima
    }

    private fun puedeOfrecer(ultima: Oferta?, version: Int, horas: Long, ahoraMs: Long): Boolean {
        if (ultima == null) return true
        if (version > ultima.versionCode) return true               // una release nueva rompe cualquier enfriamiento
        val delta = ahoraMs - ultima.cuandoMs
        // A negative delta means the clock went back; allowing the offer avoids staying blocked
        // until it catches up. With 24 h, an offer 10 h ago gives false and one 25 h ago gives
        // true.
        return delta < 0L || delta >= horas * HORA_MS       // reloj atrasado → no atascarse
    }

    fun decidir(e: Estado): Accion {
        // 1) Lo ya bajado: instalarlo SOLO en arranque en frío, y sin trabajo en curso; si no, avisar de que está lista.
        if (e.descarga == Descarga.DESCARGADA) {
            return if (e.arranqueEnFrio && !e.trabajoEnCurso) Accion.INSTALAR_YA else Accion.AVISAR_LISTA
        }
        // 2) Una inmediata a medias: reanudarla sin mirar cooldowns.
        if (e.disponibilidad == Disponibilidad.EN_CURSO) return Accion.REANUDAR_INMEDIATA
        // 3) Una flexible ya en marcha: sin llamada redundante ni aviso.
        if (e.descarga == Descarga.EN_MARCHA) return Accion.NADA

        // 4) Play ofrece una versión.
        if (e.disponibilidad == Disponibilidad.HAY) {
            // When Play gives no version, assume installed + 1 so repeat offers still respect the
            // cooldown: installed 41 gives 42, and a last flexible offer recorded for 42 blocks
            // until 24 h pass.
            val version = e.versionEnPlay ?: (e.versionInstalada + 1)
            val urgente = esUrgente(e)
            // Urgente → inmediata: siempre en arranque en frío; si no, con cooldown de 1 h.
            if (urgente && e.inmediataPermitida) {
                // Cold start skips the cooldown entirely.
                return if (!e.arranqueEnFrio && !puedeOfrecer(e.ultimaInmediata, version, HORAS_ENTRE_OFERTAS_INMEDIATAS, e.ahoraMs)) Accion.NADA else Accion.PEDIR_INMEDIATA
            }
            // Resto → flexible con cooldown (24 h).
            if (e.flexiblePermitida) {
                return if (puedeOfrecer(e.ultimaFlexible, version, HORAS_ENTRE_OFERTAS_FLEXIBLES, e.ahoraMs)) Accion.PEDIR_FLEXIBLE else Accion.NADA
            }
            // Solo con inmediata permitida: cooldown 24 h, para no repetirla cada sesión.
            if (e.inmediataPermitida && puedeOfrecer(e.ultimaInmediata, version, HORAS_ENTRE_OFERTAS_FLEXIBLES, e.ahoraMs)) return Accion.PEDIR_INMEDIATA
            // Reached when neither route is allowed, or the immediate 24 h cooldown is still
            // running.
            return Accion.NADA
        }

        // 5) Sin nada de Play → sugerir la versión publicada en la tienda si es más nueva que la instalada.
        val publicada = e.publicada ?: return Accion.NADA
        // An equal or older published version never prompts.
        if (publicada.versionCode <= e.versionInstalada) return Accion.NADA
        // Un salto de masas se sugiere en cada arranque en frío o, si no, cada hora. El resto, cada 12 h.
        val resto = if (publicada.minima > e.versionInstalada) 0L else HORAS_ENTRE_OFERTAS_DE_TIENDA
        // A mass jump (minimum above installed) offers on every cold start, else after 1 h; other
        // versions wait 12 h. A published versionCode above the last suggested one always allows.
        val aviso = if (resto == 0L) e.arranqueEnFrio || puedeOfrecer(e.ultimaTienda, publicada.versionCode, HORAS_ENTRE_OFERTAS_INMEDIATAS, e.ahoraMs) else puedeOfrecer(e.ultimaTienda, publicada.versionCode, resto, e.ahoraMs)
        return if (aviso) Accion.SUGERIR_TIENDA else Accion.NADA
    }
}
