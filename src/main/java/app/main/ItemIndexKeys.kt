/*
 * Declares one top-level string constant usable as a key.
 */
package app.main

const val itemIndexKey = "ItemIndex"
