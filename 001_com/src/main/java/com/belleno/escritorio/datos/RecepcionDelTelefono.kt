package com.belleno.escritorio.datos

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.ArchivosDeLaCuenta
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.EsteEquipo
import com.belleno.escritorio.cuenta.PruebaGratuita
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.InventoryImport
import com.talbetec.data.registrarError
import com.talbetec.data.transferencia.PaqueteDeTransferencia
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Recibir, en el escritorio, lo que manda el teléfono.
 *
 * Se apoya en [ArchivosDeLaCuenta]:
 *
 *  1. «Comprobar envíos» lista, en cada paquete, proyecto, aparato, resumen y fecha.
 *  2. «Recibir» baja el paquete e importa sus módulos (premuestreos, censos, parcelas
 *     cuadradas/circulares, ahusamiento y capas del mapa), agrupados bajo un proyecto del teléfono.
 *  3. Tras recibir capas, dispara la automatización de CartoStudio sobre ese proyecto.
 */
object RecepcionDelTelefono {

    /** Tipo con el que este equipo se anuncia entre los archivos de la cuenta. */
    const val TIPO_EQUIPO = "equipo-escritorio"

    // Carpeta propia de la recepción; si no se fija, se usa la carpeta de datos de BelleNo.
    private var carpetaPropia: File? = null
    /**
     * null returns to the BelleNo data folder.
     */
    fun usarCarpeta(destino: File?) { carpetaPropia = destino }
    /**
     * Resolved on every access, so usarCarpeta takes effect on the next read or write.
     */
    private val archivoDeRecibidos: File
        get() = File(carpetaPropia ?: Anfitrion.carpetaDeDatos, "telefono.recibidos")

    /** Periodo al que se redondea la fecha de la señal: una semana. */
    const val PERIODO_DE_LA_SENA_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * One phone package listed in the account, built from its file metadata.
     */
    data class Envio(
        val id: String,
        val proyecto: String,
        val aparato: String,
        val resumen: String,
        val enviadoMs: Long,
        val enlace: String?,
        /** Huella del contenido: distingue dos envíos con el mismo nombre. */
        val huella: String = "",
        /** Su contenido ya se había recibido (aunque llegue con otro id). */
        val yaLoRecibiste: Boolean = false,
    )

    data class Bandeja(
        /** Envíos que espera el escritorio. */
        val esperan: List<Envio>,
    )

    /**
     * Anuncia este equipo a la nube: sube una señal con su nombre, id, fecha (redondeada al
     * periodo) y fin de la prueba gratuita, en el contenido y en los metadatos.
     *
     * Si la subida crea una copia nueva, se borran las señales viejas del mismo equipo.
     */
    fun anunciarEsteEquipo(ahora: Long = System.currentTimeMillis()): Boolean = runCatching {
        /**
         * Without a session, nothing is uploaded.
         */
        if (!Cuenta.estado.haySesion) return@runCatching false
        val equipo = EsteEquipo.id()
        // La fecha se redondea al periodo: dentro del mismo periodo el contenido, y con él la
        // referencia, no cambian.
        val sena = senaDe(equipo, nombreDelEquipo(), ahora, pruebaHastaMs())
        /**
         * A null upload result makes the announcement report false.
         */
        val subida = ArchivosDeLaCuenta.subirArchivo(
            "BelleNo_Desktop.json", sena.contenido,
            sena.metadatos, sena.referencia,
        ) ?: return@runCatching false
        // Sólo al crearse una copia NUEVA se retiran las del MISMO equipo.
        if (subida.nueva) runCatching { podarLasViejas(equipo, subida.id) }
        true
    }.getOrDefault(false)

