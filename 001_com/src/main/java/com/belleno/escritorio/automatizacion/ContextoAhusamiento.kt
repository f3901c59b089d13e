package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.AjusteVolumen
import com.talbetec.calc.ArbolSeccionado
import java.time.LocalDate

/**
 * Cómo la automatización llega a un estudio de ahusamiento concreto.
 *
 * Igual que [Contexto] para los inventarios: si se omite el estudio, vale el
 * que esté abierto.
 */
internal object ContextoAhusamiento {

    /** El parámetro `estudio=` de las órdenes de ahusamiento. */
    fun parametroEstudio() = Parametro(
        nombre = "estudio",
        tipo = Parametro.Tipo.TEXTO,
        ayuda = "Nombre del estudio de ahusamiento, o su número de posición. Si se omite, el que esté abierto.",
        false,
    )

    /**
     * Resuelve el estudio al que se refiere una orden.
     *
     * @throws ErrorDeOrden si se nombra uno que no existe, o si no se nombra
     *   ninguno y tampoco hay estudio abierto.
     */
    fun estudio(a: Argumentos): EstudioAhusamiento {
        // Same rule as for inventories: only an absent estudio= uses the open study, and a given
        // one never falls back.
        if (!a.tiene("estudio")) {
            return InventariosAhusamiento.actual
                ?: throw ErrorDeOrden(
                    "No hay ningún estudio de ahusamiento abierto. Abre uno con " +
                        "ahusamiento.abrir(\"nombre\") o indica cuál con estudio=."
                )
        }
        return resolver(a.texto("estudio"))
    }

    /**
     * Por nombre (sin distinguir mayúsculas) o por número de posición.
     *
     * Mismo criterio que [Contexto.resolver]: el nombre manda y el número es
     * último recurso.
     */
    fun resolver(referencia: String): EstudioAhusamiento {
        val ref = referencia.trim()

        // Matching uses the name from nombreDe, the same one listed in the error messages below,
        // and ignores case.
        val conNombre = InventariosAhusamiento.lista
            .filter { InventariosAhusamiento.nombreDe(it).equals(ref, ignoreCase = true) }
        if (conNombre.size == 1) return conNombre.first()
        // Studies that share a name can only be told apart by position.
        if (conNombre.size > 1) throw ErrorDeOrden(
            "Hay ${conNombre.size} estudios de ahusamiento llamados \"$ref\". " +
                "Usa su número de posición en su lugar."
        )

        // Positions are 1-based, so "1" is the first study. Zero, negatives or numbers past the
        // end raise this error rather than the "not found" one.
        ref.toIntOrNull()?.let { posicion ->
            return InventariosAhusamiento.lista.getOrNull(posicion - 1) ?: throw ErrorDeOrden(
                "No hay estudio de ahusamiento en la posición $posicion. " +
                    "Hay ${InventariosAhusamiento.lista.size}."
            )
        }

        val disponibles = InventariosAhusamiento.lista.joinToString(", ") { InventariosAhusamiento.nombreDe(it) }
        throw ErrorDeOrden(
            "No encuentro el estudio de ahusamiento \"$ref\". " +
                if (disponibles.isBlank()) "Todavía no hay ninguno."
                else "Los que hay son: $disponibles"
        )
    }

    /** Un árbol del estudio por identificador. */
    fun arbol(estudio: EstudioAhusamiento, id: String): ArbolSeccionado {
        // The lookup receives the id as given; only the message shows it trimmed.
        val arbol = InventariosAhusamiento.arbol(estudio, id)
        if (arbol == null) {
            throw ErrorDeOrden(
                "No hay ningún árbol \"${id.trim()}\" en \"${InventariosAhusamiento.nombreDe(estudio)}\". " +
                    if (estudio.arboles.isEmpty()) "Este estudio no tiene árboles todavía."
                    else "Los que hay son: ${estudio.arboles.joinToString(", ") { it.id }}"
            )
        }
        return arbol
    }

    /** La curva del estudio, o un mensaje que diga qué le falta. */
    fun curva(estudio: EstudioAhusamiento): Ahusamiento = InventariosAhusamiento.calcular(estudio).curva
        ?: throw ErrorDeOrden(
            "No hay curva de ahusamiento en \"${InventariosAhusamiento.nombreDe(estudio)}\": " +
                run {
                    // A positive count means there are too few sections of the bark class the
                    // study is configured with.
                    val falta = estudio.datos.faltanSecciones()
                    // Zero missing means the count is enough yet no curve came out, so the message
                    // points at the shape of the data instead.
                    if (falta > 0)
                        "hacen falta $falta secciones más " +
                            "${if (estudio.datos.conCorteza) "con" else "sin"} corteza, " +
                            "que es la clase con la que está configurado el estudio. " +
                            "El mínimo son 60."
                    else "las secciones que hay no permiten resolver el perfil. " +
                        "Revisa que las alturas suban y los diámetros sean positivos."
                }
        )

