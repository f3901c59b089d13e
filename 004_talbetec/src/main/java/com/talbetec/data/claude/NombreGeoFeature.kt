/*
 * Function that maps a GeoFeature to its nombre string.
 */
package com.talbetec.data.claude

import com.talbetec.data.GeoFeature

private object NombreGeoFeature : (GeoFeature) -> String {
    override fun invoke(it: GeoFeature): String = it.nombre
}
