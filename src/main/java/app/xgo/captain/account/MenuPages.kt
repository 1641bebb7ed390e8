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

import org.json.JSONObject

/**
 * State holder for the menu pages (tiers, contact, about). Fetch failures surface as
 * [PageState.Error] with the server's [ApiError] text when there is one.
 */
class MenuPages(
    internal val api: Api,
    private val scope: CoroutineScope,
    private val sheets: Sheets,
    private val dial: (String) -> Unit,
    private val whatsapp: (String) -> Unit,
) {
    var tiers: PageState<TiersData> by mutableStateOf<PageState<TiersData>>(PageState.Loading)
        private set
    var contact: PageState<ContactData> by mutableStateOf<PageState<ContactData>>(PageState.Loading)
        private set

    var tiersOpen: Boolean by mutableStateOf(false)
        private set

    /** Invoked each time the tiers page is opened. */
    var onOpenTiers: () -> Unit = {}

    /**
     * Loading is published before the request, so a refetch never shows stale data. Any exception,
     * parse failures included, becomes Error; only ApiError supplies server text.
     */
    private fun <T> load(path: String, set: (PageState<T>) -> Unit, parse: (JSONObject) -> T) {
        set(PageState.Loading)
        scope.launch {
            set(
                try {
                    // Only the request runs on IO; the state is set back in the scope's context.
                    val r = withContext(Dispatchers.IO) { api.get(path, 1) }
                    PageState.Ok(parse(r.data))
                } catch (e: Exception) {
                    PageState.Error((e as? ApiError)?.text ?: "ما قدرنا نحمّل، جرّب كمان مرة")
                },
            )
        }
    }

    /**
     * The flag is raised before the fetch so the page opens in Loading; the callback fires on
     * every open.
     */
    fun openTiers() { tiersOpen = true; refreshTiers(); onOpenTiers() }
    fun closeTiers() { tiersOpen = false }
    fun refreshTiers() = load("/captain/tiers", { tiers = it }, MenuParse::tiers)
    fun openContact() {
        // The fetch starts before the sheet opens. The body reads the observable contact state, so
        // it redraws from Loading to the result.
        load("/captain/contact", { contact = it }, MenuParse::contact)
        scope.launch {
            sheets.open(
                SheetSpec(
                    kind = "contact-sheet", title = "تواصل معنا",
                    body = { ContactBody(contact, dial, whatsapp) },
                    buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")),
                ),
            )
        }
    }
    /** Reloads /captain/contact and shows the about sheet; the server's [ContactData.about] text is passed when loaded. */
    fun openAbout(version: String) {
        load("/captain/contact", { contact = it }, MenuParse::contact)
        scope.launch {
            sheets.open(
                SheetSpec(
                    kind = "about-sheet", title = "حولنا",
                    body = { AboutBody(version, (contact as? PageState.Ok)?.v?.about) },
                    buttons = listOf(SheetBtn("تمام", BtnStyle.PRIMARY, "ok")),
                ),
            )
        }
    }
}
