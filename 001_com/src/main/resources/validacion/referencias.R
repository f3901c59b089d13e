# Referencias de la validación de BelleNo, calculadas con R.
#
# Uso:  Rscript referencias.R [carpeta]
#
# Genera con semillas fijas las diez tablas de prueba en <carpeta>/datos, las vuelve a leer y
# calcula cada magnitud con las funciones de R (stats, MASS, nlme) o, donde R no trae la prueba
# hecha, con la fórmula de libro programada aquí. Escribe <carpeta>/referencias.csv
# (caso;clave;descripcion;valor;tolerancia;tipo) y <carpeta>/programas.csv.
suppressPackageStartupMessages({ library(MASS); library(nlme) })
args <- commandArgs(trailingOnly = TRUE)
carpeta <- if (length(args) > 0) args[1] else "."
dir.create(file.path(carpeta, "datos"), recursive = TRUE, showWarnings = FALSE)
escribir <- function(df, f) write.table(df, file.path(carpeta, "datos", f), sep = ";", dec = ".",
  row.names = FALSE, quote = FALSE, na = "")
leer <- function(f) read.csv2(file.path(carpeta, "datos", f), dec = ".", stringsAsFactors = FALSE, na.strings = "")

# --- Tablas de prueba ---------------------------------------------------------------------------
set.seed(101)   # árboles con diámetro, altura y volumen, en 6 parcelas
Parcela <- rep(sprintf("P%d", 1:6), each = 5); ef <- rep(rnorm(6, 0, 1.5), each = 5)
D <- round(runif(30, 12, 45), 1); H <- round(4 + 0.45 * D + ef + rnorm(30, 0, 1), 1)
D2H <- round((D / 100)^2 * H, 5); V <- round(0.03 + 0.40 * D2H * exp(rnorm(30, 0, 0.08)), 4)
escribir(data.frame(Parcela, D, H, V, D2H), "arboles.csv")
set.seed(102)   # diámetros para la distribución
escribir(data.frame(D = round(rweibull(60, 2.6, 27), 2)), "weibull.csv")
set.seed(103)   # edades y alturas dominantes
Unidad <- rep(sprintf("U%d", 1:6), each = 5); Edad <- rep(c(5, 10, 15, 20, 30), 6)
s <- rep(c(0.9, 1, 1.1, 0.95, 1.05, 1.0), each = 5)
escribir(data.frame(Unidad, Edad, Altura = round(s * 28 * (1 - exp(-0.08 * Edad))^1.4 + rnorm(30, 0, 0.6), 2)), "sitio.csv")
set.seed(104)   # parcelas de un muestreo sistemático, en orden de recorrido
escribir(data.frame(Valor = round(150 + 20 * sin(1:20 / 3) + rnorm(20, 0, 12), 1)), "sistematico.csv")
set.seed(105)   # pares de una variable auxiliar
X <- round(runif(12, 30, 55), 1); escribir(data.frame(X, Y = round(2.1 * X + rnorm(12, 0, 6), 1)), "pares.csv")
set.seed(106)   # subparcelas de conglomerados de tamaño desigual
tam <- c(4, 3, 4, 2, 4, 3, 4, 4); Conglomerado <- rep(sprintf("C%d", 1:8), times = tam)
ce <- rep(rnorm(8, 0, 25), times = tam)
escribir(data.frame(Conglomerado, Valor = round(pmax(0, 120 + ce + rnorm(sum(tam), 0, 30)), 1)), "conglomerados.csv")
set.seed(107)   # unidades de la segunda fase de un muestreo doble para estratificar
Estrato <- c(rep("A", 6), rep("B", 5), rep("C", 4))
escribir(data.frame(Estrato, Valor = round(c(rnorm(6, 220, 30), rnorm(5, 150, 25), rnorm(4, 90, 20)), 1)), "estratos.csv")
set.seed(108)   # muestreo doble con regresión: la auxiliar en 30 unidades, la variable en 10
Xf <- round(runif(30, 10, 40), 1); Yf <- round(3 * Xf + rnorm(30, 0, 8), 1); Yf[11:30] <- NA
escribir(data.frame(X = Xf, Y = Yf), "dosfases.csv")
set.seed(109)   # puntos de Bitterlich
Punto <- rep(sprintf("B%d", 1:8), times = c(4, 6, 3, 5, 7, 4, 5, 6)); DAP <- round(runif(length(Punto), 12, 50), 1)
escribir(data.frame(Punto, DAP, Volumen = round(0.00004 * DAP^2.6, 3)), "bitterlich.csv")
set.seed(110)   # tres mediciones de cinco parcelas permanentes
filas <- list()
for (p in 1:5) {
  for (a in 1:10) {
    d <- round(runif(1, 8, 40), 1); vivo <- TRUE
    for (anio in c(2014, 2018, 2023)) {
      if (!vivo) break
      e <- if (anio > 2014 && runif(1) < 0.08) "muerto" else if (anio > 2014 && runif(1) < 0.06) "cortado" else "vivo"
      if (anio > 2014 && e == "vivo") d <- round(d + runif(1, 0.3, 1) * (anio - if (anio == 2018) 2014 else 2018), 1)
      filas[[length(filas) + 1]] <- data.frame(Parcela = sprintf("R%d", p), Arbol = a, Anio = anio,
        DAP = if (e == "vivo") d else NA, Estado = e)
      vivo <- e == "vivo"
    }
  }
  # un ingreso por medición posterior a la primera
  filas[[length(filas) + 1]] <- data.frame(Parcela = sprintf("R%d", p), Arbol = 11, Anio = 2018, DAP = 10.4 + p / 10, Estado = "vivo")
  filas[[length(filas) + 1]] <- data.frame(Parcela = sprintf("R%d", p), Arbol = 11, Anio = 2023, DAP = 12.1 + p / 10, Estado = "vivo")
  filas[[length(filas) + 1]] <- data.frame(Parcela = sprintf("R%d", p), Arbol = 12, Anio = 2023, DAP = 10.8, Estado = "vivo")
}
escribir(do.call(rbind, filas), "remedicion.csv")

