package app.xgo.captain

/**
 * Forwards the string argument unchanged to MainActivity.waTo.
 */
internal class MenuWaTo(private val receiver: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = receiver.waTo(value)
}
