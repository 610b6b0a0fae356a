/*
 * Where the app keeps landscape files: one folder per landscape under root.
 */
package yo.lib.mp.model.landscape.saf

import java.io.File

class LandscapeStorage(val root: File)
