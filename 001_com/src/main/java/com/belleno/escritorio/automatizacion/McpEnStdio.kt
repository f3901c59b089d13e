/*
 * Serves a line-based JSON-RPC 2.0 tool protocol over stdin and stdout. servir reads one request
 * per line, atender validates and routes it, and llamar turns each tool call into one or more
 * catalog commands. Every command goes through ejecutar, which first tries a running program over
 * a loopback socket described by the Servidor.ACTA file and otherwise runs the command in this
 * process through Ejecutor. Tool failures come back as normal results flagged isError, not as
 * JSON-RPC errors. herramientas is both the tool list sent to the agent and the schema llamar
 * checks arguments against, so editing one entry changes both.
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
import kotlin.io.readBytes
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servidor MCP en stdio: habla JSON-RPC 2.0 con un agente, una petición por
 * línea.
 *
 * Es una capa fina. Las herramientas son atajos de las órdenes del [Catalogo],
 * que se ejecutan por el puente del programa abierto o, si no lo hay, aquí
 * mismo sin ventana.
 */
object McpEnStdio {

    /** Versión del protocolo que se contesta cuando la pedida no se conoce. */
    private const val PROTOCOLO = "2024-11-05"

    /** Versiones que se devuelven tal cual si el agente las pide. */
    private val PROTOCOLOS_CONOCIDOS = setOf("2024-11-05", "2025-03-26", "2025-06-18")

    /**
     * Listados que este servidor no ofrece: se contestan con una lista vacía
     * en vez de con un método desconocido.
     */
    private val VACIAS = mapOf(
        "resources/list" to "resources",
        "resources/templates/list" to "resourceTemplates",
        "prompts/list" to "prompts",
    )

    // ─── orden de informe y de Excel por módulo ───

    private val PDF_POR_MODULO = mapOf(
        "censo" to "censo.pdf",
        "premuestreo" to "informe.pdf",
        "cuadrada" to "cuadrada.pdf", "cuadradas" to "cuadrada.pdf",
        "circular" to "circular.pdf", "circulares" to "circular.pdf",
    )

    /**
     * Unlike PDF_POR_MODULO, this map has ahusamiento, so the excel tool accepts that module but
     * informe answers with its unknown-module message.
     */
    private val EXCEL_POR_MODULO = mapOf(
        "ahusamiento" to "ahusamiento.excel",
        "censo" to "censo.excel",
        "premuestreo" to "informe.excel",
        "cuadrada" to "cuadrada.excel", "cuadradas" to "cuadrada.excel",
        "circular" to "circular.excel", "circulares" to "circular.excel",
    )

    /** Qué inventarios hay guardados en cada módulo. */
    private val LISTAR_POR_MODULO = listOf(
        "premuestreo" to "inventario.listar",
        "censo" to "censo.listar",
        "cuadradas" to "cuadrada.listar",
        "circulares" to "circular.listar",
        "ahusamiento" to "ahusamiento.listar",
    )

    /** Tope de una captura para mandarla dentro de un mensaje. */
    private const val IMAGEN_MAXIMA_BYTES = 4 * 1024 * 1024

    /**
     * servir calls this first, so any preparation LineaDeOrdenes needs is done before the account
     * check and before the first line is read.
     */
    fun prepararse() {
        LineaDeOrdenes.preparar()
    }

    /**
     * Returns a process exit code: 3 when Funciones gives a refusal message for AUTOMATIZACION,
     * and 0 once stdin reaches end of input. The message goes to stderr because stdout carries
     * only protocol lines.
     */
    fun servir(): Int {
        prepararse()
        Cuenta.comprobarUnaVez()
        // A non-null message means the feature is not available; the server stops before reading
        // any request.
        Funciones.mensajeSiNoSePuede(Funcion.AUTOMATIZACION)?.let {
            System.err.println(it)
            return 3
        }

        // Todo por el stdout es el protocolo; el aviso, por el error.
        val entrada = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        // Autoflush is on, so each println reaches the agent at once; without it, replies could
        // sit in the buffer while the agent waits.
        val salida = PrintWriter(OutputStreamWriter(System.out, Charsets.UTF_8), true)

        // Requests are handled strictly one at a time. A slow command, such as a bridge call that
        // can block for up to fifteen minutes, holds up every later line.
        while (true) {
            val linea = entrada.readLine() ?: return 0   // stdin se cerró: el agente se fue
            if (linea.isBlank()) continue

            // Un fallo al atender una línea se contesta como error interno, sin tumbar el servidor.
            val respuesta = try { atender(linea) } catch (fallo: Throwable) {
                // The id is null because the line's id is not known once atender has thrown. If
                // the exception has no message, the class simple name is used instead.
                error(null, -32603, "Error interno: ${fallo.message ?: fallo.javaClass.simpleName}")
            }
            // atender returns null only for messages that must get no reply, so nothing is written
            // for them.
            if (respuesta != null) salida.println(respuesta.toString())
        }
    }

