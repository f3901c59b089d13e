/*
 * Registers the taper-curve commands in the Catalogo, and adds the helper functions those commands
 * and their tables use. Each registration pairs a command name, its parameters and descriptive
 * text with a handler that turns the parsed arguments into a Valor or throws ErrorDeOrden. Most
 * handlers are delegated to separate classes. Tree saving, demo loading, PDF export and Excel
 * export are written inline here. Study-scoped commands take the shared selector from
 * ContextoAhusamiento.parametroEstudio() and resolve it with ContextoAhusamiento.estudio. The
 * Excel export re-runs other commands by name through Ejecutor, passing the study's one-based
 * position in InventariosAhusamiento.lista so that every sheet reads the same study.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeAhusamientoPdf
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.AhusamientoDeEjemplo
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.MotivoSospecha
import com.talbetec.calc.SeccionFuste
import com.talbetec.calc.StemSectionEngine
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Da de alta en el [Catalogo] las órdenes de la curva de ahusamiento.
 */
fun registrarOrdenesDeAhusamiento() {
    // Listing takes no parameters, not even the shared study selector, so the handler works over
    // the stored studies rather than one chosen study.
    Catalogo.registrar(
        nombre = "ahusamiento.listar",
        descripcion = "Los estudios de ahusamiento que hay guardados.",
        resultado = "Tabla de estudios",
        ejemplo = "ahusamiento.listar()",
    ) { TablaEstudiosAhusamiento(it) }

    // The single name argument may be either the study's name or its position number, as the
    // parameter description says, so the handler has to accept both forms.
    Catalogo.registrar(
        nombre = "ahusamiento.abrir",
        descripcion = "Abre un estudio de ahusamiento y lo deja como el actual.",
        parametros = listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                descripcion = "Nombre del estudio, o su número de posición",
            ),
        ),
        escribe = true,
        resultado = "Ficha del estudio abierto",
        ejemplo = "ahusamiento.abrir(nombre=\"Pino de La Esperanza\")",
    ) { AbrirEstudioAhusamiento(it) }

    // Only the name is required; the note is optional free text describing the population, such as
    // species, stand or provenance.
    Catalogo.registrar(
        nombre = "ahusamiento.crear",
        descripcion = "Crea un estudio de ahusamiento y lo deja abierto.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, descripcion = "Cómo se llama el estudio"),
            Parametro(
                "nota", Parametro.Tipo.TEXTO, requerido = false,
                descripcion = "Qué población describe: especie, rodal, procedencia",
            ),
        ),
        escribe = true,
        resultado = "Ficha del estudio creado",
        ejemplo = "ahusamiento.crear(nombre=\"Pino de La Esperanza\", nota=\"Pinus oocarpa, rodal 4\")",
    ) { NuevoEstudioAhusamiento(it) }

    // Deletion removes the whole study together with its trees, so it is flagged as a writing
    // command like the other commands that change stored data.
    Catalogo.registrar(
        nombre = "ahusamiento.borrar",
        descripcion = "Borra un estudio de ahusamiento entero, con sus árboles.",
        parametros = listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                descripcion = "Nombre del estudio, o su número de posición",
            ),
        ),
        escribe = true,
        resultado = "Registro con lo que se borró",
        ejemplo = "ahusamiento.borrar(nombre=\"Prueba\")",
    ) { BorrarEstudioAhusamiento(it) }

    // The parameter list is built by the same ContextoAhusamiento.parametroEstudio() factory used
    // across the study-scoped commands, so they all accept an identical study selector.
    Catalogo.registrar(
        nombre = "ahusamiento.ficha",
        descripcion = "Todos los datos de cabecera de un estudio de ahusamiento.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Registro con la cabecera completa",
        ejemplo = "ahusamiento.ficha()",
    ) { FichaEstudioAhusamiento(it) }

    // All four settings are optional, so one call can change any subset of bark class, log length,
    // minimum top diameter and stump height.
    Catalogo.registrar(
        nombre = "ahusamiento.ajustes",
        descripcion = "Cambia como se aprovecha el fuste: clase de corteza, largo de troza, punta y tocón.",
        parametros = listOf(
            Parametro(
                "con_corteza", Parametro.Tipo.LOGICO, requerido = false,
                descripcion = "Clase de medición sobre la que se ajusta la curva",
            ),
            Parametro(
                "largo_troza_m", Parametro.Tipo.NUMERO, requerido = false,
                descripcion = "Longitud de cada troza, en metros",
            ),
            Parametro(
                "punta_minima_cm", Parametro.Tipo.NUMERO, requerido = false,
                descripcion = "Diámetro en punta delgada por debajo del cual ya no hay producto",
            ),
            Parametro(
                "altura_tocon_m", Parametro.Tipo.NUMERO, requerido = false,
                descripcion = "Altura del corte sobre el suelo, en metros",
            ),
            ContextoAhusamiento.parametroEstudio(),
        ),
        escribe = true,
        resultado = "Ficha del estudio con los ajustes nuevos",
        ejemplo = "ahusamiento.ajustes(largo_troza_m=2.5, punta_minima_cm=15)",
    ) { AjustarEstudioAhusamiento(it) }

    // Read-only command: one row per felled tree, handled by TablaVolumenesAhusamiento over the
    // selected study.
    Catalogo.registrar(
        nombre = "ahusamiento.arboles",
        descripcion = "Un renglón por árbol apeado, con su volumen medido y su diámetro a 6 m.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Tabla de árboles seccionados",
        ejemplo = "ahusamiento.arboles()",
    ) { TablaVolumenesAhusamiento(it) }

    // Omitting arbol lists the sections of every tree in the study; giving it restricts the table
    // to one tree.
    Catalogo.registrar(
        nombre = "ahusamiento.secciones",
        descripcion = "Las mediciones crudas: cada rodaja con su altura y su diámetro.",
        parametros = listOf(
            Parametro(
                "arbol", Parametro.Tipo.TEXTO, requerido = false,
                descripcion = "Identificador del árbol. Si se omite, todos.",
            ),
            ContextoAhusamiento.parametroEstudio(),
        ),
        resultado = "Tabla de secciones medidas",
        ejemplo = "ahusamiento.secciones(arbol=\"A-1\")",
    ) { OrdenArbolesTabla(it) }

    // Saving under an identifier that already exists replaces that tree, as the command
    // description states, so this command handles both adding and editing.
    Catalogo.registrar(
        nombre = "ahusamiento.arbol_guardar",
        descripcion = "Guarda un árbol apeado con sus secciones. Si ya existe ese identificador, lo sustituye.",
        parametros = listOf(
            Parametro(
                "arbol", Parametro.Tipo.TEXTO,
                descripcion = "Identificador del árbol, el de la ficha de campo",
            ),
            Parametro(
                "dap_cm", Parametro.Tipo.NUMERO,
                descripcion = "Diámetro normal, a 1.30 m del suelo",
            ),
            Parametro(
                "altura_total_m", Parametro.Tipo.NUMERO,
                descripcion = "Altura del árbol completo, antes de apearlo",
            ),
            Parametro(
                "alturas", Parametro.Tipo.LISTA,
                descripcion = "Alturas de las rodajas medidas, en metros",
            ),
            Parametro(
                "diametros", Parametro.Tipo.LISTA,
                descripcion = "Diámetros de esas rodajas, en centímetros, en el mismo orden",
            ),
            Parametro(
                "especie", Parametro.Tipo.TEXTO, requerido = false,
                descripcion = "Especie del árbol",
            ),
            Parametro(
                "altura_tocon_m", Parametro.Tipo.NUMERO, requerido = false,
                descripcion = "Altura del corte sobre el suelo",
            ),
            ContextoAhusamiento.parametroEstudio(),
        ),
        escribe = true,
        resultado = "Registro con el árbol guardado y su volumen medido",
        ejemplo = "ahusamiento.arbol_guardar(arbol=\"A-1\", dap_cm=32, altura_total_m=21.5, " +
            "alturas=[0.3, 1.3, 3.3, 5.3], diametros=[38, 32, 28.5, 25])",
    ) { a ->
        val estudio = ContextoAhusamiento.estudio(a)

        // The DBH must be strictly positive; zero or a negative value is rejected before any other
        // field is read.
        val dap = a.numero("dap_cm")
        if (dap <= 0.0) throw ErrorDeOrden("dap_cm: tiene que ser mayor que cero.")

        val alturaTotal = a.numero("altura_total_m")
        // The total height must be strictly greater than 1.3 m, so a value of exactly 1.3 is
        // rejected along with anything lower.
        if (alturaTotal <= 1.3)
            throw ErrorDeOrden(
                "altura_total_m: tiene que ser mayor que " +
                    "1.30 m, que es donde se mide el DAP.",
            )

        // Each list element goes through numeroDeLista, so text such as "28,5" becomes 28.5, and a
        // non-numeric element aborts the save and names the offending list.
        val alturas = a.lista("alturas").map { numeroDeLista("alturas", it) }
        val diametros = a.lista("diametros").map { numeroDeLista("diametros", it) }
        // Heights and diameters are paired by index into sections, so a length mismatch would
        // leave a slice without its partner; the message reports both counts.
        if (alturas.size != diametros.size)
            throw ErrorDeOrden(
                "alturas y diámetros tienen que traer la misma cantidad de valores: " +
                    "llegaron ${alturas.size} y ${diametros.size}.",
            )
        // This rejects zero or one slice; the check runs after the size comparison, so both lists
        // have the same length here.
        if (alturas.size < 2)
            throw ErrorDeOrden("Hacen falta al menos dos rodajas medidas.")

        // Only diameters are checked for positivity, and the error message numbers values from
        // one, so the first value is reported as 1.
        diametros.forEachIndexed { i, d ->
            if (d <= 0.0) throw ErrorDeOrden("diámetros: el valor ${i + 1} no es mayor que cero.")
        }

        // The study's stump height is the fallback, so omitting altura_tocon_m uses the study
        // setting; the non-null assertion relies on numeroOpcional returning that fallback.
        val tocon = a.numeroOpcional("altura_tocon_m", estudio.datos.alturaToconM)!!
        // Trimming comes before the blank check, so "  " is rejected and " A-1 " is stored as
        // "A-1".
        val identificador = a.texto("arbol").trim()
        if (identificador.isBlank()) throw ErrorDeOrden("árbol: hace falta un identificador.")

        // Every section takes its bark class from the study's current conCorteza, not from a
        // per-tree argument. A missing species is stored as an empty string.
        val arbol = ArbolSeccionado(
            id = identificador,
            especie = a.textoOpcional("especie") ?: "",
            dapCm = dap,
            alturaTotalM = alturaTotal,
            alturaToconM = tocon,
            secciones = alturas.indices
                .map { SeccionFuste(alturas[it], diametros[it], estudio.datos.conCorteza) }
                // Se guardan ordenadas por altura, sin importar el orden en que llegaron.
                .sortedBy { it.alturaM },
        )

        // guardarArbol returns the updated study, and the volume is computed with that study's
        // bark class, so the reply matches what was stored.
        val nuevo = InventariosAhusamiento.guardarArbol(estudio, arbol)
        val medido = StemSectionEngine.volumenPorSecciones(arbol, nuevo.datos.conCorteza)

        // If volumenPorSecciones returns null, the volume is passed through as null and avisos
        // becomes an empty string; otherwise the warnings are joined with " · ".
        Valor.registro(
            "arbol" to Valor.Texto(arbol.id),
            "secciones" to Valor.de(arbol.secciones.size),
            "volumen_medido_m3" to Valor.redondo(medido?.volumenM3, 5),
            "arboles_en_el_estudio" to Valor.de(nuevo.arboles.size),
            "avisos" to Valor.Texto(medido?.avisos?.joinToString(" · ") ?: ""),
        )
    }

    // Removes one tree by identifier from the selected study, delegated to BorrarArbolAhusamiento.
    Catalogo.registrar(
        nombre = "ahusamiento.arbol_borrar",
        descripcion = "Quita un árbol apeado del estudio.",
        parametros = listOf(
            Parametro("arbol", Parametro.Tipo.TEXTO, descripcion = "Identificador del árbol"),
            ContextoAhusamiento.parametroEstudio(),
        ),
        escribe = true,
        resultado = "Registro con lo que se borró",
        ejemplo = "ahusamiento.arbol_borrar(arbol=\"A-1\")",
    ) { BorrarArbolAhusamiento(it) }

    // The field file may be Excel, CSV, TXT or DBF, per the description; reading it and inferring
    // its layout are left to ImportarArchivoAhusamiento.
    Catalogo.registrar(
        nombre = "ahusamiento.importar",
        descripcion = "Mete en el estudio los árboles seccionados de un archivo de Excel, CSV, TXT o DBF.",
        parametros = listOf(
            Parametro("archivo", Parametro.Tipo.TEXTO, descripcion = "Ruta del archivo de campo"),
            ContextoAhusamiento.parametroEstudio(),
        ),
        escribe = true,
        resultado = "Registro con lo que se leyó y lo que el importador dedujo",
        ejemplo = "ahusamiento.importar(archivo=\"C:/campo/seccionamiento.xlsx\")",
    ) { ImportarArchivoAhusamiento(it) }

    Catalogo.registrar(
        nombre = "ahusamiento.ejemplo",
        descripcion = "Mete 30 árboles de demostración para ver el módulo funcionando sin apear nada.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        escribe = true,
        resultado = "Registro con lo que se anadió",
        ejemplo = "ahusamiento.ejemplo()",
    ) { a ->
        val estudio = ContextoAhusamiento.estudio(a)
        // The demo trees come from AhusamientoDeEjemplo and are saved one by one through the same
        // path as arbol_guardar.
        val ejemplos = AhusamientoDeEjemplo.arboles()
        // The fold passes the study returned by each save into the next save, so no save works on
        // a stale copy; nuevo is the study after the last tree.
        val nuevo = ejemplos.fold(estudio) { e, arbol -> InventariosAhusamiento.guardarArbol(e, arbol) }

        // anadidos is the size of the demo set, while arboles_en_el_estudio is read from the final
        // study, so it counts whatever guardarArbol left there, not the old count plus anadidos.
        Valor.registro(
            "anadidos" to Valor.de(ejemplos.size),
            "secciones" to Valor.de(ejemplos.sumOf { it.secciones.size }),
            "arboles_en_el_estudio" to Valor.de(nuevo.arboles.size),
            "prefijo" to Valor.Texto("EJ-"),
            "aviso" to Valor.Texto(
                "Son árboles de demostración, no medidos en campo. Llevan el prefijo " +
                    "EJ- y hay que quitarlos antes de entregar nada.",
            ),
        )
    }

    // The inverse of ahusamiento.ejemplo: it removes the demo trees and keeps the trees measured
    // in the field, delegated to QuitarEjemploAhusamiento.
    Catalogo.registrar(
        nombre = "ahusamiento.quitar_ejemplo",
        descripcion = "Quita del estudio los árboles de demostración, dejando intactos los medidos en campo.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        escribe = true,
        resultado = "Registro con cuántos se quitaron y cuántos quedan",
        ejemplo = "ahusamiento.quitar_ejemplo()",
    ) { a -> QuitarEjemploAhusamiento(a) }

    // Read-only listing of suspicious slices, delegated to TablaSospechasAhusamiento.
    Catalogo.registrar(
        nombre = "ahusamiento.revisar",
        descripcion = "Rodajas que hay que volver a mirar antes de ajustar nada.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Tabla de rodajas sospechosas",
        ejemplo = "ahusamiento.revisar()",
    ) { a -> TablaSospechasAhusamiento(a) }

    // Returns the fitted curve's coefficients and its prediction error as a record rather than a
    // table.
    Catalogo.registrar(
        nombre = "ahusamiento.curva",
        descripcion = "La curva de ahusamiento ajustada, con sus coeficientes y su error de predicción.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Registro con los coeficientes y la calidad del ajuste",
        ejemplo = "ahusamiento.curva()",
    ) { a -> RegistroCurvaAhusamiento(a) }

    // Reports bias by section along the stem. The command name is ahusamiento.sesgo_tramo.
    Catalogo.registrar(
        nombre = "ahusamiento.sesgo_tramo",
        descripcion = "Dónde falla la curva a lo largo del fuste, no solo cuánto.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Tabla de tramos con su sesgo y su error",
        ejemplo = "ahusamiento.sesgo_tramo()",
    ) { a -> TablaSesgoAhusamiento(a) }

    // paso_m defaults to Valor.Numero(1.0), so the profile gives one point per metre unless a step
    // is given.
    Catalogo.registrar(
        nombre = "ahusamiento.perfil",
        descripcion = "El diámetro que predice la curva a lo largo del fuste de un árbol.",
        parametros = listOf(
            Parametro("dap_cm", Parametro.Tipo.NUMERO, descripcion = "Diámetro normal del árbol"),
            Parametro("altura_total_m", Parametro.Tipo.NUMERO, descripcion = "Altura total del árbol"),
            Parametro(
                "paso_m", Parametro.Tipo.NUMERO, requerido = false, defecto = Valor.Numero(1.0),
                descripcion = "Cada cuántos metros se da un punto del perfil",
            ),
            ContextoAhusamiento.parametroEstudio(),
        ),
        resultado = "Tabla de alturas con su diámetro y el volumen acumulado",
        ejemplo = "ahusamiento.perfil(dap_cm=32, altura_total_m=21.5)",
    ) { a -> TablaPerfilAhusamiento(a) }

    // Only the tree size is an argument; minimum top diameter and log length come from the study
    // settings that ahusamiento.ajustes changes.
    Catalogo.registrar(
        nombre = "ahusamiento.surtidos",
        descripcion = "Las trozas que salen de un árbol con la punta mínima y el largo configurados.",
        parametros = listOf(
            Parametro("dap_cm", Parametro.Tipo.NUMERO, descripcion = "Diámetro normal del árbol"),
            Parametro("altura_total_m", Parametro.Tipo.NUMERO, descripcion = "Altura total del árbol"),
            ContextoAhusamiento.parametroEstudio(),
        ),
        resultado = "Tabla de trozas",
        ejemplo = "ahusamiento.surtidos(dap_cm=32, altura_total_m=21.5)",
    ) { a -> TablaTrozasAhusamiento(a) }

    // Takes no tree size; the description says the curve is applied across a range of sizes from
    // the study.
    Catalogo.registrar(
        nombre = "ahusamiento.perfil_aplicado",
        descripcion = "La curva aplicada a un rango de tamaños: volumen total, comercial y trozas.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Tabla de tamaños con su volumen",
        ejemplo = "ahusamiento.perfil_aplicado()",
    ) { a -> TablaPorDapAhusamiento(a) }

    // Returns the chosen volume equation and its error as a single record.
    Catalogo.registrar(
        nombre = "ahusamiento.ecuacion",
        descripcion = "La ecuación de volumen del estudio: el entregable del módulo.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Registro con la ecuación elegida y su error",
        ejemplo = "ahusamiento.ecuacion()",
    ) { a -> ResumenEcuacionAhusamiento(a) }

    // Lists every equation form tried, sorted by prediction error, as a table.
    Catalogo.registrar(
        nombre = "ahusamiento.ecuaciones",
        descripcion = "Todas las formas de ecuación probadas, ordenadas por error de predicción.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Tabla de formas probadas",
        ejemplo = "ahusamiento.ecuaciones()",
    ) { a -> TablaEcuacionesAhusamiento(a) }

    // This calls the nested TablaSesgoAhusamiento.TablaSesgoAhusamiento, a different entry point
    // from the one ahusamiento.sesgo_tramo uses.
    Catalogo.registrar(
        nombre = "ahusamiento.sesgo_clase",
        descripcion = "Donde falla la ecuación de volumen por clase diamétrica.",
        parametros = listOf(ContextoAhusamiento.parametroEstudio()),
        resultado = "Tabla de clases con su sesgo medio",
        ejemplo = "ahusamiento.sesgo_clase()",
    ) { a -> TablaSesgoAhusamiento.TablaSesgoAhusamiento(a) }

    Catalogo.registrar(
        nombre = "ahusamiento.pdf",
        descripcion = "El informe completo del estudio, en PDF con formato APA.",
        parametros = listOf(
            ContextoAhusamiento.parametroEstudio(),
            Parametro(
                "destino", Parametro.Tipo.TEXTO, requerido = false,
                descripcion = "Ruta del .pdf. Si se omite, junto a los datos con el nombre del estudio.",
            ),
        ),
        escribe = true,
        resultado = "Registro con la ruta y el tamaño del documento",
        ejemplo = "ahusamiento.pdf(destino=\"C:/informes/pino.pdf\")",
    ) { a ->
        val estudio = ContextoAhusamiento.estudio(a)
        // A study with no trees is rejected before any file is created, and the message names the
        // study through InventariosAhusamiento.nombreDe.
        if (estudio.arboles.isEmpty())
            throw ErrorDeOrden(
                "\"${InventariosAhusamiento.nombreDe(estudio)}\" no tiene ningún árbol " +
                    "todavía, así que no hay nada que informar.",
            )

        // A missing or blank destino falls back to the data folder plus
        // nombreDeArchivoAhusamiento(estudio) with ".pdf"; takeIf turns "" into that fallback.
        val destino = File(
            a.textoOpcional("destino")
                ?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, "${nombreDeArchivoAhusamiento(estudio)}.pdf").absolutePath,
        )

        // The byte count in the reply is read from the file after this call, so the PDF has to be
        // written first.
        InformeAhusamientoPdf.generar(destino, estudio)

        // java.io.File.length() reports 0 for a file that does not exist. rodajas comes from the
        // study's datos.nSecciones, not from a count over the trees.
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "bytes" to Valor.de(destino.length()),
            "arboles" to Valor.de(estudio.arboles.size),
            "rodajas" to Valor.de(estudio.datos.nSecciones),
        )
    }

    Catalogo.registrar(
        nombre = "ahusamiento.excel",
        descripcion = "Todas las tablas del estudio en un libro de Excel, una hoja cada una.",
        parametros = listOf(
            ContextoAhusamiento.parametroEstudio(),
            Parametro(
                "destino", Parametro.Tipo.TEXTO, requerido = false,
                descripcion = "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del estudio.",
            ),
        ),
        escribe = true,
        resultado = "Registro con la ruta, las hojas y las filas escritas",
        ejemplo = "ahusamiento.excel(destino=\"C:/informes/pino.xlsx\")",
    ) { a ->
        val estudio = ContextoAhusamiento.estudio(a)
        // Same empty-study check as the PDF command, but the message also points to the import and
        // tree-save commands.
        if (estudio.arboles.isEmpty())
            throw ErrorDeOrden(
                "\"${InventariosAhusamiento.nombreDe(estudio)}\" no tiene ningún árbol todavía. " +
                    "Importa un archivo de campo o anadelos con ahusamiento.arbol_guardar.",
            )

        // The default path uses the same file-name rule as the PDF, with ".xlsx", so both exports
        // of one study sit side by side.
        val destino = File(
            a.textoOpcional("destino")
                ?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, "${nombreDeArchivoAhusamiento(estudio)}.xlsx").absolutePath,
        )

        // Cada tabla del estudio se obtiene ejecutando su propia orden.
        val hojas = tablasDelResultadoAhusamiento(estudio).map { nombre ->
            when (val resultado = Ejecutor.ejecutar(
                nombre,
                linkedMapOf("estudio" to Valor.de(InventariosAhusamiento.lista.indexOf(estudio) + 1)),
            )) {
                is Resultado.Bien -> {
                    // Each command receives the study as its one-based position, indexOf + 1. Any
                    // result that is not a Valor.Tabla, and any Resultado.Fallo, stops the whole
                    // export with ErrorDeOrden.
                    val tabla = (resultado.valor as? Valor.Tabla)
                        ?: throw ErrorDeOrden("$nombre no devuelve una tabla.")
                    // The sheet title comes from tituloDeHojaAhusamiento, and the command name is
                    // also passed to comoHoja.
                    comoHoja(tituloDeHojaAhusamiento(nombre), tabla, nombre)
                }
                is Resultado.Fallo -> throw ErrorDeOrden(resultado.mensaje)
            }
        }

        // The workbook is written only after every sheet has been built, so a failing command
        // leaves no partial .xlsx behind.
        LibroXlsx.escribir(destino, hojas)

        // filas adds up the rows of all sheets. bytes is read from the written file.
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(hojas.sumOf { it.filas.size }),
            "bytes" to Valor.de(destino.length()),
        )
    }
}

