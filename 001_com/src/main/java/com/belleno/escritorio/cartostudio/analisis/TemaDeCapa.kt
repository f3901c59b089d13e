/*
 * Defines the fixed set of layer themes, each constant carrying in nombre the Spanish label shown
 * for it.
 */
package com.belleno.escritorio.cartostudio.analisis

/**
 * Tema de una capa, con su nombre para mostrar.
 */
enum class TemaDeCapa(val nombre: String) {
  LIMITE("Límite o perímetro"),
  RODALES("Rodales o estratos"),
  VIAS("Caminos y vías"),
  HIDROGRAFIA("Ríos y quebradas"),
  CURVAS("Curvas de nivel"),
  PENDIENTES("Pendientes"),
  USO_DEL_SUELO("Uso del suelo o cobertura"),
  PROTECCION("Áreas de protección"),
  CORTA("Áreas de corta"),
  PARCELAS("Parcelas"),
  ARBOLES("Árboles"),
  PUNTOS("Puntos de interés"),
  /**
   * OTRO is the only entry whose label names no specific kind of map feature.
   */
  OTRO("Otra capa"),
}
