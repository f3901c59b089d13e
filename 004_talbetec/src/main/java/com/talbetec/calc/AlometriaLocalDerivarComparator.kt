package com.talbetec.calc

/** Ordena los ajustes de alometría local por RMSE ascendente (menor error primero). */
class AlometriaLocalDerivarComparator : Comparator<AlometriaLocal.Ajuste> {
    /**
     * Equal RMSE returns 0, so a stable sort keeps the input order.
     */
    override fun compare(a: AlometriaLocal.Ajuste, b: AlometriaLocal.Ajuste): Int =
        compareValues(a.rmse, b.rmse)
}