# --- Referencias ------------------------------------------------------------------------------------
refs <- list()
CERRADA <- 1e-8
ref <- function(caso, clave, descripcion, valor, tolerancia = CERRADA, tipo = "relativa")
  refs[[length(refs) + 1]] <<- data.frame(caso, clave, descripcion, valor = unname(valor), tolerancia, tipo)
MEDIA_AUXILIAR <- 41.5; FRACCION <- 0.04; FAB <- 4; PRIMERA_FASE <- c(A = 90, B = 60, C = 30)
ee <- function(x) sd(x) / sqrt(length(x))

c0 <- "Distribuciones"
ref(c0, "pt|2.1|15", "P(|T| > 2,1) con 15 gl, dos colas", 2 * pt(-2.1, 15))
ref(c0, "qt|0.95|10", "t bilateral al 95 % con 10 gl", qt(0.975, 10))
ref(c0, "qt|0.9|4", "t bilateral al 90 % con 4 gl", qt(0.95, 4))
ref(c0, "pf|3.2|2|20", "P(F > 3,2) con 2 y 20 gl", pf(3.2, 2, 20, lower.tail = FALSE))
ref(c0, "pchisq|5.5|2", "P(X² > 5,5) con 2 gl", pchisq(5.5, 2, lower.tail = FALSE))
ref(c0, "pnorm|1.3", "Normal acumulada en 1,3", pnorm(1.3))