    /**
     * Un turno del protocolo. `null` para las notificaciones: JSON-RPC no
     * permite al servidor responderlas.
     */
    internal fun atender(linea: String): JSONObject? {
        // Text that does not parse as a JSON object, including a JSON array, gets a parse error
        // (-32700) with a null id.
        val m = runCatching { JSONObject(linea) }.getOrNull()
            ?: return error(null, -32700, "No es JSON")

        val metodo = m.optString("method")
        // The id may be a number or a string and is passed back unchanged. An explicit "id": null
        // is treated as absent, so that message counts as a notification.
        val id: Any? = if (m.has("id") && !m.isNull("id")) m.get("id") else null

        // Una petición sin jsonrpc 2.0, sin method o con método vacío no es uno.
        if (m.optString("jsonrpc") != "2.0" || m.opt("method") !is String || metodo.isBlank()) {
            // Validation happens before the notification check. A malformed message without an id
            // therefore still gets an invalid-request reply (-32600), with a null id.
            return error(id, -32600, "Petición JSON-RPC 2.0 inválida")
        }
        // Any well-formed message without an id is dropped here, before dispatch. An initialize or
        // tools/call sent without an id is never executed.
        if (id == null) return null

        // params may be missing, but when present it must be an object. An array gets -32602.
        if (m.has("params") && m.opt("params") !is JSONObject) {
            return error(id, -32602, "params debe ser un objeto")
        }

        // Branches are tested in order. A notifications/ method that carries an id still gets no
        // reply, and methods listed in VACIAS get an empty array under their mapped key, for
        // example {"prompts": []}.
        return when {
            metodo == "initialize" -> respuesta(id, iniciar(m.optJSONObject("params")))
            metodo.startsWith("notifications/") -> null
            metodo == "ping" -> respuesta(id, JSONObject())
            metodo == "tools/list" -> respuesta(id, JSONObject().put("tools", herramientas()))
            metodo == "tools/call" -> respuesta(id, llamar(m.optJSONObject("params") ?: JSONObject()))
            metodo in VACIAS -> respuesta(id, JSONObject().put(VACIAS.getValue(metodo), JSONArray()))
            else -> error(id, -32601, "Método desconocido: $metodo")
        }
    }

    /**
     * Echoes the requested protocol version when it is one of PROTOCOLOS_CONOCIDOS. A missing,
     * blank or unknown version gets PROTOCOLO. Only the tools capability is announced.
     */
    private fun iniciar(params: JSONObject?): JSONObject {
        val pedida = params?.optString("protocolVersion").orEmpty()
        return JSONObject()
            .put("protocolVersion", if (pedida in PROTOCOLOS_CONOCIDOS) pedida else PROTOCOLO)
            .put("capabilities", JSONObject().put("tools", JSONObject()))
            .put(
                "instructions",
                "Empieza con ping y diagnóstico. Consulta catálogo por área y ayuda antes de " +
                    "ejecutar una orden. Las órdenes modifica cambian los datos del usuario; usa " +
                    "respaldo antes de una carga en lote. Si una respuesta indica resultado_incierto, " +
                    "NO repitas la orden: comprueba primero el estado guardado. Una pantalla montada " +
                    "aparte no es la ventana del usuario. Los cálculos usan el motor local de BelleNo.",
            )
            .put("serverInfo", JSONObject().put("name", "belleno").put("version", "0.59.2"))
    }

