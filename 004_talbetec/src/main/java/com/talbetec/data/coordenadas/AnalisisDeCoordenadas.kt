package com.talbetec.data.coordenadas

/**
 * Resultado de analizar un archivo de coordenadas: qué se propone importar y con qué opciones.
 */
class AnalisisDeCoordenadas(
    val hojas: List<String>,
    val hoja: Int,
    val hojasCompatibles: List<Int>,
    val filaEncabezado: Int,
    val encabezados: List<String>,
    val columnas: Map<RolDeColumna, Int>,
    val geograficas: Boolean,
    val sistema: SistemaDetectado?,
    val necesitaSistema: Boolean,
    val geometriaSugerida: GeometriaImportada,
    val geometria: GeometriaImportada,
    val puntos: List<PuntoImportado>,
    val omitidas: List<FilaOmitida>,
    val avisos: List<Mensaje>,
    // Por qué no hay geometría, si no la hay.
    val motivoDeGeometria: Mensaje?,
    val nombreCapa: String,
    val elementos: List<ElementoImportado>,
    val gruposOmitidos: List<Mensaje>,
    val opciones: OpcionesDeCoordenadas,
) {
    /**
     * True as soon as any point has a group, and false when there are no points. It looks at the
     * points, not at the built elements.
     */
    val hayGrupos: Boolean get() = puntos.any { it.grupo != null }
}
