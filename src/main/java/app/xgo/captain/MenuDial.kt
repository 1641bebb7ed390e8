/*
 * Forwards each string value to the activity's dial method unchanged.
 */
package app.xgo.captain

internal class MenuDial(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = activity.dial(value)
}
