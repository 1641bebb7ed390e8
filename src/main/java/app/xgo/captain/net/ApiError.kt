package app.xgo.captain.net

import org.json.JSONObject

/**
 * A backend failure. `status == 0` = no network.
 * [code] is the backend's stable error code (e.g. `wrong_code`).
 */
class ApiError(
    val status: Int,
    val code: String,
    val text: String,
    val body: JSONObject = JSONObject(),
) : Exception(text) {
    /**
     * Status 0 means no HTTP response arrived at all, so offline is judged by status and not by
     * code.
     */
    val offline: Boolean get() = status == 0
}
