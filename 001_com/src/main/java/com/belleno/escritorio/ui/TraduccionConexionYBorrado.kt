/*
 * Maps the Spanish interface text of the connection panel and the mass deletion to English and
 * Portuguese, as one list of pairs whose key is the full Spanish sentence and whose value is a
 * Traduccion built through the private helper t. As a top-level property, the list is built once,
 * when the file's JVM class is first touched, and it is never changed after that. The strings with
 * %s or %d keep the same placeholder in all three languages, so the same argument can fill
 * whichever text is picked. Because the key is the whole Spanish sentence, including accents,
 * colons and the single ellipsis character in the line about closing to open again, any change to
 * a key has to be matched in the text it translates. Two keys about the desktop app not being
 * installed differ only in their final instruction, so they are separate entries, and the list
 * never merges them.
 */
package com.belleno.escritorio.ui

import com.talbetec.ui.Traduccion

/** English and Portuguese for the connection panel and the mass deletion. */
val TRADUCCION_CONEXION_Y_BORRADO: List<Pair<String, Traduccion>> = listOf(

    "Conectar con Claude" to t("Connect to Claude", "Conectar ao Claude"),
    "Apunta BelleNo en Claude para escritorio y lo abre" to t(
        "Registers BelleNo in Claude for desktop and opens it",
        "Registra o BelleNo no Claude para desktop e o abre"),
    "Reiniciar Claude" to t("Restart Claude", "Reiniciar o Claude"),
    "Cierra Claude como su botón de cerrar y lo vuelve a abrir" to t(
        "Closes Claude as its close button would and opens it again",
        "Fecha o Claude como o seu botão de fechar e o abre de novo"),
    "Quitar de Claude" to t("Remove from Claude", "Remover do Claude"),
    "Borra a BelleNo de la configuración de Claude" to t(
        "Removes BelleNo from Claude's configuration",
        "Remove o BelleNo da configuração do Claude"),
    "Abrir Claude" to t("Open Claude", "Abrir o Claude"),
    "Abre Claude para escritorio" to t(
        "Opens Claude for desktop",
        "Abre o Claude para desktop"),
    "Pulsa Conectar con Claude y BelleNo queda apuntado en Claude para escritorio, que se abre solo. Al instalar el programa en otra computadora se apunta por su cuenta la primera vez que se abre." to t(
        "Press Connect to Claude and BelleNo is registered in Claude for desktop, which opens by itself. When the program is installed on another computer it registers on its own the first time it opens.",
        "Clique em Conectar ao Claude e o BelleNo fica registrado no Claude para desktop, que se abre sozinho. Ao instalar o programa em outro computador ele se registra sozinho na primeira vez que é aberto."),
    "BelleNo quedó apuntado. Claude ya estaba abierto y solo lee su configuración al arrancar: pulsa Reiniciar Claude o ciérralo y vuelve a abrirlo." to t(
        "BelleNo is registered. Claude was already open and only reads its configuration at start: press Restart Claude, or close it and open it again.",
        "O BelleNo ficou registrado. O Claude já estava aberto e só lê a configuração ao iniciar: clique em Reiniciar o Claude ou feche-o e abra de novo."),
    "Claude ya tiene a BelleNo. Pregúntale por tus inventarios." to t(
        "Claude already has BelleNo. Ask it about your inventories.",
        "O Claude já tem o BelleNo. Pergunte sobre os seus inventários."),
    "Claude se está abriendo con BelleNo conectado." to t(
        "Claude is opening with BelleNo connected.",
        "O Claude está abrindo com o BelleNo conectado."),
    "Claude trabajará con el programa cerrado. Para que vea lo que tienes abierto hace falta Premium." to t(
        "Claude will work with the program closed. Premium is needed for it to see what you have open.",
        "O Claude vai trabalhar com o programa fechado. Para que veja o que você tem aberto é preciso Premium."),
    "Cerrando Claude para volver a abrirlo…" to t(
        "Closing Claude to open it again…",
        "Fechando o Claude para abri-lo de novo…"),
    "BelleNo ya no aparece en Claude y no volverá a apuntarse solo. Pulsa Conectar con Claude cuando quieras." to t(
        "BelleNo no longer appears in Claude and will not register itself again. Press Connect to Claude whenever you want.",
        "O BelleNo não aparece mais no Claude e não vai se registrar sozinho de novo. Clique em Conectar ao Claude quando quiser."),
    "No se pudo quitar: %s" to t(
        "Could not remove it: %s",
        "Não foi possível remover: %s"),
    "Claude todavía no lo tiene apuntado. Pulsa Conectar con Claude." to t(
        "Claude does not have it registered yet. Press Connect to Claude.",
        "O Claude ainda não o tem registrado. Clique em Conectar ao Claude."),
    "BelleNo quedó conectado con Claude. Reinicia Claude para que lo vea." to t(
        "BelleNo is now connected to Claude. Restart Claude so it can see it.",
        "O BelleNo ficou conectado ao Claude. Reinicie o Claude para que ele o veja."),
    "BelleNo quedó conectado con Claude para escritorio." to t(
        "BelleNo is now connected to Claude for desktop.",
        "O BelleNo ficou conectado ao Claude para desktop."),
    "Claude para escritorio no está instalado en esta computadora. Descárgalo de claude.ai/download, ábrelo una vez y vuelve a pulsar Conectar con Claude." to t(
        "Claude for desktop is not installed on this computer. Download it from claude.ai/download, open it once and press Connect to Claude again.",
        "O Claude para desktop não está instalado neste computador. Baixe-o em claude.ai/download, abra-o uma vez e clique de novo em Conectar ao Claude."),
    "Claude para escritorio no está instalado en esta computadora. Descárgalo de claude.ai/download." to t(
        "Claude for desktop is not installed on this computer. Download it from claude.ai/download.",
        "O Claude para desktop não está instalado neste computador. Baixe-o em claude.ai/download."),
    "No se pudo abrir Claude. Ábrelo desde el menú de Windows." to t(
        "Claude could not be opened. Open it from the Windows menu.",
        "Não foi possível abrir o Claude. Abra-o pelo menu do Windows."),
    "Claude no se cerró, quizá porque tiene algo a medias. Ciérralo tú y vuelve a abrirlo: BelleNo ya está conectado." to t(
        "Claude did not close, perhaps because something is half done. Close it yourself and open it again: BelleNo is already connected.",
        "O Claude não fechou, talvez porque há algo pela metade. Feche-o você e abra de novo: o BelleNo já está conectado."),
    "No encuentro BelleNo-consola.exe al lado del programa. Esto solo funciona con el programa instalado, no ejecutado desde el código." to t(
        "BelleNo-consola.exe is not next to the program. This only works with the installed program, not when run from the source code.",
        "Não encontro o BelleNo-consola.exe ao lado do programa. Isto só funciona com o programa instalado, não executado a partir do código."),
    "Seleccionar todos" to t("Select all", "Selecionar todos"),
    "Marca todos los de la lista; con un proyecto activo, los de ese proyecto. Control o Mayúsculas marcan de uno en uno." to t(
        "Marks everything in the list; with an active project, that project's. Ctrl or Shift mark them one by one.",
        "Marca todos da lista; com um projeto ativo, os desse projeto. Ctrl ou Shift marcam um por um."),
    "Elimina los marcados. Antes se guarda una copia y se puede deshacer." to t(
        "Deletes the marked ones. A copy is saved first and it can be undone.",
        "Exclui os marcados. Antes é salva uma cópia e é possível desfazer."),
    "Eliminar (%d)" to t("Delete (%d)", "Excluir (%d)"),
    "Antes de borrar se guarda una copia, y podrás deshacerlo." to t(
        "A copy is saved before deleting, and you will be able to undo it.",
        "Antes de excluir é salva uma cópia, e você poderá desfazer."),
    "Borrar igualmente" to t("Delete anyway", "Excluir mesmo assim"),
    "No se pudo guardar la copia de seguridad antes de borrar. Si sigues, no se podrá deshacer." to t(
        "The backup copy could not be saved before deleting. If you go on, it cannot be undone.",
        "Não foi possível salvar a cópia de segurança antes de excluir. Se continuar, não será possível desfazer."),
    "Se borraron %d. La copia de antes de borrar quedó en:" to t(
        "%d were deleted. The copy from before deleting is in:",
        "%d foram excluídos. A cópia de antes da exclusão ficou em:")
)

/**
 * Keeps each entry of the list short and fixes the argument order, English first and Portuguese
 * second, for every Traduccion built here. Both parameters are plain String, so passing them the
 * other way round still compiles and would quietly swap the two languages. For example, "Eliminar
 * (%d)" passes through t("Delete (%d)", "Excluir (%d)"), and formatting the English text with 3
 * with String.format gives "Delete (3)". Being private, t can only be called from inside this
 * file.
 */
private fun t(en: String, pt: String) = Traduccion(en, pt)
