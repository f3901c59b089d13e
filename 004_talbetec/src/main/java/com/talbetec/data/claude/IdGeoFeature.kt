/*
 * Function that maps a GeoFeature to its id string.
 */
package com.talbetec.data.claude

import com.talbetec.data.GeoFeature

private object IdGeoFeature : (GeoFeature) -> String {
    override fun invoke(it: GeoFeature): String = it.id
}
