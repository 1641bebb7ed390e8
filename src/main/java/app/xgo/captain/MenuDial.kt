package app.xgo.captain

/**
 * Forwards the string argument unchanged to MainActivity.dial.
 */
internal class MenuDial(private val receiver: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = receiver.dial(value)
}
