package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoRodal

/** Nombre de cada unidad en el mensaje al asignar polígonos. */
internal object NombreDeRodal : (CensoRodal) -> CharSequence {
    /**
     * Delegates to EtiquetasCenso, so the message uses the same unit label.
     */
    override fun invoke(rodal: CensoRodal): CharSequence = EtiquetasCenso.nombre(rodal)
}
