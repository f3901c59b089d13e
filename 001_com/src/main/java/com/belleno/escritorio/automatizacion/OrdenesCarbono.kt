/*
 * Registers the biomass and carbon commands in the Catalogo and turns each command's arguments
 * into one calculation run. Most commands receive the inventory selector plus the shared
 * calculation parameters, and their trailing lambda builds the command's result from what it
 * receives. Helper extensions on Argumentos do the resolving: muestraDe picks which inventory's
 * trees to use, valoresDe lays the argument values over the saved carbon settings, and calculoDe
 * joins both with the project area and the own-equation choice before calling
 * AjustesDeCarbono.calcular. Arguments change only the returned copy of the settings; nothing here
 * writes them back.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.carbono.AjustesDeCarbono
import com.belleno.escritorio.modulos.carbono.CarbonoDelInventario
import com.belleno.escritorio.modulos.carbono.EcuacionesPropias
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.CarbonoEvaluacion

/**
 * Builds a new list on each call, with fuente first. Every entry is marked optional, and only
 * ecuacion_propia carries a default ("guardada"). Any value left out is filled in later by
 * valoresDe or calculoDe from the saved settings, not from a default declared here.
 */
internal fun parametrosDeCalculo() = listOf(
        parametroFuente(),
        Parametro("metodo_biomasa", Parametro.Tipo.TEXTO,
            "mixto, chave o volumen. Si se omite, el elegido en la pantalla.", false),
        Parametro("metodo_raices", Parametro.Tipo.TEXTO,
            "ninguno, mokany o razon. Si se omite, el elegido en la pantalla.", false),
        Parametro("densidad_conifera", Parametro.Tipo.NUMERO,
            "Densidad básica por defecto de las coníferas, en t/m³.", false),
        Parametro("densidad_latifoliada", Parametro.Tipo.NUMERO,
            "Densidad básica por defecto de las latifoliadas, en t/m³.", false),
        Parametro("expansion", Parametro.Tipo.NUMERO,
            "Factor de expansión de biomasa: del fuste al árbol aéreo completo.", false),
        Parametro("fraccion_carbono", Parametro.Tipo.NUMERO,
            "Toneladas de carbono por tonelada de materia seca.", false),
        Parametro("raiz_vastago", Parametro.Tipo.NUMERO,
            "Razón raíz-vástago, para el método de raíces razon.", false),
        Parametro("superficie_proyecto", Parametro.Tipo.NUMERO,
            "Hectáreas del proyecto a las que se expande la media por hectárea.", false),
        Parametro("confianza", Parametro.Tipo.NUMERO,
            "Confianza del intervalo: 0.80, 0.90 o 0.95.", false),
        Parametro("iteraciones", Parametro.Tipo.NUMERO,
            "Iteraciones del Monte Carlo, de 200 a 20 000.", false),
        Parametro("ecuacion_propia", Parametro.Tipo.TEXTO,
            "guardada (la elegida en la pantalla) o ninguna.", false, predeterminado = Valor.Texto("guardada")),
    )

