package app.xgo.captain.home

import kotlin.jvm.internal.FunctionReferenceImpl

// مرجع مربوط لـ HomeController.toggleTheme
internal class ToggleThemeRef(target: Any?) :
    FunctionReferenceImpl(0, target, HomeController::class.java, "toggleTheme", "toggleTheme()V", 0),
    () -> Unit {
    /**
     * Casts receiver; any other target type throws ClassCastException here.
     */
    override fun invoke() {
        (receiver as HomeController).toggleTheme()
    }
}
