/*
 * Which of the two old people a bench seat, a petting or a knitting place is for.
 */
package app.level

enum class Human {
    GRANDPA,
    GRANDMA,
}
