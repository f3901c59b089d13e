package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioCrecimiento
import com.belleno.escritorio.proyecto.ParcelaDeCrecimiento
import com.talbetec.data.RemedicionImport

/**
 * Aplica la medición leída sobre el estudio: suma las parcelas nuevas con su superficie y año de
 * plantación, reemplaza las mediciones de igual parcela, árbol y año, y deja intacto el resto del
 * estudio.
 */
internal class EstudioActualizado(
    private val leido: RemedicionImport.Leido,
    private val claves: Set<Triple<String, String, Double>>,
    private val comun: Double?,
) : (EstudioCrecimiento) -> EstudioCrecimiento {
    override fun invoke(est: EstudioCrecimiento): EstudioCrecimiento {
        // Existing parcels keep their order and new ids from the reading follow, without
        // duplicates.
        val ids = (est.parcelas.map { it.id } + leido.mediciones.map { it.parcela }).distinct()
        // Stored measurements with the same parcel, tree and year as a read one are dropped. The
        // read ones are appended below.
        val conservadas = est.mediciones.filterNot { Triple(it.parcela, it.arbol, it.anio) in claves }
        val nuevas = ids.map { id ->
            val previa = est.parcelas.firstOrNull { it.id == id }
            // Area comes from the reading, then a positive previous area, then `comun`, else 0.0.
            // Planting year falls back to the previous one.
            ParcelaDeCrecimiento(
                id = id,
                superficieHa = leido.superficies[id]
                    ?: previa?.superficieHa?.takeIf { it > 0 }
                    ?: comun
                    ?: 0.0,
                anioPlantacion = leido.plantacion[id] ?: previa?.anioPlantacion,
            )
        }
        return est.copy(parcelas = nuevas, mediciones = conservadas + leido.mediciones)
    }
}
