/*
 * A human's side of an interaction (see creature.RoleScript).
 */
package human

import app.script.Script
import creature.RoleScript

class HumanRoleScript(role: Script) : RoleScript(role)
