package com.talbetec.data.coordenadas

object ImportadorDeCoordenadas {

    private fun tituloEncima(
        filas: List<List<String>>,
        encabezado: Int,
        saltadas: MutableSet<Int>
    ): String? {
        // Searches up to three rows above the header, nearest first; a header on row 0 gives an
        // empty range and no title.
        val primera = (encabezado - 1 downTo maxOf(0, encabezado - 3)).firstNotNullOfOrNull { i ->
            val celdas = filas[i].filter { it.isNotBlank() }
            if (celdas.isEmpty()) {
                null
            } else {
                (i to celdas)
            }
        } ?: return null
        val (i, celdas) = primera

        // Un título ocupa pocas celdas. Una fila de datos también puede llegar
        // con pocas celdas llenas; si la primera es un número, no es un título.
        val pocasCeldas = celdas.size <= 2
        val primeraNumerica = numeroDeCoordenada(celdas.first()) != null
        if (!pocasCeldas || primeraNumerica) return null

        // The title row is recorded so it is not read as data.
        saltadas += i
        return celdas.joinToString(" ").trim()
    }

    private fun detectarRoles(
        encabezados: List<String>,
        candidatos: List<List<RolDeColumna>>,
        columnas: List<Columna>,
        conEncabezado: Boolean
    ): Map<RolDeColumna, Int> {
        val roles = mutableMapOf<RolDeColumna, Int>()
        val usadas = mutableSetOf<Int>()

        // Coordenadas: latitud y longitud con al menos la mitad de los valores a
        // escala de grados; si no, un par x/y; si no, una columna combinada; y si
        // tampoco la hay, se deducen por los valores.
        val latitud = detectarRolesCon(candidatos, usadas, RolDeColumna.LATITUD)
            .firstOrNull { columnas[it].tasaGrados >= 0.5 }
        val longitud = detectarRolesCon(candidatos, usadas, RolDeColumna.LONGITUD)
            .firstOrNull { columnas[it].tasaGrados >= 0.5 }
        val x = detectarRolesCon(candidatos, usadas, RolDeColumna.X).let { indices ->
            indices.firstOrNull { detectarRolesAceptaXY(columnas, encabezados, it) }
        }
        val y = detectarRolesCon(candidatos, usadas, RolDeColumna.Y).let { indices ->
            indices.firstOrNull { detectarRolesAceptaXY(columnas, encabezados, it) }
        }

        when {
            // The latitude and longitude searches run before either column is marked as used, so
            // one column can win both; requiring different indices rejects that pair.
            latitud != null && longitud != null && latitud != longitud -> {
                roles[RolDeColumna.LATITUD] = latitud
                roles[RolDeColumna.LONGITUD] = longitud
            }
            x != null && y != null && x != y -> {
                roles[RolDeColumna.X] = x
                roles[RolDeColumna.Y] = y
            }
            else -> {
                val combinada = detectarRolesCon(candidatos, usadas, RolDeColumna.COMBINADA).firstOrNull { c ->
                    val valores = columnas[c].llenos
                    // Multiplying by two avoids division: at least half of the filled cells must
                    // parse as combined, for example 3 of 6.
                    valores.isNotEmpty() && valores.count { leerCombinada(it) != null } * 2 >= valores.size
                }
                if (combinada != null) {
                    roles[RolDeColumna.COMBINADA] = combinada
                } else {
                    // Sin columnas reconocibles, se deducen por el contenido.
                    porValores(columnas, roles)
                }
            }
        }
        // Coordinate columns are reserved before any other role is searched.
        usadas += roles.values

        // Zona: la mayoría de las celdas deben leerse como zona.
        val zona = detectarRolesCon(candidatos, usadas, RolDeColumna.ZONA)
            .firstOrNull { columnas[it].tasaZona >= 0.8 }
        if (zona != null) {
            roles[RolDeColumna.ZONA] = zona
            usadas += zona
        }

        // Sin encabezados, una columna libre que casi siempre se lee como zona
        // y que lleva alguna letra en cada celda sirve también de zona.
        if (!conEncabezado && RolDeColumna.ZONA !in roles) {
            val zonaSinEncabezado = columnas.indices.firstOrNull { i ->
                i !in usadas && columnas[i].tasaZona >= 0.9 &&
                    columnas[i].llenos.all { it.any { c -> c.isLetter() } }
            }
            if (zonaSinEncabezado != null) {
                roles[RolDeColumna.ZONA] = zonaSinEncabezado
                usadas += zonaSinEncabezado
            }
        }

        // Hemisferio: al menos cuatro de cada cinco celdas deben indicarlo.
        val hemisferio = detectarRolesCon(candidatos, usadas, RolDeColumna.HEMISFERIO)
            .firstOrNull { c ->
                val celdas = columnas[c].llenos
                // Five times the hits against four times the total means at least 80%, for example
                // 4 of 5 cells.
                celdas.isNotEmpty() && celdas.count { SistemaEnTexto.hemisferioDeCelda(it) != null } * 5 >= celdas.size * 4
            }
        if (hemisferio != null) {
            roles[RolDeColumna.HEMISFERIO] = hemisferio
            usadas += hemisferio
        }

        val sistema = detectarRolesCon(candidatos, usadas, RolDeColumna.SISTEMA).firstOrNull { c ->
            columnas[c].llenos.any { SistemaEnTexto.epsgEnTexto(it) != null }
        }
        if (sistema != null) {
            roles[RolDeColumna.SISTEMA] = sistema
            usadas += sistema
        }

        // Elevación: columna mayormente numérica.
        val elevacion = detectarRolesCon(candidatos, usadas, RolDeColumna.ELEVACION).firstOrNull { c ->
            val celdas = columnas[c]
            celdas.tasaNumerica >= 0.8
        }
        if (elevacion != null) {
            roles[RolDeColumna.ELEVACION] = elevacion
            usadas += elevacion
        }

        // Orden: se registra, pero su columna aún puede servir de nombre.
        val orden = detectarRolesCon(candidatos, usadas, RolDeColumna.ORDEN).firstOrNull { c ->
            columnas[c].tasaNumerica >= 0.8
        }
        if (orden != null) roles[RolDeColumna.ORDEN] = orden

        // Se prefiere la columna con encabezado y, a igualdad, la primera.
        val nombreCandidato = candidatos.indices
            .filter { RolDeColumna.NOMBRE in candidatos[it] && it !in usadas }
            .maxWithOrNull(compareBy<Int> { i ->
                !encabezados.getOrNull(i).isNullOrBlank()
            }.thenByDescending { it })
        // The fallback applies only without headers: the first free, non-empty column that is less
        // than half numeric.
        val nombre = nombreCandidato ?: run {
            if (!conEncabezado) {
                columnas.indices.firstOrNull { i ->
                    i !in usadas && columnas[i].llenos.isNotEmpty() &&
                        columnas[i].tasaNumerica < 0.5
                }
            } else null
        }
        if (nombre != null) {
            roles[RolDeColumna.NOMBRE] = nombre
            if (nombre != orden) usadas += nombre
        }

        // The order column is marked as used only after the name is chosen, so the same column can
        // also hold the name.
        if (orden != null) usadas += orden

        // Grupo: una columna con valores repetidos; primero las que tienen encabezado.
        val grupo = detectarRolesCon(candidatos, usadas, RolDeColumna.GRUPO)
            .filter { columnas[it].llenos.size >= 2 && columnas[it].distintos < columnas[it].llenos.size }
            .sortedBy { encabezados.getOrNull(it).isNullOrBlank() }
            .firstOrNull()
        if (grupo != null) {
            roles[RolDeColumna.GRUPO] = grupo
            usadas += grupo
        }

        return roles
    }
}
