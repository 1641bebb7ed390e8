package app.xgo.captain.home

import kotlin.jvm.internal.FunctionReferenceImpl

// مرجع مربوط لـ HomeController.togglePins
internal class TogglePinsRef(target: Any?) :
    FunctionReferenceImpl(0, target, HomeController::class.java, "togglePins", "togglePins()V", 0),
    () -> Unit {
    /**
     * Casts receiver; any other target type throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as HomeController).togglePins()
    }
}
