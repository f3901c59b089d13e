# Valores de referencia de la validación, calculados con R a partir de los archivos de datos/.
# Uso:  Rscript referencias.R      (en la carpeta que contiene datos/)
# Escribe referencias.csv (caso;clave;descripcion;valor;tolerancia;tipo) y programas.csv.
# Paquetes: stats (base), MASS (Weibull) y nlme (modelo mixto).
suppressPackageStartupMessages({ library(MASS); library(nlme) })
leer <- function(f) read.csv2(file.path("datos", f), dec = ".", stringsAsFactors = FALSE, na.strings = "")
refs <- list()
ref <- function(caso, clave, descripcion, valor, tolerancia = 1e-6, tipo = "relativa")
  refs[[length(refs) + 1]] <<- data.frame(caso, clave, descripcion, valor = unname(valor), tolerancia, tipo)
# Estimación de una media: valor y error estándar.
MEDIA_AUXILIAR <- 41.5; FRACCION <- 0.04; FAB <- 4; PRIMERA_FASE <- c(A = 90, B = 60, C = 30)

# --- Distribuciones -------------------------------------------------------------
ref("distribuciones", "pt|2.1|15", "P(|T| > 2,1), 15 gl, dos colas", 2 * pt(-2.1, 15))
ref("distribuciones", "qt|0.95|10", "t bilateral al 95 %, 10 gl", qt(0.975, 10))
ref("distribuciones", "qt|0.9|4", "t bilateral al 90 %, 4 gl", qt(0.95, 4))
ref("distribuciones", "pf|3.2|2|20", "P(F > 3,2), 2 y 20 gl", pf(3.2, 2, 20, lower.tail = FALSE))
ref("distribuciones", "pchisq|5.5|2", "P(X² > 5,5), 2 gl", pchisq(5.5, 2, lower.tail = FALSE))
ref("distribuciones", "pnorm|1.3", "Normal acumulada en 1,3", pnorm(1.3))

# --- Bitterlich (FAB 4) -----------------------------------------------------------
b <- leer("bitterlich.csv")
b$g <- pi / 40000 * b$DAP^2
pts <- do.call(rbind, lapply(split(b, b$Punto), function(p)
  data.frame(n = sum(FAB / p$g), G = FAB * nrow(p), V = sum(FAB / p$g * p$Volumen))))
ee <- function(x) sd(x) / sqrt(length(x))
ref("bitterlich", "bit.g.media", "Área basal media (m²/ha)", mean(pts$G))
ref("bitterlich", "bit.g.ee", "Error estándar del área basal", ee(pts$G))
ref("bitterlich", "bit.n.media", "Árboles por hectárea", mean(pts$n))
ref("bitterlich", "bit.n.ee", "Error estándar de árboles por hectárea", ee(pts$n))
ref("bitterlich", "bit.v.media", "Volumen por hectárea", mean(pts$V))
ref("bitterlich", "bit.v.ee", "Error estándar del volumen", ee(pts$V))

# --- Muestreos ------------------------------------------------------------------------
y <- leer("sistematico.csv")$Valor; n <- length(y)
ref("muestreos", "sis.ee", "Sistemático: error estándar por diferencias sucesivas", sqrt(sum(diff(y)^2) / (2 * (n - 1)) / n))
ref("muestreos", "srs.media", "Aleatorio simple: media", mean(y))
ref("muestreos", "srs.ee", "Aleatorio simple: error estándar", ee(y))
pr <- leer("pares.csv"); n <- nrow(pr)
r <- mean(pr$Y) / mean(pr$X)
ref("muestreos", "raz.media", "Razón: media con X̄ = 41,5", r * MEDIA_AUXILIAR)
ref("muestreos", "raz.ee", "Razón: error estándar (f = 0,04)", sqrt((1 - FRACCION) / n * sum((pr$Y - r * pr$X)^2) / (n - 1)))
m <- lm(Y ~ X, pr)
ref("muestreos", "reg.media", "Regresión: media con X̄ = 41,5", unname(predict(m, data.frame(X = MEDIA_AUXILIAR))))
ref("muestreos", "reg.ee", "Regresión: error estándar (f = 0,04)", sqrt((1 - FRACCION) / n * sigma(m)^2))

