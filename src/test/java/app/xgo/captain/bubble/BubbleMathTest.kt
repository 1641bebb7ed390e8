package app.xgo.captain.bubble

import app.xgo.captain.bubble.BubbleMath.clampY
import app.xgo.captain.bubble.BubbleMath.overDismiss
import app.xgo.captain.bubble.BubbleMath.snapX
import app.xgo.captain.bubble.BubbleMath.tapAllowed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BubbleMathTest {
    @Test fun snapClampDismissAndTapGuard() {
        assertEquals(10, snapX(100, 60, 400, 10))   // centre 130, left of the middle
        assertEquals(330, snapX(170, 60, 400, 10))  // centre on the middle goes right
        assertEquals(24, clampY(-50, 60, 800, 24, 48))
        assertEquals(692, clampY(900, 60, 800, 24, 48))
        assertEquals(300, clampY(300, 60, 800, 24, 48))
        assertEquals(24, clampY(300, 60, 50, 24, 48)) // a screen too short keeps the top inset
        assertTrue(overDismiss(130, 140, 100, 100, 50))  // 50 away: on the edge counts
        assertFalse(overDismiss(131, 141, 100, 100, 50))
        assertFalse(tapAllowed(1_000, 1_699))
        assertTrue(tapAllowed(1_000, 1_700))
    }
}