    /** La mejor ecuación probada, o un mensaje que diga qué le falta. */
    fun mejorEcuacion(estudio: EstudioAhusamiento): AjusteVolumen = InventariosAhusamiento.calcular(estudio).mejorEcuacion
        ?: throw ErrorDeOrden(
            "Todavía no hay ecuación de volumen en \"${InventariosAhusamiento.nombreDe(estudio)}\": " +
                "hacen falta ${InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)} " +
                "árboles más con volumen medido. El mínimo son 20."
        )
}

/** Qué hojas trae un estudio ya resuelto. */
internal fun tablasDelResultadoAhusamiento(estudio: EstudioAhusamiento): List<String> {
    val r = InventariosAhusamiento.calcular(estudio)
    // These two sheets are always listed; the rest depend on what the calculation produced.
    val hojas = mutableListOf("ahusamiento.arboles", "ahusamiento.secciones")
    // The review sheet appears only when at least one slice is flagged.
    if (r.nSospechas > 0) hojas.add("ahusamiento.revisar")
    // The equations sheet and the per-class bias sheet come together, and only when at least one
    // equation was tested.
    if (r.ecuaciones.isNotEmpty()) {
        hojas.add("ahusamiento.ecuaciones")
        hojas.add("ahusamiento.sesgo_clase")
    }
    // Per-segment bias and the applied profile both need a fitted curve.
    if (r.curva != null) {
        hojas.add("ahusamiento.sesgo_tramo")
        hojas.add("ahusamiento.perfil_aplicado")
    }
    return hojas
}

/** El nombre corto de una hoja, para la pestaña y para el encabezado del apartado. */
internal fun tituloDeHojaAhusamiento(orden: String): String = when (orden) {
    "ahusamiento.arboles" ->
        "Árboles"
    "ahusamiento.secciones" ->
        "Mediciones"
    "ahusamiento.revisar" ->
        "Revisión"
    "ahusamiento.ecuaciones" ->
        "Ecuaciones probadas"
    "ahusamiento.sesgo_clase" ->
        "Sesgo por clase"
    "ahusamiento.sesgo_tramo" ->
        "Sesgo por tramo"
    "ahusamiento.perfil_aplicado" -> "Perfil aplicado"

    else -> orden
}

/**
 * Nombre con el que se exporta un estudio: su nombre, con lo que no sea letra
 * o dígito cambiado por guiones, y la fecha del día.
 */
fun nombreDeArchivoAhusamiento(estudio: EstudioAhusamiento): String {
    // Example: "Pino  Sur/2" becomes "Pino-Sur-2". Each character that is not a letter or digit
    // turns into a dash, runs of dashes collapse to one, and dashes at the ends are dropped.
    // Accented letters stay. If nothing is left, "estudio" is used.
    val base = InventariosAhusamiento.nombreDe(estudio)
        .map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("")
        .replace(Regex("-+"), "-")
        .trim('-')
        .ifBlank { "estudio" }
    // LocalDate prints year-month-day in the default time zone, so the same study exported on
    // another day gets a different name.
    return "Ahusamiento-$base-${LocalDate.now()}"
}

/** Ficha del estudio con sus salidas clave, cada una como un campo con nombre. */
fun fichaAhusamiento(estudio: EstudioAhusamiento): Valor {
    val d = estudio.datos
    // Computed once here and shared by every field below.
    val r = InventariosAhusamiento.calcular(estudio)
    return Valor.registro(
        "nombre" to Valor.Texto(InventariosAhusamiento.nombreDe(estudio)),
        "nota" to Valor.Texto(estudio.nota),
        "arboles" to Valor.de(estudio.arboles.size),
        "secciones" to Valor.de(d.nSecciones),
        "secciones_utiles" to Valor.de(d.seccionesUtiles()),
        "con_corteza" to Valor.de(d.conCorteza),
        "arboles_con_volumen" to Valor.de(r.arbolesConVolumen),
        "volumen_medido_m3" to Valor.redondo(r.volumenMedidoTotal, 5),
        "rodajas_sospechosas" to Valor.de(r.nSospechas),
        "curva_ajustada" to Valor.de(r.curva != null),
        "faltan_secciones_para_curva" to Valor.de(d.faltanSecciones()),
        "faltan_arboles_para_ecuacion" to Valor.de(InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)),
        "largo_troza_m" to Valor.redondo(d.largoTrozaM, 2),
        "punta_minima_cm" to Valor.redondo(d.diametroMinimoCm, 2),
        "altura_tocon_m" to Valor.redondo(d.alturaToconM, 2),
        "intervalo_m" to Valor.redondo(d.intervaloM, 2),
    )
}
