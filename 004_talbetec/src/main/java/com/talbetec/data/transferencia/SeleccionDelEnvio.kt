package com.talbetec.data.transferencia

import com.talbetec.data.AhusamientoJson
import java.security.MessageDigest

// Selección y deduplicación del envío.
object SeleccionDelEnvio {

    enum class Modulo(val titulo: String) {
        PREMUESTREO("Premuestreo"),
        CENSO("Inventario por censo"),
        CUADRADAS("Parcelas cuadradas"),
        CIRCULARES("Parcelas circulares"),
        AHUSAMIENTO("Ahusamiento"),
        CAPAS("Capas del mapa")
    }

    enum class Unidad(val singular: String, val plural: String) {
        PARCELA("parcela", "parcelas"),
        ARBOL("árbol", "árboles"),
        ELEMENTO("elemento", "elementos")
    }

    data class GrupoDeAhusamiento(val nombre: String, val idsDeArboles: List<String>)

    // Una entrada marcable del árbol del envío. La clave la identifica en la
    // selección; la huella es el SHA-256 del JSON que viaja en el archivo.
    data class Elemento(
        val clave: String,
        val modulo: Modulo,
        val nombre: String,
        val cuantos: Int,
        val unidad: Unidad,
        val huella: String,
        val bytes: Int,
        val fotos: Int = 0
    )

    // Las entradas del árbol del envío, módulo por módulo.
    // `grupos` es la agrupación guardada del ahusamiento (nombre + ids de árboles).
    fun elementos(
        paquete: PaqueteDeTransferencia.Paquete,
        nombres: Map<String, String> = emptyMap(),
        grupos: List<GrupoDeAhusamiento> = emptyList(),
        fotosPorCapa: Map<String, Int> = emptyMap()
    ): List<Elemento> {
        val lista = mutableListOf<Elemento>()
        val c = paquete.contenido

        /**
         * Premuestreo and censo keys use the list position, so the selection is valid only while
         * the package keeps the same order between listing and trimming.
         */
        c.premuestreos.forEachIndexed { i, p ->
            lista += elemento(
                "premuestreo#$i", Modulo.PREMUESTREO, p.nombre.ifBlank { Modulo.PREMUESTREO.titulo },
                p.parcelas.size, Unidad.PARCELA,
                PaqueteDeTransferencia.dePremuestreo(p).toString()
            )
        }
        c.censos.forEachIndexed { i, censo ->
            lista += elemento(
                "censo#$i", Modulo.CENSO, censo.nombre.ifBlank { Modulo.CENSO.titulo },
                censo.arboles.size, Unidad.ARBOL,
                PaqueteDeTransferencia.deCenso(censo).toString()
            )
        }
        /**
         * The name comes from nombres by id, then the site, then the module title.
         */
        c.cuadradas.forEach { inv ->
            val nombre = nombres[inv.id].orEmpty().ifBlank { inv.metadata.site.ifBlank { Modulo.CUADRADAS.titulo } }
            lista += elemento("cuadradas#${inv.id}", Modulo.CUADRADAS, nombre, inv.plots.size, Unidad.PARCELA, inv.toJson().toString())
        }
        c.circulares.forEach { inv ->
            val nombre = nombres[inv.id].orEmpty().ifBlank { inv.metadata.site.ifBlank { Modulo.CIRCULARES.titulo } }
            lista += elemento("circulares#${inv.id}", Modulo.CIRCULARES, nombre, inv.plots.size, Unidad.PARCELA, inv.toJson().toString())
        }
        c.ahusamiento?.let { aho ->
            gruposEfectivos(paquete, grupos).forEachIndexed { i, grupo ->
                val grupoSet = grupo.idsDeArboles.toSet()
                // A group's ids are already limited to existing trees, so this list can be empty
                // only for groups that were not returned by gruposEfectivos.
                val arboles = aho.arboles.filter { it.id in grupoSet }
                // El JSON del grupo lleva solo sus árboles, así cada grupo tiene su propia huella.
                lista += elemento(
                    "ahusamiento#$i", Modulo.AHUSAMIENTO, grupo.nombre, arboles.size, Unidad.ARBOL,
                    AhusamientoJson.raiz(aho.copy(arboles = arboles)).toString()
                )
            }
        }
        c.capas.forEach { c1 ->
            lista += elemento(
                "capa#${c1.id}", Modulo.CAPAS, c1.nombre.ifBlank { Modulo.CAPAS.titulo },
                c1.elementos.size, Unidad.ELEMENTO,
                PaqueteDeTransferencia.deCapa(c1).toString(), fotos = fotosPorCapa[c1.id] ?: 0
            )
        }
        return lista
    }