ar <- leer("arboles.csv"); n <- nrow(ar)
bp <- function(f, m) n * summary(lm(residuals(f)^2 ~ m))$r.squared    # Koenker: n·R² de e² sobre X
jb <- function(e) { e <- e - mean(e); m2 <- mean(e^2); n / 6 * ((mean(e^3) / m2^1.5)^2 + (mean(e^4) / m2^2 - 3)^2 / 4) }
c0 <- "Regresión lineal"
o <- lm(V ~ D2H, ar); so <- summary(o); co <- coef(so); cook <- which(cooks.distance(o) > 4 / n)
ref(c0, "ols.b0", "V = b0 + b1·D²H: b0", co[1, 1]); ref(c0, "ols.ee0", "Error estándar de b0", co[1, 2])
ref(c0, "ols.b1", "b1", co[2, 1]); ref(c0, "ols.ee1", "Error estándar de b1", co[2, 2])
ref(c0, "ols.sigma", "Error típico residual", so$sigma); ref(c0, "ols.r2", "R²", so$r.squared)
ref(c0, "ols.r2a", "R² ajustado", so$adj.r.squared); ref(c0, "ols.t1", "t de b1", co[2, 3])
ref(c0, "ols.F", "F del modelo", so$fstatistic[["value"]]); ref(c0, "ols.AIC", "AIC", AIC(o))
ref(c0, "ols.BIC", "BIC", BIC(o)); ref(c0, "ols.logLik", "Log-verosimilitud", as.numeric(logLik(o)))
b1 <- bp(o, ar$D2H); ref(c0, "ols.bp", "Breusch-Pagan (Koenker)", b1)
ref(c0, "ols.bp_p", "p de Breusch-Pagan", pchisq(b1, 1, lower.tail = FALSE), 1e-10, "absoluta")
j1 <- jb(residuals(o)); ref(c0, "ols.jb", "Jarque-Bera", j1)
ref(c0, "ols.jb_p", "p de Jarque-Bera", pchisq(j1, 2, lower.tail = FALSE), 1e-10, "absoluta")
ref(c0, "ols.cook_n", "Observaciones con distancia de Cook > 4/n", length(cook), 0, "absoluta")
ref(c0, "ols.cook_suma", "Suma de sus números de fila", sum(cook), 0, "absoluta")

c0 <- "Regresión logarítmica"
l <- lm(log(V) ~ log(D) + log(H), ar); sl <- summary(l); cl <- coef(sl)
for (i in 1:3) { ref(c0, sprintf("log.b%d", i - 1), sprintf("ln V = b0 + b1·ln D + b2·ln H: b%d", i - 1), cl[i, 1])
  ref(c0, sprintf("log.ee%d", i - 1), sprintf("Error estándar de b%d", i - 1), cl[i, 2]) }
ref(c0, "log.r2", "R²", sl$r.squared); ref(c0, "log.sigma", "Error típico residual", sl$sigma)
ref(c0, "log.baskerville", "Corrección de Baskerville exp(σ²/2)", exp(sl$sigma^2 / 2))
ref(c0, "log.bp", "Breusch-Pagan (Koenker)", n * summary(lm(residuals(l)^2 ~ log(D) + log(H), ar))$r.squared)
ref(c0, "log.vif", "Factor de inflación de la varianza de ln D", 1 / (1 - summary(lm(log(D) ~ log(H), ar))$r.squared))
ref(c0, "log.jb", "Jarque-Bera", jb(residuals(l)))

c0 <- "Regresión ponderada"
p <- lm(V ~ D2H, ar, weights = 1 / D2H^2); cp <- coef(summary(p))
ref(c0, "pond.b0", "Pesos 1/(D²H)²: b0", cp[1, 1]); ref(c0, "pond.ee0", "Error estándar de b0", cp[1, 2])
ref(c0, "pond.b1", "b1", cp[2, 1]); ref(c0, "pond.ee1", "Error estándar de b1", cp[2, 2])
ref(c0, "pond.logLik", "Log-verosimilitud ponderada", as.numeric(logLik(p)))
pot <- c(0, 0.5, 1, 1.5, 2); ll <- sapply(pot, function(k) as.numeric(logLik(lm(V ~ D2H, ar, weights = 1 / D2H^k))))
ref(c0, "pond.k", "Potencia de la varianza (D²H)^k con mayor verosimilitud entre 0, 0,5, 1, 1,5 y 2", pot[which.max(ll)], 0, "absoluta")

