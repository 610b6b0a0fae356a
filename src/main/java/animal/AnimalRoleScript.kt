/*
 * An animal's side of an interaction (see creature.RoleScript).
 */
package animal

import app.script.Script
import creature.RoleScript

class AnimalRoleScript(role: Script) : RoleScript(role)