    // Los ids de árbol del paquete, repartidos por grupo: cada id va solo al primer
    // grupo que lo menciona. Los árboles que ningún grupo menciona van a un grupo
    // final con el título del módulo.
    fun gruposEfectivos(
        paquete: PaqueteDeTransferencia.Paquete,
        grupos: List<GrupoDeAhusamiento>
    ): List<GrupoDeAhusamiento> {
        // With no ahusamiento, or with no trees, there are no groups, so elementos produces no
        // ahusamiento entries.
        val arboles = paquete.contenido.ahusamiento?.arboles ?: return emptyList()
        if (arboles.isEmpty()) return emptyList()
        val existentes = arboles.map { it.id }.toSet()
        val asignados = linkedSetOf<String>()
        // Groups left with no valid ids are dropped, and later groups shift down an index.
        // Example: trees t1, t2, t3 with groups A[t1,t2], B[t2], C[t9] give A[t1,t2] at index 0,
        // then a leftover group [t3] at index 1.
        val reales = grupos.mapNotNull { grupo ->
            // Solo los ids que existen y que ningún grupo anterior reclamó.
            val ids = grupo.idsDeArboles.filter { it in existentes && asignados.add(it) }
            if (ids.isEmpty()) null else grupo.copy(idsDeArboles = ids)
        }
        // distinct keeps a repeated tree id from appearing twice in the leftover group.
        val sueltos = arboles.map { it.id }.filter { it !in asignados }.distinct()
        return if (sueltos.isEmpty()) reales else reales + GrupoDeAhusamiento(Modulo.AHUSAMIENTO.titulo, sueltos)
    }

    // Recorta el paquete a lo elegido: filtra cada lista por su clave y conserva solo
    // las fotos pegadas a capas/censos que quedaron. `fotosQueNoCupieron` se conserva
    // solo si viaja alguna capa.
    fun soloLoElegido(
        paquete: PaqueteDeTransferencia.Paquete,
        elegidas: Set<String>,
        grupos: List<GrupoDeAhusamiento> = emptyList()
    ): PaqueteDeTransferencia.Paquete {
        val c = paquete.contenido
        // Keys "ahusamiento#i" are positions in the list from gruposEfectivos, so callers must
        // pass the same grupos here as to elementos. Otherwise a chosen index points at a
        // different group.
        val ramasElegidas = gruposEfectivos(paquete, grupos)
            .withIndex().filter { "ahusamiento#${it.index}" in elegidas }
        val idsElegidos = ramasElegidas.flatMap { it.value.idsDeArboles }.toSet()
        val capas = c.capas.filter { "capa#${it.id}" in elegidas }
        val censos = c.censos.filterIndexed { i, _ -> "censo#$i" in elegidas }
        // Las fotos pegadas a una capa/censo que quedó viajan con su dueño.
        val duenos = capas.flatMap { it.elementos.map { e -> e.id } }.toSet() +
            censos.flatMap { it.arboles.map { a -> a.id } }.toSet()
        val recorte = c.copy(
            premuestreos = c.premuestreos.filterIndexed { i, _ -> "premuestreo#$i" in elegidas },
            censos = censos,
            cuadradas = c.cuadradas.filter { "cuadradas#${it.id}" in elegidas },
            circulares = c.circulares.filter { "circulares#${it.id}" in elegidas },
            // Solo los árboles de los grupos elegidos, sin repetir ids; sin árboles
            // el ahusamiento no viaja.
            ahusamiento = c.ahusamiento?.let { a ->
                a.copy(
                    arboles = a.arboles
                        .filter { it.id in idsElegidos }
                        .distinctBy { it.id }
                )
            }?.takeIf { it.arboles.isNotEmpty() },
            capas = capas,
            fotos = c.fotos.filter { it.elementoId in duenos }
        )
        val sinCapas = recorte.copy(
            // Sin capas, el contador de fotos que no cupieron vuelve a cero.
            fotosQueNoCupieron = if (capas.isEmpty()) 0 else c.fotosQueNoCupieron
        )
        return paquete.copy(contenido = sinCapas)
    }

    // La preselección por defecto: se marca todo lo que no figura entre las huellas ya enviadas.
    fun preseleccion(elementos: List<Elemento>, yaEnviadas: Set<String>): Set<String> =
        elementos.filter { it.huella !in yaEnviadas }.map { it.clave }.toSet()

    private fun elemento(
        clave: String,
        modulo: Modulo,
        nombre: String,
        cuantos: Int,
        unidad: Unidad,
        json: String,
        fotos: Int = 0
    ): Elemento {
        // bytes is the UTF-8 byte length, not the character count. Accented names count two bytes
        // per letter.
        val bytes = json.toByteArray(Charsets.UTF_8)
        // The result is 64 lowercase hex characters, two per digest byte. Any change in the JSON
        // text yields a different huella.
        val huella = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        return Elemento(clave, modulo, nombre, cuantos, unidad, huella, bytes.size, fotos)
    }
}
