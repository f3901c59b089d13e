/*
 * Registers three commands in Catalogo: one lists the program's modules, one switches the open
 * window to another module, and one saves a PNG screenshot and reports its path. Each registration
 * pairs its metadata with a lambda that reads its arguments from `a` and returns a Valor; problems
 * are thrown as ErrorDeOrden. The list and the switch both take module ids from
 * VentanaPrincipal.catalogoDeModulos(). The window from LaVentana.ventana() may be null, so each
 * command checks for it or leaves that case to LaVentana.capturar.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.ui.LaVentana
import com.belleno.escritorio.ui.VentanaPrincipal
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/*
 * Las ordenes de "ver": que modulos hay, cambiar de modulo y retratar la pantalla.
 *
 * `programa.abrir_modulo` necesita la ventana principal: o la hay o no se puede.
 *
 * `programa.pantalla` funciona tambien con el programa cerrado: entonces el modulo se monta aparte.
 */


internal fun registrarOrdenesDePantalla() {

    // ----- que hay para mirar -----------------------------------------------------------------

    Catalogo.registrar(
        nombre = "programa.modulos",
        resumen = "Los modulos del programa, cual esta abierto y para que sirve cada uno.",
        devuelve = "Tabla de modulos",
        ejemplo = "programa.modulos()"
    ) {
        // With no window open, this is an empty string, so the "abierto" column is false for every
        // module.
        val abierto = LaVentana.ventana()?.moduloActual() ?: ""

        tabla("modulo", "titulo", "grupo", "descripcion", "abierto") {
            // One row per catalog entry, in the order the catalog returns them.
            for (m in VentanaPrincipal.catalogoDeModulos()) {
                // The values must stay in the same order as the five column names above.
                fila(
                    Valor.Texto(m.id),
                    Valor.Texto(m.titulo),
                    Valor.Texto(m.grupo.etiqueta),
                    Valor.Texto(m.descripcion),
                    Valor.de(m.id == abierto)
                )
            }
        }
    }

    // ----- llevar la ventana a otro modulo ----------------------------------------------------

    Catalogo.registrar(
        nombre = "programa.abrir_modulo",
        resumen = "Cambia de modulo en la ventana del tecnico. Solo funciona con el programa abierto.",
        parametros = listOf(
            Parametro("modulo", Parametro.Tipo.TEXTO, "Identificador del modulo. Ver programa.modulos."),
        ),
        devuelve = "Registro con el modulo que quedo abierto",
        modifica = true,
        ejemplo = "programa.abrir_modulo(modulo=\"censo\")"
    ) { a ->
        val pedido = a.texto("modulo").trim()

        // Se valida contra el catalogo para que el error de verdad diga que modulos hay.
        val conocidos = VentanaPrincipal.catalogoDeModulos().map { it.id }
        // The id is checked before the window, so an unknown module gets the list of valid ids
        // even when the program is closed. The match ignores case, so "CENSO" is accepted for
        // "censo".
        if (conocidos.none { it.equals(pedido, ignoreCase = true) })
            throw ErrorDeOrden("No conozco el modulo \"$pedido\". Los que hay son: ${conocidos.joinToString(", ")}")

        // A closed program is reported as an error that points to programa.pantalla instead.
        val ventana = LaVentana.ventana()
            ?: throw ErrorDeOrden(
                "BelleNo no esta abierto, asi que no hay ventana en la que cambiar de modulo. " +
                    "Para ver como es un modulo sin abrir el programa, usa programa.pantalla, que lo monta aparte."
            )

        // This cannot fail, because the check above already found a match. It takes the catalog's
        // own spelling, so a request for "CENSO" reaches irA as "censo".
        val encontrado = conocidos.first { it.equals(pedido, ignoreCase = true) }
        ventana.irA(encontrado)

        // The reply reads back what the window reports after irA, not the text that was asked for.
        Valor.registro(
            "modulo" to Valor.Texto(ventana.moduloActual()),
            "titulo" to Valor.Texto(ventana.tituloActual()),
        )
    }

    // ----- retratar la pantalla ---------------------------------------------------------------

    Catalogo.registrar(
        nombre = "programa.pantalla",
        resumen = "Retrata la pantalla del programa y devuelve la ruta de la imagen PNG.",
        parametros = listOf(
            Parametro("modulo", Parametro.Tipo.TEXTO,
                "Modulo a retratar. Con el programa abierto cambia a el primero; con el " +
                    "programa cerrado lo monta aparte. Si se omite, lo que este a la vista.", requerido = false),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .png. Si se omite, se deja junto a los datos.", requerido = false),
            Parametro("solo_area_de_trabajo", Parametro.Tipo.LOGICO, "Sin la barra lateral ni la cabecera. Para mirar una tabla de cerca.", requerido = false, porDefecto = Valor.Booleano(false)),
            Parametro("ancho", Parametro.Tipo.ENTERO, "Ancho en pixeles cuando el modulo se monta aparte. Se ignora con el programa abierto.", requerido = false, porDefecto = Valor.Entero(1400)),
            Parametro("alto", Parametro.Tipo.ENTERO, "Alto en pixeles cuando el modulo se monta aparte.", requerido = false, porDefecto = Valor.Entero(900)),
        ),
        devuelve = "Registro con la ruta del PNG, su tamano y de donde salio",
        modifica = true,
        ejemplo = "programa.pantalla(modulo=\"censo\")"
    ) { a ->
        val destino = (a.textoOpcional("destino") ?: "")
            .ifBlank { File(carpetaDeCapturas(), "pantalla-${marcaDeTiempo()}.png").absolutePath }
            .let { File(it) }

        // Any failure in the capture is rethrown as ErrorDeOrden with the original message, or a
        // generic one if there is none. A blank module becomes null, which means whatever is on
        // screen.
        val resultado = runCatching {
            // The fallbacks 1400 and 900 match the declared defaults. They are passed even when
            // the window is open, where the parameter text says they are ignored.
            LaVentana.capturar(
                destino = destino,
                moduloPedido = a.textoOpcional("modulo")?.ifBlank { null },
                soloElArea = a.logico("solo_area_de_trabajo", false),
                ancho = a.enteroOpcional("ancho", 1400)!!,
                alto = a.enteroOpcional("alto", 900)!!,
            )
        }.getOrElse { throw ErrorDeOrden(it.message ?: "No se pudo retratar la pantalla") }

        // "bytes" is the file size read after the capture is written. "es_la_ventana_del_tecnico"
        // is true only when via is exactly "ventana abierta".
        Valor.registro(
            "archivo" to Valor.Texto(resultado.archivo.absolutePath),
            "ancho_px" to Valor.de(resultado.anchoPx),
            "alto_px" to Valor.de(resultado.altoPx),
            "bytes" to Valor.de(resultado.archivo.length()),
            // Lo que salio en pantalla y si venia de la ventana abierta del tecnico.
            "modulo" to Valor.Texto(resultado.modulo),
            "titulo" to Valor.Texto(resultado.titulo),
            "via" to Valor.Texto(resultado.via),
            "es_la_ventana_del_tecnico" to Valor.de(resultado.via == "ventana abierta"),
        )
    }
}

/** Donde se guardan las capturas que no traen destino propio. */
internal fun carpetaDeCapturas(): File = Capturas.carpeta()

/** Marca de tiempo para nombres de archivo: `yyyyMMdd-HHmmss-SSS`. */
internal fun marcaDeTiempo(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
