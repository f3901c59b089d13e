/*
 * Builds TRADUCCION_ESCRITORIO, a read-only list that pairs each Spanish interface text with a
 * Traduccion holding its English and Portuguese versions. Each row goes through the private helper
 * tr, so the Spanish string is the key and the other two languages form the value. The rows
 * written here come first, in the order they appear. The module lists are then appended with `+`,
 * in the order they are added. When a row has format specifiers such as %s, %d, %,d, %.1f or %%,
 * keep the same specifiers in the same order in all three languages, so one set of arguments fits
 * whichever text is shown.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.cartostudio.ui.TRADUCCION_CARTOSTUDIO
import com.belleno.escritorio.cartostudio.ui.TRADUCCION_CARTOSTUDIO_AUTOMATIZACION
import com.belleno.escritorio.cartostudio.ui.TRADUCCION_CARTOSTUDIO_ESTILOS
import com.belleno.escritorio.cartostudio.ui.TRADUCCION_CARTOSTUDIO_PLANES
import com.belleno.escritorio.cartostudio.ui.TRADUCCION_CARTOSTUDIO_SIG
import com.talbetec.ui.Traduccion

/**
 * Textos del escritorio: cada renglón es el texto en español con su inglés y su
 * portugués. Al final se suman los textos de los demás módulos.
 */

