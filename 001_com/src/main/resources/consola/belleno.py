# Puente de Python con BelleNo.
#
# Se conecta al puente local del programa (127.0.0.1:$BELLENO_PUERTO, saludo "$BELLENO_TOKEN json"),
# pide el catálogo y deja una función por orden: censo.listar(), programa.ayuda("conteo.sumar"), ...
# Con $BELLENO_GUION ejecuta ese guion y termina; sin él, atiende a la consola: lee bloques por la
# entrada hasta la línea \x01DF-FIN y contesta con \x01DF-LISTO ok|error|incompleto.
import ast
import codeop
import json
import os
import socket
import sys
import traceback
import types

FIN = "\x01DF-FIN"
LISTO = "\x01DF-LISTO"


class ErrorDeBelleNo(Exception):
    """Lo que contesta el programa cuando una orden no se pudo hacer."""


class Tabla:
    """Una tabla del programa: columnas y filas. Se recorre fila a fila como diccionarios."""

    def __init__(self, columnas, filas):
        self.columnas = columnas
        self.filas = filas

    def __len__(self):
        return len(self.filas)

    def __iter__(self):
        return (dict(zip(self.columnas, fila)) for fila in self.filas)

    def __getitem__(self, i):
        return dict(zip(self.columnas, self.filas[i]))

    def columna(self, nombre):
        i = self.columnas.index(nombre)
        return [fila[i] for fila in self.filas]

    def __repr__(self):
        celdas = [self.columnas] + [["" if c is None else str(c) for c in fila] for fila in self.filas]
        anchos = [max(len(f[i]) for f in celdas) for i in range(len(self.columnas))]
        return "\n".join("  ".join(c.ljust(a) for c, a in zip(f, anchos)).rstrip() for f in celdas)


def _valor(v):
    if isinstance(v, dict):
        if v.get("_tipo") == "tabla":
            return Tabla(v["columnas"], [[_valor(c) for c in fila] for fila in v["filas"]])
        return {k: _valor(x) for k, x in v.items()}
    if isinstance(v, list):
        return [_valor(x) for x in v]
    return v


class _Puente:
    def __init__(self, puerto, token):
        self.conexion = socket.create_connection(("127.0.0.1", int(puerto)))
        self.entrada = self.conexion.makefile("r", encoding="utf-8", newline="\n")
        self.salida = self.conexion.makefile("w", encoding="utf-8", newline="\n")
        self.salida.write(token + " json\n")
        self.salida.flush()
        self._respuesta()

    def _respuesta(self):
        linea = self.entrada.readline()
        if not linea:
            raise ErrorDeBelleNo("El programa cerró el puente.")
        r = json.loads(linea)
        if not r.get("ok"):
            raise ErrorDeBelleNo(r.get("error", "Error sin mensaje"))
        return _valor(r.get("valor"))

    def llamar(self, orden, argumentos):
        self.salida.write(json.dumps({"orden": orden, "args": argumentos}, ensure_ascii=False) + "\n")
        self.salida.flush()
        return self._respuesta()


def _funcion(puente, orden, nombres):
    def llamada(*posicionales, **argumentos):
        if len(posicionales) > len(nombres):
            raise TypeError("%s recibe como mucho %d argumentos sin nombre" % (orden, len(nombres)))
        argumentos.update(zip(nombres, posicionales))
        return puente.llamar(orden, argumentos)
    llamada.__name__ = orden.split(".", 1)[1]
    llamada.__qualname__ = orden
    return llamada


def espacio_de_nombres(puente):
    """Un objeto por área (censo, parcela, ...) con una función por orden."""
    globales = {"__name__": "__main__", "ErrorDeBelleNo": ErrorDeBelleNo, "Tabla": Tabla}
    for fila in puente.llamar("programa.ordenes", {}):
        area, verbo = fila["orden"].split(".", 1)
        nombres = [n.strip() for n in fila["argumentos"].split("·") if n.strip()]
        espacio = globales.setdefault(area, types.SimpleNamespace())
        setattr(espacio, verbo, _funcion(puente, fila["orden"], nombres))
    return globales


def ejecutar_bloque(codigo, globales):
    """Ejecuta un bloque como la consola: el valor de la última expresión se muestra."""
    try:
        if codeop.compile_command(codigo, "<consola>", "exec") is None:
            return "incompleto"
    except SyntaxError:
        traceback.print_exc(limit=0)
        return "error"
    try:
        arbol = ast.parse(codigo, "<consola>", "exec")
        ultima = arbol.body.pop() if arbol.body and isinstance(arbol.body[-1], ast.Expr) else None
        exec(compile(arbol, "<consola>", "exec"), globales)
        if ultima is not None:
            valor = eval(compile(ast.Expression(ultima.value), "<consola>", "eval"), globales)
            if valor is not None:
                print(repr(valor))
        return "ok"
    except Exception:
        tipo, error, rastro = sys.exc_info()
        traceback.print_exception(tipo, error, rastro.tb_next)
        return "error"


def consola(globales):
    bloque = []
    for linea in sys.stdin:
        linea = linea.rstrip("\n")
        if linea != FIN:
            bloque.append(linea)
            continue
        estado = ejecutar_bloque("\n".join(bloque) + "\n", globales)
        bloque = []
        sys.stderr.flush()
        sys.stdout.write(LISTO + " " + estado + "\n")
        sys.stdout.flush()


def main():
    puente = _Puente(os.environ["BELLENO_PUERTO"], os.environ["BELLENO_TOKEN"])
    globales = espacio_de_nombres(puente)
    guion = os.environ.get("BELLENO_GUION")
    if guion:
        with open(guion, encoding="utf-8") as archivo:
            codigo = archivo.read()
        globales["__file__"] = guion
        try:
            exec(compile(codigo, guion, "exec"), globales)
        except Exception:
            tipo, error, rastro = sys.exc_info()
            traceback.print_exception(tipo, error, rastro.tb_next)
            sys.exit(1)
        return
    consola(globales)


if __name__ == "__main__":
    main()