/**
 * Convierte un elemento de una lista de argumentos en número; acepta texto
 * con coma o punto decimal.
 */
internal fun numeroDeLista(parametro: String, v: Valor): Double =
    when (v) {
        is Valor.Numero -> v.v
        is Valor.Entero -> v.v.toDouble()
        is Valor.Texto -> {
            // Admite la coma como separador decimal.
            v.v.trim().replace(',', '.').toDoubleOrNull()
                ?: throw ErrorDeOrden("$parametro: \"${v.v}\" no es un número.")
        }
        else -> throw ErrorDeOrden("$parametro: se esperaba una lista de números.")
    }

/**
 * Nombre científico de la especie del árbol si el catálogo la conoce; si no,
 * la especie tal como se registró.
 */
internal fun nombreDeEspecie(arbol: ArbolSeccionado): String =
    if (arbol.especie.isBlank()) ""
    else {
        // The lookup uses the species text exactly as recorded. A blank species returns "" without
        // any lookup.
        val c = CommercialSpeciesCatalog.detailOf(arbol.especie)
        // When the catalog has no entry or no scientific name, the recorded text is returned
        // unchanged.
        c?.scientificName ?: arbol.especie
    }

/**
 * El motivo de una sospecha, en palabras.
 */
fun motivoEnPalabras(motivo: MotivoSospecha): String =
    when (motivo) {
        // This when is an expression over the enum, so it must be exhaustive; a new MotivoSospecha
        // constant will not compile until it gets a phrase here.
        MotivoSospecha.MAS_QUE_EL_DAP -> "Diámetro mayor que el DAP por encima de 1.30 m"
        MotivoSospecha.ROMPE_EL_ESTRECHAMIENTO -> "Contradice el ahusamiento del fuste"
        MotivoSospecha.FUERA_DE_LA_TENDENCIA -> "Se aparta de las rodajas contiguas"
        // For repeated heights, the text tells the user which one the calculation keeps: only one
        // of the slices.
        MotivoSospecha.ALTURA_REPETIDA ->
            "Altura repetida: el cálculo usa solo una de las rodajas"
    }

