package com.dradaza.tv.ui

/**
 * Private to this file; path is nullable, so users must handle a tile without one.
 */
private data class Tile(val title: String, val sub: String, val path: String?)
