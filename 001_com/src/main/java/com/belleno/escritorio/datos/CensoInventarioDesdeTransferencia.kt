package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.CensoArbol
import com.belleno.escritorio.proyecto.CensoCabecera
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.talbetec.data.transferencia.PaqueteDeTransferencia
import java.util.UUID

/**
 * Aplica a un [CensoInventario] los datos de campo de un censo llegado del teléfono:
 * el primer rodal (o [rodalBase] si el inventario aún no tiene ninguno), la ficha, los
 * diámetros de recuento y la lista de árboles.
 *
 * Los campos vacíos o no positivos que llegan conservan el valor que ya tenía el
 * inventario; los árboles sin coordenadas válidas se guardan sin latitud ni longitud.
 */
internal class CensoInventarioDesdeTransferencia(
    private val rodalBase: CensoRodal,
    private val censo: PaqueteDeTransferencia.Censo,
) : (CensoInventario) -> CensoInventario {

    override fun invoke(actual: CensoInventario): CensoInventario {
        // Only the first existing stand is kept, because rodales becomes a one-item list. The area
        // replaces the stored one only when it is above zero.
        val rodal = (actual.rodales.firstOrNull() ?: rodalBase).let { r ->
            val ha = censo.areaHa
            if (ha != null && ha > 0.0) r.copy(areaHa = ha) else r
        }
        // Values that are blank after trimming keep the stored ones; for example, "  " as tecnico
        // leaves the previous technician.
        val meta = actual.metadata.copy(
            sitio = censo.sitio.trim().ifBlank { actual.metadata.sitio },
            fecha = censo.fecha.trim().ifBlank { actual.metadata.fecha },
            tecnico = censo.tecnico.trim().ifBlank { actual.metadata.tecnico },
        )
        // Unlike r1Cm and r4Cm, defectoGeneralPct accepts any non-null value, including zero.
        // Every tree gets a new random id. A number of zero or less becomes its 1-based position
        // (the third tree gets 3), and a missing dap becomes 0.0.
        return actual.copy(
            metadata = meta,
            r1Cm = censo.r1Cm?.takeIf { it > 0.0 } ?: actual.r1Cm,
            r4Cm = censo.r4Cm?.takeIf { it > 0.0 } ?: actual.r4Cm,
            defectoGeneralPct = censo.defectoGeneralPct ?: actual.defectoGeneralPct,
            rodales = listOf(rodal),
            arboles = censo.arboles.mapIndexed { i, a ->
                CensoArbol(
                    id = UUID.randomUUID().toString(), rodalId = rodal.id,
                    numero = a.numero.takeIf { it > 0 } ?: i + 1,
                    especie = a.especie, dapCm = a.dap ?: 0.0, alturaM = a.alt,
                    clase = a.clase, defectoPct = a.defectoPorcentaje,
                    observacion = a.observacion, lat = a.lat, lon = a.lon,
                ).let { abGps -> if (abGps.tieneCoordenadas) abGps else abGps.copy(lat = null, lon = null) }
            },
        )
    }
}
