package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cuenta.ArchivosDeLaCuenta
import com.belleno.escritorio.datos.TableroDelCenso

/**
 * Publica el censo del inventario en el tablero y devuelve lo que se
 * publicó. Sin sesión abierta, o si la publicación falla, frena con
 * un mensaje.
 */
internal class PublicarCensoEnTablero : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // Catch clauses are tried in order, so SinSesion gets the sign-in message only while it is
        // listed first. Any other failure becomes an ErrorDeOrden that carries its own message, or
        // a fallback text when it has none.
        val p = try {
            TableroDelCenso.publicar(inv)
        } catch (e: ArchivosDeLaCuenta.SinSesion) {
            throw ErrorDeOrden("Inicia sesión con tu cuenta de BelleNo para publicar en el tablero.")
        } catch (e: Exception) {
            throw ErrorDeOrden(e.message ?: "No se pudo publicar en el tablero.")
        }
        return Valor.registro(
            "archivo" to Valor.Texto(p.nombreDeArchivo),
            "arboles" to Valor.de(p.arboles),
            "con_coordenadas" to Valor.de(p.conCoordenadas),
            "volumen_total_m3" to Valor.redondo(p.volumenTotalM3, 4),
            "volumen_neto_m3" to Valor.redondo(p.volumenNetoM3, 4))
    }
}