/** Registra las órdenes sobre biomasa y carbono. */
public fun registrarOrdenesDeCarbono() {
    // Built once and reused below, so a parameter added to parametrosDeCalculo shows up on every
    // command that concatenates it, which is all of them except carbono.convertir_ecuacion.
    val parametrosDeCalculo = parametrosDeCalculo()

    // The parameters are the module selector followed by the shared list; the other commands
    // taking a module repeat the same pattern and differ only in id, texts and the result built.
    Catalogo.registrar(
        id = "carbono.resumen",
        descripcion = "Biomasa, carbono y CO2 equivalente, con el intervalo de confianza y la estimación conservadora.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Registro con las cifras, la incertidumbre y el nivel metodológico alcanzado",
        ejemplo = """carbono.resumen(modulo="cuadrada", metodo_raices="mokany")""",
    ) { RegistroCalculoCarbono(it) }

    Catalogo.registrar(
        id = "carbono.por_especie",
        descripcion = "Cuánto carbono aporta cada especie, de la que más a la que menos.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Tabla con una fila por especie",
        ejemplo = """carbono.por_especie(modulo="cuadrada")""",
    ) { TablaPorEspecie(it) }

    Catalogo.registrar(
        id = "carbono.por_parcela",
        descripcion = "Biomasa, carbono y CO2 equivalente por hectárea de cada parcela o unidad.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Tabla con una fila por parcela",
        ejemplo = """carbono.por_parcela(modulo="circular")""",
    ) { TablaPorUnidad(it) }

    Catalogo.registrar(
        id = "carbono.por_clase",
        descripcion = "El CO2 equivalente por clase diamétrica de 10 cm.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Tabla con una fila por clase",
        ejemplo = """carbono.por_clase(modulo="censo")""",
    ) { TablaPorClase(it) }

    Catalogo.registrar(
        id = "carbono.incertidumbre",
        descripcion = "Cuánto aporta cada fuente a la incertidumbre combinada por Monte Carlo.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Tabla de fuente, desviación relativa y parte de la varianza",
        ejemplo = """carbono.incertidumbre(modulo="cuadrada", iteraciones=5000)""",
    ) { TablaIncertidumbre(it) }

    Catalogo.registrar(
        id = "carbono.metodos",
        descripcion = "El mismo inventario calculado con cada método de biomasa, para compararlos.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Tabla con una fila por método y su diferencia con el elegido",
        ejemplo = """carbono.metodos(modulo="censo")""",
    ) { TablaAlternativas(it) }

    // meta_pct and confianza_meta describe the precision target and have their own defaults, 10
    // and 0.9. They are separate from the shared confianza, which sets the interval of the
    // estimate itself.
    Catalogo.registrar(
        id = "carbono.plan_de_muestreo",
        descripcion = "Cuántas parcelas hacen falta para ±10 % de la media al 90 % de " +
            "confianza, o la meta que se pida.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo + listOf(
            Parametro("meta_pct", Parametro.Tipo.NUMERO,
                "Precisión buscada, en % de la media.", false, predeterminado = Valor.Numero(10.0)),
            Parametro("confianza_meta", Parametro.Tipo.NUMERO, "Confianza de la meta.", false,
                predeterminado = Valor.Numero(0.9)),
        ),
        devuelve = "Registro con el error actual, las parcelas necesarias y su reparto por " +
            "estrato",
        ejemplo = """carbono.plan_de_muestreo(modulo="cuadrada", meta_pct=10)""",
    ) { PlanMuestreo(it) }

    Catalogo.registrar(
        id = "carbono.supuestos",
        descripcion = "Con qué densidades, factores, fracción e incertidumbres se calculó el carbono.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Tabla de supuesto, valor, incertidumbre y unidad",
        ejemplo = "carbono.supuestos()",
    ) { TablaSupuestos(it) }

    Catalogo.registrar(
        id = "carbono.avisos",
        descripcion = "Lo que hay que revisar antes de usar las cifras de carbono.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo,
        devuelve = "Tabla de gravedad, aviso y detalle",
        ejemplo = """carbono.avisos(modulo="censo")""",
    ) { TablaOrdenCarbono(it) }

    // Takes neither the module selector nor the shared calculation parameters, because it works on
    // a typed volume equation rather than an inventory. ecuacion is the only parameter here passed
    // without the false flag, and the rest default to the values shown.
    Catalogo.registrar(
        id = "carbono.convertir_ecuacion",
        descripcion = "Convierte una ecuación de volumen en una ecuación alométrica de " +
            "biomasa, con su diagnóstico.",
        parametros = listOf(
            Parametro("ecuacion", Parametro.Tipo.TEXTO,
                "La ecuación de volumen: V en m³ con D en cm y H en m."),
            Parametro("densidad", Parametro.Tipo.NUMERO,
                "Densidad básica de la madera, en t/m³.", false, predeterminado = Valor.Numero(0.5)),
            Parametro("fuente_densidad", Parametro.Tipo.TEXTO,
                "De dónde sale la densidad.", false, predeterminado = Valor.Texto("declarada por el técnico")),
            Parametro("expansion", Parametro.Tipo.NUMERO,
                "Factor de expansión de biomasa.", false, predeterminado = Valor.Numero(1.3)),
            Parametro("dap_min", Parametro.Tipo.NUMERO,
                "Diámetro mínimo del rango, en cm.", false, predeterminado = Valor.Numero(10.0)),
            Parametro("dap_max", Parametro.Tipo.NUMERO,
                "Diámetro máximo del rango, en cm.", false, predeterminado = Valor.Numero(80.0)),
            Parametro("altura_min", Parametro.Tipo.NUMERO,
                "Altura mínima del rango, en m.", false, predeterminado = Valor.Numero(5.0)),
            Parametro("altura_max", Parametro.Tipo.NUMERO,
                "Altura máxima del rango, en m.", false, predeterminado = Valor.Numero(35.0)),
        ),
        devuelve = "Registro con la conversión exacta, la forma potencial, sus errores y el " +
            "diagnóstico de unidades",
        ejemplo = """carbono.convertir_ecuacion(ecuacion="0.0000502*D^1.886*H^1.007", densidad=0.52)""",
    ) { RegistroAlometriaLocal(it) }

    // Uses estudio in place of the module selector, but still receives every shared calculation
    // parameter.
    Catalogo.registrar(
        id = "carbono.alometria_ahusamiento",
        descripcion = "La ecuación alométrica del sitio que sale de un estudio de ahusamiento, " +
            "con cada forma ajustada.",
        parametros = listOf(
            Parametro("estudio", Parametro.Tipo.TEXTO,
                "Nombre del estudio de ahusamiento. Si se omite, el abierto.", false),
        ) + parametrosDeCalculo,
        devuelve = "Tabla con una fila por forma: ecuación, error fuera de muestra, sesgo y " +
            "comparación con Chave",
        ejemplo = """carbono.alometria_ahusamiento(estudio="Pino de La Esperanza")""",
    ) { RegistroDerivacionCarbono(it) }

    // This command and carbono.pdf are the only registrations here with modifica = true; both take
    // an optional destino path.
    Catalogo.registrar(
        id = "carbono.excel",
        descripcion = "Las tablas de biomasa y carbono en un libro de Excel, una hoja cada una.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo + listOf(
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.", false),
        ),
        devuelve = "Registro con la ruta, las hojas y las filas escritas",
        modifica = true,
        ejemplo = """carbono.excel(modulo="censo", destino="C:/informes/carbono.xlsx")""",
    ) { ExportarLibroDeCarbono(it) }

    Catalogo.registrar(
        id = "carbono.pdf",
        descripcion = "El informe de biomasa y carbono, en PDF con formato APA.",
        parametros = listOf(parametroOrigen()) + parametrosDeCalculo + listOf(
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .pdf. Si se omite, junto a los datos con el nombre del inventario.", false),
        ),
        devuelve = "Registro con la ruta y el tamaño del documento",
        modifica = true,
        ejemplo = """carbono.pdf(modulo="censo", destino="C:/informes/carbono.pdf")""",
    ) { ExportarInformeDeCarbono(it) }
}

