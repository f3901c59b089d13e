package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.simbologia.Rampas

// Devuelve el nombre de una rampa.
internal object NombreDeRampa : (Rampas) -> String {
    /**
     * A named object, so it can be passed wherever a (Rampas) -> String is expected.
     */
    override fun invoke(rampa: Rampas) = rampa.nombre
}
