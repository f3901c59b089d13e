/*
 * Serves the Model Context Protocol over standard input and output. Each input line is parsed as a
 * JSON-RPC 2.0 message, dispatched by method, and any reply is written back as one line. Tool
 * calls are checked against the same schemas that tools/list advertises, then turned into named
 * orders passed to ejecutar. ejecutar sends the order over a loopback socket to the open program
 * described by the Servidor.ACTA file, and runs it in-process through Ejecutor only when that file
 * is absent or belongs to this process. Every order re-reads the file, and servir runs prepararse
 * and the permission check before reading any request.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.consola.Interprete
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Transporte MCP por la entrada y salida estándar.
 *
 * Los mensajes van uno por línea. La salida estándar lleva solo las
 * respuestas; los avisos del programa van a la salida de error.
 */
internal object McpEnStdio {

    /**
     * Fallback version that iniciar answers with when the client asks for a version not in
     * PROTOCOLOS_CONOCIDOS, or sends none.
     */
    private const val PROTOCOLO = "2024-11-05"
    /**
     * A requested version in this set is echoed back unchanged in the initialize result.
     */
    private val PROTOCOLOS_CONOCIDOS =
        setOf("2024-11-05", "2025-03-26", "2025-06-18")

    /**
     * Maps the lowercased modulo argument of the informe tool to the order that writes the PDF.
     * Singular and plural names lead to the same order. There is no ahusamiento key, so informe
     * with that module gets a failure listing the sorted keys.
     */
    private val PDF_POR_MODULO =
        mapOf(
            "censo" to "censo.pdf",
            "premuestreo" to "informe.pdf",
            "cuadrada" to "cuadrada.pdf",
            "cuadradas" to "cuadrada.pdf",
            "circular" to "circular.pdf",
            "circulares" to "circular.pdf",
        )
    /**
     * Same lookup for the excel tool. Unlike the PDF map, it also accepts ahusamiento.
     */
    private val EXCEL_POR_MODULO =
        mapOf(
            "ahusamiento" to "ahusamiento.excel",
            "censo" to "censo.excel",
            "premuestreo" to "inventario.excel",
            "cuadrada" to "cuadrada.excel",
            "cuadradas" to "cuadrada.excel",
            "circular" to "circular.excel",
            "circulares" to "circular.excel",
        )
    /**
     * Label and list-order pairs read by the inventarios tool. Each label becomes a key of the
     * reply, holding that order's whole result, including its via tag.
     */
    private val LISTAR_POR_MODULO =
        listOf(
            "premuestreo" to "inventario.listar",
            "censo" to "censo.listar",
            "cuadradas" to "cuadrada.listar",
            "circulares" to "circular.listar",
            "ahusamiento" to "ahusamiento.listar",
        )

    /** Prepara el proceso igual que la línea de órdenes. */
    fun prepararse() {
        // Runs the same process setup as the command line, so orders behave alike from both entry
        // points.
        LineaDeOrdenes.preparar()
    }

    /**
     * Atiende peticiones hasta que la entrada se cierra.
     *
     * Devuelve el código de salida. Una petición que falla no tumba el
     * programa: el cliente recibe su error y la siguiente conversación sigue
     * funcionando.
     */
    fun servir(): Int {
        // Setup runs before the account is checked, and no request is read until both steps and
        // the feature check have passed.
        prepararse()
        val cuenta = Cuenta
        // The account check runs before Funciones is asked whether automation is allowed.
        cuenta.comprobarUnaVez()
        // A non-null message means automation is refused. It goes to standard error because
        // standard output must carry only protocol replies, and exit code 3 is returned without
        // reading any input.
        val negado =
            Funciones.mensajeSiNoSePuede(Funcion.AUTOMATIZACION)
        if (negado != null) {
            System.err.println(negado)
            return 3
        }
        // Both streams are fixed to UTF-8, whatever the platform default. Autoflush on the writer
        // makes each println reach the client at once, which a line-per-message client waiting for
        // its answer relies on.
        val entrada = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        val salida = PrintWriter(OutputStreamWriter(System.out, Charsets.UTF_8), true)
        while (true) {
            // readLine returns null at end of input, which ends the loop and yields exit code 0.
            val linea = entrada.readLine() ?: break
            // Blank lines are skipped silently, so they never produce a reply.
            if (linea.isBlank()) continue
            val contestacion =
                try {
                    atender(linea)
                } catch (t: Throwable) {
                    // Catching Throwable, not only Exception, keeps one bad request from ending
                    // the loop. The reply carries a null id because the request's id is not known
                    // at this point.
                    error(null, -32603, "Error interno: " + (t.message ?: t.javaClass.simpleName))
                }
            // A null result means a notification or a notifications/ method, and nothing is
            // written for it.
            if (contestacion != null) salida.println(contestacion.toString())
        }
        return 0
    }