c0 <- "Modelo mixto"
mx <- lme(H ~ D, ar, random = ~ 1 | Parcela, method = "REML"); g0 <- gls(H ~ D, ar, method = "REML")
su2 <- as.numeric(VarCorr(mx)[1, 1]); se2 <- sigma(mx)^2; lr <- 2 * (as.numeric(logLik(mx)) - as.numeric(logLik(g0)))
ref(c0, "mix.b0", "H = b0 + b1·D + u(parcela): b0", fixef(mx)[[1]], 1e-6)
ref(c0, "mix.b1", "b1", fixef(mx)[[2]], 1e-6)
ref(c0, "mix.ee1", "Error estándar de b1", sqrt(vcov(mx)[2, 2]), 1e-5)
ref(c0, "mix.se2", "Varianza residual", se2, 1e-4); ref(c0, "mix.su2", "Varianza entre parcelas", su2, 1e-4)
ref(c0, "mix.icc", "Correlación intraclase", su2 / (su2 + se2), 1e-4)
ref(c0, "mix.lr", "Razón de verosimilitudes REML frente al modelo sin efecto", lr, 1e-4)
ref(c0, "mix.p", "p de la razón: mitad de la ji² con 1 gl (Self y Liang)", 0.5 * pchisq(lr, 1, lower.tail = FALSE), 1e-6, "absoluta")

c0 <- "Distribución de Weibull"
d <- leer("weibull.csv")$D; fw <- fitdistr(d, "weibull")
ks <- ks.test(d, "pweibull", shape = fw$estimate[["shape"]], scale = fw$estimate[["scale"]])
ref(c0, "wei.forma", "Forma c (máxima verosimilitud)", fw$estimate[["shape"]], 1e-4)
ref(c0, "wei.escala", "Escala b", fw$estimate[["scale"]], 1e-4)
ref(c0, "wei.logLik", "Log-verosimilitud", fw$loglik, 1e-6)
ref(c0, "wei.ks", "Estadístico de Kolmogorov-Smirnov", ks$statistic[[1]], 1e-4)
ref(c0, "wei.ks_p", "p de Kolmogorov-Smirnov (R exacto, BelleNo con Stephens)", ks$p.value, 0.005, "absoluta")

st <- leer("sitio.csv")
c0 <- "Curva guía de Chapman-Richards"
cr <- nls(Altura ~ a * (1 - exp(-b * Edad))^c, st, start = list(a = 30, b = 0.07, c = 1.3), algorithm = "port")
ref(c0, "cr.a", "H = a·(1 − e^(−b·E))^c: asíntota a", coef(cr)[["a"]], 1e-4)
ref(c0, "cr.b", "b", coef(cr)[["b"]], 1e-4); ref(c0, "cr.c", "c", coef(cr)[["c"]], 1e-4)
ref(c0, "cr.sigma", "Error típico residual", sigma(cr), 1e-6)
ref(c0, "cr.sce", "Suma de cuadrados del error", deviance(cr), 1e-6)
ref(c0, "cr.aic", "AIC (con la constante n·(1 + ln 2π))", AIC(cr), 1e-6)
c0 <- "Curva guía de Schumacher"
sch <- nls(Altura ~ a * exp(-b / Edad), st, start = list(a = 30, b = 10), algorithm = "port")
ref(c0, "sch.a", "H = a·e^(−b/E): a", coef(sch)[["a"]], 1e-4)
ref(c0, "sch.b", "b", coef(sch)[["b"]], 1e-4)
ref(c0, "sch.sigma", "Error típico residual", sigma(sch), 1e-6)

