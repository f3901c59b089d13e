package com.talbetec.ui

/**
 * Textos de la pantalla que presenta BelleNo Desktop en el teléfono, con su
 * traducción al inglés y al portugués.
 */
val TRADUCCION_ESCRITORIO_EN_EL_TELEFONO: List<Pair<String, Traduccion>> = listOf(
    "Conocer más" to t("Learn more", "Saiba mais"),
    "Cerrar" to t("Close", "Fechar"),
    "BelleNo Desktop es la mitad de gabinete de BelleNo: un programa para Windows que recibe el trabajo levantado con el teléfono y lo convierte en resultados que se pueden entregar y defender." to
        t("BelleNo Desktop is the office half of BelleNo: a Windows program that takes the work collected with the phone and turns it into results you can deliver and defend.", "O BelleNo Desktop é a metade de escritório do BelleNo: um programa para Windows que recebe o trabalho levantado com o telefone e o converte em resultados que se podem entregar e defender."),
    "El teléfono mide en el campo. El escritorio calcula, audita y redacta, con el mismo motor y sobre los mismos datos, de modo que la cifra de la pantalla es la misma que la del informe." to
        t("The phone measures in the field. The desktop calculates, audits and writes, with the same engine and on the same data, so the figure on the screen is the same one in the report.", "O telefone mede no campo. O desktop calcula, audita e redige, com o mesmo motor e sobre os mesmos dados, de modo que o número da tela é o mesmo do relatório."),
    "Lo que trae" to t("What it brings", "O que traz"),
    "Agente de IA local integrado" to t("Built-in local AI agent", "Agente de IA local incorporado"),
    "Un asistente que trabaja dentro del programa, en su propio equipo. No se envía ni un dato ni una pregunta a ninguna empresa de inteligencia artificial." to
        t("An assistant that works inside the program, on your own computer. Not a single piece of data and not a single question is sent to any artificial intelligence company.", "Um assistente que trabalha dentro do programa, no seu próprio computador. Não se envia nem um dado nem uma pergunta a nenhuma empresa de inteligência artificial."),
    "Consola de Python" to t("Python console", "Console de Python"),
    "Sus inventarios como tablas, para automatizar lo repetido: cargar un lote de boletas, sacar veinte informes, repetir un cálculo con otros supuestos." to
        t("Your inventories as tables, to automate what repeats: load a batch of field forms, produce twenty reports, redo a calculation with other assumptions.", "Seus inventários como tabelas, para automatizar o que se repete: carregar um lote de fichas de campo, gerar vinte relatórios, refazer um cálculo com outras premissas."),
    "Consola de R" to t("R console", "Console de R"),
    "El mismo acceso desde R, con los datos ya en data.frame: ajustes, modelos y gráficos sin exportar nada a mano." to
        t("The same access from R, with the data already in a data.frame: fits, models and plots without exporting anything by hand.", "O mesmo acesso a partir do R, com os dados já em data.frame: ajustes, modelos e gráficos sem exportar nada à mão."),
    "Conexión con Claude mediante MCP" to t("Connection with Claude through MCP", "Conexão com o Claude através de MCP"),
    "Un modelo de fuera puede leer sus inventarios, calcular, importar archivos de campo y generar informes con las mismas órdenes que usa usted. La conexión sólo escucha en su equipo y la enciende usted." to
        t("An outside model can read your inventories, calculate, import field files and produce reports with the same commands you use. The connection only listens on your computer, and you are the one who switches it on.", "Um modelo de fora pode ler seus inventários, calcular, importar arquivos de campo e gerar relatórios com os mesmos comandos que você usa. A conexão só escuta no seu computador e é você quem a liga."),
    "Herramientas de trabajo y análisis forestal" to t("Forestry fieldwork and analysis tools", "Ferramentas de trabalho e análise florestal"),
    "Premuestreo, parcelas cuadradas y circulares, censo por unidades de corta, ahusamiento del fuste, productos y trozas, biomasa y carbono, y la auditoría del expediente." to
        t("Pre-sampling, square and circular plots, full count by felling units, stem taper, products and logs, biomass and carbon, and the audit of the file.", "Pré-amostragem, parcelas quadradas e circulares, censo por unidades de corte, afilamento do fuste, produtos e toras, biomassa e carbono, e a auditoria do processo."),
    "Integrado al ecosistema BelleNo" to t("Part of the BelleNo ecosystem", "Integrado ao ecossistema BelleNo"),
    "La misma cuenta, el mismo catálogo de especies y el mismo formato de importación que la aplicación de campo." to
        t("The same account, the same species catalogue and the same import format as the field application.", "A mesma conta, o mesmo catálogo de espécies e o mesmo formato de importação do aplicativo de campo."),
    "Lo que no encontrará en otro programa" to
        t("What you will not find in another program", "O que você não encontrará em outro programa"),
    "La IA local, Python, R y los modelos de fuera por MCP trabajan sobre los mismos inventarios y el mismo motor de cálculo, dentro del mismo programa. Cada una de esas cuatro cosas existe suelta en otros sitios; lo que no existe es tenerlas juntas y apuntando a su propio inventario forestal." to
        t("The local AI, Python, R and outside models through MCP all work on the same inventories and the same calculation engine, inside the same program. Each of those four exists on its own elsewhere; what does not exist is having them together and pointed at your own forest inventory.", "A IA local, o Python, o R e os modelos de fora por MCP trabalham sobre os mesmos inventários e o mesmo motor de cálculo, dentro do mesmo programa. Cada uma dessas quatro coisas existe solta em outros lugares; o que não existe é tê-las juntas e apontando para o seu próprio inventário florestal."),
    "Nuevo" to t("New", "Novo"),
    "BelleNo ya tiene su mitad de gabinete" to t("BelleNo now has its office half", "O BelleNo já tem a sua metade de gabinete"),
    "Ahora no" to t("Not now", "Agora não"),
    "Lo que mide en el monte se convierte en tablas de rodal, ecuaciones ajustadas a sus propios árboles e informes que declaran de dónde sale cada cifra. En su computadora, con los mismos inventarios." to
        t("What you measure in the field turns into stand tables, equations fitted to your own trees, and reports that state where every figure comes from. On your computer, with the same inventories.", "O que você mede no campo vira tabelas de povoamento, equações ajustadas às suas próprias árvores e relatórios que declaram de onde sai cada número. No seu computador, com os mesmos inventários."),
    "Un agente de inteligencia artificial que corre en su equipo" to
        t("An artificial intelligence agent that runs on your computer", "Um agente de inteligência artificial que roda no seu equipamento"),
    "Consolas de Python y de R sobre sus inventarios" to
        t("Python and R consoles over your inventories", "Consoles de Python e de R sobre os seus inventários"),
    "Conexión con Claude por MCP" to t("Connection with Claude through MCP", "Conexão com o Claude por MCP"),
    "La misma cuenta y el mismo catálogo de especies" to
        t("The same account and the same species catalogue", "A mesma conta e o mesmo catálogo de espécies"),
    "Descargar BelleNo Desktop" to t("Download BelleNo Desktop", "Baixar o BelleNo Desktop"),
)

/**
 * Same file-private helper as in the error table, so each table file owns its own copy. Arguments
 * go English first and Portuguese second, as every entry above writes them. The keys "Conexión con
 * Claude mediante MCP" and "Conexión con Claude por MCP" differ by one word but share the same
 * English text. Each still needs its own entry, because a key covers only its exact Spanish
 * wording.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
