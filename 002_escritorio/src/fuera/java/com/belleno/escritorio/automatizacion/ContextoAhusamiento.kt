package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.AjusteVolumen
import com.talbetec.calc.ArbolSeccionado

/**
 * Resolucion del contexto en el modulo de ahusamiento: en que estudio se trabaja.
 *
 * Misma idea que [Contexto] con los inventarios. No se guarda un "ahora estas en X": se lee en cada
 * llamada de InventariosAhusamiento.actual.
 */
object ContextoAhusamiento {

    /** Parametro opcional compartido, con el mismo nombre `estudio` y el mismo sentido en todas. */
    fun parametroEstudio() = Parametro(
        "estudio", Parametro.Tipo.TEXTO,
        "Nombre del estudio de ahusamiento, o su numero de posicion. Si se omite, el que este abierto.",
        false
    )

    /**
     * El estudio sobre el que dar la orden: el que se nombra, o el abierto si no se nombra ninguno.
     * Si se nombra, se busca por nombre y, como respaldo, por posicion en la lista.
     */
    fun estudio(argumentos: Argumentos): EstudioAhusamiento {
        // As with inventories, the open study is read on every call. With no estudio argument and
        // no study open, the order fails.
        if (!argumentos.tiene("estudio")) return InventariosAhusamiento.actual
            ?: throw ErrorDeOrden(
                "No hay ningun estudio de ahusamiento abierto. Abre uno con ahusamiento.abrir(\"nombre\") " +
                    "o indica cual con estudio=."
            )
        return resolver(argumentos.texto("estudio"))
    }

    /** Encuentra un estudio por nombre o por numero de posicion, sin caer en el abierto. */
    fun resolver(referencia: String): EstudioAhusamiento {
        // Same lookup order as Contexto.resolver: trimmed text, names first, then 1-based
        // position.
        val referencia = referencia.trim()
        // Names come from nombreDe, the same function the error messages use, so the names listed
        // are the ones that can match.
        val porNombre = InventariosAhusamiento.lista
            .filter { InventariosAhusamiento.nombreDe(it).equals(referencia, ignoreCase = true) }
        if (porNombre.size == 1) return porNombre.first()
        // Several studies sharing one name are refused rather than picking the first; the position
        // tells them apart.
        if (porNombre.size > 1) {
            throw ErrorDeOrden(
                "Hay ${porNombre.size} estudios de ahusamiento llamados \"$referencia\". " +
                    "Usa su numero de posicion en su lugar."
            )
        }
        val posicion = referencia.toIntOrNull()
        if (posicion != null) {
            // "1" is index 0. Zero, negatives or numbers past the size give null and the error.
            return InventariosAhusamiento.lista.getOrNull(posicion - 1)
                ?: throw ErrorDeOrden(
                    "No hay estudio de ahusamiento en la posicion $posicion. " +
                        "Hay ${InventariosAhusamiento.lista.size}."
                )
        }
        // An empty list gives an empty string, which picks the "none yet" wording.
        val nombres = InventariosAhusamiento.lista
            .joinToString(", ") { "\"${InventariosAhusamiento.nombreDe(it)}\"" }
        throw ErrorDeOrden(
            "No encuentro el estudio de ahusamiento \"$referencia\". " +
                if (nombres.isBlank()) "Todavia no hay ninguno." else "Los que hay son: $nombres"
        )
    }

    /** Un arbol del estudio por su identificador, con el mensaje de error si no esta. */
    fun arbol(estudio: EstudioAhusamiento, id: String): ArbolSeccionado =
        InventariosAhusamiento.arbol(estudio, id)
            ?: throw ErrorDeOrden(
                "No hay ningun arbol \"${id.trim()}\" en \"${InventariosAhusamiento.nombreDe(estudio)}\". " +
                    if (estudio.arboles.isEmpty()) "Este estudio no tiene arboles todavia."
                    else "Los que hay son: " + estudio.arboles.joinToString(", ") { "\"${it.id}\"" }
            )

    /** La curva en forma analitica, o el porque no la hay. */
    fun curva(estudio: EstudioAhusamiento): Ahusamiento {
        // The curve comes from calcular on each request. Only when it is null is the
        // missing-sections count consulted to explain why.
        InventariosAhusamiento.calcular(estudio).curva?.let { return it }
        // A count above zero means sections are short. Zero or less means the count is met and the
        // section data themselves keep the profile from being solved.
        val faltan = estudio.datos.faltanSecciones()
        throw ErrorDeOrden(
            "No hay curva de ahusamiento en \"${InventariosAhusamiento.nombreDe(estudio)}\": " +
                if (faltan > 0)
                    "hacen falta $faltan secciones mas ${if (estudio.datos.conCorteza) "con" else "sin"} " +
                        "corteza, que es la clase con la que esta configurado el estudio. " +
                        "El minimo son 60."
                else
                    "las secciones que hay no permiten resolver el perfil. " +
                        "Revisa que las alturas suban y los diametros sean positivos."
        )
    }

    /** La mejor ecuacion de volumen, o el porque no la hay todavia. */
    fun mejorEcuacion(estudio: EstudioAhusamiento): AjusteVolumen {
        // Same pattern as curva: the equation from calcular, otherwise the number of trees still
        // needed.
        InventariosAhusamiento.calcular(estudio).mejorEcuacion?.let { return it }
        val faltan = InventariosAhusamiento.faltanArbolesParaEcuacion(estudio)
        throw ErrorDeOrden(
            "Todavia no hay ecuacion de volumen en \"${InventariosAhusamiento.nombreDe(estudio)}\": " +
                "hacen falta $faltan arboles mas con volumen medido. El minimo son 20."
        )
    }
}
