/*
 * The wind of a landscape: its speed in m/s (signed: the sign is the direction along the view).
 */
package wind

class WindModel {
    var speed = 0f
}
