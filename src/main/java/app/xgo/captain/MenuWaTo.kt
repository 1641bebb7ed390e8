/*
 * Forwards each string value to the activity's waTo method unchanged.
 */
package app.xgo.captain

internal class MenuWaTo(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = activity.waTo(value)
}
