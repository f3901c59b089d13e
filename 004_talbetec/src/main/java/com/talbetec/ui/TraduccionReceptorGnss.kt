package com.talbetec.ui

/**
 * Textos del receptor GNSS con su traducción al inglés y al portugués. La
 * clave es el texto exacto en español, con acentos y puntuación.
 */
val TRADUCCION_RECEPTOR_GNSS = listOf(
    "Volver" to Traduccion("Back", "Voltar"),
    "Receptor GNSS" to Traduccion("GNSS receiver", "Receptor GNSS"),
    "De dónde toma BelleNo la posición: el GPS del teléfono o un receptor externo de cualquier marca." to
        Traduccion(
            "Where BelleNo gets the position from: the phone's GPS or an external receiver of any brand.",
            "De onde o BelleNo obtém a posição: o GPS do telefone ou um receptor externo de qualquer marca.",
        ),
    "GPS del teléfono" to Traduccion("Phone GPS", "GPS do telefone"),
    "El receptor del propio teléfono, o el de la app de tu receptor como ubicación simulada." to
        Traduccion(
            "The phone's own receiver, or your receiver's app acting as a mock location.",
            "O receptor do próprio telefone, ou o app do seu receptor como localização simulada.",
        ),
    "Receptor externo" to Traduccion("External receiver", "Receptor externo"),
    "BelleNo se conecta directamente al receptor por Bluetooth, wifi o USB." to
        Traduccion(
            "BelleNo connects directly to the receiver over Bluetooth, Wi-Fi or USB.",
            "O BelleNo se conecta diretamente ao receptor por Bluetooth, Wi-Fi ou USB.",
        ),
    "Con la app del fabricante" to Traduccion("With the manufacturer's app", "Com o app do fabricante"),
    "Si tu receptor solo funciona con su app, actívala como «app de ubicación simulada» en las opciones de desarrollador del teléfono. BelleNo reconoce esas posiciones como del receptor y respeta su precisión, sin el piso de un metro del teléfono." to
        Traduccion(
            "If your receiver only works with its own app, set that app as the “mock location app” in the phone's developer options. BelleNo recognizes those positions as the receiver's and keeps their accuracy, without the phone's one-metre floor.",
            "Se o seu receptor só funciona com o app dele, ative-o como “app de localização simulada” nas opções do desenvolvedor do telefone. O BelleNo reconhece essas posições como do receptor e respeita a precisão dele, sem o piso de um metro do telefone.",
        ),
    "Abrir opciones de desarrollador" to Traduccion("Open developer options", "Abrir opções do desenvolvedor"),
    "Conexión" to Traduccion("Connection", "Conexão"),
    "Por dónde habla el receptor con el teléfono." to
        Traduccion("How the receiver talks to the phone.", "Por onde o receptor conversa com o telefone."),
    "Wifi (TCP)" to Traduccion("Wi-Fi (TCP)", "Wi-Fi (TCP)"),
    "BelleNo necesita el permiso de dispositivos cercanos para ver tus receptores Bluetooth." to
        Traduccion(
            "BelleNo needs the nearby devices permission to see your Bluetooth receivers.",
            "O BelleNo precisa da permissão de dispositivos próximos para ver os seus receptores Bluetooth.",
        ),
    "BelleNo necesita el permiso de dispositivos cercanos para buscar receptores Bluetooth LE." to
        Traduccion(
            "BelleNo needs the nearby devices permission to search for Bluetooth LE receivers.",
            "O BelleNo precisa da permissão de dispositivos próximos para procurar receptores Bluetooth LE.",
        ),
    "Dar permiso" to Traduccion("Grant permission", "Dar permissão"),
    "El Bluetooth está apagado." to Traduccion("Bluetooth is off.", "O Bluetooth está desligado."),
    "Activar Bluetooth" to Traduccion("Turn on Bluetooth", "Ativar Bluetooth"),
    "No hay receptores emparejados. Empareja el receptor en los ajustes de Bluetooth del teléfono y vuelve aquí." to
        Traduccion(
            "No paired receivers. Pair the receiver in the phone's Bluetooth settings and come back here.",
            "Não há receptores pareados. Pareie o receptor nas configurações de Bluetooth do telefone e volte aqui.",
        ),
    "Emparejar un receptor" to Traduccion("Pair a receiver", "Parear um receptor"),
    "Conecta el teléfono a la red del receptor (o a la misma red) y escribe la dirección y el puerto donde el receptor sirve sus frases NMEA por TCP." to
        Traduccion(
            "Connect the phone to the receiver's network (or the same network) and enter the address and port where the receiver serves its NMEA sentences over TCP.",
            "Conecte o telefone à rede do receptor (ou à mesma rede) e digite o endereço e a porta onde o receptor fornece as frases NMEA por TCP.",
        ),
    "Dirección" to Traduccion("Address", "Endereço"),
    "Puerto" to Traduccion("Port", "Porta"),
    "Altura de la antena" to Traduccion("Antenna height", "Altura da antena"),
    "Si el receptor va en un jalón, su altura se resta a la altitud." to
        Traduccion(
            "If the receiver is on a pole, its height is subtracted from the altitude.",
            "Se o receptor estiver num bastão, a altura dele é subtraída da altitude.",
        ),
    "Altura del jalón (m)" to Traduccion("Pole height (m)", "Altura do bastão (m)"),
    "Guardar y conectar" to Traduccion("Save and connect", "Salvar e conectar"),
    "Buscar receptores" to Traduccion("Search for receivers", "Procurar receptores"),
    "Buscando…" to Traduccion("Searching…", "Procurando…"),
    "No se pudo buscar por Bluetooth LE. Comprueba que el Bluetooth y la ubicación están encendidos." to
        Traduccion(
            "Could not search over Bluetooth LE. Check that Bluetooth and location are on.",
            "Não foi possível procurar por Bluetooth LE. Verifique se o Bluetooth e a localização estão ligados.",
        ),
    "Enciende el receptor y pulsa Buscar." to
        Traduccion("Turn on the receiver and tap Search.", "Ligue o receptor e toque em Procurar."),
    "Con un cable OTG. Funcionan los receptores con puerto serie USB estándar (CDC) y los que llevan el conversor Silicon Labs CP210x." to
        Traduccion(
            "With an OTG cable. Receivers with a standard USB serial port (CDC) and those with a Silicon Labs CP210x converter work.",
            "Com um cabo OTG. Funcionam os receptores com porta serial USB padrão (CDC) e os que têm o conversor Silicon Labs CP210x.",
        ),
    "No hay ningún aparato USB conectado." to
        Traduccion("No USB device is connected.", "Nenhum aparelho USB está conectado."),
    "sin permiso" to Traduccion("no permission", "sem permissão"),
    "Velocidad (baudios)" to Traduccion("Speed (baud)", "Velocidade (baud)"),
    "Recibiendo posiciones" to Traduccion("Receiving positions", "Recebendo posições"),
    "Conectado, sin posición" to Traduccion("Connected, no position", "Conectado, sem posição"),
    "Desconectado" to Traduccion("Disconnected", "Desconectado"),
    "Elige un receptor" to Traduccion("Choose a receiver", "Escolha um receptor"),
    "precisión del receptor" to Traduccion("receiver's accuracy", "precisão do receptor"),
    "precisión estimada" to Traduccion("estimated accuracy", "precisão estimada"),
    "Satélites usados" to Traduccion("Satellites used", "Satélites usados"),
    "Satélites a la vista" to Traduccion("Satellites in view", "Satélites visíveis"),
    "Señal media" to Traduccion("Average signal", "Sinal médio"),
    "Edad de la corrección" to Traduccion("Correction age", "Idade da correção"),
    "Chip GNSS" to Traduccion("GNSS chip", "Chip GNSS"),
    "Altitud" to Traduccion("Altitude", "Altitude"),
    "Reconectar" to Traduccion("Reconnect", "Reconectar"),
    "Sin solución" to Traduccion("No fix", "Sem solução"),
    "Autónoma" to Traduccion("Autonomous", "Autônoma"),
    "Diferencial (DGPS/SBAS)" to Traduccion("Differential (DGPS/SBAS)", "Diferencial (DGPS/SBAS)"),
    "RTK flotante" to Traduccion("RTK float", "RTK flutuante"),
    "RTK fijo" to Traduccion("RTK fixed", "RTK fixo"),
    "Estimada" to Traduccion("Estimated", "Estimada"),
    "Manual" to Traduccion("Manual", "Manual"),
    "Simulación" to Traduccion("Simulation", "Simulação"),
    "Correcciones RTK (NTRIP)" to Traduccion("RTK corrections (NTRIP)", "Correções RTK (NTRIP)"),
    "Para receptores RTK que reciben las correcciones a través del teléfono." to
        Traduccion(
            "For RTK receivers that get their corrections through the phone.",
            "Para receptores RTK que recebem as correções pelo telefone.",
        ),
    "Usar correcciones NTRIP" to Traduccion("Use NTRIP corrections", "Usar correções NTRIP"),
    "Servidor (caster)" to Traduccion("Server (caster)", "Servidor (caster)"),
    "Usuario" to Traduccion("User", "Usuário"),
    "Punto de montaje" to Traduccion("Mount point", "Ponto de montagem"),
    "Puntos de montaje" to Traduccion("Mount points", "Pontos de montagem"),
    "Consultando…" to Traduccion("Checking…", "Consultando…"),
    "Ver puntos de montaje" to Traduccion("See mount points", "Ver pontos de montagem"),
    "No se pudo leer la lista del caster." to
        Traduccion("Could not read the caster's list.", "Não foi possível ler a lista do caster."),
    "Mandar mi posición al caster" to
        Traduccion(
            "Send my position to the caster",
            "Enviar minha posição ao caster",
        ),
    "Necesario en redes VRS; a una base simple no le molesta." to
        Traduccion(
            "Needed on VRS networks; a single base doesn't mind it.",
            "Necessário em redes VRS; uma base simples não se incomoda.",
        ),
    "Protocolo NTRIP 2.0" to Traduccion("NTRIP 2.0 protocol", "Protocolo NTRIP 2.0"),
    "Recibiendo correcciones" to Traduccion("Receiving corrections", "Recebendo correções"),
    "Correcciones recibidas: %s KB" to
        Traduccion("Corrections received: %s KB", "Correções recebidas: %s KB"),
    "El caster no tiene puntos de montaje públicos." to
        Traduccion(
            "The caster has no public mount points.",
            "O caster não tem pontos de montagem públicos.",
        ),
    "Conectando con el caster…" to
        Traduccion("Connecting to the caster…", "Conectando ao caster…"),
    "No se pudo llegar al caster. Comprueba la dirección, el puerto y la señal." to
        Traduccion(
            "Could not reach the caster. Check the address, port and signal.",
            "Não foi possível chegar ao caster. Verifique o endereço, a porta e o sinal.",
        ),
    "El caster no acepta ese usuario o contraseña." to
        Traduccion(
            "The caster does not accept that user or password.",
            "O caster não aceita esse usuário ou senha.",
        ),
    "El caster no tiene ese punto de montaje. Elígelo de la lista." to
        Traduccion(
            "The caster does not have that mount point. Pick it from the list.",
            "O caster não tem esse ponto de montagem. Escolha-o da lista.",
        ),
    "El caster rechazó la conexión." to
        Traduccion("The caster refused the connection.", "O caster recusou a conexão."),
    "El caster rechazó la consulta." to
        Traduccion("The caster refused the request.", "O caster recusou a consulta."),
    "Conectado. Esperando correcciones…" to
        Traduccion(
            "Connected. Waiting for corrections…",
            "Conectado. Aguardando correções…",
        ),
    "El caster dejó de mandar correcciones." to
        Traduccion(
            "The caster stopped sending corrections.",
            "O caster parou de enviar correções.",
        ),
    "Se cortó la conexión con el caster. Reintentando…" to
        Traduccion(
            "The caster connection dropped. Retrying…",
            "A conexão com o caster caiu. Tentando de novo…",
        ),
    "El caster pide usuario y contraseña para ver sus puntos de montaje." to
        Traduccion(
            "The caster asks for a user and password to show its mount points.",
            "O caster pede usuário e senha para mostrar os pontos de montagem.",
        ),
    "El caster no devolvió su tabla de fuentes." to
        Traduccion(
            "The caster did not return its source table.",
            "O caster não devolveu a tabela de fontes.",
        ),
    "Datos que manda el receptor" to
        Traduccion("Data the receiver sends", "Dados que o receptor envia"),
    "Las frases NMEA tal cual llegan. Sirven para ver qué falla." to
        Traduccion(
            "The NMEA sentences as they arrive. Useful to see what is wrong.",
            "As frases NMEA como chegam. Servem para ver o que está falhando.",
        ),
    "Ver datos NMEA" to Traduccion("Show NMEA data", "Ver dados NMEA"),
    "Todavía no ha llegado nada." to
        Traduccion("Nothing has arrived yet.", "Ainda não chegou nada."),
    "Marcas compatibles" to Traduccion("Compatible brands", "Marcas compatíveis"),
    "Cualquier receptor que mande NMEA por Bluetooth, Bluetooth LE, wifi o USB. Así se pone en marcha cada una." to
        Traduccion(
            "Any receiver that sends NMEA over Bluetooth, Bluetooth LE, Wi-Fi or USB. This is how to set up each one.",
            "Qualquer receptor que envie NMEA por Bluetooth, Bluetooth LE, Wi-Fi ou USB. Assim se configura cada uma.",
        ),
    "Ver marcas" to Traduccion("Show brands", "Ver marcas"),
    "Solo con su app" to Traduccion("Only with its app", "Só com o app dele"),
    "RTK con NTRIP del teléfono" to
        Traduccion("RTK with NTRIP from the phone", "RTK com NTRIP do telefone"),
    "Empareja el GLO en los ajustes de Bluetooth del teléfono y elígelo aquí." to
        Traduccion(
            "Pair the GLO in the phone's Bluetooth settings and choose it here.",
            "Pareie o GLO nas configurações de Bluetooth do telefone e escolha-o aqui.",
        ),
    "Empareja el receptor y elígelo aquí. El Flex hace RTK con correcciones del teléfono." to
        Traduccion(
            "Pair the receiver and choose it here. The Flex does RTK with corrections from the phone.",
            "Pareie o receptor e escolha-o aqui. O Flex faz RTK com correções do telefone.",
        ),
    "En Emlid Flow, activa la salida de posición NMEA por Bluetooth (o por TCP si vas por wifi). El Reach RX necesita correcciones del teléfono." to
        Traduccion(
            "In Emlid Flow, turn on NMEA position output over Bluetooth (or TCP if you use Wi-Fi). The Reach RX needs corrections from the phone.",
            "No Emlid Flow, ative a saída de posição NMEA por Bluetooth (ou por TCP se usar Wi-Fi). O Reach RX precisa de correções do telefone.",
        ),
    "El R1 y el R2 mandan NMEA por Bluetooth tal cual. Con Trimble Mobile Manager puedes usarlo también como ubicación simulada." to
        Traduccion(
            "The R1 and R2 send NMEA over Bluetooth as they are. With Trimble Mobile Manager you can also use it as a mock location.",
            "O R1 e o R2 enviam NMEA por Bluetooth como estão. Com o Trimble Mobile Manager você também pode usá-lo como localização simulada.",
        ),
    "Solo funciona con Trimble Mobile Manager: actívalo como ubicación simulada y deja BelleNo en «GPS del teléfono»." to
        Traduccion(
            "It only works with Trimble Mobile Manager: set it as the mock location and leave BelleNo on “Phone GPS”.",
            "Só funciona com o Trimble Mobile Manager: ative-o como localização simulada e deixe o BelleNo em “GPS do telefone”.",
        ),
    "Con Zeno Connect se usa como ubicación simulada. El GS07 manda NMEA por Bluetooth si se le activa la salida." to
        Traduccion(
            "With Zeno Connect it is used as a mock location. The GS07 sends NMEA over Bluetooth if its output is turned on.",
            "Com o Zeno Connect é usado como localização simulada. O GS07 envia NMEA por Bluetooth se a saída estiver ativada.",
        ),
    "Empareja el Arrow y elígelo aquí. Manda su propia precisión (GST)." to
        Traduccion(
            "Pair the Arrow and choose it here. It sends its own accuracy (GST).",
            "Pareie o Arrow e escolha-o aqui. Ele envia a própria precisão (GST).",
        ),
    "Empareja el Geode y elígelo aquí." to
        Traduccion("Pair the Geode and choose it here.", "Pareie o Geode e escolha-o aqui."),
    "Empareja el SXblue y elígelo aquí." to
        Traduccion("Pair the SXblue and choose it here.", "Pareie o SXblue e escolha-o aqui."),
    "Activa la salida NMEA (GGA, GST, RMC) por Bluetooth en LandStar o en la web del receptor." to
        Traduccion(
            "Turn on NMEA output (GGA, GST, RMC) over Bluetooth in LandStar or in the receiver's web page.",
            "Ative a saída NMEA (GGA, GST, RMC) por Bluetooth no LandStar ou na página web do receptor.",
        ),
    "Activa la salida NMEA por Bluetooth en SurvStar o en la web del receptor." to
        Traduccion(
            "Turn on NMEA output over Bluetooth in SurvStar or in the receiver's web page.",
            "Ative a saída NMEA por Bluetooth no SurvStar ou na página web do receptor.",
        ),
    "Activa la salida NMEA por Bluetooth en Cube-a o en la web del receptor." to
        Traduccion(
            "Turn on NMEA output over Bluetooth in Cube-a or in the receiver's web page.",
            "Ative a saída NMEA por Bluetooth no Cube-a ou na página web do receptor.",
        ),
    "Activa la salida NMEA por Bluetooth en Hi-Survey." to
        Traduccion(
            "Turn on NMEA output over Bluetooth in Hi-Survey.",
            "Ative a saída NMEA por Bluetooth no Hi-Survey.",
        ),
    "Activa la salida NMEA por Bluetooth en Survey Master." to
        Traduccion(
            "Turn on NMEA output over Bluetooth in Survey Master.",
            "Ative a saída NMEA por Bluetooth no Survey Master.",
        ),
    "Empareja el receptor y elígelo aquí. El SP20 lleva el receptor dentro: úsalo como GPS del teléfono." to
        Traduccion(
            "Pair the receiver and choose it here. The SP20 has the receiver built in: use it as the phone GPS.",
            "Pareie o receptor e escolha-o aqui. O SP20 tem o receptor embutido: use-o como GPS do telefone.",
        ),
    "Activa la salida NMEA en la web del receptor, en la conexión que vayas a usar." to
        Traduccion(
            "Turn on NMEA output in the receiver's web page, on the connection you will use.",
            "Ative a saída NMEA na página web do receptor, na conexão que você vai usar.",
        ),
    "Salen de fábrica con NMEA. Para RTK, el teléfono les pasa las correcciones: configura NTRIP abajo." to
        Traduccion(
            "They ship with NMEA on. For RTK, the phone passes them the corrections: set up NTRIP below.",
            "Saem de fábrica com NMEA. Para RTK, o telefone passa as correções: configure o NTRIP abaixo.",
        ),
    "Conectando con el receptor…" to
        Traduccion("Connecting to the receiver…", "Conectando ao receptor…"),
    "Conectado. Esperando posición del receptor…" to
        Traduccion(
            "Connected. Waiting for the receiver's position…",
            "Conectado. Aguardando a posição do receptor…",
        ),
    "Se perdió la conexión con el receptor. Reconectando…" to
        Traduccion(
            "The receiver connection was lost. Reconnecting…",
            "A conexão com o receptor caiu. Reconectando…",
        ),
    "El receptor dejó de mandar datos. Reconectando…" to
        Traduccion(
            "The receiver stopped sending data. Reconnecting…",
            "O receptor parou de enviar dados. Reconectando…",
        ),
    "Conectado, pero no llegan frases NMEA. Activa la salida NMEA en el receptor." to
        Traduccion(
            "Connected, but no NMEA sentences arrive. Turn on NMEA output on the receiver.",
            "Conectado, mas não chegam frases NMEA. Ative a saída NMEA no receptor.",
        ),
    "El receptor todavía no tiene solución. Busca cielo abierto." to
        Traduccion(
            "The receiver has no fix yet. Look for open sky.",
            "O receptor ainda não tem solução. Procure céu aberto.",
        ),
    "Llegan frases NMEA, pero ninguna con la posición. Activa GGA (o RMC) en la salida NMEA del receptor." to
        Traduccion(
            "NMEA sentences arrive, but none carries the position. Turn on GGA (or RMC) in the receiver's NMEA output.",
            "Chegam frases NMEA, mas nenhuma com a posição. Ative GGA (ou RMC) na saída NMEA do receptor.",
        ),
    "Falta el permiso de dispositivos cercanos (Bluetooth). Dalo en Ajustes del teléfono." to
        Traduccion(
            "The nearby devices (Bluetooth) permission is missing. Grant it in the phone's Settings.",
            "Falta a permissão de dispositivos próximos (Bluetooth). Conceda-a nas Configurações do telefone.",
        ),
    "La dirección del receptor no es válida. Vuelve a elegirlo." to
        Traduccion(
            "The receiver's address is not valid. Choose it again.",
            "O endereço do receptor não é válido. Escolha-o de novo.",
        ),
    "No se pudo conectar con el receptor." to
        Traduccion("Could not connect to the receiver.", "Não foi possível conectar ao receptor."),
    "Este teléfono no tiene Bluetooth." to
        Traduccion("This phone has no Bluetooth.", "Este telefone não tem Bluetooth."),
    "El receptor no acepta la conexión. Comprueba que está encendido y cerca, y que ninguna otra app lo tiene abierto." to
        Traduccion(
            "The receiver does not accept the connection. Check that it is on and nearby, and that no other app has it open.",
            "O receptor não aceita a conexão. Verifique se está ligado e perto, e se nenhum outro app o está usando.",
        ),
    "No se pudo abrir la conexión por wifi. Comprueba que el teléfono está en la red del receptor y la dirección y el puerto." to
        Traduccion(
            "Could not open the Wi-Fi connection. Check that the phone is on the receiver's network, and the address and port.",
            "Não foi possível abrir a conexão por Wi-Fi. Verifique se o telefone está na rede do receptor, e o endereço e a porta.",
        ),
    "El receptor se desconectó." to Traduccion("The receiver disconnected.", "O receptor se desconectou."),
    "Este aparato no ofrece un puerto serie por Bluetooth LE. Prueba con Bluetooth clásico." to
        Traduccion(
            "This device offers no serial port over Bluetooth LE. Try classic Bluetooth.",
            "Este aparelho não oferece porta serial por Bluetooth LE. Tente o Bluetooth clássico.",
        ),
    "El receptor no respondió por Bluetooth LE." to
        Traduccion("The receiver did not answer over Bluetooth LE.", "O receptor não respondeu por Bluetooth LE."),
    "El receptor no acepta más datos por Bluetooth LE." to
        Traduccion("The receiver accepts no more data over Bluetooth LE.", "O receptor não aceita mais dados por Bluetooth LE."),
    "Este teléfono no admite aparatos USB." to
        Traduccion("This phone does not support USB devices.", "Este telefone não aceita aparelhos USB."),
    "El receptor USB no está conectado." to
        Traduccion("The USB receiver is not connected.", "O receptor USB não está conectado."),
    "Falta dar permiso para usar el receptor USB." to
        Traduccion("Permission to use the USB receiver is missing.", "Falta dar permissão para usar o receptor USB."),
    "No se pudo abrir el receptor USB." to
        Traduccion("Could not open the USB receiver.", "Não foi possível abrir o receptor USB."),
    "El receptor USB no tiene canal de datos." to
        Traduccion("The USB receiver has no data channel.", "O receptor USB não tem canal de dados."),
    "Este aparato USB no es un puerto serie que BelleNo sepa abrir." to
        Traduccion(
            "This USB device is not a serial port BelleNo can open.",
            "Este aparelho USB não é uma porta serial que o BelleNo saiba abrir.",
        ),
    "No se pudo preparar el receptor USB." to
        Traduccion("Could not set up the USB receiver.", "Não foi possível preparar o receptor USB."),
    "El receptor USB no acepta las correcciones." to
        Traduccion("The USB receiver does not accept the corrections.", "O receptor USB não aceita as correções."),
    "El receptor cerró la conexión." to
        Traduccion("The receiver closed the connection.", "O receptor fechou a conexão."),
    "Usa un receptor externo de cualquier marca (Garmin, Trimble, Emlid, Bad Elf, EOS, CHC…) por Bluetooth, wifi o USB, con correcciones RTK." to
        Traduccion(
            "Use an external receiver of any brand (Garmin, Trimble, Emlid, Bad Elf, EOS, CHC…) over Bluetooth, Wi-Fi or USB, with RTK corrections.",
            "Use um receptor externo de qualquer marca (Garmin, Trimble, Emlid, Bad Elf, EOS, CHC…) por Bluetooth, Wi-Fi ou USB, com correções RTK.",
        ),
    "En uso: %s (%s)" to Traduccion("In use: %s (%s)", "Em uso: %s (%s)"),
    "En uso: el GPS del teléfono" to
        Traduccion("In use: the phone GPS", "Em uso: o GPS do telefone"),
    "Configurar receptor GNSS" to Traduccion("Set up GNSS receiver", "Configurar receptor GNSS"),
    "Receptor externo · %s" to Traduccion("External receiver · %s", "Receptor externo · %s"),
    "ubicación simulada de su app" to Traduccion("mock location from its app", "localização simulada do app dele"),
    "El receptor externo no está entregando posición: esta es la del GPS del teléfono." to
        Traduccion(
            "The external receiver is not delivering a position: this one comes from the phone GPS.",
            "O receptor externo não está entregando posição: esta é a do GPS do telefone.",
        ),
)

