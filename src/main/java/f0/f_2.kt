/*
 * Holds three float constants, each passed through the identity helper b, and a() returns the -4.0
 * value.
 */
package f0

abstract class f_2 {
    companion object a_2 {
        private val b: Float = b(Float.NaN)
        private val c: Float = b(-3.0f)
        private val d: Float = b(-4.0f)

        fun a(): Float {
            return d
        }

        private fun b(value: Float): Float {
            return value
        }
    }
}