// ─── Resultado de las tablas ──────────────────────────────────────────────────

/** Un registro presentado como ficha de dos columnas: campo y valor. */
public fun comoFichaDeDosColumnas(valor: Valor): Valor.Tabla =
    Valor.Tabla(
        columnas = listOf("campo", "valor"),
        filas = ((valor as? Valor.Registro)
            ?: throw ErrorDeOrden("Se esperaba un registro y llegó otra cosa.")).v.entries.map { (campo, valor) ->
            listOf<Valor>(Valor.Texto(campo), valor)
        },
    )

// ─── Selección de la muestra y de los valores ─────────────────────────────────

internal fun parametroOrigen() = Parametro("modulo", Parametro.Tipo.TEXTO,
    "De dónde salen los árboles: cuadrada, circular, censo o ahusamiento.", false,
    predeterminado = Valor.Texto("censo"))

/**
 * The key has the form module:id, the same shape muestraDe builds, for example "censo:12", so a
 * key returned by one run can be passed back as fuente.
 */
private fun parametroFuente() = Parametro("fuente", Parametro.Tipo.TEXTO,
    "Clave del inventario concreto: módulo:id. Si se omite, el abierto de ese módulo.", false)

/**
 * Resuelve los árboles del inventario. `fuente` apunta a uno concreto; si no,
 * `modulo` elige uno de los abiertos.
 */
