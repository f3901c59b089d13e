package com.belleno.escritorio.proyecto

import com.talbetec.calc.CensoInventarioEngine

object InventariosCenso {

    /** De dónde salió la altura de un árbol. */
    enum class Origen { MEDIDA, CURVA, FALTA }

    /** Un árbol censado, con sus dimensiones derivadas. */
    data class ArbolCalculado(
        val arbol: CensoArbol,
        val alturaM: Double?,
        val origenAltura: Origen,
        /** Clase diamétrica. */
        val clase: Int,
        val areaBasalM2: Double,
        val volumenTotalM3: Double?,
        val volumenNetoM3: Double?,
        /** Por qué se dejó fuera del volumen, si quedó fuera. */
        val exclusion: CensoInventarioEngine.Exclusion? = null,
    )

    /** Totales del censo. Todo lo por hectárea necesita el área. */
    data class Totales(
        val arboles: Int,
        val especies: Int,
        val conAlturaMedida: Int,
        val conAlturaDeCurva: Int,
        val sinDiametro: Int,
        val sinAltura: Int,
        val sinVolumen: Int,
        /** DAP medio, mínimo y máximo (cm). */
        val dapMedioCm: Double,
        val dapMinCm: Double,
        val dapMaxCm: Double,
        val alturaMediaM: Double,
        val areaBasalM2: Double,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val areaHa: Double,
    ) {
        /**
         * Zero, negative or NaN area makes this false, so every per-hectare value below returns
         * null instead of Infinity or NaN.
         */
        val hayArea: Boolean get() = areaHa > 0.0

        /**
         * The Int count is divided as a Double, with no truncation: 120 trees over 0.5 ha gives
         * 240.0 per hectare.
         */
        val densidadHa: Double? get() = if (hayArea) arboles / areaHa else null
        val areaBasalHa: Double? get() = if (hayArea) areaBasalM2 / areaHa else null
        /**
         * Uses the summed total volume, which leaves out trees excluded from volume.
         */
        val volumenHa: Double? get() = if (hayArea) volumenTotalM3 / areaHa else null
        val volumenNetoHa: Double? get() = if (hayArea) volumenNetoM3 / areaHa else null

        /** Árboles que quedaron fuera del volumen. */
        val fueraDelVolumen: Int get() = sinDiametro + sinAltura + sinVolumen
    }
}
