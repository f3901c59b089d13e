/*
 * Declares a private subclass of Flotante that adds no members of its own.
 */
package com.belleno.escritorio.cartostudio.ui

private class PistaModoMapa : Flotante()
