package com.talbetec.data

// ============================================================================
// Snapshot inmutable del estado
// ============================================================================

data class AppSnapshot(
    val settings: AppSettings = AppSettings(),
    val projects: List<Project> = emptyList(),
    val selectedProjectId: String? = null,
    val activeHeader: InventoryHeader? = null,
    val savedInventories: List<SavedInventory> = emptyList(),
    val trees: List<InventoryTree> = emptyList(),
    val features: List<GeoFeature> = emptyList(),
    val analyses: List<AiAnalysis> = emptyList(),
    val recentItems: List<ActivityItem> = emptyList(),
    val stats: ProjectStats = ProjectStats(),
    val lastGps: GpsSnapshot? = null
)
