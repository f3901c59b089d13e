/*
 * Bundles the project, inventory header, tree and feature lists into one value, each empty by
 * default.
 */
package com.talbetec.data

data class CloudSyncSnapshot(
    val projects: List<Project> = emptyList(),
    val headers: List<InventoryHeader> = emptyList(),
    val trees: List<InventoryTree> = emptyList(),
    val features: List<GeoFeature> = emptyList(),
)
