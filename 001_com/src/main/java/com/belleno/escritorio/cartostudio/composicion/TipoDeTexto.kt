package com.belleno.escritorio.cartostudio.composicion

/** Lo que una zona de texto dice, según el contexto de la carta. */
enum class TipoDeTexto(val clave: String, val nombre: String) {
    TITULO("titulo", "Título"),
    SUBTITULO("subtitulo", "Subtítulo"),
    DESCRIPCION("descripcion", "Descripción"),
    NOTAS("notas", "Notas"),
    FUENTE("fuente", "Fuente de datos"),
    AUTOR("autor", "Autor"),
    PROYECTO("proyecto", "Proyecto"),
    PROPIETARIO("propietario", "Propietario"),
    UBICACION("ubicacion", "Ubicación del área"),
    FECHA("fecha", "Fecha"),
    SISTEMA("sistema", "Sistema de coordenadas"),
    ESCALA("escala", "Escala numérica"),
    LIBRE("libre", "Texto libre"),
    ;

    /**
     * Keys are compared exactly and the first match wins. A null or unknown key yields LIBRE, so
     * an unrecognised kind loads as free text.
     */
    companion object {
        /** Busca el tipo por su clave; si no hay, texto libre. */
        fun deClave(c: String?) = entries.find { it.clave == c } ?: LIBRE
    }
}
