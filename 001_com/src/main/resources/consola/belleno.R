# Puente de R con BelleNo.
#
# Se conecta al puente local del programa (127.0.0.1:$BELLENO_PUERTO, saludo "$BELLENO_TOKEN r"),
# pide el catálogo y deja una función por orden: censo.listar(), programa.ayuda("conteo.sumar"), ...
# El programa contesta en R (list(ok=, valor=)); las tablas llegan como data.frame.
# Con $BELLENO_GUION ejecuta ese guion y termina; sin él, atiende a la consola: lee bloques por la
# entrada hasta la línea \001DF-FIN y contesta con \001DF-LISTO ok|error|incompleto.

.belleno <- new.env()
.belleno$FIN <- "\001DF-FIN"
.belleno$LISTO <- "\001DF-LISTO"

.belleno$json <- function(x) {
  texto <- function(s) {
    s <- gsub("\\", "\\\\", s, fixed = TRUE)
    s <- gsub("\"", "\\\"", s, fixed = TRUE)
    s <- gsub("\n", "\\n", s, fixed = TRUE)
    s <- gsub("\r", "\\r", s, fixed = TRUE)
    s <- gsub("\t", "\\t", s, fixed = TRUE)
    paste0("\"", s, "\"")
  }
  uno <- function(v) {
    if (is.na(v)) return("null")
    if (is.logical(v)) return(if (v) "true" else "false")
    if (is.numeric(v)) return(format(v, digits = 15, scientific = FALSE, trim = TRUE))
    texto(as.character(v))
  }
  if (is.null(x)) return("null")
  if (is.data.frame(x)) x <- lapply(seq_len(nrow(x)), function(i) as.list(x[i, , drop = FALSE]))
  if (is.list(x)) {
    if (!is.null(names(x)) && all(names(x) != "")) {
      partes <- mapply(function(k, v) paste0(texto(k), ":", .belleno$json(v)), names(x), x)
      return(paste0("{", paste(partes, collapse = ","), "}"))
    }
    return(paste0("[", paste(vapply(x, .belleno$json, ""), collapse = ","), "]"))
  }
  if (length(x) == 1) return(uno(x))
  paste0("[", paste(vapply(as.list(x), uno, ""), collapse = ","), "]")
}

.belleno$conectar <- function() {
  con <- socketConnection(host = "127.0.0.1", port = as.integer(Sys.getenv("BELLENO_PUERTO")),
                          blocking = TRUE, open = "r+b", encoding = "UTF-8")
  .belleno$con <- con
  writeLines(paste(Sys.getenv("BELLENO_TOKEN"), "r"), con, useBytes = TRUE)
  .belleno$respuesta()
}

.belleno$respuesta <- function() {
  linea <- readLines(.belleno$con, n = 1, encoding = "UTF-8")
  if (length(linea) == 0) stop("El programa cerró el puente.", call. = FALSE)
  r <- eval(parse(text = linea, encoding = "UTF-8"))
  if (!isTRUE(r$ok)) stop(r$error, call. = FALSE)
  r$valor
}

.belleno$llamar <- function(orden, argumentos) {
  peticion <- paste0("{\"orden\":", .belleno$json(orden), ",\"args\":",
                     if (length(argumentos) == 0) "{}" else .belleno$json(argumentos), "}")
  writeLines(enc2utf8(peticion), .belleno$con, useBytes = TRUE)
  .belleno$respuesta()
}

.belleno$funcion <- function(orden, nombres) {
  force(orden); force(nombres)
  function(...) {
    argumentos <- list(...)
    claves <- names(argumentos)
    if (is.null(claves)) claves <- rep("", length(argumentos))
    sueltos <- which(claves == "")
    if (length(sueltos) > length(nombres))
      stop(sprintf("%s recibe como mucho %d argumentos sin nombre", orden, length(nombres)), call. = FALSE)
    claves[sueltos] <- nombres[seq_along(sueltos)]
    names(argumentos) <- claves
    .belleno$llamar(orden, argumentos)
  }
}

.belleno$instalar <- function() {
  ordenes <- .belleno$llamar("programa.ordenes", list())
  for (i in seq_len(nrow(ordenes))) {
    nombres <- trimws(strsplit(ordenes$argumentos[i], "\u00b7", fixed = TRUE)[[1]])
    assign(ordenes$orden[i], .belleno$funcion(ordenes$orden[i], nombres[nombres != ""]), envir = globalenv())
  }
}

.belleno$bloque <- function(codigo) {
  expresiones <- tryCatch(parse(text = codigo, keep.source = FALSE), error = function(e) e)
  if (inherits(expresiones, "error")) {
    if (grepl("unexpected end of input|INCOMPLETE_STRING", conditionMessage(expresiones))) return("incompleto")
    message("Error: ", conditionMessage(expresiones))
    return("error")
  }
  tryCatch({
    for (e in expresiones) {
      r <- withVisible(eval(e, globalenv()))
      if (r$visible) print(r$value)
    }
    "ok"
  }, error = function(e) {
    message("Error: ", conditionMessage(e))
    "error"
  })
}

.belleno$consola <- function() {
  entrada <- file("stdin", open = "r", encoding = "UTF-8")
  bloque <- character(0)
  repeat {
    linea <- readLines(entrada, n = 1, encoding = "UTF-8")
    if (length(linea) == 0) break
    if (linea != .belleno$FIN) {
      bloque <- c(bloque, linea)
      next
    }
    estado <- .belleno$bloque(paste(bloque, collapse = "\n"))
    bloque <- character(0)
    cat(.belleno$LISTO, " ", estado, "\n", sep = "")
    flush(stdout())
  }
}

invisible(.belleno$conectar())
.belleno$instalar()
local({
  guion <- Sys.getenv("BELLENO_GUION")
  if (nzchar(guion)) {
    ok <- tryCatch({
      source(guion, encoding = "UTF-8", echo = FALSE, print.eval = TRUE)
      TRUE
    }, error = function(e) {
      message("Error: ", conditionMessage(e))
      FALSE
    })
    quit(save = "no", status = if (ok) 0 else 1)
  }
  .belleno$consola()
})
