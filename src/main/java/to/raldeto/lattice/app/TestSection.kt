/*
 * Lists the four sections a test can be grouped under.
 */
package to.raldeto.lattice.app

enum class TestSection { Core, New, Experimental, Controls }