c0 <- "Muestreo aleatorio y sistemático"
y <- leer("sistematico.csv")$Valor; n <- length(y)
ref(c0, "sis.ee", "Sistemático: error estándar por diferencias sucesivas", sqrt(sum(diff(y)^2) / (2 * (n - 1)) / n))
ref(c0, "srs.media", "Aleatorio simple: media", mean(y))
ref(c0, "srs.ee", "Aleatorio simple: error estándar", ee(y))
c0 <- "Estimadores de razón y regresión"
pr <- leer("pares.csv"); n <- nrow(pr); r <- mean(pr$Y) / mean(pr$X); m <- lm(Y ~ X, pr)
ref(c0, "raz.media", "Razón: media con X̄ = 41,5", r * MEDIA_AUXILIAR)
ref(c0, "raz.ee", "Razón: error estándar con f = 0,04", sqrt((1 - FRACCION) / n * sum((pr$Y - r * pr$X)^2) / (n - 1)))
ref(c0, "reg.media", "Regresión: media con X̄ = 41,5", unname(predict(m, data.frame(X = MEDIA_AUXILIAR))))
ref(c0, "reg.ee", "Regresión: error estándar con f = 0,04", sqrt((1 - FRACCION) / n * sigma(m)^2))

c0 <- "Muestreo por conglomerados"
cg <- leer("conglomerados.csv"); tot <- tapply(cg$Valor, cg$Conglomerado, sum); mi <- tapply(cg$Valor, cg$Conglomerado, length)
k <- length(tot); med <- sum(tot) / sum(mi); vc <- sum((tot - med * mi)^2) / (k * (k - 1) * mean(mi)^2)
a <- summary(aov(Valor ~ factor(Conglomerado), cg))[[1]]; cmE <- a[["Mean Sq"]][1]; cmD <- a[["Mean Sq"]][2]
ref(c0, "cong.media", "Media (estimador de razón)", med)
ref(c0, "cong.ee", "Error estándar", sqrt(vc))
ref(c0, "cong.icc", "Correlación intraclase", (cmE - cmD) / (cmE + (mean(mi) - 1) * cmD))
ref(c0, "cong.deff", "Efecto del diseño", vc / (var(cg$Valor) / nrow(cg)))

c0 <- "Muestreo doble para estratificar"
es <- leer("estratos.csv"); N <- sum(PRIMERA_FASE); wh <- PRIMERA_FASE / N
mh <- tapply(es$Valor, es$Estrato, mean)[names(wh)]; vh <- tapply(es$Valor, es$Estrato, var)[names(wh)]
nh <- tapply(es$Valor, es$Estrato, length)[names(wh)]; mdf <- sum(wh * mh)
ref(c0, "df.media", "Media", mdf)
ref(c0, "df.ee", "Error estándar", sqrt(sum(wh^2 * vh / nh) + sum(wh * (mh - mdf)^2) / N))
c0 <- "Muestreo doble con regresión"
df2 <- leer("dosfases.csv"); c2 <- df2[!is.na(df2$Y), ]; m2 <- lm(Y ~ X, c2); n2 <- nrow(c2); np <- nrow(df2)
ref(c0, "dfr.media", "Media", unname(predict(m2, data.frame(X = mean(df2$X)))))
ref(c0, "dfr.ee", "Error estándar", sqrt(sigma(m2)^2 * (1 / n2 - 1 / np) + var(c2$Y) / np))

c0 <- "Muestreo de Bitterlich"
b <- leer("bitterlich.csv"); b$g <- pi / 40000 * b$DAP^2
pN <- tapply(FAB / b$g, b$Punto, sum); pG <- tapply(rep(FAB, nrow(b)), b$Punto, sum); pV <- tapply(FAB / b$g * b$Volumen, b$Punto, sum)
ref(c0, "bit.g.media", "Área basal por hectárea (FAB 4)", mean(pG)); ref(c0, "bit.g.ee", "Su error estándar", ee(pG))
ref(c0, "bit.n.media", "Árboles por hectárea", mean(pN)); ref(c0, "bit.n.ee", "Su error estándar", ee(pN))
ref(c0, "bit.v.media", "Volumen por hectárea", mean(pV)); ref(c0, "bit.v.ee", "Su error estándar", ee(pV))

