// STAND-IN FOR THE DISPLAY'S PRESENTATION TIME (not product code). Under Robolectric every
// FrameTimeline carries a fixed expectedPresentationTimeNanos of 1, so platform/DisplayClock's
// present()/frameAtOrAfter never reach a target. This reports the frame being drawn as presented
// one frame period after its vsync: the shadow clock's now (the vsync stamp while frame callbacks
// run) plus ShadowChoreographer's frame delay.
// Registered through robolectric.properties: shadows=to.raldeto.lattice.stubs.FrameTimelineShadow
package to.raldeto.lattice.stubs

import android.view.Choreographer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystem

/**
 * Ignores the instance and rereads the clock on each call, unlike Android, where each timeline
 * returns its own stored time.
 */
@Implements(Choreographer.FrameTimeline::class, minSdk = 33)
class FrameTimelineShadow {
    @Implementation
    fun getExpectedPresentationTimeNanos(): Long =
        ShadowSystem.nanoTime() + ShadowChoreographer.getFrameDelay().toNanos()
}
