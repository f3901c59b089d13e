/*
 * Data for one selectable commercial tree class option.
 */
package com.talbetec.data

data class TreeCommercialClassOption(
    val value: Int,
    val title: String,
    val description: String,
    val resumen: String,
    val complemento: String = "",
)