# Remedición: parcelas de 0,1 ha, DAP mínimo 10 cm; cada par de mediciones seguidas de una parcela
# es un intervalo. Mortalidad e ingreso anuales de Sheil; componentes del crecimiento de Beers,
# ponderados por superficie y divididos por los años de cada intervalo.
c0 <- "Remedición"
rm_ <- leer("remedicion.csv"); HA <- 0.1; DMIN <- 10; gb <- function(d) pi / 40000 * d^2
iv <- do.call(rbind, lapply(split(rm_, rm_$Parcela), function(pp) {
  anios <- sort(unique(pp$Anio))
  do.call(rbind, lapply(seq_len(length(anios) - 1), function(i) {
    a1 <- anios[i]; a2 <- anios[i + 1]; t <- a2 - a1
    j <- merge(pp[pp$Anio == a1, ], pp[pp$Anio == a2, ], by = "Arbol", all = TRUE, suffixes = c("1", "2"))
    inc1 <- !is.na(j$DAP1) & j$DAP1 >= DMIN
    sob <- inc1 & !is.na(j$Estado2) & j$Estado2 == "vivo" & !is.na(j$DAP2)
    cor <- inc1 & !sob & !is.na(j$Estado2) & j$Estado2 == "cortado"; mue <- inc1 & !sob & !cor
    ing <- !inc1 & !is.na(j$DAP2) & j$DAP2 >= DMIN
    data.frame(t = t, I = sum(inc1), S = sum(sob), M = sum(mue), C = sum(cor), E = sum(ing),
      gS = sum(gb(j$DAP2[sob]) - gb(j$DAP1[sob])) / HA, gM = sum(gb(j$DAP1[mue])) / HA,
      gC = sum(gb(j$DAP1[cor])) / HA, gE = sum(gb(j$DAP2[ing])) / HA,
      neto = (sum(gb(j$DAP2[sob | ing])) - sum(gb(j$DAP1[inc1]))) / HA,
      sumInc = sum((j$DAP2[sob] - j$DAP1[sob]) / t))
  }))
}))
anios <- sum(iv$t * iv$I) / sum(iv$I); ipa <- function(x) sum(x / iv$t * HA) / (HA * nrow(iv))
ref(c0, "rem.incremento", "Incremento diamétrico medio de los sobrevivientes (cm/año)", sum(iv$sumInc) / sum(iv$S))
ref(c0, "rem.mortalidad", "Mortalidad anual (%)", (1 - ((sum(iv$I) - sum(iv$C) - sum(iv$M)) / (sum(iv$I) - sum(iv$C)))^(1 / anios)) * 100)
ref(c0, "rem.ingreso", "Ingreso anual (%)", (1 - (1 - sum(iv$E) / (sum(iv$S) + sum(iv$E)))^(1 / anios)) * 100)
ref(c0, "rem.ipa_sobrevivientes", "Crecimiento de los sobrevivientes (m²/ha/año)", ipa(iv$gS))
ref(c0, "rem.ipa_mortalidad", "Mortalidad (m²/ha/año)", ipa(iv$gM))
ref(c0, "rem.ipa_neto", "Crecimiento neto (m²/ha/año)", ipa(iv$neto))
ref(c0, "rem.ipa_bruto", "Crecimiento bruto (m²/ha/año)", ipa(iv$neto + iv$gM + iv$gC))
ref(c0, "rem.ingresos", "Árboles que ingresan", sum(iv$E), 0, "absoluta")
ref(c0, "rem.muertos", "Árboles muertos", sum(iv$M), 0, "absoluta")
ref(c0, "rem.cortados", "Árboles cortados", sum(iv$C), 0, "absoluta")

out <- do.call(rbind, refs); out$valor <- trimws(formatC(out$valor, digits = 17, format = "g"))
write.table(out, file.path(carpeta, "referencias.csv"), sep = ";", row.names = FALSE, quote = FALSE)
write.table(data.frame(programa = c("R", "MASS", "nlme"),
  version = c(paste(R.version$major, R.version$minor, sep = "."), as.character(packageVersion("MASS")), as.character(packageVersion("nlme")))),
  file.path(carpeta, "programas.csv"), sep = ";", row.names = FALSE, quote = FALSE)
