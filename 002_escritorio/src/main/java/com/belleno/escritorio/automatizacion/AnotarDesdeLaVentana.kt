package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.ParcelaPre
import java.io.File

/**
 * Anota en [Historia] como pasos reproducibles las mutaciones hechas fuera de la ventana.
 * Se llaman DESPUÉS de que la mutación ocurrió, así que fijan el valor resultante — p. ej. un
 * `ecuacion.fijar` con la ecuación que quedó.
 */
object AnotarDesdeLaVentana {

    /**
     * Pairs holding Valor.Nulo or blank text are dropped before recording.
     */
    fun inventarioCreado(inv: Inventarios.Inventario) = Historia.anotarDeLaVentana("inventario.crear", sinVacios(
        "nombre" to Valor.Texto(inv.nombre),
        "area_total_ha" to Valor.de(inv.areaTotalHa),
        "error_objetivo_pct" to Valor.de(inv.errorObjetivoPct),
        "t" to Valor.de(inv.t),
    ))

    /**
     * Both "inventario" and "nombre" take the name as it stands after the edit.
     */
    fun inventarioEditado(inv: Inventarios.Inventario) = Historia.anotarDeLaVentana("inventario.editar", sinVacios(
        "inventario" to Valor.Texto(inv.nombre),
        "nombre" to Valor.Texto(inv.nombre),
        "area_total_ha" to Valor.de(inv.areaTotalHa),
        "error_objetivo_pct" to Valor.de(inv.errorObjetivoPct),
        "t" to Valor.de(inv.t),
    ))

    /** El inventario que contiene la parcela [p] (comparada por identidad), o null si ninguno. */
    fun duenoDe(p: ParcelaPre): Inventarios.Inventario? =
        Inventarios.lista.firstOrNull { inv -> inv.parcelas.any { it === p } }

    /** Parcela nueva: se anota su número y la plantilla capturada, sin los campos vacíos. */
    fun parcelaCreada(inv: Inventarios.Inventario, p: ParcelaPre) = Historia.anotarDeLaVentana(
        "parcela.crear", cabecera(inv, p, "numero" to Valor.de(p.numero)))

    /**
     * Here the number goes under "parcela" rather than "numero".
     */
    fun parcelaEditada(inv: Inventarios.Inventario, p: ParcelaPre) = Historia.anotarDeLaVentana(
        "parcela.editar", cabecera(inv, p, "parcela" to Valor.de(p.numero)))

    /**
     * Only the number is taken, not the plot; the step always carries confirmar = true.
     */
    fun parcelaBorrada(inv: Inventarios.Inventario, numero: Int) = Historia.anotarDeLaVentana(
        "parcela.borrar", linkedMapOf(
            "inventario" to Valor.Texto(inv.nombre),
            "parcela" to Valor.de(numero),
            "confirmar" to Valor.Booleano(true),
        ))

    /**
     * Conteo + regeneración guardados en la parcela. Se anota el ESTADO resultante: las clases
     * (dap de la clase) que traen conteo, y la regeneración si alguna es mayor que cero.
     */
    fun conteoGuardado(inv: Inventarios.Inventario, p: ParcelaPre) {
        for (c in p.conteos) {
            val clases = mutableListOf<Valor>(); val arb = mutableListOf<Valor>()
            // Index i is the class position, turned into that class's dap; zero counts are
            // skipped, so clases and arbol stay the same length. Example: conteos [0, 3, 0, 2]
            // gives clases [dapDeClase(1), dapDeClase(3)] and arboles [3, 2].
            c.conteos.forEachIndexed { i, n -> if (n > 0) { clases += Valor.Numero(Inventarios.dapDeClase(i)); arb += Valor.de(n) } }
            // A species whose counts are all zero records no step.
            if (clases.isNotEmpty()) Historia.anotarDeLaVentana(
                "conteo.cargar", linkedMapOf(
                    "inventario" to Valor.Texto(inv.nombre),
                    "parcela" to Valor.de(p.numero),
                    "especie" to Valor.Texto(c.especie),
                    "clases" to Valor.Lista(clases),
                    "arboles" to Valor.Lista(arb),
                ))
        }
        // When both regeneration values are zero, no step is recorded.
        if (p.regeneracionAlturaMayor13m > 0 || p.regeneracionDiametroMenor10cm > 0) Historia.anotarDeLaVentana(
            "regeneracion.fijar", linkedMapOf(
                "inventario" to Valor.Texto(inv.nombre),
                "parcela" to Valor.de(p.numero),
                "altura_mayor_1_3m" to Valor.de(p.regeneracionAlturaMayor13m),
                "diametro_menor_10cm" to Valor.de(p.regeneracionDiametroMenor10cm),
            ))
    }

