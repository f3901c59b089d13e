/*
 * Builds the command catalogue for the taper module and holds the small helpers that go with it. A
 * single registration function calls Catalogo.registrar once per command. Each call gives the
 * command's name, help text, typed parameters, a description of its result, whether it changes
 * anything, a usage example, and the function reference that runs it. Most commands append the
 * shared study parameter from ContextoAhusamiento, so they can target a named study as well as the
 * open one. The private helpers after the registrations coerce list entries to numbers, name
 * species, space diameter steps and fit a height–DBH line; motivoEnPalabras is the only public
 * one.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.MotivoSospecha
import com.talbetec.data.CommercialSpeciesCatalog

/**
 * Registra en el catalogo las ordenes del modulo de ahusamiento: los estudios, los arboles
 * apeados con sus secciones, la revision de rodajas, la curva, la ecuacion de volumen y los
 * documentos que la entregan.
 */
fun registrarOrdenesDeAhusamiento() {

    // ── Estudios ───────────────────────────────────────────────────────────────────────────────
    Catalogo.registrar(
        "ahusamiento.listar", "Los estudios de ahusamiento que hay guardados.",
        emptyList(), "Tabla de estudios",
        alteraEfecto = false, ejemplo = "ahusamiento.listar()",
        alDespachar = ::ahusamientoListar
    )
    // This is flagged as altering even though it writes no tree data, because it changes which
    // study is current for every later command that omits the study parameter.
    Catalogo.registrar(
        "ahusamiento.abrir", "Abre un estudio de ahusamiento y lo deja como el actual.",
        listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del estudio, o su numero de posicion")),
        "Ficha del estudio abierto", alteraEfecto = true,
        ejemplo = """ahusamiento.abrir(nombre="Pino de La Esperanza")""",
        alDespachar = ::ahusamientoAbrir
    )
    // Only nombre is required. nota carries the trailing false that the other optional parameters
    // in this catalogue also carry, so a study can be created with a name alone.
    Catalogo.registrar(
        "ahusamiento.crear", "Crea un estudio de ahusamiento y lo deja abierto.",
        listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el estudio"),
            Parametro("nota", Parametro.Tipo.TEXTO, "Que poblacion describe: especie, rodal, procedencia", false)
        ),
        "Ficha del estudio creado", alteraEfecto = true,
        ejemplo = """ahusamiento.crear(nombre="Pino de La Esperanza", nota="Pinus oocarpa, rodal 4")""",
        alDespachar = ::ahusamientoCrear
    )
    // This removes the study together with all of its felled trees in a single call, and it takes
    // no confirmation parameter.
    Catalogo.registrar(
        "ahusamiento.borrar", "Borra un estudio de ahusamiento entero, con sus arboles.",
        listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del estudio, o su numero de posicion")),
        "Registro con lo que se borro", alteraEfecto = true,
        ejemplo = """ahusamiento.borrar(nombre="Prueba")""",
        alDespachar = ::ahusamientoBorrar
    )

    // ── Cabecera y ajustes del fuste ───────────────────────────────────────────────────────────
    Catalogo.registrar(
        "ahusamiento.ficha", "Todos los datos de cabecera de un estudio de ahusamiento.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Registro con la cabecera completa", alteraEfecto = false,
        ejemplo = "ahusamiento.ficha()",
        alDespachar = ::ahusamientoFicha
    )
    // All four settings are optional, so one call can change any subset and leave the rest as they
    // were. The example changes only log length and minimum top diameter.
    Catalogo.registrar(
        "ahusamiento.ajustes", "Cambia como se aprovecha el fuste: clase de corteza, largo de troza, punta y tocon.",
        listOf(
            Parametro("con_corteza", Parametro.Tipo.LOGICO, "Clase de medicion sobre la que se ajusta la curva", false),
            Parametro("largo_troza_m", Parametro.Tipo.NUMERO, "Longitud de cada troza, en metros", false),
            Parametro("punta_minima_cm", Parametro.Tipo.NUMERO, "Diametro en punta delgada por debajo del cual ya no hay producto", false),
            Parametro("altura_tocon_m", Parametro.Tipo.NUMERO, "Altura del corte sobre el suelo, en metros", false),
            ContextoAhusamiento.parametroEstudio()
        ),
        "Ficha del estudio con los ajustes nuevos", alteraEfecto = true,
        ejemplo = """ahusamiento.ajustes(largo_troza_m=2.5, punta_minima_cm=15)""",
        alDespachar = ::ahusamientoAjustes
    )

    // ── Arboles apeados ────────────────────────────────────────────────────────────────────────
    Catalogo.registrar(
        "ahusamiento.arboles", "Un renglon por arbol apeado, con su volumen medido y su diametro a 6 m.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Tabla de arboles seccionados", alteraEfecto = false,
        ejemplo = "ahusamiento.arboles()",
        alDespachar = ::ahusamientoArboles
    )
    // With arbol left out, the table covers the raw sections of every tree in the study instead of
    // a single one.
    Catalogo.registrar(
        "ahusamiento.secciones", "Las mediciones crudas: cada rodaja con su altura y su diametro.",
        listOf(
            Parametro("arbol", Parametro.Tipo.TEXTO, "Identificador del arbol. Si se omite, todos.", false),
            ContextoAhusamiento.parametroEstudio()
        ),
        "Tabla de secciones medidas", alteraEfecto = false,
        ejemplo = """ahusamiento.secciones(arbol="A-1")""",
        alDespachar = ::ahusamientoSecciones
    )
    // The alturas and diametros lists are paired by position, so both must have the same order and
    // meaning. In the example, 0.3 m goes with 38 cm, 1.3 m with 32 cm, 3.3 m with 28.5 cm and 5.3
    // m with 25 cm. The diameter at 1.3 m equals dap_cm, so that row agrees with the breast-height
    // reading. Saving under an existing identifier replaces that tree rather than adding a second
    // one.
    Catalogo.registrar(
        "ahusamiento.arbol_guardar",
        "Guarda un arbol apeado con sus secciones. Si ya existe ese identificador, lo sustituye.",
        listOf(
            Parametro("arbol", Parametro.Tipo.TEXTO, "Identificador del arbol, el de la ficha de campo"),
            Parametro("dap_cm", Parametro.Tipo.NUMERO, "Diametro normal, a 1.30 m del suelo"),
            Parametro("altura_total_m", Parametro.Tipo.NUMERO, "Altura del arbol completo, antes de apearlo"),
            Parametro("alturas", Parametro.Tipo.LISTA, "Alturas de las rodajas medidas, en metros"),
            Parametro("diametros", Parametro.Tipo.LISTA, "Diametros de esas rodajas, en centimetros, en el mismo orden"),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie del arbol", false),
            Parametro("altura_tocon_m", Parametro.Tipo.NUMERO, "Altura del corte sobre el suelo", false),
            ContextoAhusamiento.parametroEstudio()
        ),
        "Registro con el arbol guardado y su volumen medido", alteraEfecto = true,
        ejemplo = "ahusamiento.arbol_guardar(arbol=\"A-1\", dap_cm=32, altura_total_m=21.5, " +
            "alturas=[0.3, 1.3, 3.3, 5.3], diametros=[38, 32, 28.5, 25])",
        alDespachar = ::ahusamientoArbolGuardar
    )
    // The tree is picked by its identifier within the study, the same key that arbol_guardar uses
    // for replacement.
    Catalogo.registrar(
        "ahusamiento.arbol_borrar", "Quita un arbol apeado del estudio.",
        listOf(
            Parametro("arbol", Parametro.Tipo.TEXTO, "Identificador del arbol"),
            ContextoAhusamiento.parametroEstudio()
        ),
        "Registro con lo que se borro", alteraEfecto = true,
        ejemplo = """ahusamiento.arbol_borrar(arbol="A-1")""",
        alDespachar = ::ahusamientoArbolBorrar
    )
    // The file format is not passed as a parameter. The result reports what the importer inferred
    // from the file it read.
    Catalogo.registrar(
        "ahusamiento.importar",
        "Mete en el estudio los arboles seccionados de un archivo de Excel, CSV, TXT o DBF.",
        listOf(
            Parametro("archivo", Parametro.Tipo.TEXTO, "Ruta del archivo de campo"),
            ContextoAhusamiento.parametroEstudio()
        ),
        "Registro con lo que se leyo y lo que el importador dedujo", alteraEfecto = true,
        ejemplo = """ahusamiento.importar(archivo="C:/campo/seccionamiento.xlsx")""",
        alDespachar = ::ahusamientoImportar
    )
    // The demonstration trees are added to the target study, and quitar_ejemplo can take them back
    // out.
    Catalogo.registrar(
        "ahusamiento.ejemplo", "Mete 30 arboles de demostracion para ver el modulo funcionando sin apear nada.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Registro con lo que se anadio", alteraEfecto = true,
        ejemplo = "ahusamiento.ejemplo()",
        alDespachar = ::ahusamientoEjemplo
    )
    // Trees measured in the field are kept. The result reports both the number removed and the
    // number that remain, so the effect can be checked.
    Catalogo.registrar(
        "ahusamiento.quitar_ejemplo",
        "Quita del estudio los arboles de demostracion, dejando intactos los medidos en campo.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Registro con cuantos se quitaron y cuantos quedan", alteraEfecto = true,
        ejemplo = "ahusamiento.quitar_ejemplo()",
        alDespachar = ::ahusamientoQuitarEjemplo
    )

    // ── Revision de calidad ────────────────────────────────────────────────────────────────────
    Catalogo.registrar(
        "ahusamiento.revisar", "Rodajas que hay que volver a mirar antes de ajustar nada.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Tabla de rodajas sospechosas", alteraEfecto = false,
        ejemplo = "ahusamiento.revisar()",
        alDespachar = ::ahusamientoRevisar
    )

    // ── Curva de ahusamiento ───────────────────────────────────────────────────────────────────
    Catalogo.registrar(
        "ahusamiento.curva", "La curva de ahusamiento ajustada, con sus coeficientes y su error de prediccion.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Registro con los coeficientes y la calidad del ajuste", alteraEfecto = false,
        ejemplo = "ahusamiento.curva()",
        alDespachar = ::ahusamientoCurva
    )
    // This complements curva: curva reports overall fit error, while this breaks the bias and
    // error down by stretches along the stem.
    Catalogo.registrar(
        "ahusamiento.sesgo_tramo",
        "Donde falla la curva a lo largo del fuste, no solo cuanto.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Tabla de tramos con su sesgo y su error", alteraEfecto = false,
        ejemplo = "ahusamiento.sesgo_tramo()",
        alDespachar = ::ahusamientoSesgoTramo
    )
    // paso_m is the only parameter here with a default, Valor.Numero(1.0), so leaving it out gives
    // one profile point per metre of height.
    Catalogo.registrar(
        "ahusamiento.perfil",
        "El diametro que predice la curva a lo largo del fuste de un arbol.",
        listOf(
            Parametro("dap_cm", Parametro.Tipo.NUMERO, "Diametro normal del arbol"),
            Parametro("altura_total_m", Parametro.Tipo.NUMERO, "Altura total del arbol"),
            Parametro("paso_m", Parametro.Tipo.NUMERO, "Cada cuantos metros se da un punto del perfil", false, Valor.Numero(1.0)),
            ContextoAhusamiento.parametroEstudio()
        ),
        "Tabla de alturas con su diametro y el volumen acumulado", alteraEfecto = false,
        ejemplo = "ahusamiento.perfil(dap_cm=32, altura_total_m=21.5)",
        alDespachar = ::ahusamientoPerfil
    )
    // Only size is passed in. Log length and minimum top diameter come from the study settings
    // changed by ahusamiento.ajustes, so the same tree can yield different logs in different
    // studies.
    Catalogo.registrar(
        "ahusamiento.surtidos",
        "Las trozas que salen de un arbol con la punta minima y el largo configurados.",
        listOf(
            Parametro("dap_cm", Parametro.Tipo.NUMERO, "Diametro normal del arbol"),
            Parametro("altura_total_m", Parametro.Tipo.NUMERO, "Altura total del arbol"),
            ContextoAhusamiento.parametroEstudio()
        ),
        "Tabla de trozas", alteraEfecto = false,
        ejemplo = "ahusamiento.surtidos(dap_cm=32, altura_total_m=21.5)",
        alDespachar = ::ahusamientoSurtidos
    )
    // No sizes are passed. The range of sizes is taken from the study itself.
    Catalogo.registrar(
        "ahusamiento.perfil_aplicado",
        "La curva aplicada a un rango de tamanos: volumen total, comercial y trozas.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Tabla de tamanos con su volumen", alteraEfecto = false,
        ejemplo = "ahusamiento.perfil_aplicado()",
        alDespachar = ::ahusamientoPerfilAplicado
    )

    // ── Ecuacion de volumen ────────────────────────────────────────────────────────────────────
    Catalogo.registrar(
        "ahusamiento.ecuacion", "La ecuacion de volumen del estudio: el entregable del modulo.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Registro con la ecuacion elegida y su error", alteraEfecto = false,
        ejemplo = "ahusamiento.ecuacion()",
        alDespachar = ::ahusamientoEcuacion
    )
    // The single equation reported by ahusamiento.ecuacion is chosen from among these forms, and
    // the table lists them ordered by prediction error.
    Catalogo.registrar(
        "ahusamiento.ecuaciones", "Todas las formas de ecuacion probadas, ordenadas por error de prediccion.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Tabla de formas probadas", alteraEfecto = false,
        ejemplo = "ahusamiento.ecuaciones()",
        alDespachar = ::ahusamientoEcuaciones
    )
    // The bias is grouped by diameter class, whereas sesgo_tramo groups the curve's error by
    // height along the stem.
    Catalogo.registrar(
        "ahusamiento.sesgo_clase",
        "Donde falla la ecuacion de volumen por clase diametrica.",
        listOf(ContextoAhusamiento.parametroEstudio()),
        "Tabla de clases con su sesgo medio", alteraEfecto = false,
        ejemplo = "ahusamiento.sesgo_clase()",
        alDespachar = ::ahusamientoSesgoClase
    )

    // ── Entregables ────────────────────────────────────────────────────────────────────────────
    Catalogo.registrar(
        "ahusamiento.pdf", "El informe completo del estudio, en PDF con formato APA.",
        listOf(
            ContextoAhusamiento.parametroEstudio(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .pdf. Si se omite, junto a los datos con el nombre del estudio.", false)
        ),
        "Registro con la ruta y el tamano del documento", alteraEfecto = true,
        ejemplo = """ahusamiento.pdf(destino="C:/informes/pino.pdf")""",
        alDespachar = ::ahusamientoPdf
    )
    // As with pdf, leaving destino out writes the file next to the data under the study's name.
    // The result also counts sheets and rows written.
    Catalogo.registrar(
        "ahusamiento.excel", "Todas las tablas del estudio en un libro de Excel, una hoja cada una.",
        listOf(
            ContextoAhusamiento.parametroEstudio(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del estudio.", false)
        ),
        "Registro con la ruta, las hojas y las filas escritas", alteraEfecto = true,
        ejemplo = """ahusamiento.excel(destino="C:/informes/pino.xlsx")""",
        alDespachar = ::ahusamientoExcel
    )
}

// ─── Ayudas ────────────────────────────────────────────────────────────────────────────────────

/**
 * Pasa a Double un elemento de una lista de numeros.
 *
 * Acepta un numero, decimal o entero, y un texto que parezca un numero (con coma o punto
 * decimal). Cualquier otra cosa es un error de la orden.
 */
private fun numeroDeLista(parametro: String, v: Valor): Double = when (v) {
    is Valor.Numero -> v.v
    is Valor.Entero -> v.v.toDouble()
    is Valor.Texto  -> v.v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("$parametro: \"${v.v}\" no es un numero.")
    else -> throw ErrorDeOrden("$parametro: se esperaba una lista de numeros.")
}

/**
 * Nombre humano de la especie de un arbol seccionado: el cientifico cuando el catalogo lo
 * conoce, y el codigo tal cual si no.
 */
private fun nombreDeEspecie(arbol: ArbolSeccionado): String {
    // A blank species code returns an empty string straight away, without looking anything up in
    // the catalogue.
    if (arbol.especie.isBlank()) {
        return ""
    }
    // When the catalogue has no entry for the code, the code itself is returned as it stands, so
    // an unknown species still shows something.
    return CommercialSpeciesCatalog.detailOf(arbol.especie)?.scientificName ?: arbol.especie
}

/** El motivo de sospecha en palabras llanas. */
fun motivoEnPalabras(motivo: MotivoSospecha): String = when (motivo) {
    // The when has no else branch and covers every MotivoSospecha constant, so adding a constant
    // to the enum stops this from compiling until a phrase is added for it.
    MotivoSospecha.MAS_QUE_EL_DAP          -> "Mas gruesa que el DAP estando por encima de 1.30 m"
    MotivoSospecha.ROMPE_EL_ESTRECHAMIENTO -> "Rompe el estrechamiento del fuste"
    MotivoSospecha.FUERA_DE_LA_TENDENCIA   -> "Lejos de lo que marcan las rodajas de al lado"
    MotivoSospecha.ALTURA_REPETIDA         -> "Altura repetida: el calculo de volumen se queda con una"
}

/**
 * Diez diametros repartidos por igual entre el minimo y el maximo. Sin un minimo positivo no
 * da ninguno, y si el rango no llega a medio centimetro da solo el minimo.
 */
private fun pasosDeDap(minimo: Double, maximo: Double): List<Double> {
    // A zero or negative minimum means there are no usable diameters, so the caller gets an empty
    // list rather than steps starting at zero.
    if (minimo <= 0.0) {
        return emptyList()
    }
    // A narrow range gives one point only. For example, a minimum of 10 and a maximum of 10.4
    // yields [10.0].
    if (maximo - minimo < 0.5) {
        return listOf(minimo)
    }
    // Dividing by 9 rather than 10 puts both ends into the ten points. For example, a minimum of
    // 10 and a maximum of 46 gives a step of 4 and the points 10, 14, …, 46.
    val paso = (maximo - minimo) / 9.0
    return (0..9).map { minimo + it * paso }
}

/**
 * Recta altura-DAP por minimos cuadrados con los arboles guardados, devuelta como funcion.
 * Con un solo arbol, o con todos del mismo DAP, da la altura media; la recta nunca baja de
 * 1.40 m.
 */
private fun alturaTipica(estudio: EstudioAhusamiento): (Double) -> Double {
    // Only trees with a positive DBH and a height above 1.3 m are used, so trees shorter than
    // breast height do not distort the fit.
    val puntos = estudio.arboles
        .filter { it.dapCm > 0.0 && it.alturaTotalM > 1.3 }
    // With no usable tree, the returned function gives 0.0 for every DBH. This fallback is not
    // raised to the 1.40 m floor.
    if (puntos.isEmpty()) {
        return { 0.0 }
    }
    // The mean height serves as the answer in both degenerate cases below, and it is also the
    // y-mean used in the slope and intercept.
    val media = puntos.map { it.alturaTotalM }.average()
    // A single tree cannot define a slope, so every DBH gets that tree's height.
    if (puntos.size < 2) {
        return { media }
    }
    val mx = puntos.map { it.dapCm }.average()
    // sxx is the sum of squared DBH deviations from their mean, and it is the slope's denominator.
    val sxx = puntos.sumOf { (it.dapCm - mx) * (it.dapCm - mx) }
    // sxx is zero when every tree has the same DBH. Returning the mean here avoids dividing by
    // zero.
    if (sxx <= 0.0) {
        return { media }
    }
    // sxy is the sum of cross-deviations of DBH and height from their means, and it is the slope's
    // numerator.
    val sxy = puntos.sumOf { (it.dapCm - mx) * (it.alturaTotalM - media) }
    val b = sxy / sxx
    // This intercept makes the line pass through the point (mean DBH, mean height). For example,
    // trees at (20 cm, 15 m) and (40 cm, 25 m) give mx = 30, media = 20, sxx = 200, sxy = 100, b =
    // 0.5 and a = 5.
    val a = media - b * mx
    // With the example line, a DBH of 30 gives 20 m and a DBH of 10 gives 10 m. The 1.40 m floor
    // applies only to this fitted branch, for example when a negative slope would push large
    // diameters toward zero.
    return { dap -> (a + b * dap).coerceAtLeast(1.40) }
}