/**
 * Textos del selector de envío a BelleNo Desktop y del emparejamiento de
 * receptores.
 */
val TRADUCCION_ENVIO_SELECTIVO = listOf(
    // Selector de envío
    "Proyecto «%s»" to Traduccion("Project “%s”", "Projeto “%s”"),
    "Todo" to Traduccion("All", "Tudo"),
    "Nada" to Traduccion("None", "Nada"),
    "Solo lo nuevo" to Traduccion("Only what's new", "Só o que é novo"),
    "%d de %d elegidos · %s" to Traduccion("%d of %d chosen · %s", "%d de %d escolhidos · %s"),
    "Para hacer mapas en BelleNo CartoStudio. Necesita BelleNo Desktop 0.46 o posterior." to
        Traduccion(
            "For making maps in BelleNo CartoStudio. Needs BelleNo Desktop 0.46 or later.",
            "Para fazer mapas no BelleNo CartoStudio. Precisa do BelleNo Desktop 0.46 ou posterior.",
        ),
    "Incluir las fotografías (%d)" to Traduccion("Include the photos (%d)", "Incluir as fotografias (%d)"),
    "Se reducen para que quepan en el envío. Son lo que más pesa: sin ellas el envío sale mucho antes con poca señal." to
        Traduccion(
            "They are shrunk to fit in the transfer. They are the heaviest part: without them the transfer goes out much sooner on a weak signal.",
            "São reduzidas para caber no envio. São o que mais pesa: sem elas o envio sai muito antes com pouco sinal.",
        ),
    "ya enviado el %s, sin cambios" to
        Traduccion("already sent on %s, unchanged", "já enviado em %s, sem alterações"),
    "Enviar (%d)" to Traduccion("Send (%d)", "Enviar (%d)"),
    "Enviar" to Traduccion("Send", "Enviar"),
    "Al transferir eliges qué inventarios y capas se van; lo ya enviado sin cambios viene sin marcar." to
        Traduccion(
            "When transferring you choose which inventories and layers go; what was already sent unchanged comes unchecked.",
            "Ao transferir você escolhe quais inventários e camadas vão; o que já foi enviado sem alterações vem desmarcado.",
        ),
    "Inventario en curso" to Traduccion("Inventory in progress", "Inventário em andamento"),
    "elemento" to Traduccion("feature", "elemento"),
    "elementos" to Traduccion("features", "elementos"),
    // Emparejamiento de receptores
    "Emparejados con este teléfono" to Traduccion("Paired with this phone", "Pareados com este telefone"),
    "Aún no hay receptores emparejados. Búscalo abajo y emparéjalo desde aquí." to
        Traduccion(
            "No receivers paired yet. Search for yours below and pair it from here.",
            "Ainda não há receptores pareados. Procure o seu abaixo e pareie-o daqui.",
        ),
    "Actualizar lista" to Traduccion("Refresh list", "Atualizar lista"),
    "Ajustes de Bluetooth" to Traduccion("Bluetooth settings", "Configurações de Bluetooth"),
    "Cerca de ti" to Traduccion("Nearby", "Perto de você"),
    "No se pudo buscar. Comprueba que el Bluetooth y la ubicación del teléfono están encendidos." to
        Traduccion(
            "Could not search. Check that the phone's Bluetooth and location are on.",
            "Não foi possível procurar. Verifique se o Bluetooth e a localização do telefone estão ligados.",
        ),
    "No se pudo buscar. Comprueba que el Bluetooth está encendido." to
        Traduccion("Could not search. Check that Bluetooth is on.", "Não foi possível procurar. Verifique se o Bluetooth está ligado."),
    "Sin el permiso de ubicación, Android no deja buscar aparatos Bluetooth en este teléfono." to
        Traduccion(
            "Without the location permission, Android does not allow searching for Bluetooth devices on this phone.",
            "Sem a permissão de localização, o Android não permite procurar aparelhos Bluetooth neste telefone.",
        ),
    "No se emparejó. Si el receptor pide clave, suele ser 0000 o 1234; vuelve a intentarlo." to
        Traduccion(
            "Not paired. If the receiver asks for a PIN, it is usually 0000 or 1234; try again.",
            "Não pareou. Se o receptor pedir senha, costuma ser 0000 ou 1234; tente de novo.",
        ),
    "Enciende el receptor, ponlo visible y pulsa Buscar." to
        Traduccion(
            "Turn on the receiver, make it visible and tap Search.",
            "Ligue o receptor, deixe-o visível e toque em Procurar.",
        ),
    "No se pudo empezar a emparejar. Prueba desde los ajustes de Bluetooth del teléfono." to
        Traduccion(
            "Could not start pairing. Try from the phone's Bluetooth settings.",
            "Não foi possível começar a parear. Tente pelas configurações de Bluetooth do telefone.",
        ),
    "Acepta el emparejamiento en la ventana del teléfono. Si pide clave, suele ser 0000 o 1234." to
        Traduccion(
            "Accept the pairing in the phone's window. If it asks for a PIN, it is usually 0000 or 1234.",
            "Aceite o pareamento na janela do telefone. Se pedir senha, costuma ser 0000 ou 1234.",
        ),
    "Detener" to Traduccion("Stop", "Parar"),
    "Elegir" to Traduccion("Choose", "Escolher"),
    "Emparejar" to Traduccion("Pair", "Parear"),
    "Buscando aparatos cerca…" to
        Traduccion("Searching for nearby devices…", "Procurando aparelhos por perto…"),
    "Todavía no aparece ningún receptor. Comprueba que está encendido y visible." to
        Traduccion(
            "No receiver has appeared yet. Check that it is on and visible.",
            "Nenhum receptor apareceu ainda. Verifique se está ligado e visível.",
        ),
    "Ocultar los demás aparatos" to Traduccion("Hide the other devices", "Ocultar os outros aparelhos"),
    "Ver %d aparatos más (teléfonos, audio, sin nombre)" to
        Traduccion(
            "See %d more devices (phones, audio, unnamed)",
            "Ver mais %d aparelhos (telefones, áudio, sem nome)",
        ),
    "Sin nombre" to Traduccion("No name", "Sem nome"),
    "Receptor %s" to Traduccion("%s receiver", "Receptor %s"),
    "Muy cerca" to Traduccion("Very close", "Muito perto"),
    "Señal débil" to Traduccion("Weak signal", "Sinal fraco"),
    "Muy lejos" to Traduccion("Very far", "Muito longe"),
)
