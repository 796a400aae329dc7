package com.dradaza.tv.ui

/**
 * Path is nullable, so users must handle a tile without one.
 */
internal data class Tile(val title: String, val sub: String, val path: String?)
