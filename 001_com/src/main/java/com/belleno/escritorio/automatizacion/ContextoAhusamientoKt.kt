@file:JvmName("ContextoAhusamientoKt")

package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import java.time.LocalDate

/** Qué hojas trae un estudio ya resuelto. */
internal fun tablasDelResultadoAhusamiento(estudio: EstudioAhusamiento): List<String> {
    val r = InventariosAhusamiento.calcular(estudio)
    // These two sheets are always listed; the rest depend on what the calculation produced.
    val hojas = mutableListOf("ahusamiento.arboles", "ahusamiento.secciones")
    // The review sheet appears only when at least one slice is flagged.
    if (r.nSospechas > 0) hojas.add("ahusamiento.revisar")
    // The equations sheet and the per-class bias sheet come together, and only when at least one
    // equation was tested.
    if (r.ecuaciones.isNotEmpty()) {
        hojas.add("ahusamiento.ecuaciones")
        hojas.add("ahusamiento.sesgo_clase")
    }
    // Per-segment bias and the applied profile both need a fitted curve.
    if (r.curva != null) {
        hojas.add("ahusamiento.sesgo_tramo")
        hojas.add("ahusamiento.perfil_aplicado")
    }
    return hojas
}

/** El nombre corto de una hoja, para la pestaña y para el encabezado del apartado. */
internal fun tituloDeHojaAhusamiento(orden: String): String = when (orden) {
    "ahusamiento.arboles" ->
        "Árboles"
    "ahusamiento.secciones" ->
        "Mediciones"
    "ahusamiento.revisar" ->
        "Revisión"
    "ahusamiento.ecuaciones" ->
        "Ecuaciones probadas"
    "ahusamiento.sesgo_clase" ->
        "Sesgo por clase"
    "ahusamiento.sesgo_tramo" ->
        "Sesgo por tramo"
    "ahusamiento.perfil_aplicado" -> "Perfil aplicado"

    else -> orden
}

/**
 * Nombre con el que se exporta un estudio: su nombre, con lo que no sea letra
 * o dígito cambiado por guiones, y la fecha del día.
 */
fun nombreDeArchivoAhusamiento(estudio: EstudioAhusamiento): String {
    // Example: "Pino  Sur/2" becomes "Pino-Sur-2". Each character that is not a letter or digit
    // turns into a dash, runs of dashes collapse to one, and dashes at the ends are dropped.
    // Accented letters stay. If nothing is left, "estudio" is used.
    val base = InventariosAhusamiento.nombreDe(estudio)
        .map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("")
        .replace(Regex("-+"), "-")
        .trim('-')
        .ifBlank { "estudio" }
    // LocalDate prints year-month-day in the default time zone, so the same study exported on
    // another day gets a different name.
    return "Ahusamiento-$base-${LocalDate.now()}"
}

/** Ficha del estudio con sus salidas clave, cada una como un campo con nombre. */
fun fichaAhusamiento(estudio: EstudioAhusamiento): Valor {
    val d = estudio.datos
    // Computed once here and shared by every field below.
    val r = InventariosAhusamiento.calcular(estudio)
    return Valor.registro(
        "nombre" to Valor.Texto(InventariosAhusamiento.nombreDe(estudio)),
        "nota" to Valor.Texto(estudio.nota),
        "arboles" to Valor.de(estudio.arboles.size),
        "secciones" to Valor.de(d.nSecciones),
        "secciones_utiles" to Valor.de(d.seccionesUtiles()),
        "con_corteza" to Valor.de(d.conCorteza),
        "arboles_con_volumen" to Valor.de(r.arbolesConVolumen),
        "volumen_medido_m3" to Valor.redondo(r.volumenMedidoTotal, 5),
        "rodajas_sospechosas" to Valor.de(r.nSospechas),
        "curva_ajustada" to Valor.de(r.curva != null),
        "faltan_secciones_para_curva" to Valor.de(d.faltanSecciones()),
        "faltan_arboles_para_ecuacion" to Valor.de(InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)),
        "largo_troza_m" to Valor.redondo(d.largoTrozaM, 2),
        "punta_minima_cm" to Valor.redondo(d.diametroMinimoCm, 2),
        "altura_tocon_m" to Valor.redondo(d.alturaToconM, 2),
        "intervalo_m" to Valor.redondo(d.intervaloM, 2),
    )
}
