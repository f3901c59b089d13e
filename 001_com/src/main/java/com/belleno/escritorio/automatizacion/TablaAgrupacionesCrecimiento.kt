package com.belleno.escritorio.automatizacion

/**
 * Los árboles de la remedición agrupados por clase diamétrica y por especie.
 */
internal object TablaAgrupacionesCrecimiento : (Argumentos) -> Valor {

  override fun invoke(args: Argumentos): Valor {
    val r = calculo(args).remedicion
    // Headers match FilasAgrupacionesCrecimiento by position. Changing one requires changing the
    // other.
    return tabla(
        "agrupacion", "grupo", "desde_cm", "hasta_cm", "arboles", "media_cm_anio", "desviacion", "error_estandar",
        filas = FilasAgrupacionesCrecimiento(r),
    )
  }

}
