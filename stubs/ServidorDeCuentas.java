/*
 * SUSTITUTO DEL SERVIDOR DE CUENTAS, solo para probar en esta maquina.
 *
 * No es el servidor de verdad ni lo imita por dentro: contesta, en 127.0.0.1 y con el
 * servidor HTTP del propio JDK, las rutas que llama el cliente (cuenta/ApiDeBelleNo.kt) con
 * los campos que el cliente lee. NUNCA da Premium: los derechos dicen siempre el plan
 * gratuito y no llevan `grant`. No firma nada: los testigos y los enlaces son numeros al azar
 * que solo valen mientras corre este proceso. Todo se guarda en memoria.
 *
 * Se arranca, sin compilar nada, con:
 *
 *   java stubs/ServidorDeCuentas.java <puerto> <archivo de cuentas> [--respaldos=CARPETA] [--acceso=SEGUNDOS]
 *
 * - puerto: 0 toma uno libre; el que quede se escribe en la salida.
 * - archivo de cuentas: una cuenta por linea, "correo contrasena verificada" (si/no);
 *   las lineas vacias y las que empiezan por # no cuentan. Ejemplo: stubs/cuentas.txt.
 * - --respaldos: carpeta con los .zip que se listan como respaldos del telefono.
 * - --acceso: cuanto dura un testigo de acceso (900 s si no se dice); con pocos segundos se
 *   prueba la renovacion.
 *
 * Rutas:
 *   POST   /v1/auth/login                  {email, password}
 *   POST   /v1/auth/resend-verification    {email}
 *   POST   /v1/auth/refresh                {token}
 *   POST   /v1/auth/logout                 {token}
 *   GET    /v1/entitlements?deviceId=      (Authorization: Bearer, X-Organization-Id)
 *   GET    /v1/files?limit=                los archivos terminados, del mas nuevo al mas viejo
 *   POST   /v1/files/intent                {originalName, contentType, sizeBytes, sha256, clientReference, metadata}
 *   PUT    /subidas/<enlace>               los bytes, sin Authorization
 *   POST   /v1/files/<id>/complete
 *   DELETE /v1/files/<id>
 *   GET    /v1/backups?limit=              los .zip de --respaldos
 *   GET    /descargas/<enlace>             lo que nombra un downloadUrl (caduca a los 10 minutos)
 *   POST   /v1/pulse                       {installId, platform, version}, sin Authorization
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServidorDeCuentas {

    /** Cuanto vale un enlace de subida o de descarga. */
    static final long ENLACE_MS = 10 * 60 * 1000L;

    record Cuenta(String correo, String contrasena, boolean verificada, String id, String organizacion) {}

    record Acceso(Cuenta cuenta, long venceMs) {}

    /** Un enlace de subida o descarga: el archivo o el respaldo que nombra y hasta cuando vale. */
    record Enlace(Archivo archivo, File respaldo, long venceMs) {}

    static final class Archivo {
        String id, organizacion, nombre, tipoDeContenido, sha256, referencia;
        long bytes;
        Map<String, Object> metadatos;
        String creadoEn, terminadoEn;
        byte[] contenido;
        boolean listo;
    }

    static final Map<String, Cuenta> cuentas = new LinkedHashMap<>();
    static final Map<String, Acceso> accesos = new HashMap<>();
    static final Map<String, Cuenta> renovaciones = new HashMap<>();
    static final Map<String, Archivo> archivos = new LinkedHashMap<>();
    static final Map<String, Enlace> subidas = new HashMap<>();
    static final Map<String, Enlace> descargas = new HashMap<>();
    static final SecureRandom azar = new SecureRandom();

    static File carpetaDeRespaldos;
    static long accesoMs = 900_000L;
    static String base;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Uso: java stubs/ServidorDeCuentas.java <puerto> <archivo de cuentas> [--respaldos=CARPETA] [--acceso=SEGUNDOS]");
            System.exit(2);
        }
        int puerto = Integer.parseInt(args[0]);
        leerCuentas(new File(args[1]));
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--respaldos=")) carpetaDeRespaldos = new File(args[i].substring(12));
            else if (args[i].startsWith("--acceso=")) accesoMs = Long.parseLong(args[i].substring(9)) * 1000L;
            else throw new IllegalArgumentException("No se entiende " + args[i]);
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        // Sin ejecutor propio: una peticion a la vez, asi nada de lo guardado se pisa.
        servidor.createContext("/", ServidorDeCuentas::atender);
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        System.out.println("Servidor de cuentas de prueba en " + base + " (" + cuentas.size() + " cuentas; nunca da Premium)");
    }

    static void leerCuentas(File archivo) throws IOException {
        for (String linea : Files.readAllLines(archivo.toPath(), StandardCharsets.UTF_8)) {
            String limpia = linea.trim();
            if (limpia.isEmpty() || limpia.startsWith("#")) continue;
            String[] p = limpia.split("\\s+");
            if (p.length < 3) throw new IllegalArgumentException("Falta algo en la linea de cuentas: " + linea);
            String correo = p[0].toLowerCase(Locale.ROOT);
            String huella = sha256(correo.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
            boolean verificada = p[2].equalsIgnoreCase("si") || p[2].equalsIgnoreCase("sí");
            cuentas.put(correo, new Cuenta(correo, p[1], verificada, "usuario-" + huella, "org-" + huella));
        }
    }

    static void atender(HttpExchange ex) throws IOException {
        try {
            String metodo = ex.getRequestMethod();
            String ruta = ex.getRequestURI().getRawPath();
            Map<String, String> consulta = consulta(ex.getRequestURI().getRawQuery());
            System.out.println(metodo + " " + ruta);
            if (metodo.equals("POST") && ruta.equals("/v1/auth/login")) entrar(ex);
            else if (metodo.equals("POST") && ruta.equals("/v1/auth/resend-verification")) reenviar(ex);
            else if (metodo.equals("POST") && ruta.equals("/v1/auth/refresh")) renovar(ex);
            else if (metodo.equals("POST") && ruta.equals("/v1/auth/logout")) salir(ex);
            else if (metodo.equals("POST") && ruta.equals("/v1/pulse")) pulso(ex);
            else if (metodo.equals("PUT") && ruta.startsWith("/subidas/")) subir(ex, ruta.substring(9));
            else if (metodo.equals("GET") && ruta.startsWith("/descargas/")) bajar(ex, ruta.substring(11));
            else if (ruta.startsWith("/v1/")) {
                // Lo demas de /v1 pide sesion.
                Cuenta cuenta = quien(ex);
                if (cuenta == null) return;
                if (metodo.equals("GET") && ruta.equals("/v1/entitlements")) derechos(ex, consulta);
                else if (metodo.equals("GET") && ruta.equals("/v1/files")) listarArchivos(ex, cuenta, consulta);
                else if (metodo.equals("POST") && ruta.equals("/v1/files/intent")) intencion(ex, cuenta);
                else if (metodo.equals("POST") && ruta.matches("/v1/files/[^/]+/complete")) completar(ex, cuenta, ruta.split("/")[3]);
                else if (metodo.equals("DELETE") && ruta.matches("/v1/files/[^/]+")) borrar(ex, cuenta, ruta.split("/")[3]);
                else if (metodo.equals("GET") && ruta.equals("/v1/backups")) respaldos(ex, consulta);
                else error(ex, 404, "NOT_FOUND", "No existe " + metodo + " " + ruta);
            } else error(ex, 404, "NOT_FOUND", "No existe " + metodo + " " + ruta);
        } catch (IllegalArgumentException e) {
            error(ex, 400, "VALIDATION_ERROR", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "INTERNAL", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    // ─── Sesion ───────────────────────────────────────────────────────────

    static void entrar(HttpExchange ex) throws IOException {
        Map<String, Object> cuerpo = cuerpo(ex);
        String correo = texto(cuerpo, "email").trim().toLowerCase(Locale.ROOT);
        String contrasena = texto(cuerpo, "password");
        if (correo.isEmpty() || contrasena.isEmpty()) throw new IllegalArgumentException("Faltan el correo o la contrasena.");
        Cuenta cuenta = cuentas.get(correo);
        if (cuenta == null || !cuenta.contrasena().equals(contrasena)) {
            error(ex, 401, "INVALID_CREDENTIALS", "Correo o contrasena incorrectos.");
            return;
        }
        if (!cuenta.verificada()) {
            error(ex, 403, "EMAIL_NOT_VERIFIED", "El correo todavia no esta verificado.");
            return;
        }
        Map<String, Object> r = testigos(cuenta);
        r.put("user", mapa("id", cuenta.id(), "email", cuenta.correo(), "emailVerified", true));
        r.put("organizations", List.of(mapa("id", cuenta.organizacion(), "name", "Organizacion de prueba", "role", "owner")));
        responder(ex, 200, r);
    }

    /** Un testigo de acceso y uno de renovacion nuevos para la cuenta. */
    static Map<String, Object> testigos(Cuenta cuenta) {
        String acceso = azar(), renovacion = azar();
        accesos.put(acceso, new Acceso(cuenta, System.currentTimeMillis() + accesoMs));
        renovaciones.put(renovacion, cuenta);
        return mapa("accessToken", acceso, "refreshToken", renovacion, "expiresIn", accesoMs / 1000);
    }

    static void reenviar(HttpExchange ex) throws IOException {
        String correo = texto(cuerpo(ex), "email").trim();
        if (correo.isEmpty()) throw new IllegalArgumentException("Falta el correo.");
        // Aqui no se manda ningun correo; se contesta igual exista o no la cuenta.
        System.out.println("  (no se manda correo de verificacion a " + correo + ")");
        responder(ex, 200, mapa("ok", true));
    }

    static void renovar(HttpExchange ex) throws IOException {
        String viejo = texto(cuerpo(ex), "token");
        Cuenta cuenta = renovaciones.remove(viejo);
        if (cuenta == null) {
            error(ex, 401, "INVALID_REFRESH_TOKEN", "La sesion ya no vale.");
            return;
        }
        // El testigo de renovacion se gasta al usarlo: va uno nuevo con el acceso.
        responder(ex, 200, testigos(cuenta));
    }

    static void salir(HttpExchange ex) throws IOException {
        renovaciones.remove(texto(cuerpo(ex), "token"));
        responder(ex, 200, mapa("ok", true));
    }

    /** La cuenta del testigo de acceso; si no vale, ya contesto 401 o 403 y da null. */
    static Cuenta quien(HttpExchange ex) throws IOException {
        String cabecera = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Acceso acceso = cabecera.startsWith("Bearer ") ? accesos.get(cabecera.substring(7).trim()) : null;
        if (acceso == null) {
            error(ex, 401, "UNAUTHORIZED", "Falta la sesion.");
            return null;
        }
        if (acceso.venceMs() < System.currentTimeMillis()) {
            error(ex, 401, "TOKEN_EXPIRED", "El acceso caduco.");
            return null;
        }
        String organizacion = ex.getRequestHeaders().getFirst("X-Organization-Id");
        if (organizacion != null && !organizacion.equals(acceso.cuenta().organizacion())) {
            error(ex, 403, "FORBIDDEN", "Esa organizacion no es de esta cuenta.");
            return null;
        }
        return acceso.cuenta();
    }

    static void derechos(HttpExchange ex, Map<String, String> consulta) throws IOException {
        String equipo = consulta.getOrDefault("deviceId", "").trim();
        if (equipo.isEmpty()) throw new IllegalArgumentException("Falta deviceId.");
        // Siempre el plan gratuito y sin `grant`: este sustituto no da Premium ni firma nada.
        responder(ex, 200, mapa("plan", "free", "status", "none", "deviceId", equipo));
    }

    static void pulso(HttpExchange ex) throws IOException {
        Map<String, Object> cuerpo = cuerpo(ex);
        if (texto(cuerpo, "installId").isBlank()) throw new IllegalArgumentException("Falta installId.");
        System.out.println("  pulso de " + texto(cuerpo, "installId") + " (" + texto(cuerpo, "platform") + " " + texto(cuerpo, "version") + ")");
        responder(ex, 200, mapa("ok", true));
    }

    // ─── Archivos de la cuenta ────────────────────────────────────────────

    static void listarArchivos(HttpExchange ex, Cuenta cuenta, Map<String, String> consulta) throws IOException {
        int limite = limite(consulta);
        List<Archivo> suyos = new ArrayList<>();
        for (Archivo a : archivos.values()) if (a.listo && a.organizacion.equals(cuenta.organizacion())) suyos.add(a);
        // Del mas nuevo al mas viejo: el primero es la punta.
        suyos.sort((x, y) -> y.terminadoEn.compareTo(x.terminadoEn));
        List<Object> items = new ArrayList<>();
        for (Archivo a : suyos.subList(0, Math.min(limite, suyos.size()))) {
            Map<String, Object> m = comoJson(a);
            m.put("downloadUrl", enlace(descargas, "/descargas/", new Enlace(a, null, 0)));
            items.add(m);
        }
        responder(ex, 200, mapa("items", items));
    }

    static void intencion(HttpExchange ex, Cuenta cuenta) throws IOException {
        Map<String, Object> cuerpo = cuerpo(ex);
        String nombre = texto(cuerpo, "originalName").trim();
        String sha = texto(cuerpo, "sha256").trim().toLowerCase(Locale.ROOT);
        long bytes = cuerpo.get("sizeBytes") instanceof Number n ? n.longValue() : -1;
        if (nombre.isEmpty() || !sha.matches("[0-9a-f]{64}") || bytes < 0) {
            throw new IllegalArgumentException("Hacen falta originalName, sizeBytes y sha256 (64 hex).");
        }
        String referencia = texto(cuerpo, "clientReference");
        // Los mismos bytes con la misma referencia ya estan: se devuelve ese, sin enlace de subida.
        for (Archivo a : archivos.values()) {
            if (a.listo && a.organizacion.equals(cuenta.organizacion()) && a.sha256.equals(sha) && a.referencia.equals(referencia)) {
                responder(ex, 200, mapa("file", comoJson(a)));
                return;
            }
        }
        Archivo a = new Archivo();
        a.id = "archivo-" + azar().substring(0, 16);
        a.organizacion = cuenta.organizacion();
        a.nombre = nombre;
        a.tipoDeContenido = texto(cuerpo, "contentType").isBlank() ? "application/octet-stream" : texto(cuerpo, "contentType");
        a.sha256 = sha;
        a.referencia = referencia;
        a.bytes = bytes;
        a.metadatos = cuerpo.get("metadata") instanceof Map<?, ?> ? objeto(cuerpo.get("metadata")) : new LinkedHashMap<>();
        a.creadoEn = Instant.now().toString();
        archivos.put(a.id, a);
        String subida = enlace(subidas, "/subidas/", new Enlace(a, null, 0));
        responder(ex, 201, mapa("file", comoJson(a), "uploadUrl", subida));
    }

    static void subir(HttpExchange ex, String clave) throws IOException {
        Enlace e = vigente(subidas, clave);
        if (e == null) {
            error(ex, 403, "LINK_EXPIRED", "El enlace de subida no vale.");
            return;
        }
        byte[] bytes = ex.getRequestBody().readAllBytes();
        if (bytes.length != e.archivo().bytes) {
            throw new IllegalArgumentException("Llegaron " + bytes.length + " bytes y se anunciaron " + e.archivo().bytes + ".");
        }
        e.archivo().contenido = bytes;
        ex.sendResponseHeaders(200, -1);
    }

    static void completar(HttpExchange ex, Cuenta cuenta, String id) throws IOException {
        Archivo a = archivos.get(id);
        if (a == null || !a.organizacion.equals(cuenta.organizacion())) {
            error(ex, 404, "NOT_FOUND", "No hay tal archivo.");
            return;
        }
        if (a.contenido == null) {
            error(ex, 409, "UPLOAD_MISSING", "Todavia no se subieron los bytes.");
            return;
        }
        if (!sha256(a.contenido).equals(a.sha256)) {
            error(ex, 409, "CHECKSUM_MISMATCH", "Los bytes no coinciden con su sha256.");
            return;
        }
        if (!a.listo) {
            a.listo = true;
            a.terminadoEn = Instant.now().toString();
        }
        responder(ex, 200, mapa("file", comoJson(a)));
    }

    static void borrar(HttpExchange ex, Cuenta cuenta, String id) throws IOException {
        Archivo a = archivos.get(id);
        if (a == null || !a.organizacion.equals(cuenta.organizacion())) {
            error(ex, 404, "NOT_FOUND", "No hay tal archivo.");
            return;
        }
        archivos.remove(id);
        ex.sendResponseHeaders(204, -1);
    }

    static Map<String, Object> comoJson(Archivo a) {
        Map<String, Object> m = mapa("id", a.id, "originalName", a.nombre, "contentType", a.tipoDeContenido,
            "sizeBytes", a.bytes, "sha256", a.sha256, "clientReference", a.referencia, "metadata", a.metadatos,
            "status", a.listo ? "ready" : "pending", "createdAt", a.creadoEn);
        if (a.terminadoEn != null) m.put("completedAt", a.terminadoEn);
        return m;
    }

    // ─── Respaldos del telefono y descargas ───────────────────────────────

    static void respaldos(HttpExchange ex, Map<String, String> consulta) throws IOException {
        List<File> zips = new ArrayList<>();
        File[] hay = carpetaDeRespaldos == null ? null : carpetaDeRespaldos.listFiles();
        if (hay != null) for (File f : hay) if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) zips.add(f);
        zips.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        List<Object> items = new ArrayList<>();
        for (File f : zips.subList(0, Math.min(limite(consulta), zips.size()))) {
            String fecha = Instant.ofEpochMilli(f.lastModified()).toString();
            items.add(mapa("id", f.getName(), "originalName", f.getName(), "contentType", "application/zip",
                "sizeBytes", f.length(), "status", "ready", "createdAt", fecha, "completedAt", fecha,
                "downloadUrl", enlace(descargas, "/descargas/", new Enlace(null, f, 0))));
        }
        responder(ex, 200, mapa("items", items));
    }

    static void bajar(HttpExchange ex, String clave) throws IOException {
        Enlace e = vigente(descargas, clave);
        // Un enlace caducado o desconocido da 404, como un enlace firmado que ya no vale.
        if (e == null || (e.archivo() != null && !archivos.containsKey(e.archivo().id)) || (e.respaldo() != null && !e.respaldo().isFile())) {
            error(ex, 404, "NOT_FOUND", "El enlace de descarga no vale.");
            return;
        }
        byte[] bytes = e.archivo() != null ? e.archivo().contenido : Files.readAllBytes(e.respaldo().toPath());
        String tipo = e.archivo() != null ? e.archivo().tipoDeContenido : "application/zip";
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream salida = ex.getResponseBody()) {
            salida.write(bytes);
        }
    }

    /** Apunta un enlace nuevo que vale [ENLACE_MS] y da su direccion. */
    static String enlace(Map<String, Enlace> donde, String prefijo, Enlace e) {
        String clave = azar();
        donde.put(clave, new Enlace(e.archivo(), e.respaldo(), System.currentTimeMillis() + ENLACE_MS));
        return base + prefijo + clave;
    }

    static Enlace vigente(Map<String, Enlace> donde, String clave) {
        Enlace e = donde.get(clave);
        if (e == null || e.venceMs() < System.currentTimeMillis()) return null;
        return e;
    }

    // ─── HTTP y JSON ──────────────────────────────────────────────────────

    static int limite(Map<String, String> consulta) {
        String l = consulta.get("limit");
        return l == null || l.isBlank() ? 50 : Math.max(0, Math.min(500, Integer.parseInt(l.trim())));
    }

    static Map<String, String> consulta(String cruda) {
        Map<String, String> m = new HashMap<>();
        if (cruda == null) return m;
        for (String par : cruda.split("&")) {
            int igual = par.indexOf('=');
            String clave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            m.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
        return m;
    }

    static Map<String, Object> cuerpo(HttpExchange ex) throws IOException {
        String texto = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object valor = new Json(texto).todo();
        if (!(valor instanceof Map<?, ?>)) throw new IllegalArgumentException("El cuerpo tiene que ser un objeto JSON.");
        return objeto(valor);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> objeto(Object valor) {
        return (Map<String, Object>) valor;
    }

    static String texto(Map<String, Object> m, String clave) {
        Object v = m.get(clave);
        return v == null ? "" : String.valueOf(v);
    }

    static Map<String, Object> mapa(Object... pares) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pares.length; i += 2) m.put((String) pares[i], pares[i + 1]);
        return m;
    }

    static void error(HttpExchange ex, int codigo, String clave, String mensaje) throws IOException {
        responder(ex, codigo, mapa("error", mapa("code", clave, "message", mensaje)));
    }

    static void responder(HttpExchange ex, int codigo, Object json) throws IOException {
        byte[] bytes = Json.escribir(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream salida = ex.getResponseBody()) {
            salida.write(bytes);
        }
    }

    static String azar() {
        byte[] b = new byte[24];
        azar.nextBytes(b);
        return hex(b);
    }

    static String sha256(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Lo justo de JSON: objetos, listas, textos, numeros, true, false y null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object todo() {
            Object v = valor();
            espacios();
            if (i != s.length()) throw new IllegalArgumentException("Sobra texto tras el JSON en " + i + ".");
            return v;
        }

        private void espacios() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char toca(char c) {
            espacios();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: se esperaba '" + c + "' en " + i + ".");
            return s.charAt(i++);
        }

        /** Si viene una coma, se la salta y dice que sigue otro elemento. */
        private boolean sigue() {
            espacios();
            if (i < s.length() && s.charAt(i) == ',') { i++; return true; }
            return false;
        }

        private Object valor() {
            espacios();
            if (i >= s.length()) throw new IllegalArgumentException("JSON vacio o cortado.");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                espacios();
                if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    String clave = cadena();
                    toca(':');
                    m.put(clave, valor());
                    if (sigue()) continue;
                    toca('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                espacios();
                if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(valor());
                    if (sigue()) continue;
                    toca(']');
                    return l;
                }
            }
            if (c == '"') return cadena();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int desde = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String numero = s.substring(desde, i);
            if (numero.isEmpty()) throw new IllegalArgumentException("JSON: no se entiende lo que hay en " + desde + ".");
            if (numero.matches("-?\\d+")) return Long.parseLong(numero);
            return Double.parseDouble(numero);
        }

        private String cadena() {
            toca('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("JSON: texto sin cerrar.");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
        }

        static String escribir(Object v) {
            StringBuilder b = new StringBuilder();
            escribir(v, b);
            return b.toString();
        }

        private static void escribir(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean primero = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!primero) b.append(',');
                    primero = false;
                    escribir(String.valueOf(e.getKey()), b);
                    b.append(':');
                    escribir(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) b.append(',');
                    escribir(l.get(k), b);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