val TRADUCCION_ESCRITORIO: List<Pair<String, Traduccion>> =
    listOf(
        tr("Desktop Professional", "Desktop Professional", "Desktop Professional"),

        // Barra de menús y lengüetas
        tr("Proyecto", "Project", "Projeto"),
        tr("Análisis", "Analysis", "Análise"),
        tr("Control", "Control", "Controle"),
        tr("Utilidades", "Utilities", "Utilitários"),

        // Cuadro de trabajo e inicio
        tr("Inicio", "Home", "Início"),
        tr(
            "Estado del trabajo y accesos a los módulos de análisis.",
            "Status of the work and shortcuts to the analysis modules.",
            "Situação do trabalho e atalhos para os módulos de análise.",
        ),
        // Módulos
        tr("Premuestreo", "Pre-sampling", "Pré-amostragem"),
        tr(
            "Inventarios con sus parcelas, el conteo por clase diamétrica y la regeneración. " +
                "Se guarda solo.",
            "Inventories with their plots, the count by diameter class and regeneration. " +
                "Saved automatically.",
            "Inventários com suas parcelas, a contagem por classe diamétrica e a regeneração. " +
                "Salva sozinho.",
        ),
        tr("Parcelas cuadradas", "Square plots", "Parcelas quadradas"),
        tr(
            "Inventario por parcelas cuadradas de tamaño fijo: árbol por árbol, " +
                "con diversidad, IVI y muestreo estratificado.",
            "Inventory with fixed-size square plots: tree by tree, " +
                "with diversity, IVI and stratified sampling.",
            "Inventário por parcelas quadradas de tamanho fixo: árvore por árvore, " +
                "com diversidade, IVI e amostragem estratificada.",
        ),
        tr("Parcelas circulares", "Circular plots", "Parcelas circulares"),
        tr(
            "Inventario por parcelas circulares multiespecie: árbol por árbol, " +
                "con el centro georreferenciado, diversidad, IVI y muestreo estratificado.",
            "Multi-species circular plot inventory: tree by tree, " +
                "with a georeferenced centre, diversity, IVI and stratified sampling.",
            "Inventário por parcelas circulares multiespécie: árvore por árvore, " +
                "com o centro georreferenciado, diversidade, IVI e amostragem estratificada.",
        ),
        tr("Inventario por censo", "Full-count inventory", "Inventário por censo"),
        tr(
            "Todos los árboles medidos uno por uno, por unidades: importar y corregir, " +
                "curva de altura, tabla de la unidad y reparto por especie.",
            "Every tree measured one by one, by unit: import and correct, " +
                "height curve, unit table and breakdown by species.",
            "Todas as árvores medidas uma a uma, por unidades: importar e corrigir, " +
                "curva de altura, tabela da unidade e divisão por espécie.",
        ),
        tr("Ahusamiento", "Stem taper", "Afilamento"),
        tr(
            "Árboles apeados medidos rodaja a rodaja: volumen real, perfil del fuste, " +
                "surtidos y la ecuación de volumen del rodal.",
            "Felled trees measured disc by disc: actual volume, stem profile, " +
                "assortments and the stand volume equation.",
            "Árvores abatidas medidas disco a disco: volume real, perfil do fuste, " +
                "sortimentos e a equação de volume do povoamento.",
        ),
        tr("Productos y trozas", "Products and logs", "Produtos e toras"),
        tr(
            "Cómo trocear cada árbol para sacarle el mayor valor, " +
                "con tu lista de productos y la curva de ahusamiento de tu estudio.",
            "How to cut each tree for the greatest value, " +
                "using your product list and the taper curve from your own study.",
            "Como torar cada árvore para obter o maior valor, " +
                "com sua lista de produtos e a curva de afilamento do seu estudo.",
        ),
        tr("Biomasa y carbono", "Biomass and carbon", "Biomassa e carbono"),
        tr(
            "Biomasa, carbono y CO2 equivalente del inventario abierto, " +
                "con los supuestos del cálculo a la vista.",
            "Biomass, carbon and CO2 equivalent of the open inventory, " +
                "with the assumptions of the calculation in plain sight.",
            "Biomassa, carbono e CO2 equivalente do inventário aberto, " +
                "com as premissas do cálculo à vista.",
        ),
        tr("Auditoría de volumen", "Volume audit", "Auditoria de volume"),
        tr(
            "Recalcula el volumen guardado en un expediente y señala cuál ya no se reproduce " +
                "con las ecuaciones actuales.",
            "Recomputes the volume stored in a file and points out which ones " +
                "no longer reproduce with the current equations.",
            "Recalcula o volume guardado em um processo e aponta qual já não se reproduz " +
                "com as equações atuais.",
        ),
        tr("Explorador de datos", "Data explorer", "Explorador de dados"),
        tr(
            "Abre una carpeta de inventario y mira sus tablas por dentro: filas, " +
                "campos y contenido. Solo lectura.",
            "Opens an inventory folder and looks inside its tables: rows, " +
                "fields and content. Read only.",
            "Abre uma pasta de inventário e olha suas tabelas por dentro: linhas, " +
                "campos e conteúdo. Somente leitura.",
        ),
        tr("Catálogo de especies", "Species catalogue", "Catálogo de espécies"),
        tr(
            "El catálogo completo que comparte con la aplicación de campo. " +
                "Disponible también desde cualquier campo de especie.",
            "The complete catalogue shared with the field application. " +
                "Also available from any species field.",
            "O catálogo completo que compartilha com o aplicativo de campo. " +
                "Disponível também a partir de qualquer campo de espécie.",
        ),
        // Herramientas
        tr("Herramientas", "Tools", "Ferramentas"),
        tr(
            "Cálculo de un árbol suelto, conversión de coordenadas " +
                "y la conexión con Claude.",
            "Calculation of a single tree, coordinate conversion " +
                "and the connection with Claude.",
            "Cálculo de uma árvore isolada, conversão de coordenadas " +
                "e a conexão com o Claude.",
        ),
        tr("Consola y guiones", "Console and scripts", "Console e scripts"),
        tr(
            "Consolas de Python y de R conectadas al programa, " +
                "con la lista de órdenes y la historia de lo hecho.",
            "Python and R consoles connected to the program, " +
                "with the list of commands and the history of what was done.",
            "Consoles de Python e de R conectados ao programa, " +
                "com a lista de comandos e o histórico do que foi feito.",
        ),
        tr("Acerca de", "About", "Sobre"),
        tr(
            "Qué es el programa, en qué versión está, quién lo hizo " +
                "y con qué datos trabaja.",
            "What the program is, which version it is, " +
                "who made it and which data it works with.",
            "O que é o programa, em que versão está, quem o fez " +
                "e com quais dados trabalha.",
        ),
        tr("Ajustes", "Settings", "Configurações"),
        tr(
            "El idioma del programa y la cuenta con la que se usa.",
            "The language of the program and the account it is used with.",
            "O idioma do programa e a conta com a qual é usado.",
        ),
        tr("Idioma del programa", "Program language", "Idioma do programa"),
        tr("Automático (el del sistema)", "Automatic (system language)", "Automático (o do sistema)"),
        tr(
            "El cambio se aplica al momento, sin cerrar el programa.",
            "The change applies immediately, without closing the program.",
            "A mudança é aplicada na hora, sem fechar o programa.",
        ),
        tr(
            "Los nombres de las columnas de los archivos no se traducen: " +
                "son el contrato del formato, y traducirlos impediría volver a importar " +
                "lo exportado.",
            "The column names in the files are not translated: " +
                "they are the contract of the format, and translating them would make " +
                "re-importing what was exported impossible.",
            "Os nomes das colunas dos arquivos não são traduzidos: " +
                "são o contrato do formato, e traduzi-los impediria reimportar " +
                "o que foi exportado.",
        ),

        // Cuadro de Acerca de
        tr("BelleNo Desktop Professional", "BelleNo Desktop Professional", "BelleNo Desktop Professional"),
        tr("Qué es", "What it is", "O que é"),
        tr("Créditos de elaboración", "Development credits", "Créditos de elaboração"),
        tr("Diseñada y desarrollada por", "Designed and developed by", "Projetada e desenvolvida por"),
        tr("Dasónomo · Ingeniería Forestal", "Dasonomist · Forestry Engineering", "Dasônomo · Engenharia Florestal"),
        tr("Privacidad y seguridad", "Privacy and security", "Privacidade e segurança"),
        tr("Este equipo", "This computer", "Este computador"),
        tr("Versión del programa", "Program version", "Versão do programa"),
        tr("Java que lleva dentro", "Bundled Java", "Java que vem dentro"),
        tr("Sistema", "System", "Sistema"),
        tr("Carpeta de datos", "Data folder", "Pasta de dados"),
        tr(
            "- Quitar un árbol",
            "- Remove a tree",
            "- Remover uma árvore",
        ),
        tr(
            "Abre una carpeta con un expediente para auditarlo.",
            "Opens a folder with a file in order to audit it.",
            "Abre uma pasta com um processo para auditá-lo.",
        ),
        tr("Abrir carpeta", "Open folder", "Abrir pasta"),
        tr("Abrir expediente y auditar", "Open file and audit", "Abrir processo e auditar"),
        tr("Analizar inventario abierto", "Analyse the open inventory", "Analisar o inventário aberto"),
        tr("Buscar especie", "Search species", "Buscar espécie"),
        tr("Calculadora de árbol", "Single-tree calculator", "Calculadora de árvore"),
        tr("Calcular carbono", "Calculate carbon", "Calcular carbono"),
        tr("Cálculo de un árbol", "Calculation of a single tree", "Cálculo de uma árvore"),
        tr(
            "Con esto encendido, Claude puede trabajar dentro del programa: leer tus " +
                "inventarios, calcular, importar archivos de campo y generar informes, " +
                "usando las mismas órdenes que usas tu desde la consola. No hay una puerta " +
                "aparte ni una copia de los datos.\n\n" +
                "La conexión solo escucha en esta maquina. El puerto y la contraseña " +
                "cambian cada vez que se enciende, y se borran al apagarla o al cerrar " +
                "el programa.\n\n" +
                "Conviene saber lo que permite: Claude podrá ejecutar también las órdenes que " +
                "MODIFICAN y las que BORRAN. Si vas a dejarle hacer una carga en lote, " +
                "haz antes una copia con archivo.respaldo.",
            "With this switched on, Claude can work inside the program: read your " +
                "inventories, calculate, import field files and produce reports, " +
                "using the same commands you use from the console. There is no separate " +
                "door and no copy of the data.\n\n" +
                "The connection only listens on this machine. The port and the password " +
                "change every time it is switched on, and are erased when it is switched off " +
                "or the program is closed.\n\n" +
                "Worth knowing what it allows: Claude will also be able to run the " +
                "commands that MODIFY and the ones that DELETE. If you are going to let " +
                "it do a bulk load, make a copy first with archivo.respaldo.",
            "Com isto ligado, o Claude pode trabalhar dentro do programa: ler seus " +
                "inventários, calcular, importar arquivos de campo e gerar relatórios, " +
                "usando os mesmos comandos que você usa no console. Não há uma porta à parte " +
                "nem uma cópia dos dados.\n\n" +
                "A conexão só escuta nesta máquina. A porta e a senha mudam cada vez que é " +
                "ligada, e são apagadas ao desligá-la ou ao fechar o programa.\n\n" +
                "Convém saber o que permite: o Claude poderá executar também os comandos " +
                "que MODIFICAM e os que APAGAM. Se for deixá-lo fazer uma carga em lote, " +
                "faça antes uma cópia com archivo.respaldo.",
        ),
        tr("Conexión con Claude", "Connection with Claude", "Conexão com o Claude"),
        tr("Contar por clases", "Count by classes", "Contar por classes"),
        tr("Convertir a UTM", "Convert to UTM", "Converter para UTM"),
        tr("Convertir a geográfica", "Convert to geographic", "Converter para geográfica"),
        tr("Copiar la ruta del acta", "Copy the path of the record", "Copiar o caminho do registro"),
        tr("Curva de", "Curve of", "Curva de"),
        tr(
            "BelleNo cubre el inventario forestal de principio a fin. La aplicación de " +
                "Android captura en el campo: cada árbol con su especie, su diámetro y su " +
                "altura, con fotografía georreferenciada y posición GPS. Este programa es la " +
                "otra mitad, la de gabinete: recibe ese trabajo -y también las hojas de " +
                "cálculo y los expedientes de otros programas- y lo convierte en resultados " +
                "que se pueden entregar y defender.",
            "BelleNo covers forest inventory from beginning to end. The Android " +
                "application captures in the field: every tree with its species, its diameter " +
                "and its height, with a georeferenced photograph and its GPS position. This " +
                "program is the other half, the office one: it receives that work -and also " +
                "the spreadsheets and the files of other programs- and turns it into results " +
                "that can be delivered and defended.",
            "O BelleNo cobre o inventário florestal do começo ao fim. O aplicativo de " +
                "Android captura no campo: cada árvore com sua espécie, seu diâmetro e sua " +
                "altura, com fotografia georreferenciada e posição GPS. Este programa é a " +
                "outra metade, a de escritório: recebe esse trabalho -e também as planilhas " +
                "e os processos de outros programas- e o converte em resultados que se podem " +
                "entregar e defender.",
        ),
        tr(
            "Del catálogo",
            "From the catalogue",
            "Do catálogo",
        ),
        tr("Densidad conífera (t/m3):", "Conifer density (t/m3):", "Densidade conífera (t/m3):"),
        tr("Descargar Excel", "Download Excel", "Baixar Excel"),
        tr("Descargar PDF", "Download PDF", "Baixar PDF"),
        tr("Deshacer el último", "Undo the last one", "Desfazer o último"),
        tr("Diseño de las clases", "Class design", "Desenho das classes"),
        tr("Doble clic sobre una fila también la elige", "Double-clicking a row also selects it", "Um duplo clique em uma linha também a seleciona"),
        tr("El fuste", "The stem", "O fuste"),
        tr(
            "El movil captura en campo. Aquí se analiza: muestreo por parcelas, inventario " +
                "por censo, modelos, ahusamiento y auditoría.",
            "The phone captures in the field. Here the work is analysed: plot sampling, " +
                "full-count inventory, models, taper and audit.",
            "O celular captura no campo. Aqui se analisa: amostragem por parcelas, " +
                "inventário por censo, modelos, afilamento e auditoria.",
        ),
        tr(
            "Elige una ecuación para ver su ficha.",
            "Choose an equation to see its details.",
            "Escolha uma equação para ver sua ficha.",
        ),
        tr("Elige una tabla en la lista.", "Choose a table from the list.", "Escolha uma tabela na lista."),
        tr(
            "Enter ejecuta   ·   Mayús+Enter salta de línea   ·   las flechas " +
                "arriba y abajo recuperan lo escrito antes",
            "Enter runs   ·   Shift+Enter breaks the line   ·   the up and down arrows " +
                "bring back what was typed before",
            "Enter executa   ·   Shift+Enter quebra a linha   ·   as setas para cima e para baixo " +
                "recuperam o que foi digitado antes",
        ),
        tr("Escribir la ecuación a mano", "Write the equation by hand", "Escrever a equação à mão"),
        tr("Escribirla a mano", "Write it by hand", "Escrevê-la à mão"),
        tr("Escrito en", "Written in", "Escrito em"),
        tr("Estación de trabajo forestal", "Forestry workstation", "Estação de trabalho florestal"),
        tr("Estado actual", "Current status", "Situação atual"),
        tr("Exportar tabla a CSV", "Export table to CSV", "Exportar tabela para CSV"),
        tr("Factor de expansión:", "Expansion factor:", "Fator de expansão:"),
        tr("Fracción de carbono:", "Carbon fraction:", "Fração de carbono:"),
        tr("Lista de productos", "Product list", "Lista de produtos"),
        tr("Modelo local", "Local model", "Modelo local"),
        tr("Nuevo estudio", "New study", "Novo estudo"),
        tr("Planificador de muestreo", "Sampling planner", "Planejador de amostragem"),
        tr("Razón raíz-vástago:", "Root-to-shoot ratio:", "Razão raiz-parte aérea:"),
        tr("Repetir auditoría", "Repeat the audit", "Repetir a auditoria"),
        tr("Rodajas medidas", "Measured discs", "Discos medidos"),
        tr(
            "Se cuenta aparte: todavía no entra en ninguna clase diamétrica.",
            "Counted separately: it does not fall into any diameter class yet.",
            "Contada à parte: ainda não entra em nenhuma classe diamétrica.",
        ),
        tr(
            "Se guarda solo. Todavía sin cambios.",
            "Saved automatically. No changes yet.",
            "Salva sozinho. Ainda sem alterações.",
        ),
        tr("Tablas del expediente", "Tables of the file", "Tabelas do processo"),
        tr(
            "Todavía no hay ningún estudio de ahusamiento",
            "There is no taper study yet",
            "Ainda não há nenhum estudo de afilamento",
        ),
        tr("Todavía no hay ningún inventario abierto", "No inventory is open yet", "Ainda não há nenhum inventário aberto"),
        tr(
            "Todavía no hay ningún inventario de parcelas circulares",
            "There is no circular plot inventory yet",
            "Ainda não há nenhum inventário de parcelas circulares",
        ),
        tr(
            "Todavía no hay ningún inventario de parcelas cuadradas",
            "There is no square plot inventory yet",
            "Ainda não há nenhum inventário de parcelas quadradas",
        ),
        tr(
            "Todavía no hay ningún inventario por censo",
            "There is no full-count inventory yet",
            "Ainda não há nenhum inventário por censo",
        ),
        tr(
            "Total parcelas",
            "Total plots",
            "Total de parcelas",
        ),
        tr(
            "Vaciar el conteo",
            "Clear the count",
            "Esvaziar a contagem",
        ),
        tr("Ver la tabla", "See the table", "Ver a tabela"),
        tr("Ver la tabla de t de Student", "See the Student t table", "Ver a tabela t de Student"),
        tr("Volver al inventario", "Back to the inventory", "Voltar ao inventário"),
        tr(
            "• El asistente es local. El modelo de lenguaje corre en este mismo equipo " +
                "y no se envía a ninguna empresa de inteligencia artificial " +
                "ni un dato ni una pregunta. Si no hay modelo instalado, el asistente " +
                "responde con lo que el motor del programa ya sabe.",
            "• The assistant is local. The language model runs on this very computer " +
                "and not a single piece of data or a single question is sent to any " +
                "artificial intelligence company. If no model is installed, the assistant " +
                "answers with what the engine of the program already knows.",
            "• O assistente é local. O modelo de linguagem roda neste mesmo computador " +
                "e não se envia a nenhuma empresa de inteligência artificial " +
                "nem um dado nem uma pergunta. Se não houver modelo instalado, o assistente " +
                "responde com o que o motor do programa já sabe.",
        ),
        tr(
            "• El puente con Claude no se abre solo. Lo enciende usted desde Herramientas, " +
                "y se cierra al salir: un puerto abierto que nadie pidió es una puerta " +
                "abierta que nadie vigila.",
            "• The bridge with Claude does not open by itself. You switch it on from " +
                "Tools, and it closes when you leave: an open port that nobody asked for " +
                "is an open door that nobody watches.",
            "• A ponte com o Claude não se abre sozinha. Você a liga em Ferramentas, " +
                "e ela se fecha ao sair: uma porta aberta que ninguém pediu é uma porta " +
                "aberta que ninguém vigia.",
        ),
        tr(
            "• Responsabilidad técnica. Los volúmenes y los ajustes son estimaciones " +
                "obtenidas con modelos. El técnico responsable debe validarlas con " +
                "las tablas oficiales y la normativa de su región antes de presentarlas " +
                "formalmente.",
            "• Technical responsibility. Volumes and fits are estimates obtained with " +
                "models. The responsible technician must validate them against the official " +
                "tables and the regulations of their region before presenting them formally.",
            "• Responsabilidade técnica. Os volumes e os ajustes são estimativas " +
                "obtidas com modelos. O técnico responsável deve validá-las com as tabelas " +
                "oficiais e a normativa de sua região antes de apresentá-las formalmente.",
        ),
        tr(
            "• Sin publicidad ni seguimiento. El programa no lleva anuncios, " +
                "ni perfiles de uso, ni analítica de terceros.",
            "• No advertising and no tracking. The program carries no ads, " +
                "no usage profiles and no third-party analytics.",
            "• Sem publicidade nem rastreamento. O programa não leva anúncios, " +
                "nem perfis de uso, nem análise de terceiros.",
        ),
        tr(
            "• Sus datos son suyos y están en su equipo. Viven en la carpeta de datos " +
                "que se indica abajo, fuera del directorio del programa, para que actualizarlo " +
                "no borre nada.",
            "• Your data is yours and it is on your computer. It lives in the data folder " +
                "shown below, outside the program directory, so that updating the program " +
                "does not erase anything.",
            "• Seus dados são seus e estão no seu computador. Vivem na pasta de dados " +
                "indicada abaixo, fora do diretório do programa, para que atualizá-lo " +
                "não apague nada.",
        ),
        tr(
            "El cálculo no es una caja negra. Cada resultado dice con qué ecuación se obtuvo " +
                "y sobre qué supuestos; los informes en PDF citan al autor de cada fórmula " +
                "junto a ella, y el mismo motor que produce la pantalla produce el documento. " +
                "Todo lo que hace el programa se puede pedir además desde un guion de Python " +
                "o de R, con las mismas órdenes que usan los botones.",
            "The calculation is not a black box. Every result says which equation produced it " +
                "and on which assumptions; the PDF reports cite the author of each formula " +
                "next to it, and the same engine that produces the screen produces the " +
                "document. Everything the program does can also be asked for from a Python or " +
                "R script, with the same commands the buttons use.",
            "O cálculo não é uma caixa preta. Cada resultado diz com qual equação foi obtido " +
                "e sobre quais premissas; os relatórios em PDF citam o autor de cada fórmula " +
                "junto a ela, e o mesmo motor que produz a tela produz o documento. Tudo o que " +
                "o programa faz pode ser pedido além disso a partir de um script de Python ou " +
                "de R, com os mesmos comandos que os botões usam.",
        ),
        tr(
            "Estación de trabajo de gabinete para inventario forestal. Versión %s.",
            "Office workstation for forest inventory. Version %s.",
            "Estação de trabalho de escritório para inventário florestal. Versão %s.",
        ),
        tr(
            "Son %d módulos y %d órdenes. Cinco formas de inventariar, que no son cinco " +
                "versiones de lo mismo: premuestreo estadístico, parcelas cuadradas, " +
                "parcelas circulares, censo por unidades de corta y ahusamiento del fuste. " +
                "Encima de ellas, el aprovechamiento en trozas, la biomasa y el carbono, " +
                "la auditoría del expediente y el explorador de datos.",
            "There are %d modules and %d commands. Five ways of taking an inventory, " +
                "which are not five versions of the same thing: statistical pre-sampling, " +
                "square plots, circular plots, full count by felling units and stem taper. " +
                "On top of them, log utilisation, biomass and carbon, the audit of the file " +
                "and the data explorer.",
            "São %d módulos e %d comandos. Cinco formas de inventariar, que não são cinco " +
                "versões da mesma coisa: pré-amostragem estatística, parcelas quadradas, " +
                "parcelas circulares, censo por unidades de corte e afilamento do fuste. " +
                "Acima delas, o aproveitamento em toras, a biomassa e o carbono, " +
                "a auditoria do processo e o explorador de dados.",
        ),
        tr(
            "%s   ·   %,d árboles   ·   %,d alturas   ·   %d especies",
            "%s   ·   %,d trees   ·   %,d heights   ·   %d species",
            "%s   ·   %,d árvores   ·   %,d alturas   ·   %d espécies",
        ),
        tr(
            "Analizando una copia de los datos",
            "Analysing a copy of the data",
            "Analisando uma cópia dos dados",
        ),
        tr("Ancho", "Width", "Largura"),
        tr(
            "Cada especie recibe su ecuación. El programa reconoce el código, " +
                "y si la especie no está en la tabla oficial la clasifica por su " +
                "taxonomía: a las coníferas les aplica la ecuación de pino y a las " +
                "latifoliadas la genérica. Una especie que no reconozca de ninguna " +
                "forma la declara en el informe en vez de calcularla en silencio. " +
                "Las ecuaciones aplicadas se ven al calcular.",
            "Each species gets its own equation. The program recognises the code, " +
                "and if the species is not in the official table it classifies it by " +
                "its taxonomy: conifers get the pine equation and broadleaves the " +
                "generic one. A species it cannot recognise at all is declared in the " +
                "report instead of being calculated in silence. The equations applied " +
                "are shown when calculating.",
            "Cada espécie recebe sua equação. O programa reconhece o código e, se a " +
                "espécie não estiver na tabela oficial, a classifica por sua taxonomia: " +
                "às coníferas aplica a equação de pinus e às folhosas a genérica. " +
                "Uma espécie que não reconheça de forma alguma é declarada no relatório " +
                "em vez de calculada em silêncio. As equações aplicadas aparecem ao " +
                "calcular.",
        ),
        tr("Calculando asignación", "Calculating allocation", "Calculando alocação"),
        tr("Cancelar consulta", "Cancel the query", "Cancelar consulta"),
        tr("Comprobar", "Check", "Verificar"),
        tr("Confianza", "Confidence", "Confiança"),
        tr(
            "Consultando el modelo local. Si no está instalado, puedes seguir usando Enviar sin modelo.",
            "Asking the local model. If it is not installed, you can still use Send without a model.",
            "Consultando o modelo local. Se não estiver instalado, você ainda pode usar Enviar sem modelo.",
        ),
        tr("Contenido", "Content", "Conteúdo"),
        tr("Detener", "Stop", "Parar"),
        tr("Ejecutar", "Run", "Executar"),
        tr("El inventario no tiene datos para revisar todavía.", "The inventory has no data to review yet.", "O inventário ainda não tem dados para revisar."),
        tr("El límite superior tiene que ser mayor que el inferior.", "The upper limit has to be greater than the lower one.", "O limite superior tem de ser maior que o inferior."),
        tr("Elegir", "Choose", "Escolher"),
        tr("Entrar", "Sign in", "Entrar"),
        tr("Enviar", "Send", "Enviar"),
        tr("Escribe la fórmula propia.", "Write your own formula.", "Escreva a sua própria fórmula."),
        tr("Escribe un DAP y una altura válidos.", "Enter a valid DBH and height.", "Digite um DAP e uma altura válidos."),
        tr("Estructura", "Structure", "Estrutura"),
        tr("Función Premium", "Premium feature", "Função Premium"),
        tr("Hablando con el servidor", "Talking to the server", "Falando com o servidor"),
        tr("Historia", "History", "Histórico"),
        tr(
            "Inicia sesión con tu cuenta de BelleNo, la misma de la aplicación de " +
                "campo. Sin sesión iniciada las funciones Premium no se activan, aunque " +
                "la suscripción este pagada: el derecho va con la cuenta.",
            "Sign in with your BelleNo account, the same one as the field " +
                "application. Without a signed-in session the Premium features do not " +
                "switch on, even if the subscription is paid: the right belongs to " +
                "the account.",
            "Entre com sua conta BelleNo, a mesma do aplicativo de campo. " +
                "Sem sessão iniciada as funções Premium não se ativam, mesmo com " +
                "a assinatura paga: o direito pertence à conta.",
        ),
        tr("La fórmula se lee, pero no da un volumen utilizable en los árboles de prueba. Revisa los coeficientes.", "The formula can be read, but it does not give a usable volume on the test trees. Check the coefficients.", "A fórmula é legível, mas não dá um volume utilizável nas árvores de teste. Revise os coeficientes."),
        tr("Latitud entre -90 y 90, longitud entre -180 y 180.", "Latitude between -90 and 90, longitude between -180 and 180.", "Latitude entre -90 e 90, longitude entre -180 e 180."),
        tr("Lo que trae Premium", "What Premium brings", "O que o Premium traz"),
        tr("Los datos cambiaron durante el análisis. Vuelve a analizar.", "The data changed during the analysis. Analyse again.", "Os dados mudaram durante a análise. Analise novamente."),
        tr("No hay un inventario abierto de ese tipo. Ábrelo en su módulo y vuelve a analizar.", "There is no open inventory of that kind. Open it in its module and analyse again.", "Não há um inventário aberto desse tipo. Abra-o em seu módulo e analise novamente."),
        tr("No se pudo evaluar esa fórmula.", "That formula could not be evaluated.", "Não foi possível avaliar essa fórmula."),
        tr("Órdenes", "Commands", "Comandos"),
        tr("Planificar", "Plan", "Planejar"),
        tr("Python", "Python", "Python"),
        tr("Recalcular", "Recalculate", "Recalcular"),
        tr("Recargar", "Reload", "Recarregar"),
        tr("Reiniciar", "Restart", "Reiniciar"),
        tr("Revisa este, norte y una zona entre 1 y 60.", "Check easting, northing and a zone between 1 and 60.", "Verifique este, norte e uma zona entre 1 e 60."),
        tr("Sin ecuación no hay volumen: el inventario daría área basal y nada más.", "Without an equation there is no volume: the inventory would give basal area and nothing else.", "Sem equação não há volume: o inventário daria área basal e nada mais."),
        tr("Sin tablas de censo", "No full-count tables", "Sem tabelas de censo"),
        tr("Tipo cambiado. Analiza el inventario abierto para cargar una nueva revisión.", "Kind changed. Analyse the open inventory to load a new review.", "Tipo alterado. Analise o inventário aberto para carregar uma nova revisão."),
        tr("cargando catálogo", "loading catalogue", "carregando catálogo"),
        tr("Informes en PDF", "PDF reports", "Relatórios em PDF"),
        tr(
            "El informe con normas APA, con sus tablas, sus gráficos y las ecuaciones " +
                "citadas.",
            "The report in APA style, with its tables, its charts and the equations cited.",
            "O relatório com normas APA, com suas tabelas, seus gráficos e as equações citadas.",
        ),
        tr("Hojas de cálculo", "Spreadsheets", "Planilhas"),
        tr(
            "El libro de Excel con cada tabla en su hoja, y la exportación a CSV.",
            "The Excel workbook with each table on its own sheet, and the export to CSV.",
            "A pasta de trabalho do Excel com cada tabela em sua planilha, e a exportação para CSV.",
        ),
        tr("Automatización", "Automation", "Automação"),
        tr(
            "La consola de Python y de R, los guiones, la línea de órdenes y el puente con Claude.",
            "The Python and R console, the scripts, the command line and the bridge with Claude.",
            "O console de Python e de R, os scripts, a linha de comando e a ponte com o Claude.",
        ),
        tr("Carga en lote", "Bulk load", "Carga em lote"),
        tr(
            "Importar muchos expedientes de una vez en lugar de uno por uno.",
            "Importing many files at once instead of one by one.",
            "Importar muitos processos de uma vez em vez de um a um.",
        ),
        tr("Cuenta de BelleNo", "BelleNo account", "Conta BelleNo"),
        tr("Cerrar sesión", "Sign out", "Sair da conta"),
        tr("Correo", "Email", "E-mail"),
        tr("Contraseña", "Password", "Senha"),
        tr("Organización", "Organisation", "Organização"),
        tr("Gratuito", "Free", "Gratuito"),
        tr("Sin sesión iniciada.", "Not signed in.", "Sem sessão iniciada."),
        tr("Esta cuenta no tiene Premium.", "This account does not have Premium.", "Esta conta não tem Premium."),
        tr("Premium activo.", "Premium active.", "Premium ativo."),
        tr(
            "Premium activo, con autorización firmada por el servidor.",
            "Premium active, with an authorisation signed by the server.",
            "Premium ativo, com autorização assinada pelo servidor.",
        ),
        tr(
            "Premium activo. El servidor todavía no firma la autorización, así que este acceso dura lo que dure el programa abierto.",
            "Premium active. The server does not sign the authorisation yet, so this access lasts only while the program stays open.",
            "Premium ativo. O servidor ainda não assina a autorização, portanto este acesso dura apenas enquanto o programa estiver aberto.",
        ),
        tr("Sin comprobar con el servidor todavía.", "Not checked with the server yet.", "Ainda não verificado com o servidor."),
        tr(
            "A que unidad van los árboles que se importen?",
            "Which unit do the imported trees go to?",
            "Para qual unidade vão as árvores importadas?",
        ),
        tr(
            "Abre el catálogo completo: se busca por nombre científico, común, género o familia",
            "Opens the full catalogue: search by scientific name, common name, genus or family",
            "Abre o catálogo completo: busca por nome científico, comum, gênero ou família",
        ),
        tr(
            "Abre la botonera de clases en su propia ventana, con todas a la vista",
            "Opens the class keypad in its own window, with all of them in view",
            "Abre o teclado de classes em sua própria janela, com todas à vista",
        ),
        tr(
            "Abre la tabla de t de Student y marca el valor que corresponde a esta muestra",
            "Opens the Student t table and marks the value for this sample",
            "Abre a tabela t de Student e marca o valor correspondente a esta amostra",
        ),
        tr(
            "Activar la conexión con Claude",
            "Switch on the connection with Claude",
            "Ativar a conexão com o Claude",
        ),
        tr(
            "Altura que da la curva",
            "Height given by the curve",
            "Altura que a curva fornece",
        ),
        tr("Alturas", "Heights", "Alturas"),
        tr(
            "Amplitud de cada clase en cm. La parcela guarda clases de 2 cm.",
            "Width of each class in cm. The plot stores 2 cm classes.",
            "Largura de cada classe em cm. A parcela guarda classes de 2 cm.",
        ),
        tr(
            "Aplicar la especie a todas",
            "Apply the species to all",
            "Aplicar a espécie a todas",
        ),
        tr(
            "Árboles anotados",
            "Trees recorded",
            "Árvores registradas",
        ),
        tr("Árboles apeados", "Felled trees", "Árvores abatidas"),
        tr("Árboles de ejemplo", "Sample trees", "Árvores de exemplo"),
        tr("Árboles del estudio", "Trees in the study", "Árvores do estudo"),
        tr("Árboles medidos", "Trees measured", "Árvores medidas"),
        tr("Arranca el intérprete de cero: se pierden las variables", "Restarts the interpreter from scratch: the variables are lost", "Reinicia o interpretador do zero: as variáveis se perdem"),
        tr("Biomasa total", "Total biomass", "Biomassa total"),
        tr("Borra todo el conteo de esta parcela", "Clears the whole count for this plot", "Apaga toda a contagem desta parcela"),
        tr("Borrar árbol", "Delete tree", "Excluir árvore"),
        tr("Borrar esta rodaja", "Delete this disc", "Excluir este disco"),
        tr("Borrar estudio", "Delete study", "Excluir estudo"),
        tr("Borrar inventario", "Delete inventory", "Excluir inventário"),
        tr("Borrar parcela", "Delete plot", "Excluir parcela"),
        tr("Borrar todo el conteo de esta parcela?", "Clear the whole count for this plot?", "Apagar toda a contagem desta parcela?"),
        tr("Borrar unidad", "Delete unit", "Excluir unidade"),
        tr(
            "Buscar en el catálogo de especies",
            "Search the species catalogue",
            "Buscar no catálogo de espécies",
        ),
        tr("CO2e por hectárea", "CO2e per hectare", "CO2e por hectare"),
        tr(
            "Cada especie recibe su ecuación. El programa la reconoce por su código y, si no " +
                "está en la tabla oficial, la clasifica por su taxonomía: a las coníferas les " +
                "aplica la ecuación de pino y a las latifoliadas la genérica. Las fórmulas van " +
                "con sus coeficientes dentro para que cualquiera pueda rehacer un árbol con una calculadora.",
            "Each species gets its own equation. The program recognises it by its code and, if it " +
                "is not in the official table, classifies it by its taxonomy: conifers get the pine " +
                "equation and broadleaves the generic one. The formulas carry their coefficients inside " +
                "so that anyone can redo a tree with a calculator.",
            "Cada espécie recebe sua equação. O programa a reconhece pelo código e, se não estiver " +
                "na tabela oficial, a classifica por sua taxonomia: às coníferas aplica a equação de " +
                "pinus e às folhosas a genérica. As fórmulas trazem seus coeficientes dentro para que " +
                "qualquer um possa refazer uma árvore com uma calculadora.",
        ),
        tr(
            "Cada estrato se calcula por separado -su media, su desviación y su coeficiente de " +
                "variación- y después se ponderan por el peso en volumen de cada uno. El global es " +
                "desviación entre media sin distinguir estratos; el que manda aquí es el ponderado, " +
                "y de él salen el error y las parcelas necesarias.",
            "Each stratum is computed separately -its mean, its standard deviation and its coefficient " +
                "of variation- and then they are weighted by the volume share of each one. The global " +
                "figure is deviation over mean without distinguishing strata; the one that governs here " +
                "is the weighted one, and from it come the error and the plots needed.",
            "Cada estrato é calculado separadamente -sua média, seu desvio e seu coeficiente de variação- " +
                "e depois são ponderados pelo peso em volume de cada um. O global é desvio sobre média " +
                "sem distinguir estratos; o que manda aqui é o ponderado, e dele saem o erro e as parcelas necessárias.",
        ),
        tr(
            "Cada punto es una rodaja de verdad; la línea es el modelo. Donde los puntos se separan " +
                "de la línea es donde la curva no describe a estos árboles, y por la derecha del gráfico " +
                "-la punta- es donde eso cuesta volumen comercial.",
            "Each point is a real disc; the line is the model. Where the points move away from the line " +
                "is where the curve does not describe these trees, and on the right of the chart -the top- " +
                "is where that costs commercial volume.",
            "Cada ponto é um disco de verdade; a linha é o modelo. Onde os pontos se afastam da linha " +
                "é onde a curva não descreve estas árvores, e à direita do gráfico -a ponta- é onde isso " +
                "custa volume comercial.",
        ),
        tr(
            "Centro incompleto",
            "Incomplete centre",
            "Centro incompleto",
        ),
        tr(
            "Centro inválido",
            "Invalid centre",
            "Centro inválido",
        ),
        tr("Cierra el informe y vuelve al resumen", "Closes the report and goes back to the summary", "Fecha o relatório e volta ao resumo"),
        tr("Cifras principales del estudio", "Main figures of the study", "Números principais do estudo"),
        tr("Clic para sumar un árbol a la clase", "Click to add a tree to the class", "Clique para somar uma árvore à classe"),
        tr("Código de la especie. Pulsa el botón para buscarla en el catálogo completo.", "Species code. Press the button to look it up in the full catalogue.", "Código da espécie. Pressione o botão para buscá-la no catálogo completo."),
        tr("Coeficientes de la curva ajustada", "Coefficients of the fitted curve", "Coeficientes da curva ajustada"),
        tr("Como se llama la lista? Los tres productos entran con PRECIO CERO: un precio de\nejemplo se queda puesto y acaba multiplicado por mil metros cúbicos.", "What is the list called? The three products come in with ZERO PRICE: an example price stays put and ends up multiplied by a thousand cubic metres.", "Como se chama a lista? Os três produtos entram com PREÇO ZERO: um preço de exemplo fica posto e acaba multiplicado por mil metros cúbicos."),
        tr("Comparación de los siete modelos", "Comparison of the seven models", "Comparação dos sete modelos"),
        tr("Composición por especie", "Composition by species", "Composição por espécie"),
        tr("Con que supuestos se calculó", "Assumptions used in the calculation", "Com quais premissas foi calculado"),
        tr("Conflicto de guardado", "Saving conflict", "Conflito ao salvar"),
        tr("Corta un guion que se quedó dando vueltas", "Stops a script that got stuck in a loop", "Interrompe um script que ficou rodando sem parar"),
        tr("Crea un estudio de ahusamiento", "Creates a taper study", "Cria um estudo de afilamento"),
        tr("Crea un inventario de parcelas circulares multiespecie", "Creates a multi-species circular plot inventory", "Cria um inventário de parcelas circulares multiespécie"),
        tr("Crea un inventario de parcelas cuadradas", "Creates a square plot inventory", "Cria um inventário de parcelas quadradas"),
        tr("Crea un inventario por censo", "Creates a full-count inventory", "Cria um inventário por censo"),
        tr("Crea un inventario vacío", "Creates an empty inventory", "Cria um inventário vazio"),
        tr("Cuánto se apoya el volumen en alturas estimadas", "How much the volume leans on estimated heights", "Quanto o volume se apoia em alturas estimadas"),
        tr("Curva del fuste", "Stem curve", "Curva do fuste"),
        tr("Curva diámetro-altura", "Diameter-height curve", "Curva diâmetro-altura"),
        tr("DAP más grande que se espera encontrar.", "Largest DBH expected to be found.", "Maior DAP que se espera encontrar."),
        tr("DAP más pequeño que se cuenta.", "Smallest DBH that is counted.", "Menor DAP que se conta."),
        tr("DAP medio", "Mean DBH", "DAP médio"),
        tr("BelleNo AI · Revisión local del inventario", "BelleNo AI · Local review of the inventory", "BelleNo AI · Revisão local do inventário"),
        tr(
            "BelleNo Desktop es un programa de pago entero: no hay una parte gratuita. " +
                "La prueba es de siete días y va POR EQUIPO, no por cuenta, así que crear " +
                "una cuenta nueva no la estrena otra vez.",
            "BelleNo Desktop is a fully paid program: there is no free part. " +
                "The trial lasts seven days and goes PER COMPUTER, not per account, so " +
                "creating a new account does not start it again.",
            "O BelleNo Desktop é um programa pago por inteiro: não há uma parte gratuita. " +
                "O teste dura sete dias e vai POR COMPUTADOR, não por conta, portanto " +
                "criar uma conta nova não o inicia de novo.",
        ),
        tr("De donde sale el volumen", "Where the volume comes from", "De onde vem o volume"),
        tr("De donde salen los datos", "Where the data comes from", "De onde vêm os dados"),
        tr("De este árbol no sale ningún producto de la lista: no alcanza el diámetro mínimo en punta de ninguno con los largos que admiten.", "No product from the list comes out of this tree: it does not reach the minimum top diameter of any of them with the lengths they accept.", "Desta árvore não sai nenhum produto da lista: não atinge o diâmetro mínimo na ponta de nenhum com os comprimentos que admitem."),
        tr("Deja solo las filas que contengan este texto", "Keeps only the rows containing this text", "Deixa apenas as linhas que contenham este texto"),
        tr("Diseño y superficie medida", "Design and area measured", "Desenho e área medida"),
        tr("Distribución por clase diamétrica", "Distribution by diameter class", "Distribuição por classe diamétrica"),
        tr("Diversidad", "Diversity", "Diversidade"),
        tr("Dónde falla la curva a lo largo del fuste", "Where the curve fails along the stem", "Onde a curva falha ao longo do fuste"),
        tr("Ecuaciones de volumen", "Volume equations", "Equações de volume"),
        tr("Ejecuta lo que hay escrito abajo   (Ctrl+Enter)", "Runs what is written below   (Ctrl+Enter)", "Executa o que está escrito abaixo   (Ctrl+Enter)"),
        tr("El DAP mínimo de la tabla tiene que ser un número y no puede ser negativo.", "The minimum DBH of the table has to be a number and cannot be negative.", "O DAP mínimo da tabela tem de ser um número e não pode ser negativo."),
        tr("El árbol necesita una especie.", "The tree needs a species.", "A árvore precisa de uma espécie."),
        tr("El diámetro tiene que ser mayor que cero.", "The diameter has to be greater than zero.", "O diâmetro tem de ser maior que zero."),
        tr("El error de muestreo baja con la raíz del número de parcelas: para reducirlo a la mitad hacen falta cuatro veces más parcelas. Por eso conviene fijar el objetivo antes de salir a campo.", "The sampling error falls with the square root of the number of plots: halving it takes four times as many plots. That is why it is worth setting the target before going out to the field.", "O erro de amostragem cai com a raiz do número de parcelas: para reduzi-lo à metade são necessárias quatro vezes mais parcelas. Por isso convém fixar o objetivo antes de ir a campo."),
        tr("El error del %.1f", "The %.1f error", "O erro de %.1f"),
        tr("El error es de VALIDACIÓN dejando uno fuera: se quita un árbol, se ajusta con los demás y se predice el que falta. Es el criterio con el que se eligió la forma, porque el ajuste sobre los propios datos siempre mejora al añadir parámetros y elegir por ahí sería elegir la fórmula más complicada.", "The error is LEAVE-ONE-OUT VALIDATION: one tree is removed, the fit is made with the rest, and the missing one is predicted. It is the criterion used to choose the form, because fitting on the data itself always improves when parameters are added, and choosing that way would mean choosing the most complicated formula.", "O erro é de VALIDAÇÃO deixando um de fora: retira-se uma árvore, ajusta-se com as demais e prediz-se a que falta. É o critério com o qual se escolheu a forma, porque o ajuste sobre os próprios dados sempre melhora ao acrescentar parâmetros e escolher por aí seria escolher a fórmula mais complicada."),
        tr(
            "El estrato viene copiado de la parcela anterior. Cámbialo solo si es distinto.",
            "The stratum is copied from the previous plot. Change it only if it is different.",
            "O estrato vem copiado da parcela anterior. Altere-o apenas se for diferente.",
        ),
        tr("El extremo inferior del intervalo cae por debajo de cero, y un volumen por hectárea no puede ser negativo. Con esta variabilidad y estas parcelas el intervalo no informa de nada. El número no se recorta -taparía el síntoma-: hacen falta más parcelas.", "The lower end of the interval falls below zero, and a volume per hectare cannot be negative. With this variability and these plots the interval tells you nothing. The number is not trimmed -that would hide the symptom-: more plots are needed.", "O extremo inferior do intervalo cai abaixo de zero, e um volume por hectare não pode ser negativo. Com esta variabilidade e estas parcelas o intervalo não informa nada. O número não é cortado -taparia o sintoma-: são necessárias mais parcelas."),
        tr("El inventario necesita un nombre.", "The inventory needs a name.", "O inventário precisa de um nome."),
        tr("El margen pasa del 10 %: con estas alturas medidas, el volumen no sostiene dos cifras. Medir más alturas -sobre todo en los diámetros que no tienen ninguna- lo estrecha más que cualquier cambio de ecuación.", "The margin exceeds 10 %: with these measured heights, the volume does not support two figures. Measuring more heights -above all in the diameters that have none- narrows it more than any change of equation.", "A margem passa de 10 %: com estas alturas medidas, o volume não sustenta duas casas. Medir mais alturas -sobretudo nos diâmetros que não têm nenhuma- a estreita mais que qualquer mudança de equação."),
        tr("El modelo explica el resultado del motor. Las cifras las sigue poniendo el motor.", "The model explains the engine's result. The figures are still set by the engine.", "O modelo explica o resultado do motor. Os números continuam sendo postos pelo motor."),
        tr("El número de la parcela tiene que ser un entero mayor que cero.", "The plot number has to be a whole number greater than zero.", "O número da parcela tem de ser um inteiro maior que zero."),
        tr(
            "El origen de las clases diamétricas no puede ser negativo.",
            "The origin of the diameter classes cannot be negative.",
            "A origem das classes diamétricas não pode ser negativa.",
        ),
        tr("El perfil ajustado NO se estrecha en todo el fuste: en algún tramo la curva engorda hacia arriba, cosa que un fuste no hace. Suele indicar rodajas mal anotadas o pocos árboles para la forma.", "The fitted profile does NOT narrow along the whole stem: in some section the curve thickens upwards, which a stem does not do. It usually means badly recorded discs or too few trees for the form.", "O perfil ajustado NÃO se estreita em todo o fuste: em algum trecho a curva engrossa para cima, coisa que um fuste não faz. Costuma indicar discos mal anotados ou poucas árvores para a forma."),
        tr("El primero es el único que dice lo que va a pasar en el monte. El segundo siempre sale mejor porque esos árboles ayudaron a elegir los coeficientes; se enseña para poder comparar los dos, no para publicarlo.", "The first is the only one that says what will happen in the field. The second always comes out better because those trees helped choose the coefficients; it is shown so the two can be compared, not to be published.", "O primeiro é o único que diz o que vai acontecer no campo. O segundo sempre sai melhor porque essas árvores ajudaram a escolher os coeficientes; é exibido para poder comparar os dois, não para ser publicado."),
        tr("El punto desde el que se replanteo el radio. Escríbelo como lo tengas: en geográfica o en UTM. Al escribir en uno se rellena el otro solo, así que no hay que convertir a mano.", "The point from which the radius was set out. Write it as you have it: in geographic or in UTM. Typing in one fills the other automatically, so there is no need to convert by hand.", "O ponto a partir do qual o raio foi locado. Escreva como você o tiver: em geográfica ou em UTM. Ao digitar em um o outro se preenche sozinho, portanto não é preciso converter à mão."),
        tr("El rango de diámetros sale de los árboles de este estudio, no de una lista fija: una tabla que empezara en 15 cm cuando se apearon árboles de 30 a 60 estaría extrapolando en la mitad de sus renglones. La altura de cada renglón sale de una recta ajustada a los propios árboles apeados.", "The diameter range comes from the trees in this study, not from a fixed list: a table starting at 15 cm when trees of 30 to 60 were felled would be extrapolating in half of its rows. The height of each row comes from a line fitted to the felled trees themselves.", "A faixa de diâmetros vem das árvores deste estudo, não de uma lista fixa: uma tabela que começasse em 15 cm quando foram abatidas árvores de 30 a 60 estaria extrapolando em metade de suas linhas. A altura de cada linha vem de uma reta ajustada às próprias árvores abatidas."),
        tr("El total de la tabla es la biomasa AÉREA por especie. El carbono del recuadro de arriba incluye además la biomasa de las raíces, que no se reparte por especie porque la razón raíz-vástago se aplica al conjunto.", "The table total is the ABOVE-GROUND biomass by species. The carbon in the box above also includes root biomass, which is not broken down by species because the root-to-shoot ratio is applied to the whole.", "O total da tabela é a biomassa AÉREA por espécie. O carbono do quadro acima inclui também a biomassa das raízes, que não é distribuída por espécie porque a razão raiz-parte aérea se aplica ao conjunto."),
        tr("El volumen de cada tramo es Smalian: la media de las dos áreas por el largo. La punta, desde la última rodaja hasta la altura total, se cubica como un cono. Por eso la suma de esta columna no llega al volumen total: le falta la punta.", "The volume of each section is Smalian: the mean of the two areas times the length. The top, from the last disc to the total height, is cubed as a cone. That is why the sum of this column does not reach the total volume: the top is missing.", "O volume de cada trecho é Smalian: a média das duas áreas pelo comprimento. A ponta, do último disco até a altura total, é cubada como um cone. Por isso a soma desta coluna não chega ao volume total: falta a ponta."),
        tr("El volumen de esta tabla es el MEDIDO por Smalian entre rodajas, con cono en la punta. No interviene ninguna ecuación: es contra estos números contra lo que después se ajusta la ecuación de volumen.", "The volume in this table is the one MEASURED by Smalian between discs, with a cone at the top. No equation is involved: it is against these numbers that the volume equation is afterwards fitted.", "O volume desta tabela é o MEDIDO por Smalian entre discos, com cone na ponta. Nenhuma equação intervém: é contra estes números que depois se ajusta a equação de volume."),
        tr("El volumen medio está ponderado por SUPERFICIE: el volumen de cada estrato -su media por sus hectáreas- sumado y repartido entre la superficie del rodal. No es el promedio simple de las parcelas, que pesaría igual una parcela de un estrato de 5 ha que una de uno de 80. El intervalo se construye sobre esa misma media.", "The mean volume is weighted by AREA: the volume of each stratum -its mean times its hectares- added up and spread over the area of the stand. It is not the simple average of the plots, which would weigh a plot from a 5 ha stratum the same as one from an 80 ha stratum. The interval is built on that same mean.", "O volume médio é ponderado por ÁREA: o volume de cada estrato -sua média pelos seus hectares- somado e distribuído pela área do povoamento. Não é a média simples das parcelas, que pesaria igual uma parcela de um estrato de 5 ha e uma de um de 80. O intervalo é construído sobre essa mesma média."),
        tr("Elegir del catálogo de ecuaciones o escribirla a mano", "Choose from the equation catalogue or write it by hand", "Escolher do catálogo de equações ou escrevê-la à mão"),
        tr("Elegir unidad", "Choose unit", "Escolher unidade"),
        tr("Elige antes la especie, arriba.", "Choose the species above first.", "Escolha antes a espécie, acima."),
        tr("Elige la carpeta del expediente", "Choose the folder of the file", "Escolha a pasta do processo"),
        tr("Elige la carpeta que contiene el inventario", "Choose the folder containing the inventory", "Escolha a pasta que contém o inventário"),
        tr("Elige la carpeta que contiene los archivos del inventario", "Choose the folder containing the inventory files", "Escolha a pasta que contém os arquivos do inventário"),
        tr("Elige primero la especie que estas contando.", "Choose first the species you are counting.", "Escolha primeiro a espécie que está contando."),
        tr("Elige primero la especie que vas a contar.", "Choose first the species you are going to count.", "Escolha primeiro a espécie que vai contar."),
        tr(
            "En este diseño TODAS las parcelas miden lo mismo. Es lo que permite promediar entre " +
                "parcelas sin ponderar por tamaño; si una midiera distinto, su valor por hectárea " +
                "pesaría más de lo que le toca en la media.",
            "In this design ALL the plots measure the same. That is what allows averaging between " +
                "plots without weighting by size; if one measured differently, its per-hectare " +
                "value would weigh more than its share in the mean.",
            "Neste desenho TODAS as parcelas medem o mesmo. É o que permite fazer a média entre " +
                "parcelas sem ponderar pelo tamanho; se uma medisse diferente, seu valor por " +
                "hectare pesaria mais do que lhe cabe na média.",
        ),
        tr(
            "En este diseño TODAS las parcelas tienen el mismo radio. Es lo que permite promediar " +
                "entre parcelas sin ponderar por tamaño; si una midiera distinto, su valor por " +
                "hectárea pesaría más de lo que le toca en la media.",
            "In this design ALL the plots have the same radius. That is what allows averaging " +
                "between plots without weighting by size; if one measured differently, its " +
                "per-hectare value would weigh more than its share in the mean.",
            "Neste desenho TODAS as parcelas têm o mesmo raio. É o que permite fazer a média entre " +
                "parcelas sem ponderar pelo tamanho; se uma medisse diferente, seu valor por " +
                "hectare pesaria mais do que lhe cabe na média.",
        ),
        tr(
            "En un censo se mide la unidad entera, así que no hay muestra y no hay error de " +
                "muestreo: lo que sale es la cuenta de lo que se midió. Clases diamétricas de 2 cm" +
                " desde %.0f cm.",
            "In a full count the whole unit is measured, so there is no sample and no sampling " +
                "error: what comes out is the tally of what was measured. Diameter classes of 2 cm " +
                "from %.0f cm.",
            "Em um censo mede-se a unidade inteira, portanto não há amostra nem erro de " +
                "amostragem: o que sai é a contagem do que foi medido. Classes diamétricas de 2 cm" +
                " a partir de %.0f cm.",
        ),
        tr("En un censo se mide todo, así que no hay error de muestreo que avise de nada: la ecuación es el único sitio donde un fallo puede multiplicar el volumen entero sin dejar rastro. Por eso se ve escrita y se comprueba aquí mismo.", "In a full count everything is measured, so there is no sampling error to warn of anything: the equation is the only place where a mistake can multiply the whole volume without leaving a trace. That is why it is shown written out and checked right here.", "Em um censo mede-se tudo, portanto não há erro de amostragem que avise de nada: a equação é o único lugar onde uma falha pode multiplicar o volume inteiro sem deixar rastro. Por isso ela aparece escrita e é conferida aqui mesmo."),
        tr("Error al guardar", "Error while saving", "Erro ao salvar"),
        tr("Error al importar", "Error while importing", "Erro ao importar"),
        tr("Error prediciendo", "Prediction error", "Erro de predição"),
        tr("Esa coordenada no existe: la latitud va de -90 a 90 y la longitud de -180 a 180.", "That coordinate does not exist: latitude runs from -90 to 90 and longitude from -180 to 180.", "Essa coordenada não existe: a latitude vai de -90 a 90 e a longitude de -180 a 180."),
        tr("Escribe el código o el nombre, o pulsa el botón para buscar en el catálogo", "Type the code or the name, or press the button to search the catalogue", "Digite o código ou o nome, ou pressione o botão para buscar no catálogo"),
        tr("Escribe el código o pulsa Catálogo para buscarla en el catálogo completo", "Type the code or press Catalogue to look it up in the full catalogue", "Digite o código ou pressione Catálogo para buscá-la no catálogo completo"),
        tr("Escribe una pregunta de hasta 2.000 caracteres y pulsa Modelo local.", "Write a question of up to 2,000 characters and press Local model.", "Escreva uma pergunta de até 2.000 caracteres e pressione Modelo local."),
        tr("Especie del inventario cuya ecuación se está viendo", "Species of the inventory whose equation is being shown", "Espécie do inventário cuja equação está sendo exibida"),
        tr("Especies medidas", "Species measured", "Espécies medidas"),
        tr("Esta carpeta no tiene las tablas necesarias para auditar.\nHacen falta ventas, unidades, especies y árboles.", "This folder does not have the tables needed to audit.\nSales, units, species and trees are required.", "Esta pasta não tem as tabelas necessárias para auditar.\nSão necessários vendas, unidades, espécies e árvores."),
        tr("Esta parcela no tiene centro tomado. El cálculo sale igual, pero sin el no se puede volver a ella para remedirla ni situarla en un plano. Se añade en Datos de la parcela.", "This plot has no centre recorded. The calculation comes out the same, but without it there is no going back to remeasure it or placing it on a map. It is added in Plot data.", "Esta parcela não tem centro tomado. O cálculo sai igual, mas sem ele não se pode voltar a ela para remedi-la nem situá-la em um mapa. Acrescenta-se em Dados da parcela."),
        tr("Esta parcela todavía no tiene árboles. En este diseño el dato es el árbol: cada uno con su especie y su diámetro.", "This plot has no trees yet. In this design the datum is the tree: each one with its species and its diameter.", "Esta parcela ainda não tem árvores. Neste desenho o dado é a árvore: cada uma com sua espécie e seu diâmetro."),
        tr("Esta parcela todavía no tiene árboles. En este diseño el dato es el árbol: cada uno con su especie y su diámetro.", "This plot has no trees yet. In this design the datum is the tree: each one with its species and its diameter.", "Esta parcela ainda não tem árvores. Neste desenho o dado é a árvore: cada uma com sua espécie e seu diâmetro."),
        tr("Esta unidad no tiene superficie. El volumen total sale igual, pero sin ella no hay densidad ni volumen por hectárea, que es lo que se lleva al plan de manejo. Se pone en Datos de la unidad.", "This unit has no area. The total volume comes out the same, but without it there is no density and no volume per hectare, which is what goes into the management plan. It is set in Unit data.", "Esta unidade não tem área. O volume total sai igual, mas sem ela não há densidade nem volume por hectare, que é o que vai para o plano de manejo. Define-se em Dados da unidade."),
        tr("Esta unidad todavía no tiene árboles. En un censo el dato es el árbol: cada uno con su especie y su diámetro. Se pueden importar de un archivo de campo o teclear a mano.", "This unit has no trees yet. In a full count the datum is the tree: each one with its species and its diameter. They can be imported from a field file or typed in by hand.", "Esta unidade ainda não tem árvores. Em um censo o dado é a árvore: cada uma com sua espécie e seu diâmetro. Podem ser importadas de um arquivo de campo ou digitadas à mão."),
        tr("Este inventario no tiene parcelas todavía. Pulsa Nueva parcela, o importa un archivo de campo.", "This inventory has no plots yet. Press New plot, or import a field file.", "Este inventário ainda não tem parcelas. Pressione Nova parcela, ou importe um arquivo de campo."),
        tr("Este inventario no tiene unidades todavía. Pulsa Nueva unidad.", "This inventory has no units yet. Press New unit.", "Este inventário ainda não tem unidades. Pressione Nova unidade."),
        tr("Este inventario tiene un solo estrato, así que no hay nada que ponderar: el coeficiente de variación es directamente la desviación entre la media.", "This inventory has a single stratum, so there is nothing to weight: the coefficient of variation is simply the deviation over the mean.", "Este inventário tem um único estrato, portanto não há nada a ponderar: o coeficiente de variação é diretamente o desvio sobre a média."),
        tr("Este inventario usa el ENSAMBLE. Predice mejor -esta validado fuera de muestra, y el detalle está más abajo- pero da un número distinto del que da el procedimiento del método con los mismos árboles. Se cambia en Datos del inventario.", "This inventory uses the ENSEMBLE. It predicts better -it is validated out of sample, and the detail is further down- but it gives a different number from the one the method procedure gives with the same trees. It is changed in Inventory data.", "Este inventário usa o ENSEMBLE. Prediz melhor -está validado fora da amostra, e o detalhe está mais abaixo- mas dá um número diferente do que o procedimento do método dá com as mesmas árvores. Muda-se em Dados do inventário."),
        tr("Estimación ponderada del rodal", "Weighted estimate for the stand", "Estimativa ponderada do povoamento"),
        tr("Estos dos NO cambian el volumen medido de ningún árbol: solo la cuenta de trozas y el volumen comercial que se deriva de la curva.", "These two do NOT change the measured volume of any tree: only the count of logs and the commercial volume derived from the curve.", "Estes dois NÃO mudam o volume medido de nenhuma árvore: apenas a contagem de toras e o volume comercial que se deriva da curva."),
        tr("Estos dos números reparten el volumen por rangos de DAP en el informe; no clasifican árboles. La clase comercial es otra cosa: clase 1 es el árbol de gran diámetro (DAP >= 60 cm), clase 2 el árbol con defectos -ápice quebrado, bifurcaciones, fuste torcido- que aparece en cualquier diámetro, y clase 3 la masa normal de 10 a 59 cm. La trae anotada el archivo de campo; solo cuando falta se deduce del diámetro, y entonces nunca sale clase 2, porque un defecto no se ve en el DAP.", "These two numbers break the volume down by DBH ranges in the report; they do not classify trees. The commercial class is another matter: class 1 is the large-diameter tree (DBH >= 60 cm), class 2 the tree with defects -broken top, forks, twisted stem- which appears at any diameter, and class 3 the normal stock from 10 to 59 cm. The field file brings it recorded; only when it is missing is it deduced from the diameter, and then class 2 never comes out, because a defect cannot be seen in the DBH.", "Estes dois números distribuem o volume por faixas de DAP no relatório; não classificam árvores. A classe comercial é outra coisa: classe 1 é a árvore de grande diâmetro (DAP >= 60 cm), classe 2 a árvore com defeitos -ápice quebrado, bifurcações, fuste torto- que aparece em qualquer diâmetro, e classe 3 a massa normal de 10 a 59 cm. O arquivo de campo a traz anotada; só quando falta é deduzida do diâmetro, e então nunca sai classe 2, porque um defeito não se vê no DAP."),
        tr("Estrenar la prueba", "Start the trial", "Iniciar o teste"),
        tr("Excel", "Excel", "Excel"),
        tr("Expansión al sitio", "Expansion to the site", "Expansão para o local"),
        tr("Falta algo para poder calcular", "Something is missing before it can be calculated", "Falta algo para poder calcular"),
        tr(
            "Falta el DAP o la altura total. El DAP tiene que ser mayor que cero y la altura, " +
                "mayor que 1.30 m, que es donde se mide el DAP.",
            "The DBH or the total height is missing. The DBH has to be greater than zero " +
                "and the height greater than 1.30 m, which is where the DBH is measured.",
            "Falta o DAP ou a altura total. O DAP tem de ser maior que zero e a altura, " +
                "maior que 1,30 m, que é onde se mede o DAP.",
        ),
        tr("Falta el identificador", "The identifier is missing", "Falta o identificador"),
        tr("Falta la especie", "The species is missing", "Falta a espécie"),
        tr("Falta la superficie efectiva", "The effective area is missing", "Falta a área efetiva"),
        tr("Falta para poder calcular", "Missing before it can be calculated", "Falta para poder calcular"),
        tr("Faltan datos", "Missing data", "Faltam dados"),
        tr("Faltan rodajas", "Missing discs", "Faltam discos"),
        tr("Filas incompletas", "Incomplete rows", "Linhas incompletas"),
        tr("Filtra por el nombre de la orden o por lo que hace", "Filters by the command name or by what it does", "Filtra pelo nome do comando ou pelo que ele faz"),
        tr("Filtra por nombre del estudio, su nota, el árbol o la especie", "Filters by study name, its note, the tree or the species", "Filtra por nome do estudo, sua nota, a árvore ou a espécie"),
        tr("Filtra por nombre, estrato, sitio o especie", "Filters by name, stratum, site or species", "Filtra por nome, estrato, local ou espécie"),
        tr("Filtra por nombre, estrato, sitio, técnico o especie", "Filters by name, stratum, site, surveyor or species", "Filtra por nome, estrato, local, técnico ou espécie"),
        tr("Filtra por nombre, unidad, sitio, técnico o especie", "Filters by name, unit, site, surveyor or species", "Filtra por nome, unidade, local, técnico ou espécie"),
        tr("Formas de ecuación probadas, ordenadas por su error de predicción", "Equation forms tried, ordered by their prediction error", "Formas de equação testadas, ordenadas por seu erro de predição"),
        tr("Fórmula de volumen. Variables D en cm y H en m.", "Volume formula. Variables D in cm and H in m.", "Fórmula de volume. Variáveis D em cm e H em m."),
        tr("Guarda el informe completo en un documento con formato APA", "Saves the complete report in a document with APA formatting", "Salva o relatório completo em um documento com formato APA"),
        tr("Guardar como CSV", "Save as CSV", "Salvar como CSV"),
        tr("Guardar el informe en PDF", "Save the report as PDF", "Salvar o relatório em PDF"),
        tr("Guardar el libro de Excel", "Save the Excel workbook", "Salvar a pasta de trabalho do Excel"),
        tr("Guardar las tablas en Excel", "Save the tables in Excel", "Salvar as tabelas em Excel"),
        tr(
            "Hacen falta al menos dos rodajas con altura y diámetro.",
            "At least two discs with height and diameter are needed.",
            "São necessários pelo menos dois discos com altura e diâmetro.",
        ),
        tr("Hemisferio norte", "Northern hemisphere", "Hemisfério norte"),
        tr("Identificador repetido", "Repeated identifier", "Identificador repetido"),
        tr("Importado", "Imported", "Importado"),
        tr("Importar árboles en", "Import trees into", "Importar árvores em"),
        tr("Importar seccionamiento", "Import sectioning", "Importar seccionamento"),
        tr("Informe en PDF", "Report as PDF", "Relatório em PDF"),
        tr("Insertar fila encima", "Insert row above", "Inserir linha acima"),
        tr(
            "La altura de cada clase es informativa y sale de la curva del inventario. Los " +
                "volúmenes NO salen de ella: son la suma de los árboles de esa clase, cada uno " +
                "con su propia altura.",
            "The height of each class is informative and comes from the inventory curve. " +
                "The volumes do NOT come from it: they are the sum of the trees in that class, " +
                "each with its own height.",
            "A altura de cada classe é informativa e vem da curva do inventário. Os volumes " +
                "NÃO saem dela: são a soma das árvores dessa classe, cada uma com sua própria altura.",
        ),
        tr(
            "La amplitud de clase diamétrica tiene que ser mayor que cero.",
            "The diameter class width has to be greater than zero.",
            "A largura da classe diamétrica tem de ser maior que zero.",
        ),
        tr("La columna d6 es el diámetro del fuste a 6 m, interpolado del propio seccionamiento. Es la tercera variable de las formas que mejor predicen el volumen: describe la FORMA del fuste, que el DAP y la altura por si solos no dicen. Los árboles que no llegan a 6 m la dejan vacía y no compiten por esas formas, en vez de rellenarse con un valor supuesto.", "The d6 column is the stem diameter at 6 m, interpolated from the sectioning itself. It is the third variable of the forms that predict volume best: it describes the SHAPE of the stem, which the DBH and the height alone do not tell. Trees that do not reach 6 m leave it empty and do not compete for those forms, instead of being filled in with an assumed value.", "A coluna d6 é o diâmetro do fuste a 6 m, interpolado do próprio seccionamento. É a terceira variável das formas que melhor predizem o volume: descreve a FORMA do fuste, que o DAP e a altura sozinhos não dizem. As árvores que não chegam a 6 m a deixam vazia e não competem por essas formas, em vez de serem preenchidas com um valor suposto."),
        tr("La columna de especies no se suma: la misma especie puede estar en varias unidades, y sumarlas contaría de más. El total de especies es cuántas distintas hay en todo el inventario.", "The species column is not added up: the same species can be in several units, and adding them would count it twice. The species total is how many different ones there are in the whole inventory.", "A coluna de espécies não se soma: a mesma espécie pode estar em várias unidades, e somá-las contaria a mais. O total de espécies é quantas diferentes há em todo o inventário."),
        tr("La curva que se está aplicando", "The curve being applied", "A curva que está sendo aplicada"),
        tr("La curva que se usa", "The curve in use", "A curva em uso"),
        tr("La del censo es la que viene puesta: es el procedimiento del método y la que reproduce los planes de manejo anteriores del mismo predio. El ensamble predice mejor y esta validado fuera de muestra, pero da otro número, y un número que no cuadra con el del expediente anterior hay que poder explicarlo.", "The full-count one is the one set by default: it is the method procedure and the one that reproduces the previous management plans for the same property. The ensemble predicts better and is validated out of sample, but it gives another number, and a number that does not match the one in the previous file has to be explainable.", "A do censo é a que vem posta: é o procedimento do método e a que reproduz os planos de manejo anteriores da mesma propriedade. O ensemble prediz melhor e está validado fora da amostra, mas dá outro número, e um número que não bate com o do processo anterior tem de poder ser explicado."),
        tr("La edad no puede ser negativa.", "The age cannot be negative.", "A idade não pode ser negativa."),
        tr("La lista de productos", "The product list", "A lista de produtos"),
        tr("La lista no declara moneda, así que el valor sale sin unidad. Se pone en los datos de la lista; el programa no supone ninguna.", "The list does not declare a currency, so the value comes out without a unit. It is set in the list data; the program assumes none.", "A lista não declara moeda, portanto o valor sai sem unidade. Isso se define nos dados da lista; o programa não supõe nenhuma."),
        tr("La prueba de este equipo ya se había estrenado.", "The trial on this computer had already been started.", "O teste deste computador já havia sido iniciado."),
        tr("La superficie no puede ser negativa.", "The area cannot be negative.", "A área não pode ser negativa."),
        tr(
            "La superficie tiene que ser mayor que cero.\n\n" +
                "Sin ella no hay factor de expansión y la parcela no aporta volumen.",
            "The area has to be greater than zero.\n\n" +
                "Without it there is no expansion factor and the plot contributes no volume.",
            "A área tem de ser maior que zero.\n\n" +
                "Sem ela não há fator de expansão e a parcela não contribui com volume.",
        ),
        tr("La tabla completa, con el renglón de esta muestra marcado", "The complete table, with the row for this sample marked", "A tabela completa, com a linha desta amostra marcada"),
        tr("La tabla de la unidad salió vacía: ningún árbol llega al DAP mínimo de %.0f cm, o ninguno tiene volumen todavía. El mínimo se cambia en Datos del inventario.", "The unit table came out empty: no tree reaches the minimum DBH of %.0f cm, or none has a volume yet. The minimum is changed in Inventory data.", "A tabela da unidade saiu vazia: nenhuma árvore atinge o DAP mínimo de %.0f cm, ou nenhuma tem volume ainda. O mínimo é alterado em Dados do inventário."),
        tr("La unidad necesita un nombre.", "The unit needs a name.", "A unidade precisa de um nome."),
        tr("Las clases diamétricas de la tabla de la unidad son de 2 cm y no se configuran: es el intervalo con el que se hicieron los planes de manejo que este programa tiene que reproducir, y cambiarlo daría una tabla que no cuadra con las anteriores del mismo predio.", "The diameter classes of the unit table are 2 cm and are not configurable: it is the interval used in the management plans this program has to reproduce, and changing it would give a table that does not match the previous ones for the same property.", "As classes diamétricas da tabela da unidade são de 2 cm e não se configuram: é o intervalo com que foram feitos os planos de manejo que este programa tem de reproduzir, e alterá-lo daria uma tabela que não bate com as anteriores da mesma propriedade."),
        tr(
            "Lo de abajo analiza la OTRA curva, la de ensamble, que este inventario no está " +
                "usando. Sirve para decidir: si su error de predicción es bastante menor, puede " +
                "compensar cambiarla en Datos del inventario, sabiendo que entonces el volumen ya no " +
                "será el que da el procedimiento del método.",
            "What follows analyses the OTHER curve, the ensemble one, which this inventory is " +
                "not using. It is there to help decide: if its prediction error is clearly lower, " +
                "changing it in Inventory data may be worth it, knowing that the volume will then " +
                "no longer be the one the method procedure gives.",
            "O que vem abaixo analisa a OUTRA curva, a de ensemble, que este inventário não está " +
                "usando. Serve para decidir: se seu erro de predição for bem menor, pode compensar " +
                "trocá-la em Dados do inventário, sabendo que então o volume já não será o que " +
                "o procedimento do método fornece.",
        ),
        tr("Lo decide la muestra", "The sample decides", "A amostra decide"),
        tr(
            "Lo que se guarda aquí es el DATO CRUDO: cada altura con su diámetro. La curva y la " +
                "ecuación se recalculan cuando haga falta; las mediciones, no: para volver a " +
                "tomarlas habría que apear otro árbol.",
            "What is stored here is the RAW DATA: each height with its diameter. The curve and " +
                "the equation are recomputed whenever needed; the measurements are not: taking " +
                "them again would mean felling another tree.",
            "O que se guarda aqui é o DADO BRUTO: cada altura com seu diâmetro. A curva e a " +
                "equação são recalculadas quando necessário; as medições, não: para tomá-las de " +
                "novo seria preciso abater outra árvore.",
        ),
        tr(
            "Los datos que se repiten vienen copiados de la parcela anterior: sitio, municipio, " +
                "técnico, fecha, estrato y superficie. Cambia solo lo que sea distinto.",
            "The repeated data is copied from the previous plot: site, municipality, surveyor, " +
                "date, stratum and area. Change only what is different.",
            "Os dados que se repetem vêm copiados da parcela anterior: local, município, " +
                "técnico, data, estrato e área. Altere apenas o que for diferente.",
        ),
        tr(
            "Los límites de clase se escriben en centímetros y tienen que ser números mayores que cero.",
            "Class limits are written in centimetres and have to be numbers greater than zero.",
            "Os limites de classe são escritos em centímetros e têm de ser números maiores que zero.",
        ),
        tr(
            "Marca antes la fila que quieras borrar.",
            "Select the row you want to delete first.",
            "Selecione antes a linha que deseja excluir.",
        ),
        tr(
            "Marca la fila que quieras borrar.",
            "Select the row you want to delete.",
            "Selecione a linha que deseja excluir.",
        ),
        tr("Mejor modelo individual", "Best individual model", "Melhor modelo individual"),
        tr("Modelo local opcional", "Optional local model", "Modelo local opcional"),
        tr("Ninguna unidad tiene superficie, así que no hay valores por hectárea. El volumen y el recuento totales son correctos: lo que falta es entre cuántas hectáreas repartirlos. Se pone en Datos de la unidad, en cada uno.", "No unit has an area, so there are no per-hectare values. The total volume and count are correct: what is missing is how many hectares to spread them over. It is set in Unit data, for each one.", "Nenhuma unidade tem área, portanto não há valores por hectare. O volume e a contagem totais estão corretos: o que falta é entre quantos hectares distribuí-los. Isso se define em Dados da unidade, em cada uma."),
        tr("No hay estadística de volumen porque alguna parcela tiene árboles sin volumen resuelto. Una media calculada sobre parcelas incompletas sería más baja que la real sin avisar.", "There are no volume statistics because some plot has trees without a resolved volume. A mean computed over incomplete plots would be lower than the real one without warning.", "Não há estatística de volume porque alguma parcela tem árvores sem volume resolvido. Uma média calculada sobre parcelas incompletas seria mais baixa que a real sem avisar."),
        tr("No hay nada escrito que guardar.", "There is nothing written to save.", "Não há nada escrito para salvar."),
        tr("No hay ningún árbol con volumen resuelto, así que no hay carbono que repartir.", "There is no tree with a resolved volume, so there is no carbon to distribute.", "Não há nenhuma árvore com volume resolvido, portanto não há carbono a distribuir."),
        tr("No hay ningún inventario de ese tipo abierto. Ábrelo en su módulo y vuelve aquí.", "There is no open inventory of that kind. Open it in its module and come back here.", "Não há nenhum inventário desse tipo aberto. Abra-o em seu módulo e volte aqui."),
        tr("No hay ninguna tabla cargada todavía.", "No table has been loaded yet.", "Nenhuma tabela foi carregada ainda."),
        tr("No hay texto en el portapapeles.", "There is no text on the clipboard.", "Não há texto na área de transferência."),
        tr("No se pudo calcular. Revisa que las parcelas tengan árboles con especie y diámetro, y que el radio sea mayor que cero.", "Could not calculate. Check that the plots have trees with species and diameter, and that the radius is greater than zero.", "Não foi possível calcular. Verifique se as parcelas têm árvores com espécie e diâmetro, e se o raio é maior que zero."),
        tr("No se pudo calcular. Revisa que las parcelas tengan árboles con especie y diámetro, y que el tamaño de parcela sea mayor que cero.", "Could not calculate. Check that the plots have trees with species and diameter, and that the plot size is greater than zero.", "Não foi possível calcular. Verifique se as parcelas têm árvores com espécie e diâmetro, e se o tamanho da parcela é maior que zero."),
        tr("No se pudo calcular. Revisa que los árboles tengan especie y diámetro, y que la ecuación de volumen se pueda evaluar.", "Could not calculate. Check that the trees have species and diameter, and that the volume equation can be evaluated.", "Não foi possível calcular. Verifique se as árvores têm espécie e diâmetro, e se a equação de volume pode ser avaliada."),
        tr("No se pudo escribir el documento", "The document could not be written", "Não foi possível escrever o documento"),
        tr("No se pudo guardar", "Could not save", "Não foi possível salvar"),
        tr("No se pudo importar", "Could not import", "Não foi possível importar"),
        tr("No se puede auditar", "Cannot be audited", "Não é possível auditar"),
        tr("Nombre científico, nombre común, género, familia o código", "Scientific name, common name, genus, family or code", "Nome científico, nome comum, gênero, família ou código"),
        tr(
            "Nueva lista de productos",
            "New product list",
            "Nova lista de produtos",
        ),
        tr("Número repetido", "Repeated number", "Número repetido"),
        tr("Selecciona la casilla del valor que quieres usar: el renglón de los grados de libertad y la columna de la confianza.", "Click the cell of the value you want to use: the row for the degrees of freedom and the column for the confidence level.", "Clique na célula do valor que deseja usar: a linha dos graus de liberdade e a coluna da confiança."),
        tr("Pon un identificador: es como se distingue este árbol de los demás.", "Give it an identifier: it is how this tree is told apart from the others.", "Coloque um identificador: é como esta árvore se distingue das demais."),
        tr("Pone el valor estadísticamente correcto para esta muestra", "Sets the statistically correct value for this sample", "Coloca o valor estatisticamente correto para esta amostra"),
        tr("Precisión de la estimación", "Precision of the estimate", "Precisão da estimativa"),
        tr("Pregunta sobre la revisión; Enter para enviar", "Ask about the review; Enter to send", "Pergunte sobre a revisão; Enter para enviar"),
        tr("Qué sale de cada árbol", "What comes out of each tree", "O que sai de cada árvore"),
        tr("Que sale de un árbol de cada tamaño", "What comes out of a tree of each size", "O que sai de uma árvore de cada tamanho"),
        tr("Quita el último árbol contado, sea de la clase que sea", "Removes the last tree counted, whatever its class", "Remove a última árvore contada, seja de qual classe for"),
        tr("Quita un árbol de la clase marcada. También con el botón derecho sobre su casilla.", "Removes a tree from the selected class. Also with the right button on its cell.", "Remove uma árvore da classe marcada. Também com o botão direito sobre sua célula."),
        tr("Quita uno", "Remove one", "Remover uma"),
        tr("Recalcula con los supuestos escritos a la izquierda", "Recalculates with the assumptions written on the left", "Recalcula com as premissas escritas à esquerda"),
        tr("Redactar con el modelo local", "Draft with the local model", "Redigir com o modelo local"),
        tr("Regeneración natural", "Natural regeneration", "Regeneração natural"),
        tr("Registro de consola", "Console log", "Registro do console"),
        tr("Reparto por clase comercial", "Breakdown by commercial class", "Distribuição por classe comercial"),
        tr("Reparto por especie", "Breakdown by species", "Distribuição por espécie"),
        tr("Reparto por rangos de DAP", "Breakdown by DBH ranges", "Distribuição por faixas de DAP"),
        tr("Resultado por unidad", "Result by unit", "Resultado por unidade"),
        tr("Resultados por estrato", "Results by stratum", "Resultados por estrato"),
        tr("Revisa esto antes de usar las cifras", "Check this before using the figures", "Verifique isto antes de usar os números"),
        tr("Revisa esto antes de usar los números", "Check this before using the numbers", "Verifique isto antes de usar os números"),
        tr("Revisar bloque", "Review block", "Revisar bloco"),
        tr("Rodajas medidas, árbol por árbol", "Discs measured, tree by tree", "Discos medidos, árvore por árvore"),
        tr("Rodajas que conviene volver a mirar", "Discs worth looking at again", "Discos que convém revisar"),
        tr("Salir", "Exit", "Sair"),
        tr("Sesgo de la ecuación elegida por clase diamétrica", "Bias of the chosen equation by diameter class", "Viés da equação escolhida por classe diamétrica"),
        tr("Suma uno", "Add one", "Somar uma"),
        tr("Superficie", "Area", "Área"),
        tr("Superficie por estrato", "Area by stratum", "Área por estrato"),
        tr("Tabla de la unidad", "Unit table", "Tabela da unidade"),
        tr("Tabla de rodal", "Stand table", "Tabela do povoamento"),
        tr("Tablas en Excel", "Tables in Excel", "Tabelas em Excel"),
        tr("Todas las formas se probaron; no se descarto ninguna de entrada. Cual describe mejor a una especie es una pregunta empírica.", "Every form was tried; none was ruled out beforehand. Which one describes a species best is an empirical question.", "Todas as formas foram testadas; nenhuma foi descartada de antemão. Qual descreve melhor uma espécie é uma pergunta empírica."),
        tr("Todas las parcelas de cada estrato dieron el mismo volumen, así que no hay variabilidad que medir: el error de muestreo sale 0 % y el número de parcelas necesarias sale 0. Eso es cierto para el modelo y no es un consejo: significa que esta muestra no permite estimar el error, no que el inventario sea exacto.", "Every plot in each stratum gave the same volume, so there is no variability to measure: the sampling error comes out as 0 % and the number of plots needed as 0. That is true for the model and is not advice: it means this sample does not allow the error to be estimated, not that the inventory is exact.", "Todas as parcelas de cada estrato deram o mesmo volume, portanto não há variabilidade a medir: o erro de amostragem sai 0 % e o número de parcelas necessárias sai 0. Isso é verdade para o modelo e não é um conselho: significa que esta amostra não permite estimar o erro, não que o inventário seja exato."),
        tr("Todas las tablas del resultado, cada una en su hoja, con los números como números", "Every table of the result, each on its own sheet, with the numbers as numbers", "Todas as tabelas do resultado, cada uma em sua planilha, com os números como números"),
        tr("Todavía no hay curva ajustada; abajo se explica que falta.", "There is no fitted curve yet; what is missing is explained below.", "Ainda não há curva ajustada; abaixo se explica o que falta."),
        tr("Todos los productos valen cero, así que el troceo elige por volumen aprovechado y no por valor. Pon los precios de tu comprador para que la respuesta signifique algo.", "Every product is worth zero, so the cutting pattern chooses by volume used and not by value. Enter your buyer's prices so that the answer means something.", "Todos os produtos valem zero, portanto o traçamento escolhe por volume aproveitado e não por valor. Coloque os preços do seu comprador para que a resposta signifique algo."),
        tr("Un árbol por dentro: DAP %.1f cm, altura %.2f m", "A tree from the inside: DBH %.1f cm, height %.2f m", "Uma árvore por dentro: DAP %.1f cm, altura %.2f m"),
        tr("Un censo no es una lista suelta de árboles: se levanta por unidades, y cada una tiene su superficie. Si el trabajo entero es una sola unidad, con una basta.", "A full count is not a loose list of trees: it is done by units, and each one has its area. If the whole job is a single unit, one is enough.", "Um censo não é uma lista solta de árvores: levanta-se por unidades, e cada uma tem sua área. Se o trabalho inteiro for uma única unidade, uma basta."),
        tr("Un error global de dos centímetros puede ser un ajuste bueno repartido, o uno que clava la base y se equivoca en toda la punta. La segunda situación arruina el volumen comercial y el número global no la distingue.", "A global error of two centimetres can be a good fit spread out, or one that nails the base and gets the whole top wrong. The second situation ruins the commercial volume and the global number does not tell them apart.", "Um erro global de dois centímetros pode ser um ajuste bom distribuído, ou um que acerta a base e erra em toda a ponta. A segunda situação arruína o volume comercial e o número global não as distingue."),
        tr("Un error global pequeño puede esconder que la ecuación se queda corta en los árboles grandes y larga en los pequeños. Como el volumen del rodal lo ponen los grandes, esa es la fila que hay que mirar.", "A small global error can hide that the equation falls short on the big trees and overshoots on the small ones. Since the big ones set the stand volume, that is the row to look at.", "Um erro global pequeno pode esconder que a equação fica curta nas árvores grandes e longa nas pequenas. Como o volume do povoamento é dado pelas grandes, essa é a linha que há que olhar."),
        tr("Un estrato de 40 ha con dos parcelas pesa el doble que uno de 20 ha con seis. Por eso la superficie es obligatoria: repartir a partes iguales sería inventarse el peso.", "A 40 ha stratum with two plots weighs twice as much as a 20 ha one with six. That is why the area is required: splitting it evenly would mean making the weight up.", "Um estrato de 40 ha com duas parcelas pesa o dobro de um de 20 ha com seis. Por isso a área é obrigatória: dividir em partes iguais seria inventar o peso."),
        tr("Una sola ecuación para todo el inventario solo es correcta si la unidad es de una sola especie o de un solo grupo. En bosque mixto, la cilíndrica subestima un pino y la de pino sobreestima una caoba, y ninguna de las dos cosas se ve en la pantalla.", "A single equation for the whole inventory is only correct if the unit is of a single species or a single group. In mixed forest, the cylindrical one underestimates a pine and the pine one overestimates a mahogany, and neither of those shows on the screen.", "Uma única equação para todo o inventário só é correta se a unidade for de uma única espécie ou de um único grupo. Em floresta mista, a cilíndrica subestima um pinus e a de pinus superestima um mogno, e nenhuma das duas coisas aparece na tela."),
        tr("Una sola ecuación para todo el inventario solo es correcta si la unidad es de una sola especie o de un solo grupo. Se cambia a automático en Datos del inventario.", "A single equation for the whole inventory is only correct if the unit is of a single species or a single group. It is switched to automatic in Inventory data.", "Uma única equação para todo o inventário só é correta se a unidade for de uma única espécie ou de um único grupo. Muda-se para automático em Dados do inventário."),
        tr("Unidades", "Units", "Unidades"),
        tr("Usa hasta 2.000 caracteres.", "Use up to 2,000 characters.", "Use até 2.000 caracteres."),
        tr("Usar otra cuenta", "Use another account", "Usar outra conta"),
        tr("Vaciar conteo", "Clear count", "Esvaziar contagem"),
        tr("Vaciar esta fila", "Clear this row", "Esvaziar esta linha"),
        tr("Variables D y H. Admite ^ ln log exp sqrt pi", "Variables D and H. Accepts ^ ln log exp sqrt pi", "Variáveis D e H. Aceita ^ ln log exp sqrt pi"),
        tr("Volumen de curva", "Curve volume", "Volume da curva"),
        tr("Volumen medio", "Mean volume", "Volume médio"),
        tr("Vuelve a calcular con los datos de ahora", "Recalculates with the data as it is now", "Recalcula com os dados de agora"),
        tr("Vuelve a leer los archivos por si cambiaron", "Reads the files again in case they changed", "Lê os arquivos de novo caso tenham mudado"),
        tr(
            "Cinco formas de inventariar, que no son cinco versiones de lo mismo: premuestreo " +
                "estadístico, parcelas cuadradas, parcelas circulares, censo por unidades de corta " +
                "y ahusamiento del fuste. Encima de ellas, el aprovechamiento en trozas, la biomasa " +
                "y el carbono, y la auditoría del expediente.",
            "Five ways of taking an inventory, which are not five versions of the same thing: " +
                "statistical pre-sampling, square plots, circular plots, full count by felling " +
                "units and stem taper. On top of them, log utilisation, biomass and carbon, and " +
                "the audit of the file.",
            "Cinco formas de inventariar, que não são cinco versões da mesma coisa: pré-amostragem " +
                "estatística, parcelas quadradas, parcelas circulares, censo por unidades de corte " +
                "e afilamento do fuste. Acima delas, o aproveitamento em toras, a biomassa " +
                "e o carbono, e a auditoria do processo.",
        ),
        tr(
            "El cálculo no es una caja negra. Cada resultado dice con qué ecuación se obtuvo " +
                "y sobre qué supuestos, y los informes en PDF citan al autor de cada fórmula " +
                "junto a ella. El mismo motor que produce la pantalla produce el documento, " +
                "así que lo que usted ve es lo que va a entregar.",
            "The calculation is not a black box. Every result says which equation produced it " +
                "and on which assumptions, and the PDF reports cite the author of each formula " +
                "next to it. The same engine that produces the screen produces the document, " +
                "so what you see is what you are going to deliver.",
            "O cálculo não é uma caixa preta. Cada resultado diz com qual equação foi obtido " +
                "e sobre quais premissas, e os relatórios em PDF citam o autor de cada fórmula " +
                "junto a ela. O mesmo motor que produz a tela produz o documento, " +
                "portanto o que você vê é o que vai entregar.",
        ),
        tr(
            "• El asistente es local. El modelo de lenguaje corre en este mismo equipo " +
                "y no se envía a ninguna empresa de inteligencia artificial ni un dato ni " +
                "una pregunta.",
            "• The assistant is local. The language model runs on this very computer " +
                "and not a single piece of data or a single question is sent to any " +
                "artificial intelligence company.",
            "• O assistente é local. O modelo de linguagem roda neste mesmo computador " +
                "e não se envia a nenhuma empresa de inteligência artificial nem um dado nem " +
                "uma pergunta.",
        ),
        tr(
            "• Sus datos son suyos y están en su equipo. Se guardan fuera del directorio del programa, " +
                "para que actualizarlo no borre nada.",
            "• Your data is yours and it is on your computer. It is stored outside the program " +
                "directory, so that updating it does not erase anything.",
            "• Seus dados são seus e estão no seu computador. São guardados fora do diretório do programa, " +
                "para que atualizá-lo não apague nada.",
        ),

        tr("Árboles", "Trees", "Árvores"),
        tr("Estratos", "Strata", "Estratos"),
        tr("Muestreo", "Sampling", "Amostragem"),
        tr("Revisa", "Check", "Verifique"),
        tr("Qué es el programa, en qué versión está y quién lo hizo.", "What the program is, which version it is and who made it.", "O que é o programa, em que versão está e quem o fez."),
        tr("Privacidad y responsabilidad", "Privacy and responsibility", "Privacidade e responsabilidade"),

        tr("Árboles tipo", "Sample trees", "Árvores-tipo"),

        tr("Conteo por clase diamétrica", "Count by diameter class", "Contagem por classe diamétrica"),
        tr("Datos de la parcela", "Plot data", "Dados da parcela"),

        tr(
            "Abre el contador y la regeneración natural",
            "Opens the tally and the natural regeneration",
            "Abre a contagem e a regeneração natural",
        ),
        tr(
            "Abre la ficha con la cabecera de la boleta",
            "Opens the sheet with the header of the field form",
            "Abre a ficha com o cabeçalho do formulário de campo",
        ),
        tr(
            "Abre la ficha de la orden con todos sus argumentos",
            "Opens the command sheet with all its arguments",
            "Abre a ficha do comando com todos os seus argumentos",
        ),
        tr(
            "Abre la parcela marcada",
            "Opens the selected plot",
            "Abre a parcela marcada",
        ),
        tr(
            "Abre la tabla de alturas y edades",
            "Opens the table of heights and ages",
            "Abre a tabela de alturas e idades",
        ),
        tr(
            "Abre la tabla de árboles de esta parcela",
            "Opens the tree table for this plot",
            "Abre a tabela de árvores desta parcela",
        ),
        tr(
            "Abre la tabla de árboles de esta unidad",
            "Opens the tree table for this unit",
            "Abre a tabela de árvores desta unidade",
        ),
        tr("Abrir guion", "Open script", "Abrir script"),
        tr(
            "Ajusta el perfil del fuste y saca la ecuación de volumen",
            "Fits the stem profile and derives the volume equation",
            "Ajusta o perfil do fuste e obtém a equação de volume",
        ),
        tr(
            "Ajusta la relación diámetro-altura de este inventario",
            "Fits the diameter-height relationship of this inventory",
            "Ajusta a relação diâmetro-altura deste inventário",
        ),
        tr(
            "Altura (m):",
            "Height (m):",
            "Altura (m):",
        ),
        tr("Añade parcelas desde Excel, CSV, TXT o DBF", "Adds plots from Excel, CSV, TXT or DBF", "Adiciona parcelas a partir de Excel, CSV, TXT ou DBF"),
        tr("Añade una parcela a este inventario", "Adds a plot to this inventory", "Adiciona uma parcela a este inventário"),
        tr("Añade una parcela vacía a este inventario", "Adds an empty plot to this inventory", "Adiciona uma parcela vazia a este inventário"),
        tr(
            "Anotar árboles",
            "Record trees",
            "Anotar árvores",
        ),
        tr(
            "Apagada  ·  ningún puerto abierto",
            "Off  ·  no port open",
            "Desligada  ·  nenhuma porta aberta",
        ),
        tr(
            "Apear un árbol",
            "Fell a tree",
            "Abater uma árvore",
        ),
        tr(
            "Parcelas de área fija medidas árbol por árbol: estimación estratificada, diversidad e IVI.",
            "Fixed-area plots measured tree by tree: stratified estimation, diversity and IVI.",
            "Parcelas de área fixa medidas árvore por árvore: estimativa estratificada, diversidade e IVI.",
        ),
        tr(
            "Árboles apeados rodaja a rodaja: de ahí sale la ecuación de volumen del rodal.",
            "Felled trees disc by disc: that is where the stand volume equation comes from.",
            "Árvores abatidas disco a disco: daí sai a equação de volume do povoamento.",
        ),
        tr(
            "Árboles del inventario abierto",
            "Trees in the open inventory",
            "Árvores do inventário aberto",
        ),
        tr("Auditoría", "Audit", "Auditoria"),
        tr("Añade una parcela a este inventario", "Adds a plot to this inventory", "Adiciona uma parcela a este inventário"),
        tr("Añade una unidad de corta a este inventario", "Adds a felling unit to this inventory", "Adiciona uma unidade de corte a este inventário"),
        tr("Borra lo que se ve, sin tocar las variables del intérprete", "Clears what is on screen, without touching the interpreter variables", "Limpa o que está na tela, sem tocar nas variáveis do interpretador"),
        tr(
            "Borra solo esta parcela",
            "Deletes this plot only",
            "Apaga somente esta parcela",
        ),
        tr("Borra solo la parcela marcada", "Deletes the selected plot only", "Apaga somente a parcela marcada"),
        tr(
            "Borrar este árbol",
            "Delete this tree",
            "Apagar esta árvore",
        ),
        tr(
            "Nombre científico, nombre común, código y ecuación de volumen de cada especie.",
            "Scientific name, common name, code and volume equation of each species.",
            "Nome científico, nome comum, código e equação de volume de cada espécie.",
        ),
        tr(
            "Buscar el intérprete",
            "Find the interpreter",
            "Procurar o interpretador",
        ),
        tr("Buscar:", "Search:", "Buscar:"),
        tr("Calcular inventario", "Calculate inventory", "Calcular inventário"),
        tr(
            "Recalcula el volumen de un expediente existente y señala lo que ya no se reproduce.",
            "Recalculates the volume of an existing file and flags what no longer reproduces.",
            "Recalcula o volume de um processo existente e aponta o que já não se reproduz.",
        ),
        tr(
            "Conteo por clases diamétricas, con su error de muestreo y su tamaño de muestra.",
            "Count by diameter class, with its sampling error and its sample size.",
            "Contagem por classe diamétrica, com seu erro de amostragem e seu tamanho de amostra.",
        ),
        tr("Copia el ejemplo al portapapeles", "Copies the example to the clipboard", "Copia o exemplo para a área de transferência"),
        tr("Copia esta parcela con sus conteos", "Copies this plot with its counts", "Copia esta parcela com suas contagens"),
        tr("Copia la cabecera con un número nuevo, sin los árboles", "Copies the header with a new number, without the trees", "Copia o cabeçalho com um número novo, sem as árvores"),
        tr("Copia la historia entera al portapapeles", "Copies the whole history to the clipboard", "Copia todo o histórico para a área de transferência"),
        tr("Copia la parcela marcada con sus conteos", "Copies the selected plot with its counts", "Copia a parcela marcada com suas contagens"),
        tr(
            "Copiar el ejemplo",
            "Copy the example",
            "Copiar o exemplo",
        ),
        tr(
            "Corregir mediciones",
            "Correct measurements",
            "Corrigir medições",
        ),
        tr("Crea una lista con tres productos corrientes y precio cero", "Creates a list with three common products and zero price", "Cria uma lista com três produtos comuns e preço zero"),
        tr(
            "Curva de altura",
            "Height curve",
            "Curva de altura",
        ),
        tr(
            "Curva y ecuación",
            "Curve and equation",
            "Curva e equação",
        ),
        tr(
            "DAP (cm):",
            "DBH (cm):",
            "DAP (cm):",
        ),
        tr(
            "Datos de la unidad",
            "Unit data",
            "Dados da unidade",
        ),
        tr(
            "Datos del estudio",
            "Study data",
            "Dados do estudo",
        ),
        tr(
            "Datos del inventario",
            "Inventory data",
            "Dados do inventário",
        ),
        tr("De UTM a geográfica", "From UTM to geographic", "De UTM para geográfica"),
        tr(
            "De geográfica a UTM",
            "From geographic to UTM",
            "De geográfica para UTM",
        ),
        tr("Doble clic para abrir una. También se abren desde el árbol de la izquierda", "Double-click to open one. They also open from the tree on the left", "Clique duplo para abrir uma. Também se abrem pela árvore da esquerda"),
        tr("Duplicar parcela", "Duplicate plot", "Duplicar parcela"),
        tr(
            "ESPECIE",
            "SPECIES",
            "ESPÉCIE",
        ),
        tr(
            "Ecuación:",
            "Equation:",
            "Equação:",
        ),
        tr(
            "Ecuaciones",
            "Equations",
            "Equações",
        ),
        tr("Ejecuta el motor y abre el informe", "Runs the engine and opens the report", "Executa o motor e abre o relatório"),
        tr(
            "El detalle de la curva con la que se estimaron alturas",
            "The detail of the curve used to estimate heights",
            "O detalhe da curva com que se estimaram as alturas",
        ),
        tr(
            "El informe completo, con las mediciones y el procedimiento",
            "The full report, with the measurements and the procedure",
            "O relatório completo, com as medições e o procedimento",
        ),
        tr(
            "El troceo necesita saber que diámetro tiene el fuste a cada altura, y eso lo da la " +
                "curva de un estudio de ahusamiento. Abre el módulo Ahusamiento, levanta un " +
                "estudio con sus árboles apeados y vuelve aquí. Sin curva no se puede trocear: " +
                "suponer una forma de fuste sería inventar el resultado.",
            "Bucking needs to know the stem diameter at every height, and that comes from the " +
                "curve of a taper study. Open the Stem taper module, build a study with its " +
                "felled trees and come back here. Without a curve there is no bucking: assuming " +
                "a stem form would be inventing the answer.",
            "O traçamento precisa saber que diâmetro o fuste tem a cada altura, e isso vem da " +
                "curva de um estudo de afilamento. Abra o módulo Afilamento, levante um estudo " +
                "com suas árvores abatidas e volte aqui. Sem curva não se pode traçar: supor uma " +
                "forma de fuste seria inventar o resultado.",
        ),
        tr(
            "Elipsoide WGS84 con la misma geodesia que usa la aplicación de campo, la que da áreas y distancias iguales a las de un SIG.",
            "WGS84 ellipsoid with the same geodesy the field application uses, the one that gives areas and distances equal to those of a GIS.",
            "Elipsoide WGS84 com a mesma geodésia que a aplicação de campo usa, a que dá áreas e distâncias iguais às de um SIG.",
        ),
        tr("Especie:", "Species:", "Espécie:"),
        tr("Especies del inventario abierto", "Species in the open inventory", "Espécies do inventário aberto"),
        tr(
            "Este (X):",
            "Easting (X):",
            "Este (X):",
        ),
        tr(
            "Familia:",
            "Family:",
            "Família:",
        ),
        tr("Fórmula propia:", "Own formula:", "Fórmula própria:"),
        tr(
            "Género:",
            "Genus:",
            "Gênero:",
        ),
        tr("Guarda la historia como archivo ejecutable", "Saves the history as a runnable file", "Salva o histórico como arquivo executável"),
        tr("Guarda lo escrito como archivo .R", "Saves what is written as an .R file", "Salva o que está escrito como arquivo .R"),
        tr("Guarda lo escrito como archivo .py", "Saves what is written as a .py file", "Salva o que está escrito como arquivo .py"),
        // ─── El guion ───
        tr("Guardar como guion", "Save as script", "Salvar como script"),
        tr("Guardar guion", "Save script", "Salvar script"),
        tr("Importar aquí", "Import here", "Importar aqui"),
        tr(
            "Importar árboles",
            "Import trees",
            "Importar árvores",
        ),
        tr(
            "Importar parcelas",
            "Import plots",
            "Importar parcelas",
        ),
        tr("Inventario:", "Inventory:", "Inventário:"),
        tr(
            "Inventarios por censo",
            "Full-count inventories",
            "Inventários por censo",
        ),
        tr("La deja en el portapapeles para pegarla en el inventario", "Puts it on the clipboard, to paste it into the inventory", "Deixa na área de transferência, para colar no inventário"),
        tr("La ecuación de volumen que se está usando en cada especie, con su fórmula y sus coeficientes", "The volume equation in use for each species, with its formula and its coefficients", "A equação de volume em uso para cada espécie, com sua fórmula e seus coeficientes"),
        tr(
            "Latitud:",
            "Latitude:",
            "Latitude:",
        ),
        tr("Lee un archivo de Excel, CSV, TXT o DBF", "Reads an Excel, CSV, TXT or DBF file", "Lê um arquivo de Excel, CSV, TXT ou DBF"),
        tr("Lee un archivo de campo con sus árboles", "Reads a field file with its trees", "Lê um arquivo de campo com suas árvores"),
        tr("Lee un archivo de campo en Excel, CSV, TXT o DBF", "Reads a field file in Excel, CSV, TXT or DBF", "Lê um arquivo de campo em Excel, CSV, TXT ou DBF"),
        tr("Lee un archivo de campo y mete sus árboles en esta unidad", "Reads a field file and puts its trees into this unit", "Lê um arquivo de campo e coloca suas árvores nesta unidade"),
        tr("Llevar a Python", "Send to Python", "Levar para o Python"),
        tr("Llevar a R", "Send to R", "Levar para o R"),
        tr("Llevar a la consola", "Send to the console", "Levar para o console"),
        tr(
            "Lo que has hecho con el ratón, escrito como código. Copia una línea, ponle un " +
                "bucle alrededor y ya tienes un guion.",
            "What you have done with the mouse, written as code. Copy a line, wrap a loop " +
                "around it and you have a script.",
            "O que você fez com o mouse, escrito como código. Copie uma linha, ponha um laço " +
                "em volta e já tem um script.",
        ),
        tr(
            "Lo quita del estudio",
            "Removes it from the study",
            "Remove-o do estudo",
        ),
        tr(
            "Longitud:",
            "Longitude:",
            "Longitude:",
        ),
        tr(
            "Mide un árbol nuevo rodaja a rodaja",
            "Measures a new tree disc by disc",
            "Mede uma árvore nova disco a disco",
        ),
        tr(
            "Mientras este apagada, el conector de Claude sigue pudiendo trabajar con el " +
                "programa CERRADO, a través de BelleNo-consola.exe. Lo que no puede es " +
                "ver ni tocar lo que tengas abierto ahora mismo.",
            "While it is off, the Claude connector can still work with the program " +
                "CLOSED, through BelleNo-consola.exe. What it cannot do is see or touch " +
                "what you have open right now.",
            "Enquanto estiver desligada, o conector do Claude ainda pode trabalhar com o " +
                "programa FECHADO, através do BelleNo-consola.exe. O que não pode é ver " +
                "nem tocar no que você tem aberto agora.",
        ),
        tr(
            "Minimo/estrato",
            "Minimum/stratum",
            "Mínimo/estrato",
        ),
        tr(
            "Muestra la ruta del registro completo de salida",
            "Shows the path of the full output log",
            "Mostra o caminho do registro completo de saída",
        ),
        tr(
            "No encuentro Python en este equipo. Se descarga de python.org; al instalarlo " +
                "marca \"Add Python to PATH\". Si ya lo tienes en una carpeta propia, señálalo " +
                "con el botón \"Buscar el intérprete\".",
            "Python is not on this computer. Download it from python.org; when installing, " +
                "tick \"Add Python to PATH\". If you already have it in a folder of your own, " +
                "point to it with the \"Find the interpreter\" button.",
            "Não encontro o Python neste computador. Baixe-o em python.org; ao instalar, marque " +
                "\"Add Python to PATH\". Se já o tem em uma pasta própria, indique-o com o " +
                "botão \"Procurar o interpretador\".",
        ),
        tr(
            "No encuentro R en este equipo. Se descarga de cran.r-project.org. Si ya lo " +
                "tienes instalado en otra unidad, señala su Rscript.exe con el botón " +
                "\"Buscar el intérprete\".",
            "R is not on this computer. Download it from cran.r-project.org. If you already " +
                "have it installed on another drive, point to its Rscript.exe with the " +
                "\"Find the interpreter\" button.",
            "Não encontro o R neste computador. Baixe-o em cran.r-project.org. Se já o tem " +
                "instalado em outra unidade, indique o seu Rscript.exe com o botão " +
                "\"Procurar o interpretador\".",
        ),
        tr(
            "Nombre y superficie",
            "Name and area",
            "Nome e área",
        ),
        tr(
            "Nombre, ecuación de volumen, DAP mínimo y defecto",
            "Name, volume equation, minimum DBH and defect",
            "Nome, equação de volume, DAP mínimo e defeito",
        ),
        tr(
            "Nombre, nota, corteza, troza, punta y tocón",
            "Name, note, bark, log, top and stump",
            "Nome, nota, casca, tora, ponta e toco",
        ),
        tr(
            "Nombre, radio de parcela, clases y confianza",
            "Name, plot radius, classes and confidence",
            "Nome, raio da parcela, classes e confiança",
        ),
        tr(
            "Nombre, superficie total, error objetivo y valor t",
            "Name, total area, target error and t value",
            "Nome, área total, erro objetivo e valor t",
        ),
        tr(
            "Nombre, tamaño de parcela, clases y confianza",
            "Name, plot size, classes and confidence",
            "Nome, tamanho da parcela, classes e confiança",
        ),
        tr(
            "Norte (Y):",
            "Northing (Y):",
            "Norte (Y):",
        ),
        tr(
            "Nueva",
            "New",
            "Nova",
        ),
        tr("Nueva lista de ejemplo", "New example list", "Nova lista de exemplo"),
        tr("Nueva unidad", "New unit", "Nova unidade"),
        tr(
            "Número, estrato y centro",
            "Number, stratum and centre",
            "Número, estrato e centro",
        ),
        tr(
            "Número, estrato y coordenada",
            "Number, stratum and coordinate",
            "Número, estrato e coordenada",
        ),
        tr(
            "Olvida lo anotado. No toca ningún dato.",
            "Forgets what was recorded. It does not touch any data.",
            "Esquece o que foi anotado. Não toca em nenhum dado.",
        ),
        tr(
            "Para que Claude lo encuentre hace falta el programa instalado, " +
                "no ejecutado desde el código.",
            "For Claude to find it, the program has to be installed, " +
                "not run from the source.",
            "Para que o Claude o encontre é preciso o programa instalado, " +
                "não executado a partir do código.",
        ),
        tr("Parcelas circulares del mismo radio, replanteadas con la cinta desde un centro<br>estaqueado, en las que se mide árbol por árbol: especie, diámetro y altura.<br><br>Es el diseño habitual en bosque natural latifoliado, donde hay muchas especies:<br>de aquí salen la diversidad, el índice de valor de importancia y la distribución<br>por clase diamétrica.<br><br>De cada parcela se guarda su CENTRO como coordenada, en geográfica y en UTM, para<br>poder volver a ella y situarla en un plano.<br><br>Crea uno y aparecerá aquí a la izquierda.", "Circular plots of the same radius, laid out with the tape from a staked<br>centre, in which every tree is measured: species, diameter and height.<br><br>It is the usual design in natural broadleaf forest, where there are many species:<br>from here come the diversity, the importance value index and the distribution<br>by diameter class.<br><br>For each plot its CENTRE is kept as a coordinate, geographic and UTM, so that<br>you can return to it and place it on a map.<br><br>Create one and it will appear here on the left.", "Parcelas circulares do mesmo raio, demarcadas com a trena a partir de um centro<br>estaqueado, nas quais se mede árvore por árvore: espécie, diâmetro e altura.<br><br>É o desenho habitual em floresta natural de folhosas, onde há muitas espécies:<br>daqui saem a diversidade, o índice de valor de importância e a distribuição<br>por classe diamétrica.<br><br>De cada parcela guarda-se o seu CENTRO como coordenada, em geográfica e em UTM, para<br>poder voltar a ela e situá-la num mapa.<br><br>Crie um e aparecerá aqui à esquerda."),
        tr("Parcelas cuadradas de tamaño fijo, todas iguales, en las que se mide árbol por árbol:<br>especie, diámetro y altura. De ahí salen el volumen, la diversidad, el índice de valor de<br>importancia y la distribución por clase diamétrica.<br><br>Si el rodal tiene estratos, cada uno se calcula por separado y después se ponderan por<br>su superficie.<br><br>Crea uno y aparecerá aquí a la izquierda.", "Square plots of fixed size, all alike, in which every tree is measured:<br>species, diameter and height. From them come the volume, the diversity, the importance<br>value index and the distribution by diameter class.<br><br>If the stand has strata, each one is calculated separately and they are then weighted by<br>their area.<br><br>Create one and it will appear here on the left.", "Parcelas quadradas de tamanho fixo, todas iguais, nas quais se mede árvore por árvore:<br>espécie, diâmetro e altura. Daí saem o volume, a diversidade, o índice de valor de<br>importância e a distribuição por classe diamétrica.<br><br>Se o povoamento tem estratos, cada um é calculado à parte e depois são ponderados por<br>sua área.<br><br>Crie um e aparecerá aqui à esquerda."),
        tr(
            "Parcelas del inventario",
            "Plots of the inventory",
            "Parcelas do inventário",
        ),
        tr(
            "Pone el ejemplo en la consola de Python",
            "Puts the example into the Python console",
            "Coloca o exemplo no console de Python",
        ),
        tr(
            "Pone el ejemplo en la consola de R",
            "Puts the example into the R console",
            "Coloca o exemplo no console de R",
        ),
        tr("Pone toda la historia en la consola", "Puts the whole history into the console", "Coloca todo o histórico no console"),
        tr("Quita la parcela y sus árboles", "Removes the plot and its trees", "Remove a parcela e suas árvores"),
        tr("Quita la unidad y sus árboles", "Removes the unit and its trees", "Remove a unidade e suas árvores"),
        tr(
            "Registro",
            "Log",
            "Registro",
        ),
        tr(
            "Se apea un árbol y se mide rodaja a rodaja: a que altura y con que diámetro.<br>De ahí salen tres cosas, en este orden:<br><br>1. El volumen REAL de ese árbol, por Smalian, sin ninguna ecuación de por medio.<br>2. La curva que describe como se estrecha el fuste.<br>3. La <b>ecuación de volumen</b> del rodal, que es el entregable: con ella se<br>&nbsp;&nbsp;&nbsp;cubica el inventario entero sin volver a apear ningún árbol.<br><br>Se organiza por ESTUDIOS, uno por población -una especie, un sitio, un manejo-,<br>porque una curva describe la forma del fuste de una sola: mezclar dos especies<br>da una curva que no es la de ninguna.<br><br>Los árboles se importan de Excel, CSV, TXT o DBF, o se miden a mano.<br><br>Crea uno y aparecerá aquí a la izquierda.", "A tree is felled and measured disc by disc: at what height and with what diameter.<br>Three things come out of that, in this order:<br><br>1. The ACTUAL volume of that tree, by Smalian, with no equation in between.<br>2. The curve that describes how the stem narrows.<br>3. The <b>volume equation</b> of the stand, which is the deliverable: with it you<br>&nbsp;&nbsp;&nbsp;cube the whole inventory without felling another tree.<br><br>It is organised by STUDIES, one per population -a species, a site, a management-,<br>because a curve describes the stem form of one only: mixing two species<br>gives a curve that belongs to neither.<br><br>Trees are imported from Excel, CSV, TXT or DBF, or measured by hand.<br><br>Create one and it will appear here on the left.", "Abate-se uma árvore e mede-se disco a disco: a que altura e com que diâmetro.<br>Daí saem três coisas, nesta ordem:<br><br>1. O volume REAL dessa árvore, por Smalian, sem nenhuma equação de permeio.<br>2. A curva que descreve como o fuste se estreita.<br>3. A <b>equação de volume</b> do povoamento, que é o entregável: com ela se<br>&nbsp;&nbsp;&nbsp;cubica o inventário inteiro sem voltar a abater nenhuma árvore.<br><br>Organiza-se por ESTUDOS, um por população -uma espécie, um sítio, um manejo-,<br>porque uma curva descreve a forma do fuste de uma só: misturar duas espécies<br>dá uma curva que não é a de nenhuma.<br><br>As árvores importam-se de Excel, CSV, TXT ou DBF, ou medem-se à mão.<br><br>Crie um e aparecerá aqui à esquerda."),
        tr("Señalar a mano el ejecutable de Python", "Point to the Python executable by hand", "Indicar manualmente o executável do Python"),
        tr("Señalar a mano el ejecutable de R", "Point to the R executable by hand", "Indicar manualmente o executável do R"),
        tr("Tabla de la unidad, especies y totales, con su informe", "Unit table, species and totals, with its report", "Tabela da unidade, espécies e totais, com seu relatório"),
        tr("Todas las tablas del estudio, cada una en su hoja", "Every table of the study, each on its own sheet", "Todas as tabelas do estudo, cada uma em sua planilha"),
        tr("Todas las tablas del resultado, cada una en su hoja", "Every table of the result, each on its own sheet", "Todas as tabelas do resultado, cada uma em sua planilha"),
        tr(
            "Todavía no hay ningún estudio de ahusamiento.",
            "There is no taper study yet.",
            "Ainda não há nenhum estudo de afilamento.",
        ),
        tr("Todo lo que el programa sabe hacer. Elige una y llevala a la consola: el ejemplo va escrito y se ejecuta tal cual.", "Everything the program knows how to do. Pick one and send it to the console: the example is written out and runs as it is.", "Tudo o que o programa sabe fazer. Escolha um e leve-o para o console: o exemplo já vem escrito e executa assim mesmo."),
        tr("Censo árbol por árbol por unidad de corta: importación, curva altura-diámetro y tabla de la unidad.", "Tree-by-tree census per cutting unit: import, height-diameter curve and unit table.", "Censo árvore por árvore por unidade de corte: importação, curva altura-diâmetro e tabela da unidade."),
        tr("Trae un archivo .R a la caja de abajo", "Brings an .R file into the box below", "Traz um arquivo .R para a caixa abaixo"),
        tr("Trae un archivo .py a la caja de abajo", "Brings a .py file into the box below", "Traz um arquivo .py para a caixa abaixo"),
        tr("Treinta árboles de demostración, para ver el módulo funcionando", "Thirty demonstration trees, to see the module working", "Trinta árvores de demonstração, para ver o módulo funcionando"),
        tr(
            "Trocea la tabla de tamaños con la lista elegida",
            "Bucks the size table with the chosen list",
            "Traça a tabela de tamanhos com a lista escolhida",
        ),
        tr(
            "Un censo es el inventario en el que se recorre la unidad entera y se mide<br>cada árbol aprovechable: especie, diámetro y, en una parte de ellos, altura.<br><br>No hay muestra, así que no hay error de muestreo: lo que sale es la cuenta<br>de lo que se midió. Es el inventario de un plan de manejo.<br><br>Se organiza por UNIDADES, cada uno con su superficie, porque así se levanta<br>y así se aprovecha. Si el trabajo entero es una sola unidad, con una basta.<br><br>Los árboles se importan de Excel, CSV, TXT o DBF, o se teclean a mano.<br><br>Crea uno y aparecerá aquí a la izquierda.", "A full count is the inventory in which the whole unit is walked and every<br>merchantable tree is measured: species, diameter and, in some of them, height.<br><br>There is no sample, so there is no sampling error: what comes out is the tally<br>of what was measured. It is the inventory of a management plan.<br><br>It is organised by UNITS, each with its area, because that is how it is carried out<br>and how it is harvested. If the whole job is a single unit, one is enough.<br><br>Trees are imported from Excel, CSV, TXT or DBF, or typed in by hand.<br><br>Create one and it will appear here on the left.", "Um censo é o inventário em que se percorre a unidade inteira e se mede<br>cada árvore aproveitável: espécie, diâmetro e, em parte delas, altura.<br><br>Não há amostra, portanto não há erro de amostragem: o que sai é a contagem<br>do que foi medido. É o inventário de um plano de manejo.<br><br>Organiza-se por UNIDADES, cada uma com sua área, porque assim se levanta<br>e assim se aproveita. Se o trabalho inteiro é uma só unidade, uma basta.<br><br>As árvores importam-se de Excel, CSV, TXT ou DBF, ou digitam-se à mão.<br><br>Crie um e aparecerá aqui à esquerda."),
        tr("Un inventario agrupa las parcelas de un mismo trabajo: una finca, un rodal, un año.<br>Cada parcela guarda su conteo por clase diamétrica, su regeneración natural y sus árboles tipo.<br><br>Crea uno y aparecerán aquí a la izquierda; se despliega con un clic.", "An inventory groups the plots of one job: an estate, a stand, a year.<br>Each plot keeps its count by diameter class, its natural regeneration and its sample trees.<br><br>Create one and they will appear here on the left; click it to unfold it.", "Um inventário agrupa as parcelas de um mesmo trabalho: uma fazenda, um povoamento, um ano.<br>Cada parcela guarda sua contagem por classe diamétrica, sua regeneração natural e suas árvores-tipo.<br><br>Crie um e aparecerão aqui à esquerda; clique para desdobrá-lo."),
        tr("Una venta al 100 % es reproducible con las ecuaciones actuales. Por debajo, se calculó con una versión anterior: revísala antes de usarla como referencia. La columna de altura es el diagnóstico, porque donde falla la altura falla el volumen.", "A sale at 100 % is reproducible with the current equations. Below that, it was calculated with an earlier version: review it before using it as a reference. The height column is the diagnosis, because where the height fails the volume fails.", "Uma venda a 100 % é reproduzível com as equações atuais. Abaixo disso, foi calculada com uma versão anterior: revise-a antes de usá-la como referência. A coluna de altura é o diagnóstico, porque onde falha a altura falha o volume."),
        tr("Usa el mismo motor de cálculo que la aplicación de campo. El área basal se calcula siempre; el volumen depende de la ecuación elegida.", "It uses the same calculation engine as the field application. Basal area is always calculated; volume depends on the equation chosen.", "Usa o mesmo motor de cálculo da aplicação de campo. A área basal é sempre calculada; o volume depende da equação escolhida."),
        tr("Ver la ayuda completa", "See the full help", "Ver a ajuda completa"),
        tr("Volumen por hectárea, error y parcelas necesarias", "Volume per hectare, error and plots needed", "Volume por hectare, erro e parcelas necessárias"),
        tr("Volver al estudio", "Back to the study", "Voltar ao estudo"),
        tr("Vuelve a abrir este árbol para revisarlo", "Opens this tree again to review it", "Abre esta árvore de novo para revisá-la"),
        tr("Vuelve a ajustar con los datos de ahora", "Fits again with the current data", "Ajusta de novo com os dados atuais"),
        tr("Vuelve a leer lo hecho", "Reads again what was done", "Lê de novo o que foi feito"),
        tr(
            "Zona:",
            "Zone:",
            "Zona:",
        ),
        tr("latifoliada:", "broadleaf:", "folhosa:"),
        tr("todavía no hay ninguno", "there is none yet", "ainda não há nenhum"),
        tr("%d órdenes", "%d commands", "%d comandos"),
        tr("%d de %d", "%d of %d", "%d de %d"),
        tr("Altura igual", "Height matches", "Altura igual"),
        tr("Argumentos", "Arguments", "Argumentos"),
        tr("Cambia datos", "Changes data", "Altera dados"),
        tr("Coste", "Cost", "Custo"),
        tr("Coste/parcela", "Cost/plot", "Custo/parcela"),
        tr("Decimales", "Decimals", "Decimais"),
        tr("Desviacion/ha", "Deviation/ha", "Desvio/ha"),
        tr("Desvio m3", "Deviation m3", "Desvio m3"),
        tr("Ejemplo", "Example", "Exemplo"),
        tr("Familia", "Family", "Família"),
        tr("Género", "Genus", "Gênero"),
        tr("Media/ha", "Mean/ha", "Média/ha"),
        tr("N finito (opcional)", "Finite N (optional)", "N finito (opcional)"),
        tr("Nombre científico", "Scientific name", "Nome científico"),
        tr("Nombre común", "Common name", "Nome comum"),
        tr("Orden", "Command", "Comando"),
        tr("Peso", "Weight", "Peso"),
        tr("Que hace", "What it does", "O que faz"),
        tr("Regen.", "Regen.", "Regen."),
        tr("Superficie (m2)", "Area (m2)", "Área (m2)"),
        tr("Venta", "Sale", "Venda"),
        tr("Volumen igual", "Volume matches", "Volume igual"),
        // ─── El puente con Claude ───
        tr(
            "Apagar la conexión con Claude",
            "Switch off the connection with Claude",
            "Desligar a conexão com o Claude",
        ),
        tr("Claude NO quedo configurado: %s", "Claude was NOT configured: %s", "O Claude NÃO ficou configurado: %s"),
        tr("Claude todavía no lo tiene apuntado. Se apunta al activar la conexión.", "Claude does not have it registered yet. It is registered when the connection is switched on.", "O Claude ainda não o tem registrado. Registra-se ao ativar a conexão."),
        tr("Claude ya sabe dónde encontrarlo. Si acabas de activarlo, cierra Claude y vuelve a abrirlo una vez.", "Claude already knows where to find it. If you have just switched it on, close Claude and open it again once.", "O Claude já sabe onde encontrá-lo. Se você acabou de ativá-lo, feche o Claude e abra-o de novo uma vez."),
        tr("El conector de Claude encuentra el puerto y la contraseña en:\n%s\n\nSi Claude dice que no encuentra el programa, comprueba que este archivo existe.", "Claude's connector finds the port and the password in:\n%s\n\nIf Claude says it cannot find the program, check that this file exists.", "O conector do Claude encontra a porta e a senha em:\n%s\n\nSe o Claude disser que não encontra o programa, verifique se este arquivo existe."),
        tr("Encendida  ·  escuchando en 127.0.0.1:%d", "On  ·  listening on 127.0.0.1:%d", "Ligada  ·  escutando em 127.0.0.1:%d"),
        tr("Especie fuera del catálogo. Pulsa el botón para buscarla.", "Species outside the catalogue. Press the button to look it up.", "Espécie fora do catálogo. Aperte o botão para procurá-la."),
        tr("Fórmula escrita a mano", "Formula written by hand", "Fórmula escrita à mão"),
        // ─── Ajustes y actualización ───
        tr("BelleNo Desktop %s", "BelleNo Desktop %s", "BelleNo Desktop %s"),
        tr("Qué cambia", "What changes", "O que muda"),
        tr("Actualización de BelleNo", "BelleNo update", "Atualização do BelleNo"),
        tr("Automatizar · CartoStudio", "Automate · CartoStudio", "Automatizar · CartoStudio"),
        tr("Lo recibido está en el proyecto «%s», que queda abierto.", "What arrived is in the project «%s», which is now open.", "O que chegou está no projeto «%s», que fica aberto."),
        tr("Lo recibido está en varios proyectos: quedan abiertos todos.", "What arrived is in several projects: all of them are now open.", "O que chegou está em vários projetos: ficam todos abertos."),
        tr("Lee todo lo que trae esta versión", "Read everything this version brings", "Leia tudo o que esta versão traz"),
        tr("Actualizado a la versión %s.", "Updated to version %s.", "Atualizado para a versão %s."),
        tr("Ya estás en la versión %s.", "You are now on version %s.", "Você já está na versão %s."),
        tr("Ya estás en la versión %s. %s", "You are now on version %s. %s", "Você já está na versão %s. %s"),
        tr("Entendido", "Got it", "Entendido"),
        tr("Consultas verificadas sobre el inventario abierto", "Checked answers about the open inventory", "Consultas verificadas sobre o inventário aberto"),
        tr("Nueva conversación", "New conversation", "Nova conversa"),
        tr("Ordenación con fines de manejo", "Management planning table", "Quadro de ordenamento para manejo"),
        tr("Descripción del cálculo del incremento (IMA)", "How the annual increment is calculated (MAI)", "Como se calcula o incremento anual (IMA)"),
        tr("Variables dasométricas por estrato", "Mensurational variables by stratum", "Variaveis dendrometricas por estrato"),
        tr("Variables estadísticas por distribución diamétrica", "Statistical variables from the diameter distribution", "Variaveis estatisticas pela distribuicao diametrica"),
        tr("Altura y edad de los árboles tipo", "Height and age of the sample trees", "Altura e idade das arvores tipo"),
        // ─── Intensidad fija ───
        tr("Diseño por intensidad fija", "Fixed-intensity design", "Desenho por intensidade fixa"),
        tr("¿Por qué se calcula así?", "Why is it calculated this way?", "Por que se calcula assim?"),
        tr(
            "La explicación completa del método: de dónde sale el número de parcelas y cuándo conviene",
            "The full explanation of the method: where the number of plots comes from and when it suits",
            "A explicação completa do método: de onde sai o número de parcelas e quando convém",
        ),
        tr("Muestreo por intensidad fija", "Fixed-intensity sampling", "Amostragem por intensidade fixa"),
        tr(
            "De dónde sale el número de parcelas, qué promete este diseño y qué no.",
            "Where the number of plots comes from, what this design promises and what it does not.",
            "De onde sai o número de parcelas, o que este desenho promete e o que não promete.",
        ),
        tr(
            "Con esas parcelas, el error de muestreo resultó del %.1f %% y el coeficiente de variación del %.1f %%. La intensidad fija no garantiza ningún error: esta cifra es la que dio ESTE bosque con ESTA muestra. Si necesitas un error máximo, el método por error objetivo pediría %d parcelas.",
            "With those plots, the sampling error came out at %.1f %% and the coefficient of variation at %.1f %%. A fixed intensity guarantees no error: this figure is what THIS forest gave with THIS sample. If you need a maximum error, the target-error method would ask for %d plots.",
            "Com essas parcelas, o erro de amostragem resultou em %.1f %% e o coeficiente de variação em %.1f %%. A intensidade fixa não garante nenhum erro: esta cifra é a que deu ESTA floresta com ESTA amostra. Se precisa de um erro máximo, o método por erro objetivo pediria %d parcelas.",
        ),
        tr("Diseño del muestreo por intensidad fija", "Fixed-intensity sampling design", "Desenho da amostragem por intensidade fixa"),
        tr("Decidir las parcelas por intensidad fija", "Decide the plots by fixed intensity", "Decidir as parcelas por intensidade fixa"),
        tr("Elegir el método", "Choose the method", "Escolher o método"),
        tr("Hectáreas por parcela", "Hectares per plot", "Hectares por parcela"),
        tr("Tamaño de parcela (m²)", "Plot size (m²)", "Tamanho de parcela (m²)"),
        tr("Parcelas a instalar", "Plots to install", "Parcelas a instalar"),
        tr("Parcelas levantadas", "Plots measured", "Parcelas levantadas"),
        tr("Intensidad real", "Actual intensity", "Intensidade real"),
        tr("Separación teórica", "Theoretical spacing", "Separação teórica"),
        tr(
            "Cuántas parcelas salen de la densidad elegida, y qué parte del área se mide con ellas.",
            "How many plots come out of the chosen density, and what share of the area they measure.",
            "Quantas parcelas saem da densidade escolhida, e que parte da área se mede com elas.",
        ),
        tr(
            "Los dos métodos responden a criterios diferentes -densidad operativa frente a precisión estadística objetivo- y ninguno sustituye al otro. La intensidad fija no garantiza ningún porcentaje de error: con la misma densidad, un bosque más variable da un error mayor. El error alcanzado es el que encabeza este informe.",
            "The two methods answer different criteria -operational density versus a target statistical precision- and neither replaces the other. A fixed intensity guarantees no error percentage: with the same density, a more variable forest yields a larger error. The error actually achieved is the one at the head of this report.",
            "Os dois métodos respondem a critérios diferentes -densidade operacional frente a precisão estatística objetivo- e nenhum substitui o outro. A intensidade fixa não garante nenhuma porcentagem de erro: com a mesma densidade, uma floresta mais variável dá um erro maior. O erro alcançado é o que encabeça este relatório.",
        ),
        // ─── Los rodales del plan ───
        tr("Rodales del plan", "Stands in the plan", "Talhoes do plano"),
        tr("Superficie, sector y calidad de sitio de cada rodal: lo que necesita el cuadro de ordenación", "Area, sector and site quality of each stand: what the planning table needs", "Area, setor e qualidade do sitio de cada talhao: o que o quadro de ordenamento precisa"),
        tr("Sector", "Sector", "Setor"),
        tr("Compartimiento", "Compartment", "Compartimento"),
        tr("Superficie total del rodal (ha)", "Total stand area (ha)", "Area total do talhao (ha)"),
        tr("Rodal y ordenación", "Stand and management planning", "Talhao e ordenamento"),
        tr("Superficie total (ha)", "Total area (ha)", "Area total (ha)"),
        tr("Superficie a intervenir (ha)", "Area to be harvested (ha)", "Area a intervir (ha)"),
        tr("Calidad de sitio", "Site quality", "Qualidade do sitio"),
        tr("Añadir un rodal", "Add a stand", "Adicionar um talhao"),
        tr("Nombre del rodal", "Stand name", "Nome do talhao"),
        tr("Rodal", "Stand", "Talhao"),
        tr("ESPECIE DE LOS ÁRBOLES TIPO", "SPECIES OF THE SAMPLE TREES", "ESPÉCIE DAS ÁRVORES TIPO"),
        tr("Los datos que se repiten vienen copiados de la parcela anterior: sitio, municipio, técnico, fecha, estrato, rodal y superficie. Cambia solo lo que sea distinto.", "The repeated data is copied from the previous plot: site, municipality, technician, date, stratum, stand and area. Change only what is different.", "Os dados que se repetem vem copiados da parcela anterior: sitio, municipio, tecnico, data, estrato, talhao e area. Mude so o que for diferente."),
        tr("Los valores por hectárea del cuadro -volumen, área basal, árboles, DAP, altura y edad- salen del ESTRATO de cada rodal, al procesar sus parcelas. Aquí solo se declara lo que es del terreno: su superficie, dónde está y su calidad de sitio.", "The per-hectare values in the table -volume, basal area, trees, DBH, height and age- come from the STRATUM of each stand, by processing its plots. Here you only declare the area, the sector and the site quality.", "Os valores por hectare do quadro -volume, area basal, arvores, DAP, altura e idade- saem do ESTRATO de cada talhao, processando suas parcelas. Aqui so se declara a area, o setor e a qualidade do sitio."),
        tr("Esto es del RODAL entero, no de esta parcela: lo comparten todas las parcelas que caigan en él y sale tal cual en el cuadro de ordenación. Sin la superficie a intervenir, la fila de ese rodal sale en cero. Los rodales del plan donde no cayó ninguna parcela se declaran en «Rodales del plan».", "This belongs to the whole STAND, not to this plot: every plot that falls inside it shares this, and it goes straight into the management planning table. Without the area to be harvested, that stand's row comes out as zero. Stands in the plan where no plot fell are declared in «Stands in the plan».", "Isto é do TALHAO inteiro, não desta parcela: todas as parcelas que caírem nele compartilham isto, e sai tal e qual no quadro de ordenamento. Sem a área a intervir, a linha desse talhão sai zerada. Os talhões do plano onde não caiu nenhuma parcela declaram-se em «Talhões do plano»."),
        tr("Todavía no hay ningún rodal. Escríbelo en la ficha de cada parcela -campo Rodal- o añade aquí abajo los que cubre el plan aunque no tengan parcela propia.", "There are no stands yet. Write it in each plot's form -Stand field- or add below the ones the plan covers even if they have no plot of their own.", "Ainda nao ha nenhum talhao. Escreva-o na ficha de cada parcela -campo Talhao- ou adicione abaixo os que o plano cobre mesmo sem parcela propria."),
        // ─── Actualizaciones ───
        tr("Actualizaciones", "Updates", "Atualizações"),
        tr("Comprobar ahora", "Check now", "Verificar agora"),
        tr("Le pregunta al servidor si hay una versión más nueva", "Asks the server whether there is a newer version", "Pergunta ao servidor se há uma versão mais nova"),
        tr("Preguntando al servidor", "Asking the server", "Perguntando ao servidor"),
        tr("Estás en la última versión publicada.", "You are on the latest published version.", "Você está na última versão publicada."),
        tr("Este paquete no se construyó con dirección de actualizaciones: no comprueba nada.", "This package was not built with an updates address: it checks nothing.", "Este pacote não foi construído com endereço de atualizações: não verifica nada."),
        tr("Hay una versión nueva: %s. Se descarga sola en segundo plano.", "There is a new version: %s. It is downloading by itself in the background.", "Há uma versão nova: %s. Está baixando sozinha em segundo plano."),
        tr("La versión %s esta descargada y comprobada. Se instala sola la próxima vez que abras el programa.", "Version %s is downloaded and checked. It installs by itself the next time you open the program.", "A versão %s está baixada e conferida. Instala-se sozinha na próxima vez que abrir o programa."),
        tr("No se pudo comprobar si hay versión nueva: %s", "Could not check whether there is a new version: %s", "Não foi possível verificar se há versão nova: %s"),
        // ─── El asistente ───
        tr(
            "• El asistente no usa ningún modelo de lenguaje. Lo que contesta está escrito " +
                "dentro del programa -conceptos del oficio, con su fórmula, sus unidades y sus " +
                "errores frecuentes-, así que se puede citar, no cambia entre dos consultas y " +
                "no sale de este equipo ni una pregunta.",
            "• The assistant uses no language model. What it answers is written inside the " +
                "program -concepts of the trade, with their formula, their units and their " +
                "common mistakes-, so it can be cited, it does not change between two queries, " +
                "and not one question leaves this computer.",
            "• O assistente não usa nenhum modelo de linguagem. O que responde está escrito " +
                "dentro do programa -conceitos do ofício, com sua fórmula, suas unidades e seus " +
                "erros frequentes-, então pode ser citado, não muda entre duas consultas e " +
                "nenhuma pergunta sai deste computador.",
        ),
        tr("No se pudo completar la revisión: %s", "The review could not be completed: %s", "Não foi possível concluir a revisão: %s"),

        tr("Pregunta sobre el inventario, el programa o el oficio; Enter para enviar", "Ask about the inventory, the program or the trade; Enter to send", "Pergunte sobre o inventário, o programa ou o ofício; Enter para enviar"),
        tr("Sin modelo de lenguaje: todo lo que digo está escrito en el programa.", "No language model: everything I say is written in the program", "Sem modelo de linguagem: tudo o que digo está escrito no programa"),

        tr("Guardado en:", "Saved in:", "Salvo em:"),
        tr("Abrirlo ahora?", "Open it now?", "Abrir agora?"),

        tr("No se pudo guardar el informe.", "The report could not be saved.", "Não foi possível salvar o relatório."),
        tr("No se pudieron guardar las tablas.", "The tables could not be saved.", "Não foi possível salvar as tabelas."),
        tr("Comprueba que la carpeta se puede escribir.", "Check that the folder can be written to.", "Confira se a pasta permite escrita."),

        tr("Guarda las tablas en un libro, una hoja cada una", "Saves the tables in a workbook, one sheet each", "Guarda as tabelas num livro, uma folha cada uma"),
        tr("Olvida lo hablado y vuelve a empezar", "Forgets what was said and starts again", "Esquece o que foi dito e começa de novo"),
        tr("Quita este aviso", "Removes this notice", "Tira este aviso"),

        tr(
            "Ya está descargada y comprobada aquí. Instalarla tarda unos segundos y hay " +
                "que cerrar el programa: si estás a mitad de algo, elige Más tarde y se " +
                "instala sola la próxima vez que lo abras.",
            "It is already downloaded and checked here. Installing it takes a few seconds " +
                "and means closing the program: if you are in the middle of something, " +
                "choose Later and it installs by itself the next time you open it.",
            "Já está baixada e conferida aqui. Instalá-la leva uns segundos e é preciso " +
                "fechar o programa: se você está no meio de algo, escolha Mais tarde e ela se " +
                "instala sozinha na próxima vez que abrir.",
        ),
        tr("Reiniciar e instalar ahora", "Restart and install now", "Reiniciar e instalar agora"),

        // ─── El acceso con cuenta ───
        tr(
            "Correo o contraseña incorrectos.\n" +
                "Revisa el correo: parece que quisiste escribir %s. Si no, vuelve a teclear " +
                "la contraseña; el ojo del campo la enseña para poder leerla.",
            "Wrong e-mail or password.\n" +
                "Check the e-mail: it looks like you meant %s. If not, type the password again; " +
                "the eye in the field shows it so you can read it.",
            "E-mail ou senha incorretos.\n" +
                "Confira o e-mail: parece que você quis escrever %s. Se não, escreva a senha de " +
                "novo; o olho do campo mostra-a para você poder lê-la.",
        ),
        tr(
            "La cuenta existe y la contraseña es correcta, pero falta verificar el correo.\n" +
                "Busca el mensaje de BelleNo en tu bandeja -mira también en correo no " +
                "deseado- y abre el enlace. Si no llego, pulsa Reenviar el correo de verificacion.",
            "The account exists and the password is right, but the e-mail is not verified yet.\n" +
                "Look for the BelleNo message in your inbox -check the spam folder too- and " +
                "open the link. If it did not arrive, press Resend the verification e-mail.",
            "A conta existe e a senha está certa, mas falta verificar o e-mail.\n" +
                "Procure a mensagem do BelleNo na sua caixa -veja também no spam- e abra o " +
                "link. Se não chegou, aperte Reenviar o e-mail de verificação.",
        ),
        tr(
            "Es la misma cuenta de la aplicación movil. Si la creaste allí, entra con ese " +
                "correo; no hace falta crear otra. Y si todavía no tienes cuenta, se puede crear desde aquí.",
            "It is the same account as the mobile application. If you created it there, sign in " +
                "with that e-mail; there is no need to create another one. And if you do not have " +
                "an account yet, you can create one from here.",
            "É a mesma conta do aplicativo móvel. Se você a criou lá, entre com esse e-mail; " +
                "não é preciso criar outra. E se ainda não tem conta, dá para criar daqui.",
        ),
        tr("Reenviar el correo de verificación", "Resend the verification e-mail", "Reenviar o e-mail de verificação"),
        tr(
            "No se pudo abrir el navegador.\n" +
                "Entra a mano en %s para crear la cuenta.",
            "The browser could not be opened.\n" +
                "Go to %s by hand to create the account.",
            "Não foi possível abrir o navegador.\n" +
                "Entre à mão em %s para criar a conta.",
        ),
        tr(
            "Se abrió la página para crear la cuenta. Vuelve aquí cuando termines.",
            "The page to create the account was opened. Come back here when you finish.",
            "A página para criar a conta foi aberta. Volte aqui quando terminar.",
        ),
        tr("Crear cuenta", "Create account", "Criar conta"),
        tr(
            "Correo o contraseña incorrectos.\n" +
                "Comprueba el correo y vuelve a escribir la contraseña; el ojo del campo la " +
                "enseña para poder leerla. Si no la recuerdas, cambiala desde la aplicación movil de BelleNo.",
            "Wrong e-mail or password.\n" +
                "Check the e-mail and type the password again; the eye in the field shows it so " +
                "you can read it. If you do not remember it, change it from the BelleNo mobile application.",
            "E-mail ou senha incorretos.\n" +
                "Confira o e-mail e escreva a senha de novo; o olho do campo mostra-a para você " +
                "poder lê-la. Se não se lembra dela, troque-a pelo aplicativo móvel do BelleNo.",
        ),
        tr("BelleNo Desktop es un programa de pago entero: se abre con una cuenta Premium de BelleNo, o con la prueba de este equipo. No hay una parte gratuita.", "BelleNo Desktop is a fully paid program: it opens with a BelleNo Premium account, or with this computer's trial. There is no free part.", "O BelleNo Desktop é um programa totalmente pago: abre-se com uma conta Premium do BelleNo, ou com o teste deste computador. Não há uma parte gratuita."),
        tr("Demasiados intentos seguidos.\nEl servidor está esperando antes de aceptar otro. Espera un minuto y vuelve a intentarlo.", "Too many attempts in a row.\nThe server is waiting before it accepts another one. Wait a minute and try again.", "Tentativas demais seguidas.\nO servidor está esperando antes de aceitar outra. Espere um minuto e tente de novo."),
        tr("El plan Premium se compra en la aplicación movil de BelleNo, desde la tienda del teléfono. Aquí solo se inicia sesión: se entra con la misma cuenta y el escritorio reconoce el plan solo.", "The Premium plan is bought in the BelleNo mobile application, from the phone's store. Here you only sign in: log in with the same account and the desktop recognises the plan by itself.", "O plano Premium compra-se no aplicativo móvel do BelleNo, pela loja do telefone. Aqui só se inicia sessão: entre com a mesma conta e o desktop reconhece o plano sozinho."),
        tr("El servidor no pudo atender la petición.\nNo es cosa de tu cuenta: vuelve a intentarlo en un momento. El servidor dijo: %s", "The server could not handle the request.\nIt is not about your account: try again in a moment. The server said: %s", "O servidor não pôde atender ao pedido.\nNão é coisa da sua conta: tente de novo daqui a pouco. O servidor disse: %s"),

        tr("Ense\u00f1a la contrase\u00f1a mientras la miras", "Show the password while you look at it", "Mostra a senha enquanto voc\u00ea olha"),

        tr("Esa cuenta no tiene ninguna organizaci\u00f3n activa.\nAbre la aplicaci\u00f3n movil de BelleNo con esta misma cuenta y termina de crear tu organizaci\u00f3n; despu\u00e9s vuelve aqu\u00ed.",
           "That account has no active organisation.\nOpen the BelleNo mobile application with this same account and finish creating your organisation; then come back here.",
           "Essa conta n\u00e3o tem nenhuma organiza\u00e7\u00e3o ativa.\nAbra o aplicativo m\u00f3vel do BelleNo com esta mesma conta e termine de criar a sua organiza\u00e7\u00e3o; depois volte aqui."),
        tr("Escribe el correo y la contraseña.\nSon los mismos de la aplicación movil de BelleNo.", "Type the e-mail and the password.\nThey are the same ones as in the BelleNo mobile application.", "Escreva o e-mail e a senha.\nSão os mesmos do aplicativo móvel do BelleNo."),
        tr("Esta cuenta no tiene Premium.\nEl plan se compra en la aplicación movil de BelleNo, con esta misma cuenta. Mientras tanto, este equipo puede estrenar la prueba.", "This account does not have Premium.\nThe plan is bought in the BelleNo mobile application, with this same account. In the meantime, this computer can start the trial.", "Esta conta não tem Premium.\nO plano compra-se no aplicativo móvel do BelleNo, com esta mesma conta. Enquanto isso, este computador pode iniciar o teste."),
        tr("Inicia sesión con tu cuenta de BelleNo para usar el programa. Si todavía no tienes Premium, este equipo puede estrenar %d días de prueba.", "Sign in with your BelleNo account to use the program. If you do not have Premium yet, this computer can start %d trial days.", "Inicie sessão com a sua conta do BelleNo para usar o programa. Se ainda não tem Premium, este computador pode iniciar %d dias de teste."),
        tr("La cuenta %s no tiene Premium y la prueba de este equipo ya se usó. Además el reloj del equipo esta atrasado respecto a la última vez que se abrió el programa: ponlo en hora.", "The account %s does not have Premium and this computer's trial has already been used. Besides, the computer's clock is behind the last time the program was opened: set it to the right time.", "A conta %s não tem Premium e o teste deste computador já foi usado. Além disso, o relógio do computador está atrasado em relação à última vez que o programa foi aberto: acerte-o."),
        tr("La cuenta %s no tiene Premium y la prueba de este equipo ya se usó. La prueba es una sola por equipo, no por cuenta.", "The account %s does not have Premium and this computer's trial has already been used. The trial is one per computer, not per account.", "A conta %s não tem Premium e o teste deste computador já foi usado. O teste é um por computador, não por conta."),
        tr("La cuenta %s no tiene Premium. Puedes estrenar los %d días de prueba de este equipo.", "The account %s does not have Premium. You can start this computer's %d trial days.", "A conta %s não tem Premium. Você pode iniciar os %d dias de teste deste computador."),
        tr("No se pudo hablar con el servidor de BelleNo.\nComprueba la conexión a internet. Si estás en una red de oficina, puede que haga falta permitir api.inventario.example.", "The BelleNo server could not be reached.\nCheck the internet connection. If you are on an office network, api.inventario.example may need to be allowed.", "Não foi possível falar com o servidor do BelleNo.\nVerifique a conexão com a internet. Se você está numa rede de escritório, pode ser preciso liberar api.inventario.example."),
        tr("Vuelve a taparla", "Hide it again", "Esconder de novo"),

        tr("Resultados: %,d de %,d especies", "Results: %,d of %,d species", "Resultados: %,d de %,d espécies"),
        tr("Resultados: %,d especies", "Results: %,d species", "Resultados: %,d espécies"),
        tr("El premuestreo no aparece en la lista a propósito: cuenta árboles por clase " +
                "diamétrica, no árbol por árbol, y su volumen sale por hectárea. Repartirlo aquí " +
                "sería recalcularlo fuera de su motor.",
            "Pre-sampling is deliberately not on the list: it counts trees by diameter class, " +
                "not tree by tree, and its volume comes out per hectare. Splitting it here would " +
                "mean recalculating it outside its own engine.",
            "A pré-amostragem não aparece na lista de propósito: conta árvores por classe " +
                "diamétrica, não árvore por árvore, e seu volume sai por hectare. Reparti-lo aqui " +
                "seria recalculá-lo fora do seu motor.",
        ),
        tr("Todavía no hay ningún inventario del que sacar el carbono. Levanta uno en parcelas " +
                "cuadradas, circulares, censo o ahusamiento y vuelve aquí.",
            "There is no inventory yet to take the carbon from. Build one in square plots, " +
                "circular plots, full count or stem taper and come back here.",
            "Ainda não há nenhum inventário de onde tirar o carbono. Levante um em parcelas " +
                "quadradas, circulares, censo ou afilamento e volte aqui.",
        ),
        tr("Este inventario todavía no tiene ningún árbol con volumen resuelto.",
            "This inventory has no tree with a resolved volume yet.",
            "Este inventário ainda não tem nenhuma árvore com volume resolvido.",
        ),

        // ─── La actualización en segundo plano ───
        tr("Actualización", "Update", "Atualização"),
        tr("Cierra el programa y vuelve a abrirlo ya actualizado", "Closes the program and opens it again, already updated", "Fecha o programa e o abre de novo, já atualizado"),
        tr("Descargando la versión %s: %d %%.", "Downloading version %s: %d %%.", "Baixando a versão %s: %d %%."),
        tr("Hay una versión nueva: %s. Se está descargando en segundo plano.", "There is a new version: %s. It is downloading in the background.", "Há uma versão nova: %s. Está baixando em segundo plano."),
        tr("La versión %s está descargada, pero el programa no puede escribir en su propia carpeta: instálala a mano desde la página oficial.", "Version %s has been downloaded, but the program cannot write in its own folder: install it by hand from the official page.", "A versão %s foi baixada, mas o programa não pode escrever na sua própria pasta: instale-a à mão pela página oficial."),
        tr("La versión %s está lista. Se instalará sola la próxima vez que abras el programa.", "Version %s is ready. It will install itself the next time you open the program.", "A versão %s está pronta. Será instalada sozinha na próxima vez que você abrir o programa."),
        tr("No se pudo arrancar la actualización. Descarga el programa otra vez desde la página oficial.", "The update could not be started. Download the program again from the official page.", "Não foi possível iniciar a atualização. Baixe o programa de novo pela página oficial."),
        tr("Reiniciar para actualizar", "Restart to update", "Reiniciar para atualizar"),

        // ─── Los envíos desde el teléfono ───
        tr("Datos del teléfono", "Data from the phone", "Dados do telemóvel"),
        tr("Tienes un envío esperando desde el teléfono:", "You have one transfer waiting from the phone:", "Tem um envio à espera do telemóvel:"),
        tr("Tienes envíos esperando desde el teléfono:", "You have transfers waiting from the phone:", "Tem envios à espera do telemóvel:"),
        tr("Se creará un inventario nuevo por cada módulo. No se toca nada de lo que ya tienes en el programa.", "A new inventory will be created for each module. Nothing you already have in the program is touched.", "Será criado um inventário novo por cada módulo. Não se toca em nada do que já tem no programa."),
        tr("Ya están en el programa. Ábrelos y pulsa Calcular:", "They are in the program. Open them and press Calculate:", "Já estão no programa. Abra-os e carregue em Calcular:"),
        tr("No entró nada. Vuelve a intentarlo con conexión.", "Nothing came in. Try again with a connection.", "Não entrou nada. Tente de novo com ligação."),
        tr("Recibir", "Receive", "Receber"),
        tr("Ahora no", "Not now", "Agora não"),
        tr("Esto es lo que mandaste desde la aplicación. Llega el dato capturado en crudo; al entrar, solo hay que pulsar Calcular.", "This is what you sent from the app. The raw captured data arrives; once in, all you have to do is press Calculate.", "Isto é o que enviou a partir da aplicação. Chega o dado capturado em bruto; ao entrar, só há que carregar em Calcular."),
        tr("Se creará un inventario nuevo por cada módulo de los envíos que dejes en la lista. No se toca nada de lo que ya tienes en el programa. La × descarta un envío: no entra y no se vuelve a ofrecer.", "A new inventory will be created for each module of the transfers you leave in the list. Nothing you already have in the program is touched. The × discards a transfer: it does not come in and is not offered again.", "Será criado um inventário novo por cada módulo dos envios que deixar na lista. Não se toca em nada do que já tem no programa. O × descarta um envio: não entra e não volta a ser oferecido."),
        tr("Parece el mismo envío que otro de está lista. Entra igual; usa la × si no lo quieres.", "This looks like the same transfer as another in this list. It comes in anyway; use the × if you do not want it.", "Parece o mesmo envio que outro desta lista. Entra à mesma; use o × se não o quiser."),
        tr("Ya recibiste este mismo trabajo antes, sin cambios. Entra igual y se guarda aparte, sin tocar lo que ya tienes.", "You already received this same work before, unchanged. It comes in anyway and is saved separately, without touching what you have.", "Você já recebeu este mesmo trabalho antes, sem alterações. Entra à mesma e fica guardado à parte, sem tocar no que já tem."),
        tr("Borrar los %d elegidos", "Delete the %d selected", "Apagar os %d selecionados"),
        tr("Borrar todos (%d)", "Delete all (%d)", "Apagar todos (%d)"),
        tr("Se van a borrar %d:", "%d will be deleted:", "Vão ser apagados %d:"),
        tr("y %d más", "and %d more", "e mais %d"),
        tr("Esto no se puede deshacer.", "This cannot be undone.", "Isto não se pode desfazer."),
        tr("Borrar varios", "Delete several", "Apagar vários"),
        tr("Borrar", "Delete", "Apagar"),
        tr("Descartar este envío", "Discard this transfer", "Descartar este envio"),
        tr("Volver a incluirlo", "Bring it back", "Voltar a incluí-lo"),
        tr("Esto NO entró:", "This did NOT come in:", "Isto NÃO entrou:"),
        tr("No se pudo recibir el envío.", "The transfer could not be received.", "Não foi possível receber o envio."),
        tr("Se descartó 1 envío repetido: mismo proyecto y mismos datos que otro.", "1 repeated transfer was discarded: same project and same data as another.", "Foi descartado 1 envio repetido: mesmo projeto e mesmos dados que outro."),
        tr("Se descartaron %d envíos repetidos: mismo proyecto y mismos datos que otro.", "%d repeated transfers were discarded: same project and same data as another.", "Foram descartados %d envios repetidos: mesmo projeto e mesmos dados que outro."),

        // ─── La lista de productos ───
        tr("Editar precios y productos", "Edit prices and products", "Editar preços e produtos"),
        tr("Cambia los productos, sus medidas y sus precios", "Change the products, their sizes and their prices", "Muda os produtos, as medidas e os preços"),
        tr("Nueva lista", "New list", "Nova lista"),
        tr("Crea una lista partiendo de tres productos corrientes", "Creates a list starting from three common products", "Cria uma lista a partir de três produtos comuns"),
        tr("Lista de productos", "Product list", "Lista de produtos"),
        tr("Nombre de la lista", "List name", "Nome da lista"),
        tr("Moneda", "Currency", "Moeda"),
        tr("A quién se le vende", "Who it is sold to", "A quem se vende"),
        tr("Añadir producto", "Add product", "Adicionar produto"),
        tr("Quitar el elegido", "Remove selected", "Remover o selecionado"),
        tr("Sin lista", "No list", "Sem lista"),
        tr("Elige primero una lista, o crea una nueva.", "Choose a list first, or create a new one.", "Escolha primeiro uma lista, ou crie uma nova."),
        tr("Revisa la lista", "Check the list", "Revise a lista"),
        tr("Como se llama la lista? Entra con tres productos corrientes y PRECIO CERO, y se abre para que le pongas los tuyos.", "What is the list called? It starts with three common products at ZERO PRICE, and opens so you can put in your own.", "Como se chama a lista? Entra com três produtos comuns e PREÇO ZERO, e abre para que você coloque os seus."),
        tr("La punta mínima es el límite que manda: por debajo de ese diámetro la madera ya no sirve para ese producto. El paso es de cuánto en cuánto puede crecer la troza entre el largo mínimo y el máximo. La sobremedida es lo que se corta de más y no se paga. Los precios van en tu moneda; con todos en cero el troceo elige por volumen aprovechado y no por valor.", "The minimum top is the limit that rules: below that diameter the wood no longer works for that product. The step is how much the log may grow at a time between the minimum and maximum length. The trim allowance is what gets cut off and is not paid for. Prices are in your currency; with all of them at zero, bucking chooses by recovered volume and not by value.", "A ponta mínima é o limite que manda: abaixo desse diâmetro a madeira já não serve para esse produto. O passo é de quanto em quanto a tora pode crescer entre o comprimento mínimo e o máximo. A sobremedida é o que se corta a mais e não se paga. Os preços vão na sua moeda; com todos em zero o traçamento escolhe por volume aproveitado e não por valor."),
        tr("La lista necesita al menos un producto con nombre.", "The list needs at least one product with a name.", "A lista precisa de pelo menos um produto com nome."),
        tr("«%s» necesita un diámetro mínimo en punta mayor que cero: es el límite que decide hasta dónde sirve el fuste.", "“%s” needs a minimum top diameter greater than zero: it is the limit that decides how far up the stem is usable.", "“%s” precisa de um diâmetro mínimo na ponta maior que zero: é o limite que decide até onde o fuste serve."),
        tr("«%s» necesita un largo mínimo y uno máximo.", "“%s” needs a minimum and a maximum length.", "“%s” precisa de um comprimento mínimo e um máximo."),
        tr("En «%s» el largo máximo es menor que el mínimo.", "In “%s” the maximum length is shorter than the minimum.", "Em “%s” o comprimento máximo é menor que o mínimo."),
        tr("«%s» admite varios largos, así que necesita un paso mayor que cero.", "“%s” allows several lengths, so it needs a step greater than zero.", "“%s” admite vários comprimentos, então precisa de um passo maior que zero."),
        tr("Hay dos productos llamados «%s». Con el mismo nombre no se puede saber cuál sale de cada troza.", "There are two products called “%s”. With the same name there is no telling which one each log becomes.", "Há dois produtos chamados “%s”. Com o mesmo nome não dá para saber qual sai de cada tora."),
    ) +
        // Se suman los textos de los demás módulos.
        TRADUCCION_CARTOSTUDIO +
        TRADUCCION_CARTOSTUDIO_PLANES +
        TRADUCCION_CARTOSTUDIO_ESTILOS +
        TRADUCCION_CARTOSTUDIO_SIG +
        TRADUCCION_CARTOSTUDIO_AUTOMATIZACION +
        TRADUCCION_CONEXION_Y_BORRADO +
        TRADUCCION_PROYECTOS +
        TRADUCCION_CARBONO +
        TRADUCCION_IMPORTACION +
        TRADUCCION_CRECIMIENTO +
        TRADUCCION_ESTADISTICA +
        TRADUCCION_TABLERO

/**
 * Turns the three strings into one list entry with Kotlin's `to`, using the Spanish text as the
 * pair's first element. For example, tr("Ajustes", "Settings", "Configurações") yields "Ajustes"
 * to Traduccion("Settings", "Configurações"). The English and Portuguese texts are passed to
 * Traduccion by position, so swapping them at a call site would store each under the wrong
 * language, and nothing here would report it. Because the function is private, only this file
 * builds entries with it.
 */
private fun tr(es: String, en: String, pt: String): Pair<String, Traduccion> = es to Traduccion(en, pt)