    // --- protocolo ----------------------------------------------------------

    /** Una notificación, sin identificador, no recibe respuesta. */
    internal fun atender(linea: String): JSONObject? {
        // Text that is not a JSON object gets a -32700 parse error with a null id, since no id
        // could be read.
        val mensaje = try {
            JSONObject(linea)
        } catch (t: Throwable) {
            return error(null, -32700, "No es JSON")
        }
        val metodo = mensaje.optString("method")
        // The id keeps its raw JSON type, number or string, so respuesta and error echo it back as
        // received. An explicit JSON null id counts as absent.
        val id = if (mensaje.has("id") && !mensaje.isNull("id")) mensaje.get("id") else null
        // The opt check rejects a non-string method such as 5, which optString alone would turn
        // into the text "5". Validation runs before the id check, so a malformed message with no
        // id still gets a -32600 reply with a null id.
        if (mensaje.optString("jsonrpc") != "2.0" || mensaje.opt("method") !is String || metodo.isBlank()) {
            return error(id, -32600, "Peticion JSON-RPC 2.0 invalida")
        }
        // Example: {"jsonrpc":"2.0","method":"ping"} returns null and nothing is printed, while
        // the same message with "id":1 gets a ping result.
        if (id == null) return null   // no lleva identificador: no contesta
        // A params value of JSON null, an array or a string is rejected with -32602. An absent
        // params is allowed and treated as an empty object.
        if (mensaje.has("params") && mensaje.opt("params") !is JSONObject) {
            return error(id, -32602, "params debe ser un objeto")
        }
        // Any method not listed and not starting with notifications/ gets -32601 with its own name
        // in the message.
        return when (metodo) {
            "initialize" -> respuesta(id, iniciar(mensaje.optJSONObject("params")))
            "ping" -> respuesta(id, JSONObject())
            "tools/list" -> respuesta(id, JSONObject().put("tools", herramientas()))
            "tools/call" -> respuesta(id, llamar(mensaje.optJSONObject("params") ?: JSONObject()))
            else ->
                if (metodo.startsWith("notifications/")) null
                else error(id, -32601, "Metodo desconocido: " + metodo)
        }
    }

    /**
     * Builds the initialize result: the negotiated protocol version, a tools-only capability set,
     * usage instructions for the agent, and server identity.
     */
    private fun iniciar(params: JSONObject?): JSONObject {
        // Un protocolo que este programa no conoce se contesta con el mas
        // viejo.
        val pedida = params?.optString("protocolVersion").orEmpty()
        // Missing params give an empty requested version, which is not in the known set and so
        // falls back to PROTOCOLO.
        return JSONObject()
            .put("protocolVersion", if (pedida in PROTOCOLOS_CONOCIDOS) pedida else PROTOCOLO)
            .put("capabilities", JSONObject().put("tools", JSONObject()))
            .put(
                "instructions",
                "Empieza con ping y diagnostico. Consulta catalogo por area y ayuda antes de ejecutar una orden. Las ordenes modifica cambian los datos del usuario; usa respaldo antes de una carga en lote. Si una respuesta indica resultado_incierto, NO repitas la orden: comprueba primero el estado guardado. Una pantalla montada aparte no es la ventana del usuario. Los calculos usan el motor local de BelleNo.",
            )
            .put("serverInfo", JSONObject().put("name", "belleno").put("version", "0.44.0"))
    }

