/*
 * Stand-in for Compose's packed pair of Ints (the IntSize/IntOffset form, whose Long constructor is
 * internal to Compose): one Long holding two 32-bit halves, built from the packed value.
 */
package unit

@JvmInline
value class IntPair(val packedValue: Long)
