/*
 * Activity record whose id defaults to a random UUID and createdAt to now.
 */
package com.talbetec.data

import java.util.UUID

data class ActivityItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val subtitle: String,
    val kind: String,
    val createdAt: Long = System.currentTimeMillis()
)