    /** La tabla de árboles-tipo de la parcela, anotada en un paso por especie. */
    fun arbolesTipoGuardados(inv: Inventarios.Inventario, p: ParcelaPre) {
        // groupBy keeps first-appearance order of species and row order inside each, so dap,
        // altura and edad line up by position.
        for ((especie, lote) in p.arbolesTipo.groupBy { it.especie }) Historia.anotarDeLaVentana(
            "arbol_tipo.cargar", linkedMapOf(
                "inventario" to Valor.Texto(inv.nombre),
                "parcela" to Valor.de(p.numero),
                "especie" to Valor.Texto(especie),
                "dap" to Valor.Lista(lote.map { Valor.redondo(it.dap, 2) }),
                "altura" to Valor.Lista(lote.map { Valor.redondo(it.altura, 2) }),
                "edad" to Valor.Lista(lote.map { Valor.redondo(it.edad, 1) }),
            ))
    }

    /**
     * Una asignación de ecuación a una especie: sin id se restablece, "manual" escribe la
     * fórmula, un id `auto_sib_modelo_...` congela la familia elegida y cualquier otro id se
     * fija tal cual.
     */
    fun ecuacionAsignada(inv: Inventarios.Inventario, especie: String, id: String?, formula: String?) {
        // The null branch comes first so the later branches can read id as non-null; "manual" is
        // tested before the prefix.
        when {
            id == null -> Historia.anotarDeLaVentana("ecuacion.restablecer", linkedMapOf(
                "inventario" to Valor.Texto(inv.nombre), "especie" to Valor.Texto(especie)))
            id == "manual" -> Historia.anotarDeLaVentana("ecuacion.escribir", linkedMapOf(
                "inventario" to Valor.Texto(inv.nombre), "especie" to Valor.Texto(especie),
                "formula" to Valor.Texto(formula.orEmpty())))
            id.startsWith("auto_sib_modelo_") -> Historia.anotarDeLaVentana("ecuacion.congelar", linkedMapOf(
                "inventario" to Valor.Texto(inv.nombre), "especie" to Valor.Texto(especie)))
            else -> Historia.anotarDeLaVentana("ecuacion.fijar", linkedMapOf(
                "inventario" to Valor.Texto(inv.nombre), "especie" to Valor.Texto(especie), "id" to Valor.Texto(id)))
        }
    }

    /** Un informe PDF generado en [destino]. */
    fun informeGenerado(inv: Inventarios.Inventario, destino: File) = Historia.anotarDeLaVentana(
        "informe.pdf", linkedMapOf(
            "inventario" to Valor.Texto(inv.nombre),
            "destino" to Valor.Texto(destino.absolutePath),
        ))

    /** Inventario + primer par (número de parcela) + toda la plantilla de parcela, sin vacíos. */
    private fun cabecera(inv: Inventarios.Inventario, p: ParcelaPre, primero: Pair<String, Valor>): Map<String, Valor> =
        sinVacios(
            "inventario" to Valor.Texto(inv.nombre),
            primero,
            "area_m2" to Valor.redondo(p.areaM2, 2),
            "estrato" to Valor.Texto(p.estrato),
            "sitio" to Valor.Texto(p.sitio),
            "municipio" to Valor.Texto(p.municipio),
            "tecnico" to Valor.Texto(p.tecnico),
            "fecha" to Valor.Texto(p.fecha),
            "coordenada" to Valor.Texto(p.coordenada),
            "numero_sendero" to Valor.Texto(p.numeroSendero),
        )

    /** Quita los pares con valor nulo o texto en blanco. */
    private fun sinVacios(vararg pares: Pair<String, Valor>): Map<String, Valor> =
        pares.filter { (_, v) -> !(v == Valor.Nulo || (v is Valor.Texto && v.v.isBlank())) }.toMap()
}
