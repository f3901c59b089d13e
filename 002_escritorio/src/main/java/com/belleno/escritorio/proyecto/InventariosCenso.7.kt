package com.belleno.escritorio.proyecto

object InventariosCenso {

    /** Avisos sobre datos faltantes o incoherentes del inventario, en texto para el usuario. */
    fun avisosDe(inv: CensoInventario): List<String> = buildList {
        val sinArea = rodalesSinArea(inv)
        if (sinArea.isNotEmpty()) add(
            "${sinArea.size} de ${inv.rodales.size} unidad(es) no tienen superficie: " +
                sinArea.joinToString(", ") { formatoRodal(it.nombre) } +
                ". El volumen total sale igual, pero de esas unidades no hay densidad ni volumen por hectarea."
        )

        // Arboles sin altura medida: si hay curva, la altura sale de ella; si no, quedan fuera del volumen.
        val sinAltura = inv.arboles.count { (it.alturaM ?: 0.0) <= 0.0 }
        // A null height and a zero or negative one both count as unmeasured. Which message is
        // shown depends only on whether a curve applies, not on how many trees lack height.
        if (sinAltura > 0) add(
            if (curvaAplicada(inv) != null)
                "$sinAltura arbol(es) sin altura medida. Su altura sale de la curva diametro-altura de " +
                    "este inventario -${nombreDeLaCurva(inv)}-, no de una altura inventada."
            else
                "$sinAltura arbol(es) sin altura medida y sin curva que la estime: quedan FUERA del " +
                    "volumen. Hacen falta al menos 5 arboles con altura medida para ajustar la curva."
        )

        // Solo cuenta la altura CAPTURADA en clase II, no la estimada.
        val claseII = inv.arboles.count { claseDe(inv, it) == 2 && (it.alturaM ?: 0.0) > 0.0 }
        // The class comes from claseDe, not from the tree's own field, so trees without an
        // annotated class can count here too.
        if (claseII > 0) add(
            "$claseII arbol(es) de clase II con altura capturada. En clase II lo que se mide es la altura " +
                "APROVECHABLE, no la total: su altura total sale de la curva y lo que queda por encima se descuenta del volumen neto."
        )

        // Fallback equations are only reported when the equation is chosen automatically. With a
        // manually set equation this check is skipped entirely.
        if (inv.ecuacionAutomatica) {
            val dudosas = ecuacionesDe(inv).filter { it.esRespaldoDudoso }
            if (dudosas.isNotEmpty()) add(
                "${dudosas.size} especie(s) no se reconocen y reciben la ecuacion de latifoliada como respaldo: " +
                    dudosas.joinToString(", ") { nombreDudoso(it) } +
                    ". Su volumen es una aproximacion; comprueba el codigo antes de firmar."
            )
        }

        // La clase II es lo que queda entre R1 y R4: si se cruzan, no hay hueco para ella.
        if (inv.r1Cm >= inv.r4Cm) add(
            "Los limites de clase estan cruzados: la clase I llega hasta " +
                "%.1f cm y la III empieza en %.1f cm. ".format(inv.r1Cm, inv.r4Cm) +
                "Con esos numeros no queda hueco para la clase II. Se arreglan en Datos del inventario."
        )

        // Dos criterios en un mismo inventario: clase anotada en unos arboles y deducida en otros.
        val conClasePropia = inv.arboles.count { it.clase in 1..3 }
        // Warns only when some trees carry a class and others don't: 3 of 10 warns, while 0 or 10
        // of 10 does not. An empty inventory gives the empty range 1 until 0, so no warning. A
        // class value outside 1..3 counts as not annotated.
        if (conClasePropia in 1 until inv.arboles.size) add(
            "$conClasePropia de ${inv.arboles.size} arbol(es) traen su clase anotada del campo y esa manda; " +
                "a los otros se les deduce del diametro con los limites del inventario. Conviene que las " +
                "dos cosas digan lo mismo."
        )

        // A species made only of spaces is also blank, so it falls into the same group.
        val sinEspecie = inv.arboles.count { it.especie.isBlank() }
        if (sinEspecie > 0) add(
            "$sinEspecie arbol(es) sin especie. Entran en los totales, pero en el reparto por especie salen agrupados como \"(sin especie)\"."
        )
    }

    // --- Desgloses -------------------------------------------------------------------------------

    data class FilaClase(
        val clase: Int,
        val arboles: Int,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val porcentajeVolumen: Double
    ) {
        /** Nombre de la clase para la tabla. */
        val nombre: String get() = when (clase) { 1 -> "Clase I"; 2 -> "Clase II"; else -> "Clase III" }

        /** Lo que resta del volumen total para llegar al neto, en palabras para la tabla. */
        val queSeLeDescuenta: String get() = when (clase) {
            1 -> "el defecto anotado del arbol"
            2 -> "el defecto del arbol y lo que queda sobre la altura aprovechable"
            else -> "el defecto promedio de su clase diametrica mas el general"
        }
    }

    /** Fila de la tabla por banda diametrica: indice de la banda y su etiqueta. */
    data class FilaBandaDap(
        val indice: Int,
        val etiqueta: String,
        val arboles: Int,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double
    )

    data class FilaEspecie(
        val codigo: String,
        val nombre: String,
        val arboles: Int,
        val areaBasalM2: Double,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val porcentajeVolumen: Double
    )
}
