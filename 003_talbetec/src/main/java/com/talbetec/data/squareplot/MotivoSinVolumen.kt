/*
 * Lists the reasons why FrozenEquationSquareVolumeResolver.explicar leaves a tree without volume.
 * Each reason carries a lowercase Spanish explanation of what to correct.
 */
package com.talbetec.data.squareplot

/**
 * Por qué un árbol se quedó sin volumen. Cada motivo dice qué corregir.
 */
enum class MotivoSinVolumen(val explicacion: String) {
    /**
     * Used on both paths: a snapshot formula with H but no positive height, or any default-model
     * tree without a positive height.
     */
    SIN_ALTURA(
        "su ecuacion necesita la altura y el arbol no la trae. Se mide la altura de esos " +
            "arboles, o se les asigna una ecuacion que solo use el diametro.",
    ),
    /**
     * Used only with a snapshot, for variables that are not D, H or a stored parameter.
     */
    FALTAN_PARAMETROS(
        "su ecuacion usa variables que no salen del inventario y que tampoco quedaron " +
            "guardadas con ella. Se vuelve a asignar la ecuacion con todos sus parametros.",
    ),
    /**
     * Used when the evaluation returns null.
     */
    FORMULA_NO_EVALUABLE(
        "su ecuacion no se pudo evaluar: la formula tiene un error de escritura, o pide " +
            "un logaritmo o una raiz de un valor imposible con ese diametro. No se uso " +
            "ninguna otra en su lugar.",
    ),
    /**
     * Used on both paths for a non-finite or negative result.
     */
    RESULTADO_IMPOSIBLE(
        "su ecuacion dio un volumen negativo o no finito. Revisa la formula y las unidades " +
            "del diametro y la altura: una ecuacion escrita en centimetros y evaluada en " +
            "metros hace justo esto.",
    ),
    /**
     * Used only without a snapshot, when the group is UNKNOWN.
     */
    ESPECIE_SIN_CLASIFICAR(
        "no tienen ecuacion asignada y su especie no se pudo clasificar como conifera ni " +
            "como latifoliada, asi que no hay modelo predeterminado que aplicarles. Se les " +
            "asigna una ecuacion, o se corrige el codigo de especie.",
    ),
}