    /**
     * JSONObject.put with a null value removes the key in org.json. JSONObject.NULL keeps an
     * explicit "id": null in the reply.
     */
    private fun respuesta(id: Any?, resultado: JSONObject): JSONObject =
        JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL).put("result", resultado)

    /**
     * Same id rule as respuesta. The code is a standard JSON-RPC error code and the message is
     * free text.
     */
    private fun error(id: Any?, codigo: Int, mensaje: String): JSONObject =
        JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
            .put("error", JSONObject().put("code", codigo).put("message", mensaje))

    /**
     * These four helpers build JSON Schema fragments. The "type" value they set is exactly what
     * llamar compares against when it checks argument types.
     */
    private fun texto(descripcion: String) =
        JSONObject().put("type", "string").put("description", descripcion)

    private fun objeto(descripcion: String) =
        JSONObject().put("type", "object").put("description", descripcion)

    private fun logico(descripcion: String) =
        JSONObject().put("type", "boolean").put("description", descripcion)

    /**
     * Items are declared as strings, and llamar rejects an array that holds any non-string
     * element.
     */
    private fun lista(descripcion: String) =
        JSONObject().put("type", "array")
            .put("items", JSONObject().put("type", "string"))
            .put("description", descripcion)

    /**
     * The hints come from fixed name sets. A tool in neither set, such as pantalla or
     * importar_lote, is sent with readOnlyHint and destructiveHint both false. With no
     * obligatorios, required is an empty array.
     */
    private fun herramienta(
        nombre: String,
        descripcion: String,
        propiedades: JSONObject = JSONObject(),
        obligatorios: List<String> = emptyList(),
    ) = JSONObject()
        .put("name", nombre)
        .put("description", descripcion)
        .put("annotations", JSONObject()
            .put("readOnlyHint", nombre in setOf(
                "ping", "diagnostico", "catalogo", "ayuda", "inventarios",
                "resumen_censo", "modulos"))
            .put("destructiveHint", nombre in setOf(
                "ejecutar", "importar_lote", "informe", "excel", "respaldo", "automatizar_capas"))
            .put("openWorldHint", false))
        .put(
            "inputSchema",
            JSONObject()
                .put("type", "object")
                .put("properties", propiedades)
                .put("required", JSONArray(obligatorios)),
        )

    /**
     * Rebuilt on every call, both for tools/list and for each tools/call lookup. The entries are
     * listed to the agent in this order.
     */
    private fun herramientas(): JSONArray = JSONArray(listOf(

        herramienta(
            "ping",
            "Dice si BelleNo está abierto, su versión y por donde van a ir las órdenes: por el " +
                "programa abierto o sin ventana. Llamar primero.",
        ),

        herramienta(
            "diagnostico",
            "Diagnóstico local del conector: versión, canal de conexión, número de órdenes por área " +
                "y disponibilidad de los ejecutables Python y R. No inicia intérpretes, no modifica " +
                "inventarios y no devuelve credenciales. Que un ejecutable exista no garantiza que su " +
                "versión o sus paquetes sean compatibles.",
        ),

        herramienta(
            "catalogo",
            "TODO lo que el programa sabe hacer, con sus argumentos. Es el catálogo real: si el " +
                "programa gana una orden, aparece aquí sola. Usar SIEMPRE antes de inventar el " +
                "nombre de una orden.",
            JSONObject().put("area", texto(
                "Solo un área: censo, parcela, conteo, cálculo, informe, cuadrada, circular, " +
                    "especie, archivo, programa, cartostudio, etc. Vacío = todas.")),
        ),

        herramienta(
            "ayuda",
            "Explica UNA orden: para qué sirve, qué argumentos espera, cuáles son obligatorios, " +
                "que devuelve y un ejemplo.",
            JSONObject().put("orden", texto("Nombre exacto, por ejemplo censo.resumen")),
            listOf("orden"),
        ),

        herramienta(
            "ejecutar",
            "Ejecuta CUALQUIER orden del catálogo con sus argumentos. Es el acceso completo al " +
                "programa: calcular inventarios, leer tablas, importar archivos de campo, generar " +
                "informes en PDF y Excel, editar parcelas y árboles.\n\n" +
                "OJO: las órdenes marcadas como \"modifica\" CAMBIAN los datos guardados del " +
                "usuario, igual que si se hicieran con el ratón. Antes de una carga en lote, " +
                "conviene un respaldo con archivo.respaldo.",
            JSONObject()
                .put("orden", texto("Nombre de la orden. Ver catálogo."))
                .put("args", objeto("Argumentos por nombre, como los pide la ayuda.")),
            listOf("orden"),
        ),

        herramienta(
            "inventarios",
            "Lo guardado en los cinco módulos -premuestreo, parcelas cuadradas, parcelas circulares, " +
                "censo y ahusamiento- de una sola vez, para saber con que se esta trabajando sin " +
                "adivinar nombres.",
        ),

        herramienta(
            "resumen_censo",
            "El resumen de un inventario por censo: árboles, especies, superficie, área basal, " +
                "volumen total y neto, y la ecuación aplicada.",
            JSONObject().put("inventario", texto("Nombre. Si se omite, el que esté abierto.")),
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
            "VE la pantalla del programa: devuelve una imagen de verdad, no una ruta. Con " +
                "BelleNo abierto retrata la ventana del técnico tal y como esta, con su " +
                "inventario abierto. Con el programa cerrado monta el módulo aparte y lo pinta: " +
                "sirve para revisar cómo es una pantalla, NO para ver el trabajo del técnico. La " +
                "respuesta dice siempre de cual de las dos se trata. " +
                "Usarla para comprobar lo que no es un dato: si un aviso salió, si una tabla cabe, " +
                "en qué módulo está el técnico.",
            JSONObject()
                .put("modulo", texto(
                    "inicio, parcelas, cuadradas, circulares, censo, ahusamiento, auditoría, " +
                        "explorador, especies, herramientas o consola. Vacío = lo que esté a la vista."))
                .put("solo_area_de_trabajo", logico(
                    "Sin la barra lateral ni la cabecera, para mirar una tabla de cerca.")),
        ),

        herramienta(
            "modulos",
            "Qué módulos tiene el programa, para qué sirve cada uno y cuál está abierto ahora.",
        ),

        herramienta(
            "abrir_modulo",
            "Cambia de módulo en la ventana del técnico; lo ve moverse en su pantalla. Solo " +
                "funciona con el programa abierto.",
            JSONObject().put("modulo", texto("Identificador. Ver la herramienta módulos.")),
            listOf("modulo"),
        ),

        herramienta(
            "importar_lote",
            "Importa TODOS los archivos de campo de una carpeta de una vez y dice que paso con " +
                "cada uno: cuántos árboles entraron, cuál falló y por qué. CAMBIA LOS DATOS " +
                "GUARDADOS del usuario, de muchos archivos a la vez. Hace un respaldo antes salvo " +
                "que se le diga que no. Con \"probar_sin_escribir\" dice que archivos entrarían " +
                "sin tocar nada: conviene empezar por ahí. El caso normal es una carpeta con un " +
                "Excel por unidad de corta: con \"una_unidad_por_archivo\" crea cada unidad con " +
                "el nombre del archivo.",
            JSONObject()
                .put("carpeta", texto("Carpeta con los archivos de campo."))
                .put("archivos", lista("Rutas concretas, si no están en la misma carpeta."))
                .put("orden", texto("Orden de importación: censo.importar (de serie) o ahusamiento.importar."))
                .put("inventario", texto("Inventario o estudio de destino."))
                .put("unidad", texto("Unidad de destino, cuando van todos a la misma."))
                .put("una_unidad_por_archivo", logico(
                    "Crea una unidad por archivo, con el nombre del archivo. Solo censo."))
                .put("probar_sin_escribir", logico("Solo dice que entraría. No toca nada."))
                .put("respaldo", logico("Copia de seguridad antes de empezar. Encendido de serie.")),
        ),

        herramienta(
            "ver_mapa",
            "VE un mapa de BelleNo CartoStudio: lo dibuja y devuelve la imagen de verdad, no una " +
                "ruta. Sirve para comprobar cómo quedó un mapa después de crearlo, colorearlo o " +
                "automatizar sus capas. Los mapas guardados salen en cartostudio.mapas.",
            JSONObject().put("mapa", texto(
                "Id o nombre del mapa. Vacío = el último en que se trabajo.")),
        ),

        herramienta(
            "automatizar_capas",
            "Arregla SOLAS las capas del proyecto abierto de CartoStudio con el criterio del " +
                "técnico, escrito en español: reconoce que es cada capa (límite, cobertura, zona, " +
                "regional, líneas, puntos), la ajusta a su límite, cierra astillas y encimas, " +
                "recorta lo regional y hace lo que pida el criterio (recortar, quitar una capa de " +
                "otra, unir, franjas, simplificar, datos del cajetín). Antes conviene " +
                "cartostudio.entender_criterio para ver que se entiende, y cartostudio.diagnosticar " +
                "para ver que se arreglaría. CAMBIA DATOS: lo arreglado sale en capas NUEVAS (las " +
                "originales no se tocan) y los mapas guardados del proyecto se ponen al día.",
            JSONObject()
                .put("criterio", texto(
                    "Criterio en español. Vacío = preparar todo con lo que decide el programa."))
                .put("guardar_criterio", logico("Guardarlo como regla del proyecto."))
                .put("automatico", logico("Con guardar_criterio: aplicarlo solo a las capas que lleguen.")),
        ),

        herramienta(
            "respaldo",
            "Copia de seguridad de los CINCO almacenes -premuestreo, cuadradas, circulares, censo " +
                "y ahusamiento- antes de tocar nada. Es lo primero que hay que hacer antes de una " +
                "carga en lote o de un borrado.",
            JSONObject().put(
                "carpeta", texto("Dónde dejar la copia. Si se omite, junto a los datos.")),
        ),
    ))

    // ─── llamadas de herramienta ───

    private fun contenido(cuerpo: JSONObject, hayError: Boolean = cuerpo.has("ok") && !cuerpo.optBoolean("ok", false)): JSONObject =
        JSONObject()
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", cuerpo.toString(2))))
            .put("isError", hayError)
            .put("structuredContent", cuerpo)

    /** Bloque de texto suelto, aparte del veredicto en JSON. */
    private fun aviso(texto: String): JSONObject =
        JSONObject().put("type", "text").put("text", texto)

    /**
     * El veredicto en JSON y, al lado, la captura como bloque de imagen
     * (data + mimeType, no una ruta).
     *
     * Si el PNG no existe o no cabe, va en su lugar un aviso con la ruta.
     */
    private fun contenidoConImagen(cuerpo: JSONObject, archivo: File): JSONObject {
        // The first block is always the verdict as JSON indented by two spaces, so the agent sees
        // the result even when the image cannot be attached.
        val bloques = JSONArray().put(JSONObject().put("type", "text").put("text", cuerpo.toString(2)))
        when {
            // A missing PNG does not make the call fail. The response still carries isError false,
            // with a text notice in place of the image.
            !archivo.isFile -> bloques.put(aviso("La captura no llego a escribirse en ${archivo.absolutePath}"))
            // The limit is 4 * 1024 * 1024 = 4,194,304 bytes. A 5,000,000-byte file is refused and
            // reported as 5,000,000 / 1024 = 4882 KB, using integer division.
            archivo.length() > IMAGEN_MAXIMA_BYTES -> bloques.put(aviso(
                "La imagen pesa ${archivo.length() / 1024} KB y no cabe en un mensaje. " +
                    "Está en ${archivo.absolutePath}. Prueba con solo_area_de_trabajo " +
                    "para retratar menos."))
            else -> {
                // The whole file is read into memory and Base64-encoded. The mimeType is always
                // image/png, whatever the bytes are.
                val datos = Base64.getEncoder().encodeToString(archivo.readBytes())
                bloques.put(JSONObject().put("type", "image").put("data", datos).put("mimeType", "image/png"))
            }
        }
        // Unlike contenido, this response has no structuredContent. Callers reach this point only
        // after checking that the verdict's ok is true.
        return JSONObject().put("content", bloques).put("isError", false)
    }

    /**
     * Flow: check that arguments is an object, look up the tool definition, check required keys
     * and declared types, then go through one if-branch per tool name. A missing name reads as ""
     * and falls through to the unknown-tool error at the end.
     */
    private fun llamar(params: JSONObject): JSONObject {
        val nombre = params.optString("name")
        // arguments, si viene, ha de ser un objeto.
        if (params.has("arguments") && params.opt("arguments") !is JSONObject)
            // fallo sets ok to false, so contenido's default flags this as isError true. The
            // problem reaches the agent as a tool result, not as a JSON-RPC error.
            return contenido(fallo("arguments debe ser un objeto"))
        val a = params.optJSONObject("arguments") ?: JSONObject()
        // Cada herramienta exige todos sus obligatorios y cada valor declarado
        // debe llegar de su tipo antes de entrar al motor.
        val disponibles = herramientas()
        // Linear search by name. An unknown name yields null and skips all argument checks.
        val definicion = (0 until disponibles.length())
            .map { disponibles.getJSONObject(it) }
            .firstOrNull { it.optString("name") == nombre }
        if (definicion != null) {
            val esquema = definicion.getJSONObject("inputSchema")
            val obligatorios = esquema.getJSONArray("required")
            // A required key must be present and not JSON null. A blank string passes here, but
            // pedido later treats it as absent, so ejecutar with orden "" gets the later
            // missing-argument message.
            for (i in 0 until obligatorios.length()) {
                val clave = obligatorios.getString(i)
                if (!a.has(clave) || a.isNull(clave))
                    return contenido(fallo("Falta el argumento $clave"))
            }
            val declarados = esquema.getJSONObject("properties")
            // Keys not declared in the schema are skipped by the continue. They pass unchecked,
            // and the handlers below read only the keys they know.
            for (clave in a.keySet()) {
                val tipo = declarados.optJSONObject(clave)?.optString("type") ?: continue
                val valor = a.opt(clave)
                // Example: "respaldo": "true" sent as a string fails with "respaldo: se esperaba
                // boolean", and ["a", 1] fails an array check because 1 is not a String.
                val correcto = when (tipo) {
                    "object" -> valor is JSONObject
                    "string" -> valor is String
                    "boolean" -> valor is Boolean
                    "array" -> valor is JSONArray && (0 until valor.length()).all { valor.opt(it) is String }
                    else -> true
                }
                if (!correcto)
                    return contenido(fallo("$clave: se esperaba $tipo"))
            }
        }

        // Cualquier orden del catálogo con sus argumentos. Las demás
        // herramientas son atajos de esto.
        if (nombre == "ejecutar") {
            // The schema check cannot catch a blank orden, so this catches it.
            val orden = a.pedido("orden") ?: return contenido(fallo("falta el argumento orden"),
                hayError = true)
            // The nested args object goes to the command exactly as received. Its keys are not
            // checked here.
            val args = a.optJSONObject("args") ?: JSONObject()
            val r = ejecutar(orden, args)
            // A verdict with no ok key counts as an error here. Branches that use contenido's
            // default only flag isError when ok is present and false.
            return contenido(r, hayError = !r.optBoolean("ok", false))
        }

        if (nombre == "automatizar_capas") {
            val args = JSONObject()
            a.pedido("criterio")?.let { args.put("criterio", it) }
            // Flags are forwarded only when the agent sent them, so the command's own defaults
            // apply otherwise.
            if (a.has("guardar_criterio")) args.put("guardar_criterio", a.optBoolean("guardar_criterio"))
            if (a.has("automatico")) args.put("automatico", a.optBoolean("automatico"))
            val r = ejecutar("cartostudio.automatizar", args)
            return contenido(r, hayError = !r.optBoolean("ok", false))
        }

        if (nombre == "ver_mapa") {
            val args = JSONObject()
            a.pedido("mapa")?.let { args.put("mapa", it) }
            // The rendered map comes back as a path to a PNG, which contenidoConImagen then
            // embeds.
            val r = ejecutar("cartostudio.vista_previa", args)
            // El veredicto trae la ruta del PNG; el mensaje se llena con la imagen.
            if (!r.optBoolean("ok", false)) return contenido(r, hayError = true)
            // A successful verdict without valor.archivo is still reported as an error, because
            // there is no image to return.
            val archivo = r.optJSONObject("valor")?.optString("archivo").orEmpty()
            if (archivo.isBlank()) return contenido(r, hayError = true)
            return contenidoConImagen(r, File(archivo))
        }

        if (nombre == "diagnostico") {
            // This also probes the connection, so the diagnosis shows which route commands are
            // taking.
            val version = ejecutar("programa.version", JSONObject())
            val interpretes = JSONArray(Interprete.TODOS.map { interprete ->
                val ejecutable = runCatching { interprete.ejecutable() }.getOrNull()
                JSONObject()
                    .put("nombre", interprete.titulo)
                    .put("ejecutable_encontrado", ejecutable != null)
                    .put("ruta", ejecutable?.absolutePath ?: JSONObject.NULL)
                    .put("ejecucion_verificada", false)
            })
            val areas = JSONObject()
            // Counts come from the local Catalogo in this process, not from the running program.
            for (area in Catalogo.areas()) areas.put(area, Catalogo.deArea(area).size)
            // The ok value follows the version probe. When the program cannot be reached,
            // contenido's default flags the diagnosis as an error even though the local data is
            // still filled in.
            return contenido(JSONObject()
                .put("ok", version.optBoolean("ok", false))
                .put("version_del_conector", "0.59.2")
                .put("conexion", version)
                .put("ordenes_por_area", areas)
                .put("interpretes", interpretes)
                .put("reintento_automatico_tras_fallo_del_puente", false))
        }

        if (nombre == "inventarios") {
            val salida = JSONObject()
            // Five separate commands run one after another. Each goes through ejecutar on its own,
            // so each may take the bridge or run locally.
            for ((etiqueta, orden) in LISTAR_POR_MODULO)
                salida.put(etiqueta, ejecutar(orden, JSONObject()))
            // One failing module marks the whole answer as an error, but the other modules'
            // listings are still returned.
            val hayFallo = salida.keySet().any { !salida.getJSONObject(it).optBoolean("ok", false) }
            return contenido(salida, hayError = hayFallo)
        }

        if (nombre == "respaldo") {
            val args = JSONObject()
            a.pedido("carpeta")?.let { args.put("carpeta", it) }
            // contenido's default decides isError from the command's own ok.
            return contenido(ejecutar("archivo.respaldo", args))
        }

        if (nombre == "ping") {
            // "via" dice por dónde fue la orden: por el programa abierto o sin ventana.
            val r = ejecutar("programa.version", JSONObject())
            // ejecutar sets via to "programa abierto", "puente sin respuesta confirmada" or "sin
            // ventana". Only the first starts with "programa".
            val via = r.optString("via")
            // acta_huerfana is true when the bridge file exists but the command did not go through
            // the open program. That covers an unreadable file, a failed connection, and a file
            // written by this same process.
            return contenido(JSONObject()
                .put("programa_abierto", via.startsWith("programa"))
                .put("por_donde_van_las_ordenes", via)
                .put("acta", Servidor.ACTA.absolutePath)
                .put("acta_existe", Servidor.ACTA.isFile)
                .put("acta_huerfana", Servidor.ACTA.isFile && !via.startsWith("programa"))
                .put("version_del_conector", "0.59.2")
                .put("respuesta", r),
                hayError = !r.optBoolean("ok", false))
        }

        if (nombre == "catalogo") {
            val args = JSONObject()
            a.pedido("area")?.let { args.put("area", it) }
            // The area filter is forwarded only when it is not blank. Blank or missing asks for
            // every area.
            return contenido(ejecutar("programa.ordenes", args))
        }

        if (nombre == "ayuda") {
            val orden = a.pedido("orden") ?: return contenido(fallo("falta el argumento orden"),
                hayError = true)
            // Only the command name is passed on; any other keys in arguments are dropped.
            return contenido(ejecutar("programa.ayuda", JSONObject().put("orden", orden)))
        }

        // Top-level keys configure the batch itself. inventario and unidad belong to each per-file
        // import command and are nested under "args".
        if (nombre == "importar_lote") {
            val args = JSONObject()
            a.pedido("carpeta")?.let { args.put("carpeta", it) }
            a.optJSONArray("archivos")?.let { args.put("archivos", it) }
            a.pedido("orden")?.let { args.put("orden", it) }
            // El inventario y la unidad son argumentos de la orden de importación: van dentro de args.
            val fijos = JSONObject()
            a.pedido("inventario")?.let { fijos.put("inventario", it) }
            a.pedido("unidad")?.let { fijos.put("unidad", it) }
            // The nested object is added only when it has at least one key, so the batch command
            // never receives an empty args.
            if (fijos.length() > 0) args.put("args", fijos)
            for (clave in listOf("una_unidad_por_archivo", "probar_sin_escribir", "respaldo"))
                // Each flag is forwarded only when given. When respaldo is omitted, the batch
                // command's default applies.
                if (a.has(clave)) args.put(clave, a.optBoolean(clave))
            val r = ejecutar("archivo.importar_lote", args)
            return contenido(r, hayError = !r.optBoolean("ok", false))
        }

        if (nombre == "abrir_modulo") {
            // A blank modulo passes the schema check but is caught here.
            val modulo = a.pedido("modulo") ?: return contenido(fallo("falta el argumento módulo"),
                hayError = true)
            val r = ejecutar("programa.abrir_modulo", JSONObject().put("modulo", modulo))
            return contenido(r, hayError = !r.optBoolean("ok", false))
        }

        // Same flow as ver_mapa: run the command, then replace the returned PNG path with the
        // image itself.
        if (nombre == "pantalla") {
            val args = JSONObject()
            a.pedido("modulo")?.let { args.put("modulo", it) }
            if (a.has("solo_area_de_trabajo"))
                // Forwarded only when given, so the command decides the default view.
                args.put("solo_area_de_trabajo", a.optBoolean("solo_area_de_trabajo"))
            val r = ejecutar("programa.pantalla", args)
            if (!r.optBoolean("ok", false)) return contenido(r, hayError = true)
            val archivo = r.optJSONObject("valor")?.optString("archivo").orEmpty()
            if (archivo.isBlank()) return contenido(r, hayError = true)
            return contenidoConImagen(r, File(archivo))
        }

        if (nombre == "resumen_censo") {
            val args = JSONObject()
            a.pedido("inventario")?.let { args.put("inventario", it) }
            return contenido(ejecutar("censo.resumen", args))
        }

        // Takes no arguments; whatever the agent sent is ignored.
        if (nombre == "modulos") return contenido(ejecutar("programa.modulos", JSONObject()))

        // Every name not handled above ends here, including names with different letter case.
        if (nombre !in setOf("informe", "excel"))
            return contenido(fallo("Herramienta desconocida: $nombre"), hayError = true)

        // Lookup example: informe with modulo "Cuadradas" is lowercased to "cuadradas" and maps to
        // the order cuadrada.pdf.
        val tabla = if (nombre == "informe") PDF_POR_MODULO else EXCEL_POR_MODULO
        // Lowercasing makes the module name case-insensitive. Plural forms are separate keys in
        // the tables.
        val modulo = a.pedido("modulo")?.lowercase()
        val orden = tabla[modulo]
            ?: return contenido(fallo("No conozco el módulo \"$modulo\". Los que hay: ${tabla.keys.sorted().joinToString(", ")}"),
                hayError = true)

        // inventario and destino are optional and forwarded only when not blank. The chosen
        // command decides its defaults.
        val args = JSONObject()
        a.pedido("inventario")?.let { args.put("inventario", it) }
        a.pedido("destino")?.let { args.put("destino", it) }
        return contenido(ejecutar(orden, args))
    }

    /**
     * This shape ({"ok": false, "error": ...}) is what contenido's default isError rule detects.
     */
    private fun fallo(mensaje: String): JSONObject =
        JSONObject().put("ok", false).put("error", mensaje)

    /**
     * Ejecuta una orden: por el puente si hay un programa abierto; si no,
     * aquí mismo sin ventana. "via" dice por dónde fue.
     */
    internal fun ejecutar(orden: String, args: JSONObject): JSONObject {
        // A non-null bridge result always wins, and local execution is skipped. Any result
        // carrying reintento_automatico is labelled as an unconfirmed bridge; that covers every
        // failure built in porElPuente, and also a reply from the program that contains that key.
        porElPuente(orden, args)?.let { return it.put(
            "via",
            if (it.has("reintento_automatico")) "puente sin respuesta confirmada" else "programa abierto",
        ) }
        // Arguments are converted through LectorJson before reaching Ejecutor, and
        // DialectoJson.respuesta's result is parsed back into a JSONObject so it can take the via
        // tag.
        val salida = Ejecutor.ejecutar(orden, LectorJson.deObjeto(args).v)
        return JSONObject(DialectoJson.respuesta(salida)).put("via", "sin ventana")
    }

    /** null = no hay un programa al otro lado del puente: se ejecuta aquí. */
    private fun porElPuente(orden: String, args: JSONObject): JSONObject? {
        // Without the bridge file, every command runs in this process.
        if (!Servidor.ACTA.exists()) return null

        // Con un acta ilegible no se ejecuta la orden localmente.
        val acta = runCatching { JSONObject(Servidor.ACTA.readText()) }.getOrNull()
            ?: return fallo("No se pudo leer el puente. Reabre la conexión en BelleNo; no se ejecuto la orden localmente.")
                .put("reintento_automatico", false)

        // optInt gives 0 when puerto is missing or not a number, and the range check rejects it.
        val puerto = acta.optInt("puerto")
        val token = acta.optString("token")
        if (puerto !in 1..65535 || token.isBlank())
            return fallo("El acta del puente no es válida. Reabre la conexión en BelleNo.")
                .put("reintento_automatico", false)

        // Si el acta es de este mismo proceso, la orden se ejecuta aquí sin pasar por el puente.
        if (acta.optLong("pid") == ProcessHandle.current().pid()) return null

        // Set to true only after the handshake succeeds. It decides whether a later failure is
        // reported as a possibly executed command.
        var enviada = false
        return try {
            // use closes the socket on every path, including exceptions.
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 4000)
                // Each read may wait up to 900,000 ms, which is fifteen minutes, so long commands
                // can finish. The connect timeout above is 4 seconds.
                s.soTimeout = 900_000
                val entrada = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                val salida = PrintWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8), true)

                // The handshake is one line made of the token, a space and "json". The program
                // must answer with a JSON line whose ok is true.
                salida.println("$token json")
                val saludo = JSONObject(entrada.readLine() ?: throw IOException("El puente cerro la conexión"))
                if (!saludo.optBoolean("ok")) throw IOException("El puente rechazo la conexión")
                // Marked before the command line is written. A failure during the write is
                // therefore also reported as uncertain, since the program may have received part
                // of it.
                enviada = true

                salida.println(JSONObject().put("orden", orden).put("args", args).toString())
                // checkError flushes and reports whether any earlier write failed. That error is
                // raised here, before waiting for a reply.
                if (salida.checkError()) throw IOException("No se pudo confirmar el envío")
                // The reply must be a single JSON line. A parse failure lands in the catch and is
                // reported as uncertain, because enviada is already true.
                JSONObject(entrada.readLine() ?: throw IOException("El puente no devolvió respuesta"))
            }
        } catch (e: Exception) {
            // Either way the command is not run locally. resultado_incierto is true only when the
            // command may have reached the program, so the agent checks saved data before
            // repeating it.
            fallo(
                if (enviada)
                    "Se perdió la respuesta del programa. El resultado es incierto; comprueba los datos antes de repetir. No se repiti\u00f3 la orden localmente."
                else
                    "No se pudo conectar con el programa. Reabre su conexión y vuelve a comprobarla; no se ejecuto la orden localmente.",
            ).put("resultado_incierto", enviada).put("reintento_automatico", false)
        }
    }

    /** Un argumento en blanco cuenta como ausente. */
    private fun JSONObject.pedido(clave: String): String? =
        optString(clave).takeIf { it.isNotBlank() }
}
