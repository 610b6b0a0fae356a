/*
 * The village arena's info panel; the arena only creates it (nothing reads it yet).
 */
package app.level

import arena.script.Arena

class InfoPanel(val arena: Arena)
