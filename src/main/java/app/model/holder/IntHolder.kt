/*
 * Wraps a single read-only Int so it can be passed as an object.
 */
package app.model.holder

class IntHolder(val value: Int)
