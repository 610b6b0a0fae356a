/*
 * Follows the state of a village arena for it; the arena only creates it (nothing reads it yet).
 */
package app.level

import arena.script.Arena

class StateListener(val arena: Arena)