# --- Conglomerados ------------------------------------------------------------------------
cg <- leer("conglomerados.csv"); tot <- tapply(cg$Valor, cg$Conglomerado, sum); mi <- tapply(cg$Valor, cg$Conglomerado, length)
k <- length(tot); med <- sum(tot) / sum(mi)
vc <- sum((tot - med * mi)^2) / (k * (k - 1) * mean(mi)^2)
a <- anova(lm(Valor ~ factor(Conglomerado), cg)); cmE <- a$`Mean Sq`[1]; cmD <- a$`Mean Sq`[2]
ref("conglomerados", "cong.media", "Media por conglomerados (razón)", med)
ref("conglomerados", "cong.ee", "Error estándar por conglomerados", sqrt(vc))
ref("conglomerados", "cong.icc", "Correlación intraclase (ANOVA)", (cmE - cmD) / (cmE + (mean(mi) - 1) * cmD))
ref("conglomerados", "cong.deff", "Efecto del diseño", vc / (var(cg$Valor) / nrow(cg)))

# --- Dos fases ---------------------------------------------------------------------------------
es <- leer("estratos.csv"); N <- sum(PRIMERA_FASE); wh <- PRIMERA_FASE / N
mh <- tapply(es$Valor, es$Estrato, mean)[names(wh)]; vh <- tapply(es$Valor, es$Estrato, var)[names(wh)]
nh <- tapply(es$Valor, es$Estrato, length)[names(wh)]; mdf <- sum(wh * mh)
ref("dos fases", "df.media", "Dos fases para estratificar: media", mdf)
ref("dos fases", "df.ee", "Dos fases para estratificar: error estándar", sqrt(sum(wh^2 * vh / nh) + sum(wh * (mh - mdf)^2) / N))
df2 <- leer("dosfases.csv"); c2 <- df2[!is.na(df2$Y), ]; m2 <- lm(Y ~ X, c2); n2 <- nrow(c2); np <- nrow(df2)
ref("dos fases", "dfr.media", "Dos fases con regresión: media", unname(predict(m2, data.frame(X = mean(df2$X)))))
ref("dos fases", "dfr.ee", "Dos fases con regresión: error estándar", sqrt(sigma(m2)^2 * (1 / n2 - 1 / np) + var(c2$Y) / np))

# --- Weibull de dos parámetros (máxima verosimilitud) -----------------------------------------------
d <- leer("weibull.csv")$D; fw <- fitdistr(d, "weibull")
ks <- ks.test(d, "pweibull", shape = fw$estimate[["shape"]], scale = fw$estimate[["scale"]], exact = FALSE)
ref("weibull", "wei.forma", "Forma (c)", fw$estimate[["shape"]], 1e-4)
ref("weibull", "wei.escala", "Escala (b)", fw$estimate[["scale"]], 1e-4)
ref("weibull", "wei.logLik", "Log-verosimilitud", fw$loglik, 1e-5)
ref("weibull", "wei.ks", "Estadístico de Kolmogorov-Smirnov", ks$statistic[[1]], 1e-4)
ref("weibull", "wei.ks_p", "p de Kolmogorov-Smirnov (asintótico)", ks$p.value, 1e-3, "absoluta")

# --- Índice de sitio: curvas guía por mínimos cuadrados -------------------------------------------------
st <- leer("sitio.csv")
cr <- nls(Altura ~ a * (1 - exp(-b * Edad))^c, st, start = list(a = 30, b = 0.07, c = 1.3))
sch <- nls(Altura ~ a * exp(-b / Edad), st, start = list(a = 30, b = 10))
ref("sitio", "cr.a", "Chapman-Richards: asíntota a", coef(cr)[["a"]], 1e-4)
ref("sitio", "cr.b", "Chapman-Richards: b", coef(cr)[["b"]], 1e-4)
ref("sitio", "cr.c", "Chapman-Richards: c", coef(cr)[["c"]], 1e-4)
ref("sitio", "cr.sigma", "Chapman-Richards: error típico residual", sigma(cr), 1e-4)
ref("sitio", "cr.sce", "Chapman-Richards: suma de cuadrados del error", deviance(cr), 1e-4)
ref("sitio", "cr.aic", "Chapman-Richards: AIC", AIC(cr), 1e-5)
ref("sitio", "sch.a", "Schumacher: a", coef(sch)[["a"]], 1e-4)
ref("sitio", "sch.b", "Schumacher: b", coef(sch)[["b"]], 1e-4)
ref("sitio", "sch.sigma", "Schumacher: error típico residual", sigma(sch), 1e-4)

