/*
 * The walking graph over a landscape's navigation; ready once it holds a node.
 */
package landscape

import navigation.Navigation

class NavGraph(private val navigation: Navigation, private val nodeCount: Int) {
    fun isReady(): Boolean = nodeCount > 0

    fun getNavigation(): Navigation = navigation
}
