/*
 * Builds a read-only, ordered list that pairs each Spanish UI string with a Traduccion holding its
 * English and Portuguese forms. The list is created once, when the top-level property is first
 * initialized, through the private helper t at the end of the file. Each Spanish key is written
 * out as the full literal text, and keys that differ only by a trailing period or by curly versus
 * straight quotes are kept as separate entries. Because this is a List of pairs rather than a Map,
 * nothing merges or rejects repeated keys. Entries with format placeholders such as %d, %s, %.4f
 * or %.1f keep the same placeholders, in the same order, in both translations, so one argument
 * list formats every language. Embedded \n\n breaks are also kept in all three versions.
 */
package com.talbetec.ui

// Spanish source text mapped to its English and Portuguese translations.
val TRADUCCION_CUENTA = listOf(
    "Iniciar sesion" to t("Sign in", "Entrar"),
    "Reenviar" to t("Resend", "Reenviar"),
    "Reenviar enlace" to t("Resend link", "Reenviar link"),
    "Restaurar" to t("Restore", "Restaurar"),
    "Revisa tu correo" to t("Check your email", "Verifique seu e-mail"),
    "Verifica tu correo" to t("Verify your email", "Verifique seu e-mail"),
    "Confirma tu correo electrónico" to t(
        "Confirm your email address",
        "Confirme seu endereço de e-mail",
    ),
    "Falta verificar tu correo" to t(
        "Your email is not verified yet",
        "Falta verificar seu e-mail",
    ),
    "No se pudo verificar el correo" to t(
        "The email could not be verified",
        "Não foi possível verificar o e-mail",
    ),
    "Enlace reenviado" to t("Link resent", "Link reenviado"),
    "Enlace de verificación caducado" to t(
        "Verification link expired",
        "Link de verificação expirado",
    ),
    "Enlace de contraseña caducado" to t(
        "Password link expired",
        "Link de senha expirado",
    ),
    "Esa cuenta ya existe" to t(
        "That account already exists",
        "Essa conta já existe",
    ),
    "Datos incorrectos" to t("Incorrect details", "Dados incorretos"),
    "Demasiados intentos" to t("Too many attempts", "Tentativas demais"),
    "Tu sesión caducó" to t("Your session expired", "Sua sessão expirou"),
    "El servicio no responde" to t(
        "The service is not responding",
        "O serviço não está respondendo",
    ),
    "Sin conexión con el servicio" to t(
        "No connection to the service",
        "Sem conexão com o serviço",
    ),
    "No se pudo completar el acceso" to t(
        "Sign-in could not be completed",
        "Não foi possível concluir o acesso",
    ),
    "No se pudo completar el acceso." to t(
        "Sign-in could not be completed.",
        "Não foi possível concluir o acesso.",
    ),
    "La sesión local fue cerrada." to t(
        "The local session was closed.",
        "A sessão local foi encerrada.",
    ),
    "Sesión de nube cerrada en este dispositivo." to t(
        "Cloud session signed out on this device.",
        "Sessão de nuvem encerrada neste dispositivo.",
    ),
    "Correo verificado. Sesión iniciada correctamente en BelleNo." to t(
        "Email verified. Successfully signed in to BelleNo.",
        "E-mail verificado. Sessão iniciada com sucesso no BelleNo.",
    ),
    "Cuenta creada. Revisa y verifica tu correo antes de iniciar sesión." to t(
        "Account created. Check and verify your email before signing in.",
        "Conta criada. Verifique seu e-mail antes de entrar.",
    ),
    "Sesión iniciada. Puedes crear un respaldo ZIP cuando quieras." to t(
        "Signed in. You can create a ZIP backup whenever you want.",
        "Sessão iniciada. Você pode criar um backup ZIP quando quiser.",
    ),
    "Cuenta verificada por correo. Puedes iniciar sesión en todos tus dispositivos sin autorizaciones adicionales." to t(
        "Account verified by email. You can sign in on all your devices without additional authorizations.",
        "Conta verificada por e-mail. Você pode entrar em todos os seus dispositivos sem autorizações adicionais.",
    ),
    "Crea la cuenta y verifica el correo antes de iniciar sesion. La contrasena no se guarda en la aplicacion." to t(
        "Create the account and verify the email before signing in. The password is not stored in the app.",
        "Crie a conta e verifique o e-mail antes de entrar. A senha não é armazenada no aplicativo.",
    ),
    "Correo o contraseña incorrectos. Revisa que no haya espacios al final y que el teclado no esté en mayúsculas." to t(
        "Incorrect email or password. Check for trailing spaces and make sure caps lock is off.",
        "E-mail ou senha incorretos. Verifique se não há espaços no final e se o teclado não está em maiúsculas.",
    ),
    "Ya existe una cuenta con ese correo. Inicia sesión en lugar de registrarte, o recupera tu contraseña." to t(
        "An account with that email already exists. Sign in instead of registering, or recover your password.",
        "Já existe uma conta com esse e-mail. Entre em vez de se cadastrar, ou recupere sua senha.",
    ),
    "Tu cuenta existe pero el correo aún no está verificado. Abre el enlace que te enviamos, o toca Reenviar para recibir otro." to t(
        "Your account exists but the email is not verified yet. Open the link we sent you, or tap Resend to get another one.",
        "Sua conta existe, mas o e-mail ainda não foi verificado. Abra o link que enviamos ou toque em Reenviar para receber outro.",
    ),
    "El enlace de verificación no sirve: venció, ya se usó o está incompleto. Toca Reenviar para recibir uno nuevo; dura 24 horas." to t(
        "The verification link is not valid: it expired, was already used, or is incomplete. Tap Resend to get a new one; it lasts 24 hours.",
        "O link de verificação não serve: expirou, já foi usado ou está incompleto. Toque em Reenviar para receber um novo; ele dura 24 horas.",
    ),
    "El enlace para restablecer la contraseña venció o ya se usó. Vuelve a pedir uno desde «¿Olvidaste tu contraseña?»." to t(
        "The password reset link expired or was already used. Request another one from \"Forgot your password?\".",
        "O link para redefinir a senha expirou ou já foi usado. Solicite outro em «Esqueceu sua senha?».",
    ),
    "El enlace de confirmación de eliminación venció o ya se usó. Vuelve a solicitar la eliminación desde el formulario." to t(
        "The deletion confirmation link expired or was already used. Request deletion again from the form.",
        "O link de confirmação de exclusão expirou ou já foi usado. Solicite a exclusão novamente pelo formulário.",
    ),
    "Enviamos otro enlace de verificación. Revisa también Spam o Promociones." to t(
        "We sent another verification link. Check Spam or Promotions as well.",
        "Enviamos outro link de verificação. Verifique também Spam ou Promoções.",
    ),
    "La dirección de correo no tiene un formato válido. Debe ser del tipo nombre@dominio.com." to t(
        "The email address is not in a valid format. It must look like name@domain.com.",
        "O endereço de e-mail não tem um formato válido. Deve ser do tipo nome@dominio.com.",
    ),
    "No se pudo entregar el correo a esa dirección. Comprueba que esté bien escrita y que el buzón exista." to t(
        "The email could not be delivered to that address. Check that it is spelled correctly and that the mailbox exists.",
        "Não foi possível entregar o e-mail nesse endereço. Verifique se está escrito corretamente e se a caixa existe.",
    ),
    "El envío de correos está temporalmente fuera de servicio. Tu cuenta no se vio afectada; inténtalo más tarde." to t(
        "Email delivery is temporarily out of service. Your account was not affected; try again later.",
        "O envio de e-mails está temporariamente fora de serviço. Sua conta não foi afetada; tente mais tarde.",
    ),
    "Demasiados intentos seguidos desde esta red. Espera un minuto y vuelve a intentarlo." to t(
        "Too many consecutive attempts from this network. Wait a minute and try again.",
        "Tentativas consecutivas demais a partir desta rede. Aguarde um minuto e tente novamente.",
    ),
    "Se enviaron demasiados mensajes a ese número. Espera unos minutos antes de pedir otro." to t(
        "Too many messages were sent to that number. Wait a few minutes before requesting another.",
        "Foram enviadas mensagens demais para esse número. Aguarde alguns minutos antes de pedir outra.",
    ),
    "El código del mensaje es incorrecto o ya venció. Pide uno nuevo y escríbelo sin espacios." to t(
        "The code in the message is incorrect or has expired. Request a new one and type it without spaces.",
        "O código da mensagem está incorreto ou já expirou. Peça um novo e digite-o sem espaços.",
    ),
    "La verificación por mensaje de texto aún no está habilitada en esta cuenta." to t(
        "Text message verification is not enabled on this account yet.",
        "A verificação por mensagem de texto ainda não está habilitada nesta conta.",
    ),
    "Tu sesión caducó o se usó en otro dispositivo. Vuelve a iniciar sesión; no se perdió ningún dato." to t(
        "Your session expired or was used on another device. Sign in again; no data was lost.",
        "Sua sessão expirou ou foi usada em outro dispositivo. Entre novamente; nenhum dado foi perdido.",
    ),
    "El servicio rechazó las credenciales. Vuelve a iniciar sesión." to t(
        "The service rejected the credentials. Sign in again.",
        "O serviço rejeitou as credenciais. Entre novamente.",
    ),
    "La cuenta entró correctamente pero no tiene una organización activa. Escribe a soporte para que la habiliten." to t(
        "The account signed in correctly but has no active organization. Write to support so they can enable it.",
        "A conta entrou corretamente, mas não tem uma organização ativa. Escreva ao suporte para que a habilitem.",
    ),
    "El servicio de nube no está respondiendo en este momento. No es tu cuenta ni tu conexión; inténtalo en unos minutos." to t(
        "The cloud service is not responding right now. It is not your account or your connection; try again in a few minutes.",
        "O serviço de nuvem não está respondendo neste momento. Não é sua conta nem sua conexão; tente novamente em alguns minutos.",
    ),
    "El servicio respondió algo que la aplicación no pudo leer. Vuelve a intentarlo; si sigue, avisa a soporte." to t(
        "The service returned something the app could not read. Try again; if it persists, notify support.",
        "O serviço respondeu algo que o aplicativo não conseguiu ler. Tente novamente; se persistir, avise o suporte.",
    ),
    "No hay conexión con el servicio. Revisa los datos o el wifi; si estás en campo puedes seguir trabajando sin cuenta." to t(
        "There is no connection to the service. Check mobile data or Wi-Fi; if you are in the field you can keep working without an account.",
        "Não há conexão com o serviço. Verifique os dados móveis ou o Wi-Fi; se estiver em campo, pode continuar trabalhando sem conta.",
    ),
    "Esta versión de la aplicación no trae configurado el servicio de nube. No es un problema de tu cuenta." to t(
        "This version of the app does not have the cloud service configured. It is not a problem with your account.",
        "Esta versão do aplicativo não tem o serviço de nuvem configurado. Não é um problema da sua conta.",
    ),
    "Esta compilación aún no tiene una URL HTTPS de la plataforma. Tus datos permanecen solo en el dispositivo." to t(
        "This build does not have a platform HTTPS URL yet. Your data stays on the device only.",
        "Esta compilação ainda não tem uma URL HTTPS da plataforma. Seus dados permanecem apenas no dispositivo.",
    ),
    "Nube BelleNo" to t("BelleNo Cloud", "Nuvem BelleNo"),
    "Nube no configurada en esta versión" to t(
        "Cloud not configured in this version",
        "Nuvem não configurada nesta versão",
    ),
    "Espacio en la nube" to t("Cloud storage", "Espaço na nuvem"),
    "Respaldar ZIP ahora" to t("Back up ZIP now", "Fazer backup ZIP agora"),
    "Ver mis respaldos en la nube" to t(
        "View my cloud backups",
        "Ver meus backups na nuvem",
    ),
    "Necesitas iniciar sesión para usar la nube. Tu trabajo local sigue disponible sin cuenta." to t(
        "You need to sign in to use the cloud. Your local work remains available without an account.",
        "Você precisa entrar para usar a nuvem. Seu trabalho local continua disponível sem conta.",
    ),
    "La nube guarda el mismo ZIP completo del módulo Exportar. Nunca reemplaza automáticamente tus datos locales." to t(
        "The cloud stores the same complete ZIP from the Export module. It never automatically replaces your local data.",
        "A nuvem guarda o mesmo ZIP completo do módulo Exportar. Nunca substitui automaticamente seus dados locais.",
    ),
    "Inicia sesion para respaldar inventarios y capas de forma cifrada en transito." to t(
        "Sign in to back up inventories and layers encrypted in transit.",
        "Entre para fazer backup de inventários e camadas com criptografia em trânsito.",
    ),
    "La copia local sigue siendo la fuente de trabajo aun sin internet." to t(
        "The local copy remains the working source even without internet.",
        "A cópia local continua sendo a fonte de trabalho mesmo sem internet.",
    ),
    "No se pudo crear el respaldo ZIP. Revisa tu conexión e inténtalo de nuevo." to t(
        "The ZIP backup could not be created. Check your connection and try again.",
        "Não foi possível criar o backup ZIP. Verifique sua conexão e tente novamente.",
    ),
    "Sin espacio disponible. Descarga los respaldos que necesites conservar y bórralos desde el repositorio web para poder seguir respaldando." to t(
        "No space available. Download the backups you need to keep and delete them from the web repository so you can keep backing up.",
        "Sem espaço disponível. Baixe os backups que precisar manter e exclua-os no repositório web para poder continuar fazendo backup.",
    ),
    "Eliminar la cuenta" to t(
        "Delete the account",
        "Excluir a conta",
    ),
    "Abrir formulario" to t(
        "Open form",
        "Abrir formulário",
    ),
    "La eliminación se hace en dos pasos:" to t(
        "Deletion happens in two steps:",
        "A exclusão é feita em duas etapas:",
    ),
    "La eliminación se hace en dos pasos:\n\n1. Se abre el formulario oficial en el navegador y escribes el correo de tu cuenta.\n\n2. Te llega un correo con un enlace de confirmación. Mientras no abras ese enlace, NO se borra nada.\n\nAl confirmar se eliminan la cuenta y sus datos en la nube. Los inventarios guardados en este teléfono no se tocan." to t(
        "Deletion takes two steps:\n\n1. The official form opens in your browser and you enter your account email.\n\n2. You receive an email with a confirmation link. Nothing is deleted until you open that link.\n\nOn confirming, the account and its cloud data are deleted. Inventories stored on this phone are left untouched.",
        "A exclusão é feita em duas etapas:\n\n1. O formulário oficial abre no navegador e você digita o e-mail da sua conta.\n\n2. Você recebe um e-mail com um link de confirmação. Enquanto não abrir esse link, NADA é excluído.\n\nAo confirmar, a conta e seus dados na nuvem são excluídos. Os inventários salvos neste telefone não são tocados.",
    ),
    "Se abre el formulario oficial y después hay que confirmar desde tu correo." to t(
        "The official form opens and then you must confirm from your email.",
        "O formulário oficial é aberto e depois você deve confirmar pelo seu e-mail.",
    ),
    "Vaciar todo" to t(
        "Clear everything",
        "Limpar tudo",
    ),
    "Vaciar todos los datos" to t(
        "Clear all data",
        "Limpar todos os dados",
    ),
    "Ver BelleNo Premium" to t(
        "View BelleNo Premium",
        "Ver o BelleNo Premium",
    ),
    "Activa todas las herramientas profesionales de inventario forestal." to t(
        "Unlocks every professional forest-inventory tool.",
        "Ativa todas as ferramentas profissionais de inventário florestal.",
    ),
    "Antes de comprar, consulta:" to t(
        "Before buying, see:",
        "Antes de comprar, consulte:",
    ),
    "Premium activo en tu cuenta BelleNo." to t(
        "Premium active on your BelleNo account.",
        "Premium ativo na sua conta BelleNo.",
    ),
    "Inicia sesión en tu cuenta BelleNo para usar Premium." to t(
        "Sign in to your BelleNo account to use Premium.",
        "Entre na sua conta BelleNo para usar o Premium.",
    ),
    "Tu suscripción está activa, pero Premium solo funciona con la sesión iniciada en tu cuenta BelleNo." to t(
        "Your subscription is active, but Premium only works while signed in to your BelleNo account.",
        "Sua assinatura está ativa, mas o Premium só funciona com a sessão iniciada na sua conta BelleNo.",
    ),
    "Tu suscripción está activa, pero necesitas iniciar sesión en tu cuenta BelleNo para usar Premium." to t(
        "Your subscription is active, but you need to sign in to your BelleNo account to use Premium.",
        "Sua assinatura está ativa, mas você precisa entrar na sua conta BelleNo para usar o Premium.",
    ),
    "Inicia sesión o crea una cuenta para activar los 5 usos gratuitos de cada función Premium." to t(
        "Sign in or create an account to activate the 5 free uses of each Premium feature.",
        "Entre ou crie uma conta para ativar os 5 usos gratuitos de cada função Premium.",
    ),
    "El límite gratuito de esta función ya fue utilizado en tu cuenta verificada." to t(
        "The free limit for this feature has already been used on your verified account.",
        "O limite gratuito desta função já foi utilizado na sua conta verificada.",
    ),
    "Para comprar Premium primero debes iniciar sesión o crear una cuenta BelleNo. Así la suscripción queda vinculada y puede restaurarse en otros dispositivos." to t(
        "To buy Premium you must first sign in or create a BelleNo account. That way the subscription is linked and can be restored on other devices.",
        "Para comprar o Premium você deve primeiro entrar ou criar uma conta BelleNo. Assim a assinatura fica vinculada e pode ser restaurada em outros dispositivos.",
    ),
    "Puedes cancelar en Administrar para evitar la próxima renovación. Conservarás Premium hasta finalizar el periodo pagado, salvo que el procesador indique otra cosa." to t(
        "You can cancel under Manage to avoid the next renewal. You will keep Premium until the paid period ends, unless the processor states otherwise.",
        "Você pode cancelar em Gerenciar para evitar a próxima renovação. Manterá o Premium até o fim do período pago, salvo indicação em contrário do processador.",
    ),
    "Usos gratuitos restantes" to t(
        "Free uses remaining",
        "Usos gratuitos restantes",
    ),
    "Ya hay una suscripción pagada en Google Play, pero pertenece a otra cuenta BelleNo. Inicia sesión con esa cuenta para usarla. Google cobra siempre a la cuenta de Google configurada en Play Store, que puede ser distinta de esta." to t(
        "There is already a paid Google Play subscription, but it belongs to another BelleNo account. Sign in with that account to use it. Google always charges the Google account set up in the Play Store, which may be different from this one.",
        "Já existe uma assinatura paga no Google Play, mas ela pertence a outra conta BelleNo. Entre com essa conta para usá-la. O Google sempre cobra da conta Google configurada na Play Store, que pode ser diferente desta.",
    ),
    "Activando Premium en tu cuenta…" to t(
        "Activating Premium on your account…",
        "Ativando o Premium na sua conta…",
    ),
    "Inicia sesión en tu cuenta BelleNo antes de suscribirte. La suscripción queda ligada a la cuenta con la que compras." to t(
        "Sign in to your BelleNo account before subscribing. The subscription stays linked to the account you buy it with.",
        "Entre na sua conta BelleNo antes de assinar. A assinatura fica vinculada à conta com a qual você compra.",
    ),
    "Configura el idioma, el trabajo de campo y las exportaciones." to t(
        "Configure the language, field work, and exports.",
        "Configure o idioma, o trabalho de campo e as exportações.",
    ),
    "Elige el idioma de BelleNo. Automático usa el idioma del dispositivo." to t(
        "Choose the BelleNo language. Automatic uses the device language.",
        "Escolha o idioma do BelleNo. Automático usa o idioma do dispositivo.",
    ),
    "La vista previa cambia de inmediato y se conserva al pulsar Guardar." to t(
        "The preview changes immediately and is kept when you tap Save.",
        "A pré-visualização muda imediatamente e é mantida ao tocar em Salvar.",
    ),
    "Genera una guía detallada y abre el selector para guardarla o compartirla. También queda en el Gestor de archivos del proyecto." to t(
        "Generates a detailed guide and opens the picker to save or share it. It also stays in the project File manager.",
        "Gera um guia detalhado e abre o seletor para salvá-lo ou compartilhá-lo. Também fica no Gerenciador de arquivos do projeto.",
    ),
    "Información, ayuda y aspectos legales" to t(
        "Information, help, and legal matters",
        "Informações, ajuda e aspectos legais",
    ),
    "Términos de uso" to t(
        "Terms of use",
        "Termos de uso",
    ),
    "Reembolsos y cancelación" to t(
        "Refunds and cancellation",
        "Reembolsos e cancelamento",
    ),
    "Resumen de privacidad y seguridad" to t(
        "Privacy and security summary",
        "Resumo de privacidade e segurança",
    ),
    "Soporte y contacto" to t(
        "Support and contact",
        "Suporte e contato",
    ),
    "Acerca de BelleNo y créditos" to t(
        "About BelleNo and credits",
        "Sobre o BelleNo e créditos",
    ),
    "Agradecimientos" to t(
        "Acknowledgements",
        "Agradecimentos",
    ),
    "Abrir versión web" to t(
        "Open web version",
        "Abrir versão web",
    ),
    "Copia local disponible sin conexión" to t(
        "Local copy available offline",
        "Cópia local disponível off-line",
    ),
    "Consulta sin conexión los documentos vigentes o abre su versión pública oficial." to t(
        "Read the current documents offline or open their official public version.",
        "Consulte off-line os documentos vigentes ou abra sua versão pública oficial.",
    ),
    "Estas copias están incluidas en Android y se pueden leer sin señal. Los enlaces HTTPS permiten revisar la versión pública más reciente." to t(
        "These copies are bundled in Android and can be read without signal. The HTTPS links let you review the most recent public version.",
        "Estas cópias estão incluídas no Android e podem ser lidas sem sinal. Os links HTTPS permitem consultar a versão pública mais recente.",
    ),
    "No se pudo abrir el navegador. La copia local sigue disponible." to t(
        "The browser could not be opened. The local copy is still available.",
        "Não foi possível abrir o navegador. A cópia local continua disponível.",
    ),
    "Máster en Dirección de Negocios Internacionales" to t(
        "Master's in International Business Management",
        "Mestrado em Gestão de Negócios Internacionais",
    ),
    "Por sus valiosos aportes, orientación y recomendaciones durante el desarrollo y proyección de BelleNo." to t(
        "For their valuable contributions, guidance, and recommendations during the development and projection of BelleNo.",
        "Por suas valiosas contribuições, orientação e recomendações durante o desenvolvimento e a projeção do BelleNo.",
    ),
    "Versión 1.0 · vigente desde el 29 de julio de 2026 · responsable: Ing. Laura Campos" to t(
        "Version 1.0 · effective since July 29, 2026 · responsible: Eng. Laura Campos",
        "Versão 1.0 · vigente desde 29 de julho de 2026 · responsável: Eng. Laura Campos",
    ),
    "BelleNo es una solución completa para inventario forestal que cubre todo el flujo de trabajo: desde la captura de datos en el campo hasta el procesamiento, el cálculo y la entrega de resultados profesionales. Integra en una sola app las herramientas que normalmente requieren varios programas distintos." to t(
        "BelleNo is a complete forest-inventory solution that covers the entire workflow: from field data capture to processing, calculation, and delivery of professional results. It integrates in one app the tools that normally require several different programs.",
        "O BelleNo é uma solução completa para inventário florestal que cobre todo o fluxo de trabalho: da coleta de dados em campo até o processamento, o cálculo e a entrega de resultados profissionais. Integra em um único aplicativo as ferramentas que normalmente exigem vários programas distintos.",
    ),
    "En el campo captura cada árbol con su especie, diámetro, altura y demás variables, junto a una foto georreferenciada y la posición GPS exacta. Trabaja en coordenadas UTM con detección automática de zona, e incluye un mapa interactivo con imágenes satelitales, vista de calle y topográfica, donde puedes dibujar puntos, líneas y polígonos, medir distancias y áreas con precisión geodésica, generar zonas de influencia (buffers) y grabar recorridos (tracks) mientras caminas." to t(
        "In the field, capture every tree with its species, diameter, height, and other variables, together with a georeferenced photo and exact GPS position. Work in UTM coordinates with automatic zone detection, and use an interactive map with satellite, street, and topographic imagery where you can draw points, lines, and polygons, measure distances and areas with geodetic accuracy, generate buffers, and record tracks while walking.",
        "Em campo, colete cada árvore com sua espécie, diâmetro, altura e demais variáveis, junto a uma foto georreferenciada e a posição GPS exata. Trabalhe em coordenadas UTM com detecção automática de zona e conte com um mapa interativo com imagens de satélite, vista de rua e topográfica, onde você pode desenhar pontos, linhas e polígonos, medir distâncias e áreas com precisão geodésica, gerar zonas de influência (buffers) e gravar trajetos enquanto caminha.",
    ),
    "En gabinete procesa los inventarios con motores de cálculo propios: estima volúmenes por árbol y por hectárea, ajusta regresiones altura-diámetro, realiza muestreos estadísticos y genera resúmenes por unidad. Las mediciones de distancia y área usan algoritmos geodésicos sobre el elipsoide WGS84, equivalentes a los de los sistemas de información geográfica profesionales." to t(
        "In the office, process inventories with built-in calculation engines: estimate volumes per tree and per hectare, fit height-diameter regressions, perform statistical sampling, and generate summaries by unit. Distance and area measurements use geodetic algorithms on the WGS84 ellipsoid, equivalent to those used by professional geographic information systems.",
        "No escritório, processe os inventários com motores de cálculo próprios: estime volumes por árvore e por hectare, ajuste regressões altura-diâmetro, realize amostragens estatísticas e gere resumos por unidade. As medições de distância e área usam algoritmos geodésicos sobre o elipsoide WGS84, equivalentes aos dos sistemas de informação geográfica profissionais.",
    ),
    "Todo el trabajo se exporta en formatos estándar listos para usar en otras plataformas: Excel y CSV para los datos, KML, KMZ, GeoJSON y Shapefile para las capas geográficas, y un archivo ZIP que empaqueta el proyecto completo con inventarios, capas, fotos y cálculos. Todas las exportaciones quedan guardadas en el gestor de archivos de la app para compartirlas o reutilizarlas cuando quieras." to t(
        "All work is exported in standard formats ready to use on other platforms: Excel and CSV for data, KML, KMZ, GeoJSON, and Shapefile for geographic layers, plus a ZIP file that packages the complete project with inventories, layers, photos, and calculations. All exports remain in the app file manager so you can share or reuse them whenever you need.",
        "Todo o trabalho é exportado em formatos padrão prontos para uso em outras plataformas: Excel e CSV para os dados, KML, KMZ, GeoJSON e Shapefile para as camadas geográficas, e um arquivo ZIP que empacota o projeto completo com inventários, camadas, fotos e cálculos. Todas as exportações ficam salvas no gerenciador de arquivos do aplicativo para compartilhá-las ou reutilizá-las quando quiser.",
    ),
    "Cerrar aviso" to t(
        "Dismiss notice",
        "Fechar aviso",
    ),
    "Credencial de mapas rechazada" to t(
        "Map credential rejected",
        "Credencial de mapas rejeitada",
    ),
    "Mapas en linea no disponibles" to t(
        "Online maps unavailable",
        "Mapas on-line indisponíveis",
    ),
    "El servicio de mapas rechazo la credencial de la aplicacion. La captura de datos no se ve afectada y los mapas ya descargados siguen disponibles. Avisa al administrador de BelleNo." to t(
        "The map service rejected the app credential. Data capture is unaffected and already downloaded maps remain available. Notify the BelleNo administrator.",
        "O serviço de mapas rejeitou a credencial do aplicativo. A coleta de dados não é afetada e os mapas já baixados continuam disponíveis. Avise o administrador do BelleNo.",
    ),
    "La cuenta de mapas alcanzo el limite de su plan. Los mapas que ya descargaste siguen funcionando y la captura de datos no se ve afectada; puede faltar el mapa base en zonas nuevas y el nombre del lugar en las fotos. Avisa al administrador de BelleNo." to t(
        "The map account reached its plan limit. Maps you already downloaded keep working and data capture is unaffected; the basemap may be missing in new areas and the place name in photos. Notify the BelleNo administrator.",
        "A conta de mapas atingiu o limite do seu plano. Os mapas já baixados continuam funcionando e a coleta de dados não é afetada; pode faltar o mapa base em áreas novas e o nome do lugar nas fotos. Avise o administrador do BelleNo.",
    ),
    "Agregar" to t(
        "Add",
        "Adicionar",
    ),
    "Frec." to t(
        "Freq.",
        "Freq.",
    ),
    "DAP prom." to t(
        "Avg. DBH",
        "DAP médio",
    ),
    "ALT (m)" to t(
        "Height (m)",
        "ALT (m)",
    ),
    "Trazabilidad de altura:" to t(
        "Height traceability:",
        "Rastreabilidade da altura:",
    ),
    "Pulsa “Capturar GPS” para activar la ubicación." to t(
        "Tap “Capture GPS” to enable location.",
        "Toque em “Capturar GPS” para ativar a localização.",
    ),
    "Pulsa \"Capturar GPS\" para activar la ubicación." to t(
        "Tap \"Capture GPS\" to enable location.",
        "Toque em \"Capturar GPS\" para ativar a localização.",
    ),
    "%.4f m³/árbol" to t(
        "%.4f m³/tree",
        "%.4f m³/árvore",
    ),
    "%d vértices   ·   %s ha geod.   ·   %s ha planar" to t(
        "%d vertices   ·   %s ha geod.   ·   %s ha planar",
        "%d vértices   ·   %s ha geod.   ·   %s ha planar",
    ),
    "Área total: %.4f ha" to t(
        "Total area: %.4f ha",
        "Área total: %.4f ha",
    ),
    "Longitud total: %.1f m" to t(
        "Total length: %.1f m",
        "Comprimento total: %.1f m",
    ),
    "Area: %.4f ha" to t(
        "Area: %.4f ha",
        "Área: %.4f ha",
    ),
    "Longitud: %.3f km" to t(
        "Length: %.3f km",
        "Comprimento: %.3f km",
    ),
    "Tamaño estimado: ~%.1f MB" to t(
        "Estimated size: ~%.1f MB",
        "Tamanho estimado: ~%.1f MB",
    ),
    "Espacio usado: %.1f MB" to t(
        "Space used: %.1f MB",
        "Espaço usado: %.1f MB",
    ),
    "✓ Cumple" to t(
        "✓ Meets target",
        "✓ Atende",
    ),
    "✗ No cumple aún" to t(
        "✗ Does not meet target yet",
        "✗ Ainda não atende",
    ),
    "Tu suscripción está en otra cuenta" to t(
        "Your subscription is on another account",
        "Sua assinatura está em outra conta",
    ),
    "Ya hay una suscripción pagada en Google Play y pertenece a la cuenta BelleNo %s." to t(
        "There is already a paid subscription in Google Play and it belongs to the BelleNo account %s.",
        "Já existe uma assinatura paga no Google Play e ela pertence à conta BelleNo %s.",
    ),
    "Ya hay una suscripción pagada en Google Play, pero pertenece a otra cuenta BelleNo." to t(
        "There is already a paid subscription in Google Play, but it belongs to another BelleNo account.",
        "Já existe uma assinatura paga no Google Play, mas ela pertence a outra conta BelleNo.",
    ),
    "Pagaste con la cuenta BelleNo %s. Inicia sesión con ella para usar Premium aquí." to t(
        "You paid with the BelleNo account %s. Sign in with it to use Premium here.",
        "Você pagou com a conta BelleNo %s. Entre com ela para usar o Premium aqui.",
    ),
    "Esta suscripción pertenece a otra cuenta BelleNo. Inicia sesión con ella para usar Premium aquí." to t(
        "This subscription belongs to another BelleNo account. Sign in with it to use Premium here.",
        "Esta assinatura pertence a outra conta BelleNo. Entre com ela para usar o Premium aqui.",
    ),
    "No se te cobrará dos veces. Si cambias de cuenta, tus datos guardados en este teléfono no se tocan." to t(
        "You will not be charged twice. If you switch accounts, the data saved on this phone is untouched.",
        "Você não será cobrado duas vezes. Se trocar de conta, os dados salvos neste telefone não são alterados.",
    ),
    "Cambiar a la cuenta Premium" to t(
        "Switch to the Premium account",
        "Trocar para a conta Premium",
    ),
    "Recuperar contraseña" to t(
        "Recover password",
        "Recuperar senha",
    ),
    "Inicia sesión con la cuenta BelleNo que tiene la suscripción para usar Premium en este teléfono." to t(
        "Sign in with the BelleNo account that has the subscription to use Premium on this phone.",
        "Entre com a conta BelleNo que tem a assinatura para usar o Premium neste telefone.",
    ),
    "Escribe el correo de la cuenta con la suscripción y toca «Olvidé mi contraseña» para recibir un enlace." to t(
        "Enter the email of the account with the subscription and tap “Forgot my password” to receive a link.",
        "Digite o e-mail da conta com a assinatura e toque em “Esqueci minha senha” para receber um link.",
    ),
    "La contraseña cumple los requisitos." to t(
        "The password meets the requirements.",
        "A senha atende aos requisitos.",
    ),
    "incluir alguna letra" to t(
        "include a letter",
        "incluir uma letra",
    ),
    "incluir algún número" to t(
        "include a digit",
        "incluir um número",
    ),
)

/**
 * Takes English first and Portuguese second and passes them to Traduccion in that same positional
 * order. Both parameters are String, so the compiler cannot catch a swapped pair: t("Entrar",
 * "Sign in") would still compile but would store the Portuguese text where the English belongs.
 * The function is private, so only the entries in this file use this argument order.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