# --- Remedición (parcelas de 0,1 ha, DAP mínimo 10 cm) -------------------------------------------------
rm_ <- leer("remedicion.csv"); HA <- 0.1; DMIN <- 10; gb <- function(d) pi / 40000 * d^2
t1 <- rm_[rm_$Anio == 2015, ]; t2 <- rm_[rm_$Anio == 2020, ]
j <- merge(t1, t2, by = c("Parcela", "Arbol"), all = TRUE, suffixes = c("1", "2")); t <- 5
inc1 <- !is.na(j$DAP1) & j$DAP1 >= DMIN
vivo2 <- !is.na(j$Estado2) & j$Estado2 == "vivo" & !is.na(j$DAP2)
sob <- inc1 & vivo2; cor <- inc1 & !vivo2 & !is.na(j$Estado2) & j$Estado2 == "cortado"; mue <- inc1 & !sob & !cor
ing <- !inc1 & !is.na(j$DAP2) & j$DAP2 >= DMIN
sup <- HA * length(unique(rm_$Parcela))
ipa <- function(g) sum(g) / sup / t
ref("remedicion", "rem.incremento", "Incremento diamétrico medio de los sobrevivientes (cm/año)", mean((j$DAP2[sob] - j$DAP1[sob]) / t))
ref("remedicion", "rem.mortalidad", "Mortalidad anual (%)", (1 - ((sum(inc1) - sum(cor) - sum(mue)) / (sum(inc1) - sum(cor)))^(1 / t)) * 100)
ref("remedicion", "rem.ingreso", "Ingreso anual (%)", (1 - (1 - sum(ing) / (sum(sob) + sum(ing)))^(1 / t)) * 100)
ref("remedicion", "rem.ipa_sobrevivientes", "IPA en área basal de los sobrevivientes (m²/ha/año)", ipa(gb(j$DAP2[sob]) - gb(j$DAP1[sob])))
ref("remedicion", "rem.ipa_mortalidad", "IPA de la mortalidad (m²/ha/año)", ipa(gb(j$DAP1[mue])))
neto <- sum(gb(j$DAP2[sob | ing])) - sum(gb(j$DAP1[inc1]))
ref("remedicion", "rem.ipa_neto", "IPA neto en área basal (m²/ha/año)", neto / sup / t)
ref("remedicion", "rem.ipa_bruto", "IPA bruto en área basal (m²/ha/año)", (neto + sum(gb(j$DAP1[mue | cor]))) / sup / t)
ref("remedicion", "rem.ingresos", "Árboles que ingresan", sum(ing), 0, "absoluta")
ref("remedicion", "rem.muertos", "Árboles muertos", sum(mue), 0, "absoluta")
ref("remedicion", "rem.cortados", "Árboles cortados", sum(cor), 0, "absoluta")

# --- Apoyo al modelado ------------------------------------------------------------------------------------
ar <- leer("arboles.csv"); n <- nrow(ar)
bp <- function(f, x) n * summary(lm(residuals(f)^2 ~ x))$r.squared
jb <- function(e) { e <- e - mean(e); m2 <- mean(e^2); n / 6 * ((mean(e^3) / m2^1.5)^2 + (mean(e^4) / m2^2 - 3)^2 / 4) }
o <- lm(V ~ D2H, ar); so <- summary(o); co <- coef(so); cook <- which(cooks.distance(o) > 4 / n)
ref("modelado", "ols.b0", "V = b0 + b1·D²H: b0", co[1, 1]); ref("modelado", "ols.ee0", "Error estándar de b0", co[1, 2])
ref("modelado", "ols.b1", "b1", co[2, 1]); ref("modelado", "ols.ee1", "Error estándar de b1", co[2, 2])
ref("modelado", "ols.sigma", "Error típico residual", so$sigma); ref("modelado", "ols.r2", "R²", so$r.squared)
ref("modelado", "ols.r2a", "R² ajustado", so$adj.r.squared); ref("modelado", "ols.t1", "t de b1", co[2, 3])
ref("modelado", "ols.F", "F del modelo", so$fstatistic[["value"]]); ref("modelado", "ols.AIC", "AIC", AIC(o))
ref("modelado", "ols.BIC", "BIC", BIC(o)); ref("modelado", "ols.logLik", "Log-verosimilitud", as.numeric(logLik(o)))
b1 <- bp(o, ar$D2H); ref("modelado", "ols.bp", "Breusch-Pagan (studentizado)", b1)
ref("modelado", "ols.bp_p", "p de Breusch-Pagan", pchisq(b1, 1, lower.tail = FALSE), 1e-6, "absoluta")
j1 <- jb(residuals(o)); ref("modelado", "ols.jb", "Jarque-Bera", j1)
ref("modelado", "ols.jb_p", "p de Jarque-Bera", pchisq(j1, 2, lower.tail = FALSE), 1e-6, "absoluta")
ref("modelado", "ols.cook_n", "Observaciones con distancia de Cook > 4/n", length(cook), 0, "absoluta")
ref("modelado", "ols.cook_suma", "Suma de sus números de fila", sum(cook), 0, "absoluta")
l <- lm(log(V) ~ log(D) + log(H), ar); sl <- summary(l); cl <- coef(sl)
for (i in 1:3) { ref("modelado", sprintf("log.b%d", i - 1), sprintf("ln V = b0 + b1·ln D + b2·ln H: b%d", i - 1), cl[i, 1])
  ref("modelado", sprintf("log.ee%d", i - 1), sprintf("Error estándar de b%d", i - 1), cl[i, 2]) }
