package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import java.time.LocalDate

/** Las hojas de la ficha de un ahusamiento, sacadas del resultado. */
fun tablasDelResultadoAhusamiento(estudio: EstudioAhusamiento): List<String> {
    // The sheet list depends on the computed result, so the study is computed here. The two base
    // sheets always come first, in this order.
    val res = InventariosAhusamiento.calcular(estudio)
    return buildList {
        add("ahusamiento.arboles")
        add("ahusamiento.secciones")
        if (res.nSospechas > 0) add("ahusamiento.revisar")
        // Las de ecuacion solo existen si se probo alguna ecuacion.
        if (res.ecuaciones.isNotEmpty()) {
            add("ahusamiento.ecuaciones")
            add("ahusamiento.sesgo_clase")
        }
        // El sesgo por tramo y el perfil aplicado solo existen si hay curva ajustada.
        if (res.curva != null) {
            add("ahusamiento.sesgo_tramo")
            add("ahusamiento.perfil_aplicado")
        }
    }
}

/**
 * Unknown keys fall back to the key itself as the title.
 */
fun tituloDeHojaAhusamiento(orden: String): String = when (orden) {
    "ahusamiento.arboles" -> "Arboles"
    "ahusamiento.secciones" -> "Mediciones"
    "ahusamiento.revisar" -> "Revision"
    "ahusamiento.ecuaciones" -> "Ecuaciones probadas"
    "ahusamiento.sesgo_clase" -> "Sesgo por clase"
    "ahusamiento.sesgo_tramo" -> "Sesgo por tramo"
    "ahusamiento.perfil_aplicado" -> "Perfil aplicado"
    else -> orden
}

/** Nombre de archivo hecho con el nombre del estudio y la fecha de hoy. */
fun nombreDeArchivoAhusamiento(estudio: EstudioAhusamiento): String {
    // Each run of characters that are not letters or digits becomes one dash, and edge dashes are
    // dropped. For example "Pino  radiata/2" becomes "Pino-radiata-2", and a name with no letters
    // or digits becomes "estudio".
    val limpio = InventariosAhusamiento.nombreDe(estudio)
        .map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("")
        .replace(Regex("-+"), "-")
        .trim('-')
        .ifBlank { "estudio" }
    // The date is ISO yyyy-MM-dd, so two exports of the same study on one day get the same name.
    return "Ahusamiento-$limpio-${LocalDate.now()}"
}

/**
 * Volume is rounded to 5 decimals; cut lengths and heights to 2.
 */
fun fichaAhusamiento(estudio: EstudioAhusamiento): Valor {
    val d = estudio.datos
    val res = InventariosAhusamiento.calcular(estudio)
    return Valor.registro(
        "nombre" to Valor.Texto(InventariosAhusamiento.nombreDe(estudio)),
        "nota" to Valor.Texto(estudio.nota),
        // Lo que se midio.
        "arboles" to Valor.de(estudio.arboles.size),
        "secciones" to Valor.de(d.nSecciones),
        "secciones_utiles" to Valor.de(d.seccionesUtiles()),
        "con_corteza" to Valor.de(d.conCorteza),
        // Lo que de esas mediciones se pudo calcular.
        "arboles_con_volumen" to Valor.de(res.arbolesConVolumen),
        "volumen_medido_m3" to Valor.redondo(res.volumenMedidoTotal, 5),
        "rodajas_sospechosas" to Valor.de(res.nSospechas),
        // Lo que falta.
        "curva_ajustada" to Valor.de(res.curva != null),
        "faltan_secciones_para_curva" to Valor.de(d.faltanSecciones()),
        "faltan_arboles_para_ecuacion" to Valor.de(InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)),
        // El corte.
        "largo_troza_m" to Valor.redondo(d.largoTrozaM, 2),
        "punta_minima_cm" to Valor.redondo(d.diametroMinimoCm, 2),
        "altura_tocon_m" to Valor.redondo(d.alturaToconM, 2),
        "intervalo_m" to Valor.redondo(d.intervaloM, 2),
    )
}
