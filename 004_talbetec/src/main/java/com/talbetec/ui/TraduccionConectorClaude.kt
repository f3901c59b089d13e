package com.talbetec.ui

/**
 * "Conexión con Claude" — EN + PT. "Claude" SIN cambios.
 * "IA" = "AI" (la sigla inglesa).
 */
internal val TRADUCCION_CONECTOR_CLAUDE = listOf(
    "Conexión con Claude" to Traduccion(en = "Connection with Claude", pt = "Conexão com o Claude"),
    "IA" to Traduccion(en = "AI", pt = "IA"),

    "Habla con Claude desde su app y deja que trabaje con tus datos de BelleNo." to Traduccion(
        en = "Talk to Claude in its app and let it work with your BelleNo data.",
        pt = "Converse com o Claude no app dele e deixe-o trabalhar com os seus dados do BelleNo.",
    ),

    "Ver" to Traduccion(en = "View", pt = "Ver"),
    "Modificar" to Traduccion(en = "Edit", pt = "Alterar"),
    "Por ejemplo: «agrega al censo un Pinus oocarpa de 34 cm y 21 m», «dibuja el rodal con estos vértices UTM», «¿cuántas parcelas lleva el premuestreo?» o «expórtame la capa Caminos en KMZ»." to Traduccion(
        en = "For example: \u201cadd a 34 cm, 21 m Pinus oocarpa to the census\u201d, \u201cdraw the stand with these UTM vertices\u201d, \u201chow many plots does the pre-sampling have?\u201d or \u201cexport the Roads layer to KMZ\u201d.",
        pt = "Por exemplo: \u201cadicione ao censo um Pinus oocarpa de 34 cm e 21 m\u201d, \u201cdesenhe o talh\u00e3o com estes v\u00e9rtices UTM\u201d, \u201cquantas parcelas tem a pr\u00e9-amostragem?\u201d ou \u201cexporte a camada Estradas em KMZ\u201d.",
    ),

    "Estás dando acceso a una inteligencia artificial" to Traduccion(
        en = "You are giving access to an artificial intelligence",
        pt = "Você está dando acesso a uma inteligência artificial",
    ),
    "Menos" to Traduccion(en = "Less", pt = "Menos"),
    "Leer" to Traduccion(en = "Read", pt = "Ler"),
    "Ver todo" to Traduccion(en = "See all", pt = "Ver tudo"),
    "Claude es una IA de Anthropic. Lo que lea de tus datos pasa por sus servidores para poder responderte." to Traduccion(
        en = "Claude is an AI by Anthropic. What it reads from your data goes through its servers so it can answer you.",
        pt = "O Claude \u00e9 uma IA da Anthropic. O que ele l\u00ea dos seus dados passa pelos servidores dela para poder responder.",
    ),
    "Solo alcanza tu teléfono mientras este interruptor esté encendido; verás una notificación fija todo ese tiempo." to Traduccion(
        en = "It only reaches your phone while this switch is on; you will see a persistent notification the whole time.",
        pt = "S\u00f3 alcan\u00e7a o seu telefone enquanto este interruptor estiver ligado; voc\u00ea ver\u00e1 uma notifica\u00e7\u00e3o fixa durante todo esse tempo.",
    ),
    "Puede equivocarse: revisa lo que haga. Antes de su primer cambio en cada conexión, BelleNo guarda una copia de seguridad del proyecto." to Traduccion(
        en = "It can make mistakes: review what it does. Before its first change in each connection, BelleNo saves a backup of the project.",
        pt = "Pode errar: revise o que ele fizer. Antes da primeira altera\u00e7\u00e3o em cada conex\u00e3o, o BelleNo salva uma c\u00f3pia de seguran\u00e7a do projeto.",
    ),
    "Te preguntará antes de borrar, y todo lo que haga queda anotado aquí abajo." to Traduccion(
        en = "It will ask you before deleting, and everything it does is logged below.",
        pt = "Ele vai perguntar antes de apagar, e tudo o que fizer fica registrado aqui embaixo.",
    ),
    "Tu contraseña nunca llega a Claude: recibe un permiso que puedes quitarle cuando quieras." to Traduccion(
        en = "Your password never reaches Claude: it receives a permission you can remove at any time.",
        pt = "A sua senha nunca chega ao Claude: ele recebe uma permiss\u00e3o que voc\u00ea pode retirar quando quiser.",
    ),
    "Si no la usas en 30 minutos se pausa sola; al abrir BelleNo se reanuda." to Traduccion(
        en = "If you don't use it for 30 minutes it pauses itself; opening BelleNo resumes it.",
        pt = "Se voc\u00ea n\u00e3o usar por 30 minutos, ela pausa sozinha; ao abrir o BelleNo, ela \u00e9 retomada.",
    ),

    "Cuenta BelleNo iniciada" to Traduccion(en = "BelleNo account signed in", pt = "Conta BelleNo conectada"),
    "Falta iniciar sesión en tu cuenta" to Traduccion(en = "You still need to sign in to your account", pt = "Falta entrar na sua conta"),
    "Necesita BelleNo Premium" to Traduccion(en = "Requires BelleNo Premium", pt = "Precisa do BelleNo Premium"),
    "Claude tiene permiso de tu cuenta" to Traduccion(en = "Claude has permission for your account", pt = "O Claude tem permiss\u00e3o da sua conta"),
    "Falta añadir BelleNo en Claude" to Traduccion(en = "BelleNo still needs to be added in Claude", pt = "Falta adicionar o BelleNo no Claude"),
    "Conexión apagada" to Traduccion(en = "Connection off", pt = "Conex\u00e3o desligada"),
    "El teléfono está escuchando a Claude" to Traduccion(en = "The phone is listening to Claude", pt = "O telefone est\u00e1 escutando o Claude"),
    "Sin conexión con el servidor; reintentando" to Traduccion(en = "No connection to the server; retrying", pt = "Sem conex\u00e3o com o servidor; tentando de novo"),
    "Se pausó: inicia sesión en tu cuenta" to Traduccion(en = "Paused: sign in to your account", pt = "Pausada: entre na sua conta"),
    "Se apagó: la cuenta no tiene Premium" to Traduccion(en = "Turned off: the account has no Premium", pt = "Desligada: a conta n\u00e3o tem Premium"),
    "Conectando…" to Traduccion(en = "Connecting\u2026", pt = "Conectando\u2026"),
    "Dirección copiada" to Traduccion(en = "Address copied", pt = "Endere\u00e7o copiado"),
    "Lo último que hizo Claude" to Traduccion(en = "What Claude did last", pt = "O que o Claude fez por \u00faltimo"),
    "Borrar este registro" to Traduccion(en = "Clear this log", pt = "Apagar este registro"),
    "Quitarle el acceso a Claude" to Traduccion(en = "Remove Claude's access", pt = "Retirar o acesso do Claude"),

    "¿Dar acceso a Claude?" to Traduccion(en = "Give Claude access?", pt = "Dar acesso ao Claude?"),
    "Claude, una inteligencia artificial, podrá ver tus proyectos, agregar y modificar árboles y elementos del mapa, borrar lo que le pidas y exportar archivos a este teléfono." to Traduccion(
        en = "Claude, an artificial intelligence, will be able to see your projects, add and edit trees and map features, delete what you ask it to, and export files to this phone.",
        pt = "O Claude, uma intelig\u00eancia artificial, poder\u00e1 ver os seus projetos, adicionar e alterar \u00e1rvores e elementos do mapa, apagar o que voc\u00ea pedir e exportar arquivos para este telefone.",
    ),
    "Lo que lea pasa por los servidores de Anthropic. Puede equivocarse: revisa lo que haga. Puedes apagarlo cuando quieras desde aquí o desde la notificación." to Traduccion(
        en = "What it reads goes through Anthropic's servers. It can make mistakes: review what it does. You can turn it off at any time here or from the notification.",
        pt = "O que ele l\u00ea passa pelos servidores da Anthropic. Pode errar: revise o que ele fizer. Voc\u00ea pode desligar quando quiser aqui ou pela notifica\u00e7\u00e3o.",
    ),
    "Dar acceso" to Traduccion(en = "Give access", pt = "Dar acesso"),

    "¿Quitarle el acceso a Claude?" to Traduccion(en = "Remove Claude's access?", pt = "Retirar o acesso do Claude?"),
    "Claude dejará de poder usar tu cuenta al instante. Para volver a conectarlo tendrás que añadir BelleNo de nuevo en Claude." to Traduccion(
        en = "Claude will stop being able to use your account immediately. To connect it again you will have to add BelleNo again in Claude.",
        pt = "O Claude deixar\u00e1 de poder usar a sua conta na hora. Para conect\u00e1-lo de novo, voc\u00ea ter\u00e1 de adicionar o BelleNo outra vez no Claude.",
    ),
    "Quitar acceso" to Traduccion(en = "Remove access", pt = "Retirar acesso"),
    "Se le quitó el acceso a Claude" to Traduccion(en = "Claude's access was removed", pt = "O acesso do Claude foi retirado"),
    "Claude ya no tiene acceso a tu cuenta" to Traduccion(en = "Claude no longer has access to your account", pt = "O Claude n\u00e3o tem mais acesso \u00e0 sua conta"),
    "No se pudo quitar el acceso: revisa tu conexión e inténtalo de nuevo" to Traduccion(
        en = "Access could not be removed: check your connection and try again",
        pt = "N\u00e3o foi poss\u00edvel retirar o acesso: verifique a conex\u00e3o e tente de novo",
    ),

    "Primero inicia sesión en tu cuenta BelleNo, aquí en Ajustes." to Traduccion(
        en = "First sign in to your BelleNo account, here in Settings.",
        pt = "Primeiro entre na sua conta BelleNo, aqui em Configura\u00e7\u00f5es.",
    ),

    "Conéctalo en un toque" to Traduccion(en = "Connect it in one tap", pt = "Conecte com um toque"),
    "Se abre Claude con BelleNo ya puesto: allí toca Añadir y después Conectar. No hace falta escribir tu contraseña." to Traduccion(
        en = "Claude opens with BelleNo already filled in: tap Add and then Connect. You don't need to type your password.",
        pt = "O Claude abre com o BelleNo j\u00e1 preenchido: toque em Adicionar e depois em Conectar. N\u00e3o precisa digitar a sua senha.",
    ),
    "Conectar con Claude" to Traduccion(en = "Connect with Claude", pt = "Conectar com o Claude"),
    "Abriendo Claude…" to Traduccion(en = "Opening Claude\u2026", pt = "Abrindo o Claude\u2026"),
    "¿En la computadora? Pega esta dirección en claude.ai ▸ Conectores:" to Traduccion(
        en = "On a computer? Paste this address in claude.ai ▸ Connectors:",
        pt = "No computador? Cole este endere\u00e7o em claude.ai \u25b8 Conectores:",
    ),
    "En Claude toca Añadir y después Conectar. No hace falta contraseña." to Traduccion(
        en = "In Claude tap Add and then Connect. No password needed.",
        pt = "No Claude toque em Adicionar e depois em Conectar. N\u00e3o precisa de senha.",
    ),
    "No pude pedir el enlace de un toque; Claude te pedirá entrar con tu cuenta." to Traduccion(
        en = "I couldn't get the one-tap link; Claude will ask you to sign in with your account.",
        pt = "N\u00e3o consegui o link de um toque; o Claude vai pedir que voc\u00ea entre com a sua conta.",
    ),
    "No encontré Claude ni un navegador. Copié la dirección del conector." to Traduccion(
        en = "I couldn't find Claude or a browser. I copied the connector address.",
        pt = "N\u00e3o encontrei o Claude nem um navegador. Copiei o endere\u00e7o do conector.",
    ),

    "Conectando con tu cuenta…" to Traduccion(
        en = "Connecting to your account\u2026",
        pt = "Conectando com a sua conta\u2026",
    ),

    "Android pausó la Conexión con Claude por el tiempo de uso. Abre BelleNo para reanudarla." to Traduccion(
        en = "Android paused the Connection with Claude because of usage time. Open BelleNo to resume it.",
        pt = "O Android pausou a Conex\u00e3o com o Claude pelo tempo de uso. Abra o BelleNo para retom\u00e1-la.",
    ),
    "Inicia sesión en BelleNo ▸ Ajustes ▸ Cuenta para usar la Conexión con Claude." to Traduccion(
        en = "Sign in at BelleNo ▸ Settings ▸ Account to use the Connection with Claude.",
        pt = "Entre em DasonField \u25b8 Configura\u00e7\u00f5es \u25b8 Conta para usar a Conex\u00e3o com o Claude.",
    ),
    "La Conexión con Claude se pausó tras 30 minutos sin uso. Abre BelleNo para reanudarla." to Traduccion(
        en = "The Connection with Claude paused after 30 minutes without use. Open BelleNo to resume it.",
        pt = "A Conex\u00e3o com o Claude pausou ap\u00f3s 30 minutos sem uso. Abra o BelleNo para retom\u00e1-la.",
    ),
    "Sin conexión con el servidor. Reintentando…" to Traduccion(
        en = "No connection to the server. Retrying\u2026",
        pt = "Sem conex\u00e3o com o servidor. Tentando de novo\u2026",
    ),
    "Claude puede ver y cambiar tus datos de BelleNo mientras esto esté encendido." to Traduccion(
        en = "Claude can see and change your BelleNo data while this is on.",
        pt = "O Claude pode ver e alterar os seus dados do BelleNo enquanto isto estiver ligado.",
    ),
    "La Conexión con Claude es Premium y tu cuenta ya no lo tiene. Se apagó." to Traduccion(
        en = "The Connection with Claude is Premium and your account no longer has it. It was turned off.",
        pt = "A Conex\u00e3o com o Claude \u00e9 Premium e a sua conta n\u00e3o tem mais. Foi desligada.",
    ),
    "Claude está trabajando con tus datos…" to Traduccion(
        en = "Claude is working with your data\u2026",
        pt = "O Claude est\u00e1 trabalhando com os seus dados\u2026",
    ),
    "Avisa mientras Claude tiene acceso a tus datos de BelleNo." to Traduccion(
        en = "Notifies you while Claude has access to your BelleNo data.",
        pt = "Avisa enquanto o Claude tem acesso aos seus dados do BelleNo.",
    ),
    "Claude está conectado a BelleNo" to Traduccion(
        en = "Claude is connected to BelleNo",
        pt = "O Claude est\u00e1 conectado ao BelleNo",
    ),
    "Desconectar" to Traduccion(en = "Disconnect", pt = "Desconectar"),
    "Conexión con Claude en pausa" to Traduccion(en = "Connection with Claude paused", pt = "Conex\u00e3o com o Claude em pausa"),
    "Desconectado desde la notificación" to Traduccion(en = "Disconnected from the notification", pt = "Desconectado pela notifica\u00e7\u00e3o"),

    "La Conexión con Claude es una función Premium: le da a Claude, una inteligencia artificial, acceso a tus proyectos para ver, agregar, modificar y exportar datos desde la app de Claude. Con Premium la enciendes cuando quieras y la apagas con un toque." to Traduccion(
        en = "The Connection with Claude is a Premium feature: it gives Claude, an artificial intelligence, access to your projects to view, add, edit and export data from the Claude app. With Premium you turn it on whenever you want and off with one tap.",
        pt = "A Conex\u00e3o com o Claude \u00e9 uma fun\u00e7\u00e3o Premium: d\u00e1 ao Claude, uma intelig\u00eancia artificial, acesso aos seus projetos para ver, adicionar, alterar e exportar dados pelo app do Claude. Com o Premium voc\u00ea liga quando quiser e desliga com um toque.",
    ),

    "Trabaja con Claude" to Traduccion(en = "Work with Claude", pt = "Trabalhe com o Claude"),
    "Conecta BelleNo a la app de Claude en un toque y pídele con tus palabras que agregue árboles, dibuje polígonos con tus coordenadas, busque en tu proyecto, resuma tu censo o exporte un KMZ. Tú decides cuándo tiene acceso y ves todo lo que hizo." to Traduccion(
        en = "Connect BelleNo to the Claude app in one tap and ask it in your own words to add trees, draw polygons from your coordinates, search your project, summarize your census or export a KMZ. You decide when it has access and you see everything it did.",
        pt = "Conecte o BelleNo ao app do Claude com um toque e pe\u00e7a com as suas palavras que adicione \u00e1rvores, desenhe pol\u00edgonos com as suas coordenadas, busque no seu projeto, resuma o seu censo ou exporte um KMZ. Voc\u00ea decide quando ele tem acesso e v\u00ea tudo o que ele fez.",
    ),
    "BelleNo ahora trabaja con Claude, y recibe tus capas desde WhatsApp." to Traduccion(
        en = "BelleNo now works with Claude, and receives your layers from WhatsApp.",
        pt = "O BelleNo agora trabalha com o Claude e recebe as suas camadas pelo WhatsApp.",
    ),
    "Probar ahora" to Traduccion(en = "Try it now", pt = "Experimentar agora"),
    "Ahora no, a trabajar" to Traduccion(en = "Not now, back to work", pt = "Agora n\u00e3o, ao trabalho"),

    "Compártelo con BelleNo" to Traduccion(en = "Share it with BelleNo", pt = "Compartilhe com o BelleNo"),
    "Un KML, KMZ, GPX, GeoJSON, shapefile, GeoPDF o Excel con coordenadas que te llegue por WhatsApp o esté en tus archivos: toca Compartir, elige BelleNo y se abre en el mapa." to Traduccion(
        en = "A KML, KMZ, GPX, GeoJSON, shapefile, GeoPDF or Excel with coordinates you get on WhatsApp or have in your files: tap Share, choose BelleNo and it opens on the map.",
        pt = "Um KML, KMZ, GPX, GeoJSON, shapefile, GeoPDF ou Excel com coordenadas que chegue pelo WhatsApp ou esteja nos seus arquivos: toque em Compartilhar, escolha o BelleNo e ele abre no mapa.",
    ),

    "Preparando el archivo para el mapa…" to Traduccion(en = "Preparing the file for the map\u2026", pt = "Preparando o arquivo para o mapa\u2026"),
    "No llegó ningún archivo para abrir" to Traduccion(en = "No file arrived to open", pt = "Nenhum arquivo chegou para abrir"),
    "No se pudo leer el archivo compartido" to Traduccion(en = "The shared file could not be read", pt = "N\u00e3o foi poss\u00edvel ler o arquivo compartilhado"),
    "Un shapefile necesita juntos el .shp, el .shx y el .dbf (y el .prj): compártelos a la vez o en un .zip." to Traduccion(
        en = "A shapefile needs the .shp, .shx and .dbf (and the .prj) together: share them at the same time or in a .zip.",
        pt = "Um shapefile precisa do .shp, do .shx e do .dbf (e do .prj) juntos: compartilhe-os ao mesmo tempo ou em um .zip.",
    ),
    "BelleNo no reconoce este archivo. Admite KML, KMZ, GPX, GeoJSON, shapefile en ZIP, GeoPDF, GeoTIFF y Excel o CSV con coordenadas." to Traduccion(
        en = "BelleNo does not recognize this file. It accepts KML, KMZ, GPX, GeoJSON, zipped shapefile, GeoPDF, GeoTIFF and Excel or CSV with coordinates.",
        pt = "O BelleNo n\u00e3o reconhece este arquivo. Aceita KML, KMZ, GPX, GeoJSON, shapefile em ZIP, GeoPDF, GeoTIFF e Excel ou CSV com coordenadas.",
    ),
    "Algunos archivos no se reconocieron y se dejaron fuera." to Traduccion(
        en = "Some files were not recognized and were left out.",
        pt = "Alguns arquivos n\u00e3o foram reconhecidos e ficaram de fora.",
    ),

    "Archivo demasiado grande" to Traduccion(en = "File too large", pt = "Arquivo grande demais"),
    "El servidor no devolvió la dirección del conector" to Traduccion(en = "The server did not return the connector address", pt = "O servidor n\u00e3o devolveu o endere\u00e7o do conector"),
)
