/*
 * Fetches the captain's documents on the IO dispatcher and shows them in a sheet whose body reads
 * the Compose state, so the sheet updates when the result arrives. open() resets state to Loading
 * before launching the sheet and the fetch as separate coroutines.
 */
package app.xgo.captain.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.xgo.captain.net.Api
import app.xgo.captain.net.ApiError
import app.xgo.captain.ui.BtnStyle
import app.xgo.captain.ui.SheetBtn
import app.xgo.captain.ui.SheetSpec
import app.xgo.captain.ui.Sheets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads GET /captain/docs and shows the captain's documents in a sheet. */
class Docs(
    private val api: Api,
    private val scope: CoroutineScope,
    private val sheets: Sheets,
) {
    var state by mutableStateOf<DocsState>(DocsState.Loading)
        private set
    fun open() {
        state = DocsState.Loading
        // Launched apart from the fetch so neither waits on the other.
        scope.launch {
            sheets.open(
                SheetSpec(
                    "docs-sheet", "وثائقي", body = { DocsBody(state) },
                    buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")),
                )
            )
        }
        scope.launch {
            // Any exception becomes Error; only ApiError supplies its own text, and others use the
            // fixed fallback.
            state = try {
                val d = withContext(Dispatchers.IO) { api.get("/captain/docs", 1) }.data
                val arr = d.optJSONArray("docs")
                DocsState.Ok(
                    confirmed = d.optBoolean("confirmed"),
                    docs = (0 until (arr?.length() ?: 0)).map {
                        val x = arr!!.getJSONObject(it)
                        val sl = x.optJSONArray("sides")
                        // Missing sides give an empty list; expires is null when the key is absent
                        // or holds JSON null.
                        Doc(x.optString("kind"), (0 until (sl?.length() ?: 0)).map { k -> sl!!.getString(k) },
                            if (x.isNull("expires")) null else x.optString("expires"))
                    },
                )
            } catch (e: Exception) { DocsState.Error((e as? ApiError)?.text ?: "ما قدرنا نحمّل وثائقك") }
        }
    }
}
