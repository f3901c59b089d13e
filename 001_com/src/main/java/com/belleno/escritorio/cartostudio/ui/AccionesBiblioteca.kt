package com.belleno.escritorio.cartostudio.ui

/**
 * Las acciones de la [PanelBiblioteca] sobre el [modulo] vivo: importar datos,
 * abrir los respaldos de la nube y mandar capas al mapa.
 */
internal class AccionesBiblioteca(private val modulo: ModuloCartoStudio) : PanelBiblioteca.Acciones {
    override fun importarArchivo() {
        // Every dialog here uses raiz!!, which throws NullPointerException when the module has no
        // root.
        DialogosDeDatos.importar(
            modulo.raiz!!,
            ::informar,
            { nuevas ->
                modulo.ofrecerAgregar(nuevas.map { it.id })
                // Runs only after the imported ids have been offered to the map.
                modulo.alLlegarCapas()
            },
        )
    }

    override fun respaldosDeLaNube() {
        DialogosDeDatos.respaldos(
            modulo.raiz!!,
            ::informar,
            { composicion ->
                modulo.estudio.abrir(composicion)
                // Runs only after the backup composition is open in the estudio.
                modulo.alLlegarCapas()
            },
        )
    }

    override fun agregarAlMapa(ids: List<String>) {
        modulo.agregarCapas(ids)
    }

    override fun propiedades(capaId: String) {
        DialogosDeCapa.propiedades(modulo.raiz!!, capaId, ::informar)
    }

    override fun informar(texto: String) {
        modulo.informar(texto)
    }
}
