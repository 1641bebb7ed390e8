package app.xgo.captain

import app.xgo.captain.core.BootPhase
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionTest : AppTest() {
    @Test fun startWithTokenRestoresToHome() {
        home()
        assertEquals(BootPhase.APP, core.store.get().boot)
        ui.waitText("50,000 ل.س")
    }
}
