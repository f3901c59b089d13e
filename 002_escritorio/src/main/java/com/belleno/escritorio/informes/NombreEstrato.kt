/*
 * Lambda that maps a stratum result to its name alone.
 */
package com.belleno.escritorio.informes

import com.talbetec.data.PremuestreoEngine

private val NombreEstrato = { e: PremuestreoEngine.ResultadoEstrato -> e.nombre }