    /**
     * A null id is written as an explicit JSON null, so the id key is always present, as JSON-RPC
     * replies require.
     */
    private fun respuesta(id: Any?, resultado: JSONObject): JSONObject =
        JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL).put("result", resultado)

    /**
     * Same envelope as respuesta, with an error object holding the numeric code and the message
     * instead of a result.
     */
    private fun error(id: Any?, codigo: Int, mensaje: String): JSONObject =
        JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", id ?: JSONObject.NULL)
            .put("error", JSONObject().put("code", codigo).put("message", mensaje))

    // --- herramientas -------------------------------------------------------

    /**
     * Las herramientas que se ofrecen al agente, cada una con su esquema de
     * argumentos y sus indicaciones de lectura o escritura.
     */
    private fun herramientas(): JSONArray {
        // These local helpers build JSON Schema property fragments. llamar later reads their type
        // field to check each argument.
        fun texto(descripcion: String) =
            JSONObject().put("type", "string").put("description", descripcion)
        fun objeto(descripcion: String) =
            JSONObject().put("type", "object").put("description", descripcion)
        fun logico(descripcion: String) =
            JSONObject().put("type", "boolean").put("description", descripcion)
        // Array items are always declared as strings, and llamar's array check enforces exactly
        // that.
        fun lista(descripcion: String) =
            JSONObject().put("type", "array").put("items", JSONObject().put("type", "string"))
                .put("description", descripcion)

        // The hints depend only on the tool's name. pantalla and abrir_modulo are in neither set,
        // so both hints are false for them. required defaults to an empty list, which means no
        // argument is mandatory.
        fun herramienta(nombre: String, descripcion: String, propiedades: JSONObject = JSONObject(), obligatorios: List<String> = emptyList()) =
            JSONObject()
                .put("name", nombre)
                .put("description", descripcion)
                .put(
                    "annotations",
                    JSONObject()
                        .put("readOnlyHint", nombre in setOf("ping", "diagnostico", "catalogo", "ayuda", "inventarios", "resumen_censo", "modulos"))
                        .put("destructiveHint", nombre in setOf("ejecutar", "importar_lote", "informe", "excel", "respaldo"))
                        .put("openWorldHint", false),
                )
                .put(
                    "inputSchema",
                    JSONObject()
                        .put("type", "object")
                        .put("properties", propiedades)
                        .put("required", JSONArray(obligatorios)),
                )

        // Fourteen tools are built afresh on each call. llamar looks up the same list to validate
        // arguments, so a schema here is also the validation rule. A tool added here but not to
        // llamar's when falls through to "Herramienta desconocida".
        return JSONArray(
            listOf(
                herramienta(
                    "ping",
                    "Dice si BelleNo esta abierto, su version y por donde van a ir las ordenes: por el programa abierto o sin ventana. Llamar primero.",
                ),
                herramienta(
                    "diagnostico",
                    "Diagnostico local del conector: version, canal de conexion, numero de ordenes por area y disponibilidad de los ejecutables Python y R. No inicia interpretes, no modifica inventarios y no devuelve credenciales. Que un ejecutable exista no garantiza que su version o sus paquetes sean compatibles.",
                ),
                herramienta(
                    "catalogo",
                    "TODO lo que el programa sabe hacer, con sus argumentos. Es el catalogo real: si el programa gana una orden, aparece aqui sola. Usar SIEMPRE antes de inventar el nombre de una orden.",
                    JSONObject().put("area", texto("Solo un area: censo, parcela, conteo, calculo, informe, cuadrada, circular, especie, archivo, programa... Vacio = todas.")),
                ),
                herramienta(
                    "ayuda",
                    "Explica UNA orden: para que sirve, que argumentos espera, cuales son obligatorios, que devuelve y un ejemplo.",
                    JSONObject().put("orden", texto("Nombre exacto, por ejemplo censo.resumen")),
                    listOf("orden"),
                ),
                herramienta(
                    "ejecutar",
                    """Ejecuta CUALQUIER orden del catalogo con sus argumentos. Es el acceso completo al programa: calcular inventarios, leer tablas, importar archivos de campo, generar informes en PDF y Excel, editar parcelas y arboles.

OJO: las ordenes marcadas como "modifica" CAMBIAN los datos guardados del usuario, igual que si se hicieran con el raton. Antes de una carga en lote, conviene un respaldo con archivo.respaldo.""",
                    JSONObject()
                        .put("orden", texto("Nombre de la orden. Ver catalogo."))
                        .put("args", objeto("Argumentos por nombre, como los pide la ayuda.")),
                    listOf("orden"),
                ),
                herramienta(
                    "inventarios",
                    "Lo guardado en los cinco modulos -premuestreo, parcelas cuadradas, parcelas circulares, censo y ahusamiento- de una sola vez, para saber con que se esta trabajando sin adivinar nombres.",
                ),
                herramienta(
                    "resumen_censo",
                    "El resumen de un inventario por censo: arboles, especies, superficie, area basal, volumen total y neto, y la ecuacion aplicada.",
                    JSONObject().put("inventario", texto("Nombre. Si se omite, el que este abierto.")),
                ),
                herramienta(
                    "informe",
                    "Genera el informe en PDF de un inventario y devuelve la ruta del archivo.",
                    JSONObject()
                        .put("modulo", texto("censo, premuestreo, cuadrada o circular."))
                        .put("inventario", texto("Nombre del inventario."))
                        .put("destino", texto("Ruta del .pdf. Si se omite, junto a los datos.")),
                    listOf("modulo"),
                ),
                herramienta(
                    "excel",
                    "Genera el libro de Excel con todas las tablas de un inventario y devuelve la ruta.",
                    JSONObject()
                        .put("modulo", texto("censo, premuestreo, cuadrada o circular."))
                        .put("inventario", texto("Nombre del inventario."))
                        .put("destino", texto("Ruta del .xlsx.")),
                    listOf("modulo"),
                ),
                herramienta(
                    "pantalla",
                    "VE la pantalla del programa: devuelve una imagen de verdad, no una ruta. Con BelleNo abierto retrata la ventana del tecnico tal y como esta, con su inventario abierto. Con el programa cerrado monta el modulo aparte y lo pinta: sirve para revisar como es una pantalla, NO para ver el trabajo del tecnico. La respuesta dice siempre de cual de las dos se trata. Usarla para comprobar lo que no es un dato: si un aviso salio, si una tabla cabe, en que modulo esta el tecnico.",
                    JSONObject()
                        .put(
                            "modulo",
                            texto("inicio, parcelas, cuadradas, circulares, censo, ahusamiento, auditoria, explorador, especies, herramientas o consola. Vacio = lo que este a la vista."),
                        )
                        .put("solo_area_de_trabajo", logico("Sin la barra lateral ni la cabecera, para mirar una tabla de cerca.")),
                ),
                herramienta(
                    "modulos",
                    "Que modulos tiene el programa, para que sirve cada uno y cual esta abierto ahora.",
                ),
                herramienta(
                    "abrir_modulo",
                    "Cambia de modulo en la ventana del tecnico; lo ve moverse en su pantalla. Solo funciona con el programa abierto.",
                    JSONObject().put("modulo", texto("Identificador. Ver la herramienta modulos.")),
                    listOf("modulo"),
                ),
                herramienta(
                    "importar_lote",
                    "Importa TODOS los archivos de campo de una carpeta de una vez y dice que paso con cada uno: cuantos arboles entraron, cual fallo y por que. CAMBIA LOS DATOS GUARDADOS del usuario, de muchos archivos a la vez. Hace un respaldo antes salvo que se le diga que no. Con \"probar_sin_escribir\" dice que archivos entrarian sin tocar nada: conviene empezar por ahi. El caso normal es una carpeta con un Excel por unidad de corta: con \"una_unidad_por_archivo\" crea cada unidad con el nombre del archivo.",
                    JSONObject()
                        .put("carpeta", texto("Carpeta con los archivos de campo."))
                        .put("archivos", lista("Rutas concretas, si no estan en la misma carpeta."))
                        .put("orden", texto("Orden de importacion: censo.importar (de serie) o ahusamiento.importar."))
                        .put("inventario", texto("Inventario o estudio de destino."))
                        .put("unidad", texto("Unidad de destino, cuando van todos a la misma."))
                        .put("una_unidad_por_archivo", logico("Crea una unidad por archivo, con el nombre del archivo. Solo censo."))
                        .put("probar_sin_escribir", logico("Solo dice que entraria. No toca nada."))
                        .put("respaldo", logico("Copia de seguridad antes de empezar. Encendido de serie.")),
                ),
                herramienta(
                    "respaldo",
                    "Copia de seguridad de los CINCO almacenes -premuestreo, cuadradas, circulares, censo y ahusamiento- antes de tocar nada. Es lo primero que hay que hacer antes de una carga en lote o de un borrado.",
                    JSONObject().put("carpeta", texto("Donde dejar la copia. Si se omite, junto a los datos.")),
                ),
            ),
        )
    }

    /** Envuelve un cuerpo como resultado de herramienta, en texto y estructurado. */
    private fun contenido(cuerpo: JSONObject, hayError: Boolean = cuerpo.has("ok") && !cuerpo.optBoolean("ok", false)): JSONObject =
        JSONObject()
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", cuerpo.toString(2))))
            .put("isError", hayError)
            .put("structuredContent", cuerpo)

    /**
     * La respuesta de `pantalla`: el cuerpo en el texto, y el PNG mismo en un
     * bloque de imagen, o un aviso si no se puede mandar.
     */
    private fun contenidoConImagen(cuerpo: JSONObject, archivo: File): JSONObject {
        // The JSON body always comes first as text. Exactly one more block follows: the image, or
        // a notice explaining why it is absent.
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", cuerpo.toString(2)))
        // A missing capture adds a notice instead of failing, so isError stays false and the agent
        // still gets the body.
        if (!archivo.isFile) {
            content.put(aviso("La captura no llego a escribirse en " + archivo.absolutePath))
        } else if (archivo.length() > IMAGEN_MAXIMA_BYTES) {
            // Example: a 5,000,000-byte file is reported as 4882 KB, using integer division. The
            // file stays on disk, and its path is given.
            content.put(aviso("La imagen pesa " + archivo.length() / 1024 + " KB y no cabe en un mensaje. Esta en " + archivo.absolutePath + ". Prueba con solo_area_de_trabajo para retratar menos."))
        } else {
            // The whole file is read into memory and Base64-encoded, which grows it by about a
            // third. The size check above keeps that bounded.
            val base64 = Base64.getEncoder().encodeToString(archivo.readBytes())
            content.put(JSONObject().put("type", "image").put("data", base64).put("mimeType", "image/png"))
        }
        // Unlike contenido, no structuredContent is attached. The body is present only as text.
        return JSONObject().put("content", content).put("isError", false)
    }

    private fun aviso(texto: String): JSONObject = JSONObject().put("type", "text").put("text", texto)

    /** Tamaño máximo, cuatro megabytes, de la captura que se manda en el mensaje. */
    private const val IMAGEN_MAXIMA_BYTES = 4 * 1024 * 1024

    /**
     * Validates the arguments against the advertised schema, then translates each tool into one or
     * more orders for ejecutar. Failures are returned as tool results with isError set, never as
     * JSON-RPC errors.
     */
    private fun llamar(params: JSONObject): JSONObject {
        val nombre = params.optString("name")
        // A non-object arguments value is reported through fallo. Its ok false makes contenido's
        // default mark isError.
        if (params.has("arguments") && params.opt("arguments") !is JSONObject) {
            return contenido(fallo("arguments debe ser un objeto"))
        }
        val a = params.optJSONObject("arguments") ?: JSONObject()
        // The tool is found by name in the advertised list. An unknown name skips validation
        // entirely and reaches the else branch of the when.
        val definicion = (0 until herramientas().length())
            .map { herramientas().getJSONObject(it) }
            .firstOrNull { it.optString("name") == nombre }
        if (definicion != null) {
            val esquema = definicion.getJSONObject("inputSchema")
            val obligatorios = esquema.getJSONArray("required")
            for (i in 0 until obligatorios.length()) {
                val nombre = obligatorios.getString(i)
                // A JSON null counts as missing. Example: ayuda called with {"orden": null} fails
                // with "Falta el argumento orden".
                if (!a.has(nombre) || a.isNull(nombre)) return contenido(fallo("Falta el argumento " + nombre))
            }
            val propiedades = esquema.getJSONObject("properties")
            // Only keys declared in the tool's properties are type-checked. Undeclared keys pass
            // through and are ignored by the branches below. Example: {"orden": 5} for ayuda fails
            // with "orden: se esperaba string".
            for (nombre in a.keySet()) {
                val tipo = propiedades.optJSONObject(nombre)?.optString("type") ?: continue
                val valor = a.opt(nombre)
                val correcto = when (tipo) {
                    "string" -> valor is String
                    "boolean" -> valor is Boolean
                    "object" -> valor is JSONObject
                    "array" -> valor is JSONArray && (0 until valor.length()).all { valor.opt(it) is String }
                    else -> true
                }
                // Every element of an array must be a string, so ["a", 1] for archivos is
                // rejected.
                if (!correcto) return contenido(fallo(nombre + ": se esperaba " + tipo))
            }
        }
        // Each branch maps the tool's arguments onto the argument names its order expects.
        return when (nombre) {
            "ping" -> {
                // The version order doubles as a probe. Its via tag shows whether the order went
                // through the open program, failed at the bridge, or ran without a window.
                val ping = ejecutar("programa.version", JSONObject())
                val via = ping.optString("via")
                // programa_abierto is true only for the via "programa abierto". acta_huerfana is
                // true when the bridge file exists but the order did not arrive through it: after
                // a bridge failure, or when the file belongs to this same process.
                val cuerpo =
                    JSONObject()
                        .put("programa_abierto", via.startsWith("programa"))
                        .put("por_donde_van_las_ordenes", via)
                        .put("acta", Servidor.ACTA.absolutePath)
                        .put("acta_existe", Servidor.ACTA.isFile)
                        .put("acta_huerfana", Servidor.ACTA.isFile && !via.startsWith("programa"))
                        .put("version_del_conector", "0.44.0")
                        .put("respuesta", ping)
                // isError follows the probe's own ok, because the wrapping body has no ok key for
                // contenido to read.
                contenido(cuerpo, !ping.optBoolean("ok", false))
            }
            "catalogo" -> {
                val args = JSONObject()
                // A blank area is left out, so the listing order receives no area and the tool
                // description says that means all areas.
                llamarPedido(a, "area")?.let { args.put("area", it) }
                contenido(ejecutar("programa.ordenes", args))
            }
            "ayuda" -> {
                // The schema check rejects a missing orden, but an empty or blank string passes it
                // and is caught here.
                val orden = llamarPedido(a, "orden") ?: return contenido(fallo("falta el argumento orden"), true)
                contenido(ejecutar("programa.ayuda", JSONObject().put("orden", orden)))
            }
            "ejecutar" -> {
                val orden = llamarPedido(a, "orden") ?: return contenido(fallo("falta el argumento orden"), true)
                // The schema already requires args to be an object when present. Its absence
                // becomes an empty argument set.
                val args = a.optJSONObject("args") ?: JSONObject()
                val r = ejecutar(orden, args)
                // isError reflects the order's ok. A result without ok, or with ok false, is
                // flagged.
                contenido(r, !r.optBoolean("ok", false))
            }
            "diagnostico" -> {
                val ping = ejecutar("programa.version", JSONObject())
                // Failures while locating an interpreter become null, and no interpreter is
                // started. ejecucion_verificada is therefore always false.
                val interpretes = Interprete.TODOS.map { interprete ->
                    val ejecutable = runCatching { interprete.ejecutable() }.getOrNull()
                    JSONObject()
                        .put("nombre", interprete.titulo)
                        .put("ejecutable_encontrado", ejecutable != null)
                        .put("ruta", ejecutable?.absolutePath ?: JSONObject.NULL)
                        .put("ejecucion_verificada", false)
                }
                // ok comes from the connection probe alone. ordenes_por_area counts the catalogue
                // entries of each area through Catalogo.
                contenido(
                    JSONObject()
                        .put("ok", ping.optBoolean("ok", false))
                        .put("version_del_conector", "0.44.0")
                        .put("conexion", ping)
                        .put(
                            "ordenes_por_area",
                            JSONObject().also { areas -> Catalogo.areas().forEach { areas.put(it, Catalogo.deArea(it).size) } },
                        )
                        .put("interpretes", JSONArray(interpretes))
                        .put("reintento_automatico_tras_fallo_del_puente", false),
                )
            }
            "inventarios" -> {
                val cuerpo = JSONObject()
                // Every list order runs, even after one fails, so the agent sees every module's
                // result.
                LISTAR_POR_MODULO.forEach { (etiqueta, orden) -> cuerpo.put(etiqueta, ejecutar(orden, JSONObject())) }
                // One failed module is enough to flag the whole reply as an error.
                contenido(cuerpo, cuerpo.keySet().any { !cuerpo.getJSONObject(it).optBoolean("ok", false) })
            }
            "resumen_censo" -> {
                val args = JSONObject()
                llamarPedido(a, "inventario")?.let { args.put("inventario", it) }
                // No inventario is sent when the argument is blank. Per the tool description, the
                // order then uses the inventory that is open.
                contenido(ejecutar("censo.resumen", args))
            }
            "modulos" -> contenido(ejecutar("programa.modulos", JSONObject()))
            "abrir_modulo" -> {
                // A blank module name is refused here, before any order is sent.
                val modulo = llamarPedido(a, "modulo") ?: return contenido(fallo("falta el argumento modulo"), true)
                val r = ejecutar("programa.abrir_modulo", JSONObject().put("modulo", modulo))
                contenido(r, !r.optBoolean("ok", false))
            }
            "pantalla" -> {
                val args = JSONObject()
                llamarPedido(a, "modulo")?.let { args.put("modulo", it) }
                // The flag is forwarded only when the caller sent it, leaving the order's own
                // default otherwise. The schema check has already ensured it is a boolean.
                if (a.has("solo_area_de_trabajo")) args.put("solo_area_de_trabajo", a.optBoolean("solo_area_de_trabajo"))
                val r = ejecutar("programa.pantalla", args)
                // A failed capture is returned as a plain result with no image block.
                if (!r.optBoolean("ok", false)) return contenido(r, true)
                // Sin ruta de archivo no hay imagen que mandar.
                val ruta = r.optJSONObject("valor")?.optString("archivo").orEmpty()
                // The capture path is read from valor.archivo in the order's result. Without it
                // the result is flagged as an error.
                if (ruta.isBlank()) return contenido(r, true)
                // From here on isError is false even if the file is missing or too large, because
                // contenidoConImagen reports those cases as notices.
                contenidoConImagen(r, File(ruta))
            }
            "importar_lote" -> {
                // Builds archivo.importar_lote's argument shape. Top-level keys control the batch,
                // and the per-file order arguments are nested under args.
                val args = JSONObject()
                llamarPedido(a, "carpeta")?.let { args.put("carpeta", it) }
                a.optJSONArray("archivos")?.let { args.put("archivos", it) }
                llamarPedido(a, "orden")?.let { args.put("orden", it) }
                val perOrden = JSONObject()
                llamarPedido(a, "inventario")?.let { perOrden.put("inventario", it) }
                llamarPedido(a, "unidad")?.let { perOrden.put("unidad", it) }
                // inventario and unidad go to each per-file order, nested under args only when at
                // least one was given.
                if (perOrden.length() > 0) args.put("args", perOrden)
                // Flags are copied only when present, so the order's own defaults apply to any
                // that are omitted.
                for (nombre in listOf("una_unidad_por_archivo", "probar_sin_escribir", "respaldo")) {
                    if (a.has(nombre)) args.put(nombre, a.optBoolean(nombre))
                }
                val r = ejecutar("archivo.importar_lote", args)
                contenido(r, !r.optBoolean("ok", false))
            }
            "respaldo" -> {
                val args = JSONObject()
                llamarPedido(a, "carpeta")?.let { args.put("carpeta", it) }
                contenido(ejecutar("archivo.respaldo", args))
            }
            "informe", "excel" -> {
                // informe and excel share one branch and differ only in the map used. Example:
                // modulo "Cuadradas" becomes "cuadradas" and, for informe, the order cuadrada.pdf.
                val porModulo = if (nombre == "informe") PDF_POR_MODULO else EXCEL_POR_MODULO
                val modulo = llamarPedido(a, "modulo")?.lowercase()
                val orden = porModulo[modulo] ?: return contenido(
                    fallo("No conozco el modulo \"" + modulo + "\". Los que hay: " + porModulo.keys.sorted().joinToString(", ")),
                    true,
                )
                val args = JSONObject()
                llamarPedido(a, "inventario")?.let { args.put("inventario", it) }
                llamarPedido(a, "destino")?.let { args.put("destino", it) }
                // isError follows the generator's ok field, through contenido's default.
                contenido(ejecutar(orden, args))
            }
            else -> contenido(fallo("Herramienta desconocida: " + nombre), true)
        }
    }

    /**
     * Builds a failure body. Its ok false makes contenido set isError when no explicit flag is
     * passed.
     */
    private fun fallo(mensaje: String): JSONObject = JSONObject().put("ok", false).put("error", mensaje)

    /**
     * Manda una orden por la ventana abierta si la hay y, si no, la ejecuta
     * aquí mismo sin ventana.
     */
    internal fun ejecutar(orden: String, args: JSONObject): JSONObject {
        // Any non-null bridge result ends here, so a bridge failure never falls back to local
        // execution. porElPuente's failure records carry reintento_automatico and are tagged
        // "puente sin respuesta confirmada", even when no connection was made.
        porElPuente(orden, args)?.let { r -> return r.put("via", if (r.has("reintento_automatico")) "puente sin respuesta confirmada" else "programa abierto") }
        // Reached only when porElPuente returns null. The arguments are converted through
        // LectorJson, and the response is serialized by DialectoJson.
        val respuesta = Ejecutor.ejecutar(orden, LectorJson.deObjeto(args).v)
        // The serialized response is parsed back into a JSONObject so both paths return the same
        // type with a via tag.
        return JSONObject(DialectoJson.respuesta(respuesta)).put("via", "sin ventana")
    }

    private fun porElPuente(orden: String, args: JSONObject): JSONObject? {
        // With no bridge file, null is returned and the caller runs the order locally.
        if (!Servidor.ACTA.exists()) return null
        // A file that exists but cannot be read or parsed yields a failure, not a local run. This
        // keeps an order from being applied outside an open program the agent believes it is
        // driving.
        val acta = runCatching { JSONObject(Servidor.ACTA.readText(Charsets.UTF_8)) }.getOrNull()
            ?: return JSONObject()
                .put("ok", false)
                .put("error", "No se pudo leer el puente. Reabre la conexion en BelleNo; no se ejecuto la orden localmente.")
                .put("reintento_automatico", false)
        val puerto = acta.optInt("puerto", 0)
        val token = acta.optString("token")
        // The port must fall in the TCP range and the token must be non-blank. Example: a file
        // with port 0, the default when the port is missing, is refused.
        if (puerto !in 1..65535 || token.isBlank()) {
            return JSONObject()
                .put("ok", false)
                .put("error", "El acta del puente no es valida. Reabre la conexion en BelleNo.")
                .put("reintento_automatico", false)
        }
        // El acta es de este mismo proceso: no se llama a si mismo por el
        // puente.
        if (acta.optLong("pid") == ProcessHandle.current().pid()) return null
        // Flips to true only after the handshake is accepted. The catch block uses it to choose
        // between "could not connect" and "result uncertain".
        var enviada = false
        return try {
            // use closes the socket on every path. Connecting waits up to 4 seconds, and each
            // later read waits up to 900,000 ms, which is 15 minutes.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 4_000)
                // Espera larga, pero nunca indefinida.
                socket.soTimeout = 900_000
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                val writer = PrintWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8), true)
                // The first line sent is the token followed by " json". No order is sent until the
                // reply to it has been checked.
                writer.println("$token json")
                // A closed stream or a reply without ok true aborts before the order is sent, so
                // enviada stays false.
                val saludo = JSONObject(reader.readLine() ?: throw IOException("El puente cerro la conexion"))
                if (!saludo.optBoolean("ok")) throw IOException("El puente rechazo la conexion")
                enviada = true
                // La orden se envia una sola vez; si se pierde la respuesta no
                // se reintenta.
                writer.println(JSONObject().put("orden", orden).put("args", args).toString())
                // checkError flushes the writer and reports any write failure. After the order has
                // been sent, such a failure counts as an uncertain result.
                if (writer.checkError()) throw IOException("No se pudo confirmar el envio")
                // The reply is a single JSON line. A malformed line throws, and because enviada is
                // already true it is reported as uncertain.
                val linea = reader.readLine() ?: throw IOException("El puente no devolvio respuesta")
                JSONObject(linea)
            }
        } catch (e: Exception) {
            // Every failure ends up here, including a JSON parse error and a timeout.
            // resultado_incierto tells the agent whether the order may already have run in the
            // program.
            JSONObject()
                .put("ok", false)
                .put(
                    "error",
                    if (enviada) "Se perdio la respuesta del programa. El resultado es incierto; comprueba los datos antes de repetir. No se repitio la orden localmente."
                    else "No se pudo conectar con el programa. Reabre su conexion y vuelve a comprobarla; no se ejecuto la orden localmente.",
                )
                .put("resultado_incierto", enviada)
                .put("reintento_automatico", false)
        }
    }

    /**
     * Returns null for an absent, empty or blank value, which callers treat as "not given".
     */
    private fun llamarPedido(a: JSONObject, clave: String): String? =
        a.optString(clave).takeIf { it.isNotBlank() }
}