ref("modelado", "log.r2", "R² del modelo logarítmico", sl$r.squared); ref("modelado", "log.sigma", "Error típico residual", sl$sigma)
ref("modelado", "log.baskerville", "Corrección de Baskerville exp(σ²/2)", exp(sl$sigma^2 / 2))
ref("modelado", "log.bp", "Breusch-Pagan", n * summary(lm(residuals(l)^2 ~ log(D) + log(H), ar))$r.squared)
ref("modelado", "log.vif", "VIF de ln D", 1 / (1 - summary(lm(log(D) ~ log(H), ar))$r.squared))
ref("modelado", "log.jb", "Jarque-Bera", jb(residuals(l)))
p <- lm(V ~ D2H, ar, weights = 1 / D2H^2); cp <- coef(summary(p))
ref("modelado", "pond.b0", "Ponderado (1/D²H²): b0", cp[1, 1]); ref("modelado", "pond.ee0", "Error estándar de b0", cp[1, 2])
ref("modelado", "pond.b1", "b1", cp[2, 1]); ref("modelado", "pond.ee1", "Error estándar de b1", cp[2, 2])
ref("modelado", "pond.logLik", "Log-verosimilitud ponderada", as.numeric(logLik(p)))
pot <- c(0, 0.5, 1, 1.5, 2); ll <- sapply(pot, function(k) as.numeric(logLik(lm(V ~ D2H, ar, weights = 1 / D2H^k))))
ref("modelado", "pond.k", "Potencia de la varianza con mayor verosimilitud", pot[which.max(ll)], 0, "absoluta")
mx <- lme(H ~ D, ar, random = ~ 1 | Parcela, method = "REML"); g0 <- gls(H ~ D, ar, method = "REML")
su2 <- as.numeric(VarCorr(mx)[1, 1]); se2 <- sigma(mx)^2; lr <- 2 * (as.numeric(logLik(mx)) - as.numeric(logLik(g0)))
ref("modelado", "mix.b0", "Mixto H = b0 + b1·D + u(parcela): b0", fixef(mx)[[1]], 1e-4)
ref("modelado", "mix.b1", "b1", fixef(mx)[[2]], 1e-4)
ref("modelado", "mix.ee1", "Error estándar de b1", sqrt(vcov(mx)[2, 2]), 1e-4)
ref("modelado", "mix.se2", "Varianza residual", se2, 1e-4); ref("modelado", "mix.su2", "Varianza entre parcelas", su2, 1e-4)
ref("modelado", "mix.icc", "Correlación intraclase", su2 / (su2 + se2), 1e-4)
ref("modelado", "mix.lr", "Razón de verosimilitudes (REML) frente al modelo sin efecto", lr, 1e-4)
ref("modelado", "mix.p", "p de la razón (mitad de la ji² con 1 gl)", 0.5 * pchisq(lr, 1, lower.tail = FALSE), 1e-4, "absoluta")

out <- do.call(rbind, refs); out$valor <- formatC(out$valor, digits = 15, format = "g")
write.table(out, "referencias.csv", sep = ";", row.names = FALSE, quote = FALSE)
write.table(data.frame(programa = c("R", "MASS", "nlme"),
  version = c(paste(R.version$major, R.version$minor, sep = "."), as.character(packageVersion("MASS")), as.character(packageVersion("nlme")))),
  "programas.csv", sep = ";", row.names = FALSE, quote = FALSE)