internal fun Argumentos.muestraDe(): Pair<CarbonoDelInventario.Muestra, String?> {
    // fuente takes precedence over modulo, and a blank value counts as absent. An unknown key
    // raises ErrorDeOrden instead of falling back to the open inventory of a module.
    textoOpcional("fuente")?.takeIf { it.isNotBlank() }?.let { clave ->
        val muestra = CarbonoDelInventario.muestra(clave.trim())
            ?: throw ErrorDeOrden(
                "No hay ningún inventario con la clave \"$clave\". Puede que se haya " +
                    "borrado; vuelve a elegirlo en la lista."
            )
        // The trimmed key is returned so that the project-area lookup in calculoDe uses the same
        // key that found the sample.
        return muestra to clave.trim()
    }
    // An omitted modulo becomes "censo". A null still reaching the Elvis becomes an empty string,
    // which matches no branch below and ends in the error. Trimming and lowercasing let "
    // Cuadrada " select the square-plot module.
    val modulo = (textoOpcional("modulo", "censo") ?: "")
        .trim().lowercase()
    // Matching is by prefix, so "cuadradas" or "circulares" are also accepted. The key comes from
    // that module's open inventory, for example "circular:3", and is null when none is open.
    val (muestra, clave) = when {
        modulo.startsWith("cuadrada") ->
            CarbonoDelInventario.deCuadradas() to
                InventariosCuadrados.actual?.let { "cuadrada:${it.id}" }
        modulo.startsWith("circular") ->
            CarbonoDelInventario.deCirculares() to
                InventariosCirculares.actual?.let { "circular:${it.id}" }
        modulo.startsWith("censo") ->
            CarbonoDelInventario.deCenso() to
                InventariosCenso.actual?.let { "censo:${it.id}" }
        modulo.startsWith("ahusamiento") ->
            CarbonoDelInventario.deAhusamiento() to
                InventariosAhusamiento.actual?.let { "ahusamiento:${it.id}" }
        else -> throw ErrorDeOrden(
            "módulo: se esperaba cuadrada, circular, censo o ahusamiento, y llegó \"$modulo\"."
        )
    }
    // The message repeats the normalized text the caller gave, not the canonical module name.
    if (muestra == null) {
        throw ErrorDeOrden(
            "No hay ningún inventario de $modulo abierto. Ábrelo primero con $modulo.abrir " +
                "y el nombre del inventario."
        )
    }
    // A non-null sample can still pair with a null key; calculoDe then skips the saved
    // project-area lookup.
    return muestra to clave
}