    /** El armado del anuncio, sin nube: mismo equipo y mismo periodo ⇒ misma [Sena]. */
    internal fun senaDe(idDelEquipo: String, nombre: String, ahora: Long, pruebaHastaMs: Long): Sena {
        // Rounds down to the start of the period; floorMod keeps the remainder non-negative even
        // for negative times. Example: ahora = 1,000,000,000 with a period of 604,800,000 gives
        // 395,200,000 as remainder, so visto = 604,800,000.
        val visto = ahora - Math.floorMod(ahora, PERIODO_DE_LA_SENA_MS)
        val contenido = JSONObject()
            .put("equipo", nombre)
            .put("id", idDelEquipo)
            .put("vistoMs", visto)
            .put("pruebaHastaMs", pruebaHastaMs)
            .toString()
        val metadatos = JSONObject()
            .put("tipo", TIPO_EQUIPO)
            .put("equipo", nombre)
            .put("equipoId", idDelEquipo)
            .put("vistoMs", visto)
            .put("pruebaHastaMs", pruebaHastaMs)
        // The reference comes from the SHA-256 of the content, so a new name or trial end inside
        // the same period yields a new reference.
        return Sena(contenido, metadatos, referenciaEstable(huella(contenido)))
    }

    /** Lo que se escribe en la nube para un anuncio + su referencia estable. */
    internal data class Sena(val contenido: String, val metadatos: JSONObject, val referencia: String)

    /**
     * Conserva sólo lo recién subido: borra las señales viejas de este mismo equipo. Se detiene
     * en el primer borrado que no resulte.
     */
    private fun podarLasViejas(idDelEquipo: String, nuevaId: String) {
        val viejas = senasViejasDeEsteEquipo(
            ArchivosDeLaCuenta.listar(TIPO_EQUIPO, 500), idDelEquipo, nuevaId,
        )
        /**
         * Stops at the first delete that does not return BORRADO. The older signals left behind
         * stay until the next upload that creates a new copy.
         */
        for (id in viejas) if (ArchivosDeLaCuenta.borrar(id) != ArchivosDeLaCuenta.Borrado.BORRADO) return
    }

    /** Pura (sin nube): de [senas], las del MISMO [idDelEquipo] que no sean [nuevaId]. El match es
     *  flexible: `metadatos.equipoId` igual o `referencia` igual a la referencia estable del id. */
    internal fun senasViejasDeEsteEquipo(
        senas: List<ArchivosDeLaCuenta.Archivo>, idDelEquipo: String, nuevaId: String,
    ): List<String> {
        // This reference is built from the id itself, not from a content hash, so it matches
        // signals whose reference was made that way.
        val laDeAntes = referenciaEstable(idDelEquipo)
        return senas.asSequence()
            .filter { it.tipo == TIPO_EQUIPO && it.id != nuevaId }
            .filter { it.metadatos.optString("equipoId") == idDelEquipo || it.referencia == laDeAntes }
            .map { it.id }.toList()
    }

    /** Epoch-ms del fin de la prueba gratuita, o 0 si el usuario NO está en ella. */
    private fun pruebaHastaMs(): Long =
        if (Acceso.via() == Acceso.Via.PRUEBA) PruebaGratuita.terminaEl() else 0L

    /** Nombre legible del equipo (COMPUTERNAME en Windows, usuario como respaldo). */
    private fun nombreDelEquipo(): String =
        (System.getenv("COMPUTERNAME") ?: System.getProperty("user.name") ?: "")
            .trim().ifBlank { "BelleNo Desktop" }

    /**
     * Referencia con forma de UUID tomada del id: se quedan sólo sus caracteres hex, se rellena
     * con ceros hasta 32 y se corta en 32.
     */
    internal fun referenciaEstable(idDelEquipo: String): String {
        val hex = idDelEquipo.filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
        // Example: id "ab-12-xyz" keeps "ab12" and becomes "ab120000-0000-0000-0000-000000000000".
        // A 64-char hash is cut to its first 32 chars. Case is kept, and isDigit also accepts
        // non-ASCII Unicode digits.
        val c = hex.padEnd(32, '0').take(32)
        return "${c.substring(0, 8)}-${c.substring(8, 12)}-${c.substring(12, 16)}-" +
            "${c.substring(16, 20)}-${c.substring(20, 32)}"
    }

