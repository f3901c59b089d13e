package com.belleno.escritorio.proyecto

import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.calc.IncertidumbreDeLaCurva
import com.talbetec.calc.LocalizedVolumeEngine
import com.talbetec.data.registrarError

object InventariosCenso {

    /** Cache de la curva local por inventario, invalidada por la fecha de actualización. */
    private val curvas = mutableMapOf<String, Pair<Long, LocalizedVolumeEngine.Analisis?>>()

    /** Curvas por rodal, cacheadas por fecha de actualización. */
    private val curvasRodal =
        mutableMapOf<String, Pair<Long, Map<String, CensoInventarioEngine.CurvaDeRodal>>>()

    /** Banda de incertidumbre del volumen, cacheada por fecha de actualización. */
    private val bandas = mutableMapOf<String, Pair<Long, IncertidumbreDeLaCurva.Resultado?>>()

    /** La curva local ajustada con las alturas medidas; null con menos de 5
     *  observaciones o si el ajuste falla. */
    fun curvaDe(inv: CensoInventario): LocalizedVolumeEngine.Analisis? {
        // An entry is reused only while its stored timestamp equals updatedAtMillis; any change to
        // that value forces a refit.
        curvas[inv.id]?.takeIf { it.first == inv.updatedAtMillis }?.let {
            return it.second
        }
        val observaciones = inv.arboles
            .filter { CensoInventarioEngine.sirveParaLaCurva(it.dapCm, it.alturaM, it.clase) }
            .map { LocalizedVolumeEngine.ObservacionAltura(it.dapCm, it.alturaM!!) }
        // With fewer than 5 usable observations the fit is not attempted.
        val analisis = if (observaciones.size < 5) null else runCatching {
            LocalizedVolumeEngine.analizar(
                inv.arboles.filter { it.dapCm > 0.0 }.map { it.dapCm },
                observaciones
            )
        }.onFailure {
            registrarError("No se pudo ajustar la curva de altura", it)
        }.getOrNull()
        // The null result is cached too, so a skipped or failed fit is not retried until
        // updatedAtMillis changes.
        curvas[inv.id] = inv.updatedAtMillis to analisis
        return analisis
    }

    /** La curva de cada rodal; se calcula una vez por fecha de actualización
     *  y se omiten los rodales sin curva. */
    fun curvasPorRodal(
        inv: CensoInventario
    ): Map<String, CensoInventarioEngine.CurvaDeRodal> {
        curvasRodal[inv.id]?.takeIf { it.first == inv.updatedAtMillis }?.let {
            return it.second
        }
        val global = curvaCenso(inv)
        val out = inv.rodales.associate { rodal ->
            rodal.id to CensoInventarioEngine.curvaDeRodal(
                inv.arbolesDe(rodal)
                    .filter { CensoInventarioEngine.sirveParaLaCurva(it.dapCm, it.alturaM, it.clase) }
                    .map { it.dapCm to it.alturaM!! },
                global
            )
        }.filterValues { it != null }.mapValues { it.value!! }
        curvasRodal[inv.id] = inv.updatedAtMillis to out
        return out
    }

    /** La función H = f(D) aplicada al volumen del inventario: el ensamble local
     *  cuando está habilitado, o el modelo H-D ajustado; null si no hay curva. */
    fun curvaAplicada(inv: CensoInventario): ((Double) -> Double)? {
        if (inv.curvaEnsamble) {
            val local = curvaDe(inv)
            // If the ensemble is selected but not enabled, this returns null and does not fall
            // back to the H-D model.
            return if (local != null && local.habilitada) { dap: Double -> local.predecir(dap) } else null
        }
        return curvaCenso(inv)?.let { m -> { dap: Double -> m.predecir(dap) } }
    }

    /** El nombre de la curva que usa el inventario. */
    fun nombreDeLaCurva(inv: CensoInventario): String =
        if (inv.curvaEnsamble) "ensamble validado fuera de muestra"
        else curvaCenso(inv)?.let { "modelo H-D M${it.numero}, el de mayor correlacion" }
            ?: "sin curva ajustada"

    /** Cuántos árboles del inventario traen altura medida en campo. */
    fun conAlturaMedida(inv: CensoInventario): Int =
        inv.arboles.count { (it.alturaM ?: 0.0) > 0.0 }

    /** La banda de incertidumbre del volumen, cacheada por fecha.
     *
     *  Null con la curva de ensamble, o cuando la estimación falla. */
    fun bandaDelVolumen(inv: CensoInventario): IncertidumbreDeLaCurva.Resultado? {
        // Returns before the cache is read or written, so nothing is stored for ensemble
        // inventories.
        if (inv.curvaEnsamble) return null
        bandas[inv.id]?.takeIf { it.first == inv.updatedAtMillis }?.let {
            return it.second
        }
        val arboles = inv.arboles.map { a ->
            CensoInventarioEngine.Arbol(
                a.dapCm,
                a.alturaM ?: 0.0,
                especieDeCalculo(inv)(a.especie),
                a.clase,
                a.defectoPct
            )
        }
        val muestra = inv.arboles
            .filter { CensoInventarioEngine.sirveParaLaCurva(it.dapCm, it.alturaM, it.clase) }
            .map { (it.dapCm) to it.alturaM!! }
        // Con la formula capturada a mano, la banda tiene que propagar ESA
        // formula y no un modelo que por dentro no la usa.
        val formulaFija = if (!inv.ecuacionAutomatica && inv.especieUnica.isBlank()) inv.ecuacion else null
        val banda = runCatching {
            // Radio de cada arbol para la propagacion.
            IncertidumbreDeLaCurva.propagar(
                arboles, muestra,
                { arbol: CensoInventarioEngine.Arbol -> CensoInventarioEngine.radioDe(arbol) },
                inv.r1Cm, inv.r4Cm, formulaFija
            )
        }.getOrElse {
            registrarError("No se pudo estimar la banda del volumen", it)
            null
        }
        // As with the curve cache, a failed estimate is stored as null for this timestamp.
        bandas[inv.id] = inv.updatedAtMillis to banda
        return banda
    }

    fun claseDe(inv: CensoInventario, a: CensoArbol): Int =
        CensoInventarioEngine.claseComercial(a.clase, a.dapCm)

    /** Altura del árbol: la medida cuando aplica, la de la curva si no hay. */
    fun alturaDe(
        a: CensoArbol,
        curva: ((Double) -> Double)?,
        r1: Double = 23.9,
        r4: Double = 30.0
    ): AlturaUsada {
        val clase = CensoInventarioEngine.claseComercial(a.clase, a.dapCm)
        val medida = a.alturaM ?: 0.0
        // A tree without a positive diameter gets no height, even when a height was measured.
        if (a.dapCm <= 0) return AlturaUsada(null, Origen.FALTA)
        // La clase 2 no usa la altura medida; pasa por la curva.
        if (medida > 0 && clase != 2) return AlturaUsada(CensoEngine.r1(medida), Origen.MEDIDA)
        if (curva == null) return AlturaUsada(null, Origen.FALTA)
        // If the curve throws, the tree is marked FALTA instead of failing the whole calculation.
        return runCatching {
            CensoEngine.alturaInventarioCon(a.dapCm, clase, medida, curva)
        }.getOrNull()?.let { AlturaUsada(it, Origen.CURVA) } ?: AlturaUsada(null, Origen.FALTA)
    }

    /** De dónde salió la altura de un árbol. */
    enum class Origen { MEDIDA, CURVA, FALTA }
}