/** Los supuestos del cálculo: los guardados, con lo que mande el argumento. */
internal fun Argumentos.valoresDe(): AjustesDeCarbono.Valores {
    // The saved settings are read once per call, and every omitted argument falls back to them.
    val guardados = AjustesDeCarbono.leer()
    // Matching is by prefix after trimming and lowercasing, so "Chave2014" becomes "chave2014" and
    // selects CHAVE_2014. Empty text keeps the saved method, and unknown text is an error.
    val metodo = textoOpcional("metodo_biomasa")
        ?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        ?.let {
            when {
                it.startsWith("mixt") -> CarbonoEvaluacion.MetodoBiomasa.MIXTO
                it.startsWith("chave") -> CarbonoEvaluacion.MetodoBiomasa.CHAVE_2014
                it.startsWith("vol") -> CarbonoEvaluacion.MetodoBiomasa.VOLUMEN
                else -> throw ErrorDeOrden(
                    "metodo_biomasa: se esperaba mixto, chave o volumen, y llegó \"$it\"."
                )
            }
        } ?: guardados.metodoBiomasa
    val raices = textoOpcional("metodo_raices")
        ?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        ?.let {
            when {
                // Either a prefix of "ninguno" or the exact word "no" turns root biomass off.
                it.startsWith("ning") || it == "no" -> CarbonoEvaluacion.MetodoRaices.NINGUNO
                it.startsWith("mokany") -> CarbonoEvaluacion.MetodoRaices.MOKANY_2006
                it.startsWith("raz") -> CarbonoEvaluacion.MetodoRaices.RAZON
                else -> throw ErrorDeOrden(
                    "metodo_raices: se esperaba ninguno, mokany o razon, y llegó \"$it\"."
                )
            }
        } ?: guardados.metodoRaices
    // Unlike the values checked by valorPositivo, this ratio is not rejected when non-positive. In
    // the copy below, takeIf turns 0 or a negative value into null, for example raiz_vastago=0
    // gives null, and a non-positive saved ratio is nulled the same way.
    val razon = numeroOpcional("raiz_vastago") ?: guardados.razonRaizVastago
    // An omitted argument keeps the saved value unchanged and unchecked. A given one must be
    // finite and above zero, so NaN, infinity, 0 and negatives raise ErrorDeOrden.
    fun valorPositivo(nombre: String, actual: Double): Double {
        val numero = numeroOpcional(nombre) ?: return actual
        if (!numero.isFinite() || numero <= 0) {
            throw ErrorDeOrden("$nombre: tiene que ser un número mayor que cero.")
        }
        return numero
    }
    // La confianza llega como 0.90 o como 90.
    val confianza = numeroOpcional("confianza")?.let { if (it > 1) it / 100.0 else it }
        ?: guardados.incertidumbres.confianza
    // The check runs after scaling, and the saved value also passes through it. For example, 90
    // becomes 0.9 and passes, 95.5 becomes 0.955, 1 stays 1 and fails, and 1.5 becomes 0.015 and
    // fails.
    if (confianza !in 0.5..0.999) {
        throw ErrorDeOrden("confianza: se esperaba un valor entre 0.5 y 0.999, como 0.90.")
    }
    // toInt truncates, so 5000.7 becomes 5000. The range is enforced only in the copy below, by
    // clamping rather than an error: 50 becomes 200 and 100 000 becomes 20 000. A NaN converts to
    // 0 and ends up as 200.
    val iteraciones = numeroOpcional("iteraciones")?.toInt() ?: guardados.incertidumbres.iteraciones
    // copy keeps every saved field not listed here. Each valorPositivo call runs while the
    // arguments are evaluated, so the first invalid number aborts the whole call.
    return guardados.copy(
        metodoBiomasa = metodo,
        metodoRaices = raices,
        densidadConifera = valorPositivo("densidad_conifera", guardados.densidadConifera),
        densidadLatifoliada = valorPositivo("densidad_latifoliada", guardados.densidadLatifoliada),
        factorDeExpansion = valorPositivo("expansion", guardados.factorDeExpansion),
        fraccionDeCarbono = valorPositivo("fraccion_carbono", guardados.fraccionDeCarbono),
        razonRaizVastago = razon?.takeIf { it > 0 },
        incertidumbres = guardados.incertidumbres.copy(
            confianza = confianza, iteraciones = iteraciones.coerceIn(200, 20_000)),
    )
}

/** La corrida completa, con la ecuación propia y la superficie del proyecto resueltas. */
internal fun Argumentos.calculoDe(): AjustesDeCarbono.Calculo {
    // The sample is resolved first, so a bad module or key fails before any numeric argument is
    // checked. valoresDe runs last, while the arguments of calcular are evaluated.
    val (muestra, clave) = muestraDe()
    // An explicit area must be finite and positive. Otherwise the area saved for the inventory key
    // is used, and it is null when there is no key.
    val superficie = numeroOpcional("superficie_proyecto")
        ?.let {
            if (!it.isFinite() || it <= 0) {
                throw ErrorDeOrden("superficie_proyecto: tiene que ser un número de hectáreas mayor que cero.")
            }
            it
        }
        ?: clave?.let { AjustesDeCarbono.superficieDelProyecto(it) }
    // Only "no", "sin" or "ninguna" clear the own equation with an empty Eleccion. Any other text,
    // including "guardada" or an unrecognized word, reads the saved choice.
    val propia = when (textoOpcional("ecuacion_propia", "guardada")?.trim()?.lowercase()) {
        "no", "sin", "ninguna" -> EcuacionesPropias.Eleccion()
        else -> EcuacionesPropias.leer()
    }
    // Named arguments map the resolved sample, key, settings, area and own-equation choice onto
    // the single call that performs the calculation.
    return AjustesDeCarbono.calcular(
        muestra = muestra, clave = clave, valores = valoresDe(),
        superficieProyectoHa = superficie, eleccion = propia,
    )
}