/**
 * Diez DAP repartidos por igual entre [minimo] y [maximo]; uno solo si el
 * rango es menor de medio centímetro.
 */
internal fun pasosDeDap(minimo: Double, maximo: Double): List<Double> {
    // A non-positive minimum gives an empty list, so callers get no size steps at all.
    if (minimo <= 0.0) return emptyList()
    // If the range is under 0.5 cm, or maximo is below minimo (a negative difference), the result
    // is just [minimo].
    if (maximo - minimo < 0.5) return listOf(minimo)
    // Dividing by 9 gives ten points that include both ends. For example, 10 to 55 gives a step of
    // 5: 10, 15, …, 55.
    val paso = (maximo - minimo) / 9.0
    // The last point is minimo + 9·paso, which equals maximo up to floating-point rounding.
    return (0..9).map { minimo + it * paso }
}

/**
 * Altura típica según el DAP: la recta de mínimos cuadrados sobre los árboles
 * del estudio. Sin pendiente que medir (un solo árbol o todos con el mismo
 * DAP) se devuelve la altura media.
 */
internal fun alturaTipica(estudio: EstudioAhusamiento): (Double) -> Double {
    // Only trees with a positive DBH and a height above 1.3 m enter the fit, matching the rules
    // arbol_guardar enforces.
    val puntos = estudio.arboles.filter { it.dapCm > 0.0 && it.alturaTotalM > 1.3 }
    // With no usable trees, AlturaTipicaCero is returned instead of a fitted line.
    if (puntos.isEmpty()) return AlturaTipicaCero

    // The mean height is the constant answer for the degenerate cases below, and it is also the ȳ
    // of the regression.
    val media = puntos.map { it.alturaTotalM }.average()
    // A single tree gives a constant function that returns its own height for any DBH.
    if (puntos.size < 2) return { media }

    val mx = puntos.map { it.dapCm }.average()
    val sxx = puntos.sumOf { (it.dapCm - mx) * (it.dapCm - mx) }
    // sxx is zero when every tree has the same DBH, and the slope would then divide by zero, so
    // the mean height is returned instead.
    if (sxx <= 0.0) return { media }

    // This is the ordinary least-squares slope. Example: (20 cm, 15 m) and (30 cm, 20 m) give mx
    // 25, mean 17.5, sxx 50, sxy 25, b 0.5, a 5, so a DBH of 40 cm predicts 25 m.
    val sxy = puntos.sumOf { (it.dapCm - mx) * (it.alturaTotalM - media) }
    val b = sxy / sxx
    // The returned function captures a and b as computed now, so later edits to the study do not
    // change it.
    val a = media - b * mx

    // La altura nunca baja de 1.4 m, por encima de donde se mide el DAP.
    return { dap -> (a + b * dap).coerceAtLeast(1.4) }
}
