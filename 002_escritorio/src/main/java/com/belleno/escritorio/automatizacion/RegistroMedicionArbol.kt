/*
 * Checks the measurement arguments and builds an ArbolSeccionado from paired height and diameter
 * lists. It saves the tree through InventariosAhusamiento, then computes its sectional volume. The
 * study returned by guardarArbol supplies both the bark setting for the calculation and the tree
 * count in the reply, so saving comes before computing.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.SeccionFuste
import com.talbetec.calc.StemSectionEngine
import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Guarda un árbol con una rodaja medida en cada altura del fuste y devuelve, en la misma respuesta,
 * el volumen que esas rodajas ya permiten calcular.
 *
 * Las alturas y los diámetros llegan como dos listas paralelas.
 */
internal object RegistroMedicionArbol : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)

        val dap = a.numero("dap_cm")
        if (dap <= 0) throw ErrorDeOrden("dap_cm: tiene que ser mayor que cero.")
        val altura = a.numero("altura_total_m")
        if (altura <= 1.3) {
            throw ErrorDeOrden("altura_total_m: tiene que ser mayor que 1.30 m, que es donde se mide el DAP.")
        }

        val alturas = a.lista("alturas").map { numeroDeLista("alturas", it) }
        val diametros = a.lista("diametros").map { numeroDeLista("diametros", it) }
        // Heights and diameters are paired by index, so lists of different lengths cannot form
        // sections.
        if (alturas.size != diametros.size) {
            throw ErrorDeOrden(
                "alturas y diametros tienen que traer la misma cantidad de valores: " +
                    "llegaron ${alturas.size} y ${diametros.size}.",
            )
        }
        if (alturas.size < 2) throw ErrorDeOrden("Hacen falta al menos dos rodajas medidas.")
        // Positions in the error message are one-based: a bad diameter at index 2 is reported as
        // value 3.
        diametros.forEachIndexed { i, d -> if (d <= 0) throw ErrorDeOrden("diametros: el valor ${i + 1} no es mayor que cero.") }

        // When no stump height is given, the study's stored alturaToconM is used.
        val tocon = a.numeroOpcional("altura_tocon_m", e.datos.alturaToconM)!!
        val id = a.texto("arbol").trim().ifBlank { throw ErrorDeOrden("arbol: hace falta un identificador.") }

        // Every section takes the study's bark setting and the sections are sorted by height, so
        // the lists may arrive in any order. Heights [5.0, 0.3] with diameters [18, 30] become
        // sections (0.3, 30) then (5.0, 18).
        val arbol = ArbolSeccionado(
            id = id,
            especie = a.textoOpcional("especie") ?: "",
            dapCm = dap,
            alturaTotalM = altura,
            alturaToconM = tocon,
            secciones = alturas.indices.map { SeccionFuste(alturas[it], diametros[it], e.datos.conCorteza) }
                .sortedBy(SeccionFuste::alturaM),
        )
        val nuevo = InventariosAhusamiento.guardarArbol(e, arbol)
        // The calculation result is nullable: when it is null, the volume is passed on as null and
        // the warnings become empty text.
        val calculo = StemSectionEngine.volumenPorSecciones(arbol, nuevo.datos.conCorteza)

        return Valor.registro(
            "arbol" to Valor.Texto(arbol.id),
            "secciones" to Valor.de(arbol.secciones.size),
            "volumen_medido_m3" to Valor.redondo(calculo?.volumenM3, 5),
            "arboles_en_el_estudio" to Valor.de(nuevo.arboles.size),
            "avisos" to Valor.Texto(calculo?.avisos?.joinToString(" · ").orEmpty()),
        )
    }
}