    private fun huella(texto: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(texto.toByteArray(Charsets.UTF_8))
        // 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Lo ya recibido: por id y por identidad de contenido. */
    data class Resueltos(val ids: Set<String>, val claves: Set<String>)

    /** Lee la bitácora de recibidos: ids y claves de contenido ya resueltos. */
    fun yaRecibidos(): Resueltos = runCatching {
        /**
         * A missing file, or any read error, gives empty sets, which offers every envío again.
         */
        if (!archivoDeRecibidos.isFile) return@runCatching Resueltos(emptySet(), emptySet())
        val ids = mutableSetOf<String>(); val claves = mutableSetOf<String>()
        archivoDeRecibidos.readLines(Charsets.UTF_8).forEach { linea ->
            val p = linea.split("\t")
            p.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() }?.let { ids += it }
            p.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }?.let { claves += it }
        }
        Resueltos(ids, claves)
    }.getOrElse { Resueltos(emptySet(), emptySet()) }

    /** Apunta el id (y su clave de contenido) como resuelto para no volver a ofrecerlo. Con
     *  clave vacía marca sólo por id (lo descartado). */
    private fun anotar(id: String, clave: String) {
        runCatching {
            archivoDeRecibidos.parentFile?.mkdirs()
            // If the append fails, nothing is recorded, and the envío keeps appearing.
            archivoDeRecibidos.appendText("$id\t$clave${System.lineSeparator()}", Charsets.UTF_8)
        }
    }

    /**
     * hubo is true when at least one entry was created; failures alone leave it false.
     */
    data class Recibido(
        val creados: List<String>,
        val fallos: List<String> = emptyList(),
        val mapas: List<String> = emptyList(),
        /** El proyecto del escritorio al que se asignó lo recibido, si se pudo. */
        val proyectoId: String? = null,
    ) { val hubo get() = creados.isNotEmpty() }

    /** Punta del canal de cuenta (para saltarse el sondeo si no hay nada nuevo). */
    fun punta(): String? = runCatching { ArchivosDeLaCuenta.punta() }.getOrNull()

    /**
     * Lo que espera el escritorio: los envíos del teléfono en la cuenta, del más reciente al más
     * viejo, sin lo ya resuelto.
     */
    fun pendientes(): Bandeja {
        val resueltos = yaRecibidos()
        // A missing enviadoMs reads as 0 and sorts last.
        val llegados = ArchivosDeLaCuenta.listar("transferencia-a-escritorio").map {
            Envio(id = it.id,
                proyecto = it.metadatos.optString("proyecto").ifBlank { "Sin nombre" },
                aparato = it.metadatos.optString("aparato"),
                resumen = it.metadatos.optString("resumen"),
                enviadoMs = it.metadatos.optLong("enviadoMs"),
                enlace = it.enlace,
                huella = it.metadatos.optString("huella"))
        }.sortedByDescending { it.enviadoMs }
        return bandejaDe(llegados, resueltos)
    }

    /**
     * Núcleo puro del «qué espera»:
     *  - los **resueltos** por id se van.
     *  - el resto **espera**, marcado [Envio.yaLoRecibiste] si su clave de contenido ya se resolvió.
     */
    internal fun bandejaDe(
        llegados: List<Envio>,
        resueltos: Resueltos,
    ): Bandeja {
        // Only an id match hides an envío. A content match only flags it, so a resend under a new
        // id still appears.
        val esperan = llegados.filter { it.id !in resueltos.ids }
        return Bandeja(marcarLoYaRecibido(esperan, resueltos.claves))
    }

    /** Marca como [Envio.yaLoRecibiste] a los envíos cuya identidad de CONTENIDO ya se resolvió.
     *  Núcleo puro para probarlo. */
    internal fun marcarLoYaRecibido(esperan: List<Envio>, claves: Set<String>): List<Envio> =
        esperan.map { it.copy(yaLoRecibiste = claveDe(it) in claves) }

    /** Clave de contenido: proyecto + huella (o resumen). Sin ninguna de las dos, vacía. */
    internal fun claveDe(envio: Envio): String {
        val base = envio.proyecto.trim().lowercase()
        val firma = when {
            envio.huella.isNotBlank() -> envio.huella
            envio.resumen.isNotBlank() -> envio.resumen.trim()
            else -> ""
        }
        // A blank firma gives an empty key, and yaRecibidos never loads blank keys. So keyless
        // envíos are never marked as already received and never count as repeats. Example:
        // proyecto " Lote A " with resumen "3 censos" gives "lote a|3 censos". The firma itself
        // keeps its case.
        return if (firma.isBlank()) "" else "$base|$firma"
    }

    /**
     * De una lista deja sólo el más reciente por clave de contenido y devuelve los ids de las
     * copias más viejas repetidas. Sin clave no se compara.
     */
    fun repetidos(envios: List<Envio>): Set<String> {
        val vistos = mutableSetOf<String>(); val aBorrar = mutableSetOf<String>()
        // Newest first, so the first copy seen for each key is kept. The sort is stable, so equal
        // times keep input order.
        envios.sortedByDescending { it.enviadoMs }.forEach { e ->
            val clave = huellaDe(e); if (clave.isBlank()) return@forEach
            if (!vistos.add(clave)) aBorrar += e.id
        }
        return aBorrar
    }

    /** Las copias viejas repetidas MÁS los envíos ya recibidos por contenido. */
    fun aMarcar(envios: List<Envio>): Set<String> =
        repetidos(envios) + envios.filter { it.yaLoRecibiste }.map { it.id }

    /** Firma para detectar repetidos: la misma clave de contenido. */
    private fun huellaDe(e: Envio): String = claveDe(e)

    /**
     * Recibe UN envío: baja su paquete y lo importa. Si se creó algo, lo apunta como recibido.
     */
    fun recibir(envio: Envio): Recibido {
        // With no link there is nothing to download, so the error asks for a new check.
        val enlace = envio.enlace
            ?: throw Exception("El enlace de descarga caducó. Vuelve a comprobar los envíos.")
        val paquete = PaqueteDeTransferencia.leer(ArchivosDeLaCuenta.bajar(enlace))
        val res = importar(paquete)
        // Si no se creó nada, no se marca y se vuelve a ofrecer.
        if (res.hubo) anotar(envio.id, claveDe(envio))
        return res
    }

    /**
     * Marca un envío como visto SIN importar nada: se apunta sólo por id en la bitácora de
     * recibidos, así deja de aparecer.
     */
    fun descartar(envio: Envio) = anotar(envio.id, "")

    /**
     * Importa un paquete: cada módulo se guarda por separado y luego todo se asigna a UN proyecto
     * del teléfono. Un módulo que falla se reporta y no tumba a los demás.
     */
    fun importar(
        paquete: PaqueteDeTransferencia.Paquete,
    ): Recibido {
        // Guarda un módulo: su nombre va a [creados] o su error a [fallos].
        fun modulo(
            creados: MutableList<String>, fallos: MutableList<String>, que: String,
            hacer: () -> String,
        ) {
            // Catches any failure of the module. With no message, a generic text is used.
            runCatching(hacer)
                .onSuccess { creados += it }
                .onFailure { fallos += "$que: ${it.message ?: "no se pudo guardar"}" }
        }

        // Must run before any name is chosen, so that libre sees existing names.
        asegurarLeidos()
        val creados = mutableListOf<String>(); val fallos = mutableListOf<String>(); val mapas = mutableListOf<String>()
        // A blank project name falls back to "Teléfono" for module names and the phone project.
        val deDonde = paquete.proyecto.nombre.trim().ifBlank { "Teléfono" }
        val refs = mutableListOf<String>()
        // refs is appended only after the builder returns, so a failed module adds no reference.
        paquete.contenido.premuestreos.forEach { p -> modulo(creados, fallos, "Premuestreo") { premuestreo(p, deDonde).also { refs += it } } }
        paquete.contenido.censos.forEach { c -> modulo(creados, fallos, "Inventario por censo") { censo(c, deDonde).also { refs += it } } }
        paquete.contenido.cuadradas.forEach { c -> modulo(creados, fallos, "Parcelas cuadradas") { ParcelaCuadradaImportada(deDonde, refs, c)() } }
        paquete.contenido.circulares.forEach { c -> modulo(creados, fallos, "Parcelas circulares") { ImportarParcelasCirculares(deDonde, refs, c)() } }
        // Mapas: una sola vez por paquete, capas del proyecto + coordenadas de los módulos.
        val hayMapa = paquete.contenido.capas.isNotEmpty() || paquete.contenido.fotos.isNotEmpty() ||
            paquete.contenido.censos.any { c -> c.arboles.any { it.lat != null && it.lon != null } } ||
            paquete.contenido.circulares.any { c -> c.plots.any { it.center != null } }
        // True even when the only location data is tree coordinates or circular plot centres.
        if (hayMapa) {
            modulo(creados, fallos, "Capas del mapa") {
                ImportarCartoStudio(paquete, refs, deDonde, mapas)() }
        }
        paquete.contenido.ahusamiento?.takeIf { it.arboles.isNotEmpty() }
            ?.let { a -> modulo(creados, fallos, "Ahusamiento") { ImportarAhusamiento(deDonde, refs, a)() } }
        // Agrupa todo lo guardado bajo UN proyecto del teléfono. Si nada se guardó, no crea
        // contenedor vacío. Fallar acá no tapa lo ya creado, pero queda registrado.
        var destinoId: String? = null
        // Assignment runs only when something was saved. destinoId is set only after asignarVarias
        // succeeds.
        if (refs.isNotEmpty()) {
            runCatching {
                val proyecto = Proyectos.delTelefono(paquete.proyecto.id, deDonde)
                Proyectos.asignarVarias(refs, proyecto.id)
                destinoId = proyecto.id
            }.onFailure { registrarError("No se pudo apuntar el envío en su proyecto", it) }
        }
        // Si llegó algo para el mapa, dispara la automatización sobre el proyecto del teléfono.
        if (hayMapa) {
            // The project is looked up again on its own, so a failure during assignment does not
            // block the automation.
            runCatching {
                val proyecto = Proyectos.delTelefono(paquete.proyecto.id, deDonde)
                val corrida = AutomatizacionDelProyecto.alLlegarCapas(proyecto.id)
                // A line is reported only when the run saved at least one layer.
                if (corrida != null && corrida.guardado.capas.isNotEmpty())
                    creados += "CartoStudio: criterio del proyecto aplicado a ${corrida.guardado.capas.size} capa(s)"
            }.onFailure { registrarError("No se pudo aplicar el criterio de CartoStudio a lo recibido", it) }
        }
        return Recibido(creados, fallos, mapas, destinoId)
    }

    /** Crea el premuestreo y devuelve el nombre con el que quedó. */
    internal fun premuestreo(pre: PaqueteDeTransferencia.Premuestreo, deDonde: String): String {
        val nombre = libre(pre.nombre.trim().ifBlank { nombreDe(deDonde, "Premuestreo") }) { n ->
            Inventarios.lista.any { it.nombre == n }
        }
        Inventarios.nuevo(nombre).also { inv ->
            inv.parcelas.clear(); inv.parcelas.addAll(pre.parcelas)
            // Stands with a blank name are dropped. With a repeated name, the later stand replaces
            // the earlier one.
            inv.rodales.clear(); pre.rodales.forEach { r -> if (r.nombre.isNotBlank()) inv.rodales[r.nombre] = r }
            inv.areasEstratoHa.clear(); inv.areasEstratoHa.putAll(pre.areasEstratoHa)
            // null when the stratum areas sum to zero or less.
            inv.areaTotalHa = pre.areasEstratoHa.values.sum().takeIf { it > 0 }
            pre.errorObjetivoPct?.let { inv.errorObjetivoPct = it }
            inv.tAutomatico = pre.tAutomatico
            pre.confianza?.let { inv.confianza = it }
            // The manual t applies only when positive; otherwise the inventory keeps its own
            // value.
            pre.tManual?.takeIf { it > 0 }?.let { inv.t = it }
            // El diseño del levantamiento viaja en el paquete.
            inv.disenoPorIntensidad = pre.porIntensidad
            pre.haPorParcela?.takeIf { it > 0 }?.let { inv.haPorParcela = it }
            pre.areaParcelaDisenoM2?.takeIf { it > 0 }?.let { inv.areaParcelaDisenoM2 = it }
            inv.origen = "Teléfono"
            Inventarios.guardar()
        }
        return nombre
    }

    /** Empareja un censo recibido con un inventario existente por CONTENIDO de árboles y le copia
     *  sus coordenadas. Devuelve el inventario guardado + puestas, o null si no llegó a ninguno. */
    internal fun completarCoordenadas(censo: PaqueteDeTransferencia.Censo, deDonde: String): Pair<CensoInventario, Int>? {
        // Llave de emparejamiento por contenido: número + especie + dap/alt en centésimas.
        fun clave(
            numero: Int, especie: String, dap: Double?, alt: Double?,
        ): List<Any?> = listOf(numero, especie.trim().uppercase(),
            dap?.takeIf { it > 0 }?.let { Math.round(it * 100) },
            alt?.takeIf { it > 0 }?.let { Math.round(it * 100) })

        // Número del árbol; si no trae, su posición contando desde 1.
        fun numeroDe(i: Int, n: Int): Int =
            if (n > 0) n else i + 1

        // Nothing to copy unless at least one tree has both lat and lon.
        if (censo.arboles.none { it.lat != null && it.lon != null }) return null
        val nombre = censo.nombre.trim().ifBlank { nombreDe(deDonde, "Censo") }
        // Also matches the "(n)" suffixes that libre adds, e.g. "Censo (2)".
        val conNumero = Regex(Regex.escape(nombre) + " \\(\\d+\\)")
        // The key multiset compares trees regardless of order. dap and alt are rounded to
        // hundredths: 23.456 becomes 2346, and values ≤ 0 or null become null.
        val mios = censo.arboles.mapIndexed { i, a ->
            clave(numeroDe(i, a.numero), a.especie, a.dap, a.alt)
        }.groupingBy { it }.eachCount()
        // The first inventory wins. Its trees use their stored number as-is, while received trees
        // with number ≤ 0 take their 1-based position.
        val objetivo = InventariosCenso.lista.firstOrNull { inv ->
            val n = InventariosCenso.nombreDe(inv).trim()
            (n == nombre || conNumero.matches(n)) && inv.arboles.size == censo.arboles.size &&
                inv.arboles.map { clave(it.numero, it.especie, it.dapCm, it.alturaM) }
                    .groupingBy { it }.eachCount() == mios
        } ?: return null
        val posiciones = censo.arboles.mapIndexedNotNull { i, a ->
            val la = a.lat; val lo = a.lon
            if (la != null && lo != null)
                InventoryImport.PosicionImportada(numeroDe(i, a.numero),
                    "", la, lo)
            else null
        }
        val (guardado, c) = InventariosCenso.ponerCoordenadas(objetivo, posiciones)
        // Returns null when no coordinate was actually placed.
        return if (c.puestas > 0) guardado to c.puestas else null
    }

    /** Crea el censo de árboles y devuelve el nombre con el que quedó. */
    internal fun censo(censo: PaqueteDeTransferencia.Censo, deDonde: String): String {
        val nombre = libre(censo.nombre.trim().ifBlank { nombreDe(deDonde, "Censo") }) { n ->
            InventariosCenso.lista.any { InventariosCenso.nombreDe(it) == n }
        }
        // A blank stand name falls back to the census name.
        val rodalCenso = CensoRodal(nombre = censo.rodal.trim().ifBlank { nombre })
        val inv = InventariosCenso.nuevo(nombre, rodalCenso.nombre)
        InventariosCenso.actualizar(inv, CensoInventarioDesdeTransferencia(rodalCenso, censo))
        return nombre
    }

    /** Carga las colecciones vacías antes de elegir nombres libres, para que se vean los
     *  existentes. Cada carga que falla se ignora. */
    private fun asegurarLeidos() {
        // Each load is independent, so one failing does not stop the others.
        runCatching { if (Inventarios.lista.isEmpty()) Inventarios.cargar() }
        runCatching { if (InventariosCenso.lista.isEmpty()) InventariosCenso.cargar() }
        runCatching { if (InventariosCuadrados.lista.isEmpty()) InventariosCuadrados.cargar() }
        runCatching { if (InventariosCirculares.lista.isEmpty()) InventariosCirculares.cargar() }
        runCatching { if (InventariosAhusamiento.lista.isEmpty()) InventariosAhusamiento.cargar() }
    }

    /** Nombre legible de un módulo recibido del teléfono: "<proyecto> - <módulo>". */
    internal fun nombreDe(proyecto: String, modulo: String): String =
        "$proyecto - $modulo"

    /**
     * Devuelve [base] si está libre; si no, el primero libre de "base (2)", "base (3)"... hasta
     * "(500)".
     */
    internal fun libre(base: String, ocupado: (String) -> Boolean): String {
        // Example: with "Censo" and "Censo (2)" taken, the result is "Censo (3)". Numbering runs
        // from 2 up to 500.
        if (!ocupado(base)) return base
        var n = 2
        while (ocupado("$base ($n)") && n < 500) n++
        return "$base ($n)"
    }

}
