/*
 * Stand-in for the engine's 2D physics (the kite and its ropes). The world keeps its bodies
 * (points with a position and the torque put on them), the joints between them (with the length
 * factor a rope is rolled out to) and the wind; it simulates nothing, so bodies stay where they
 * are put.
 */
package physics

import geom.Vector2

object PhysicsProvider {
    private val engine = Engine()

    fun getEngine(): Engine = engine

    class Engine {
        private val world = World()

        fun getWorld(): World = world
    }

    class Body(val position: Vector2) {
        var torque = 0f
    }

    class Joint(val a: Long, val b: Long, val length: Float) {
        var lengthFactor = 1f
    }

    class World {
        private var nextId = 1L
        val bodies = LinkedHashMap<Long, Body>()
        val joints = LinkedHashMap<Long, Joint>()
        val wind = FloatArray(3)

        fun setWind(x: Float, y: Float, z: Float) {
            wind[0] = x
            wind[1] = y
            wind[2] = z
        }

        fun createBody(x: Float, y: Float): Long = (nextId++).also { bodies[it] = Body(Vector2(x, y)) }

        fun createJoint(a: Long, b: Long, length: Float): Long = (nextId++).also { joints[it] = Joint(a, b, length) }

        fun remove(id: Long) {
            bodies.remove(id)
            joints.remove(id)
        }

        fun setBodyPosition(id: Long, x: Float, y: Float) {
            bodies[id]?.position?.let {
                it.x = x
                it.y = y
            }
        }

        fun applyTorque(id: Long, torque: Float) {
            bodies[id]?.let { it.torque += torque }
        }

        fun setJointLengthFactor(id: Long, factor: Float) {
            joints[id]?.lengthFactor = factor
        }
    }
}
