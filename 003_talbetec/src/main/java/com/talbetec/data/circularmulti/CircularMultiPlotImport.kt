package com.talbetec.data.circularmulti

import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.PlotImport
import kotlin.math.PI

/**
 * Importación de parcelas circulares, como la de las cuadradas: el contexto lleva la superficie
 * de la parcela, que aquí sale del radio configurado.
 */
object CircularMultiPlotImport {

    /** Contexto para parcelas circulares de [radioM] metros; sin radio, el archivo debe traerlo. */
    fun contexto(radioM: Double? = null, parcelaActiva: Int? = null) =
        PlotImport.Contexto(PlotImport.Forma.CIRCULAR, radioM?.let { PI * it * it }, parcelaActiva)

    fun analizar(
        bytes: ByteArray,
        nombreArchivo: String,
        contexto: PlotImport.Contexto,
    ): AnalisisImportacion = PlotImport.analizar(bytes, nombreArchivo, contexto)
}
