package app.xgo.captain

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.xgo.captain.core.BootPhase
import app.xgo.captain.login.LoginScreen
import app.xgo.captain.login.Splash
import app.xgo.captain.ui.BootScreen
import app.xgo.captain.ui.SheetHost
import app.xgo.captain.ui.ToastHost

class MainActivity : ComponentActivity() {

    /** URL of an available update (null = none). Tapping the banner opens it. */
    private val updateUrl = mutableStateOf<String?>(null)
    /** Name of that update (shown in the banner). */
    private val updateName = mutableStateOf("")

    @Composable
    private fun UpdateBar(scope: BoxScope) {
        // With no update URL the banner is not composed at all.
        val url = updateUrl.value ?: return
        val ctx = this
        val shape = RoundedCornerShape(14.dp)
        // Needed because align(Alignment.TopCenter) exists only inside BoxScope; the caller's
        // scope pins the banner to the top.
        with(scope) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .fillMaxWidth()
                .shadow(10.dp, shape)
                .background(Color(0xFF111111), shape)
                .border(1.dp, Color(0xFFD4AF37), shape)
                .clickable {
                    // A failed launch, such as no app handling the URL or a malformed URL, is
                    // swallowed, so the tap does nothing instead of crashing the activity.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The name is added in parentheses only when non-empty, so a blank name leaves no
            // empty "()".
            val nm = updateName.value
            BasicText(
                "🔄 في تحديث جديد${if (nm.isNotEmpty()) " ($nm)" else ""} — اضغط للتحديث",
                style = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center),
            )
        }
        }
    }

    @Composable
    private fun Root() {
        val core = getCore()
        val state by core.store.state.collectAsState()
        // Boot gate: splash until the login-vs-home decision is made.
        when (state.boot) {
            BootPhase.BOOT, BootPhase.RESTORING -> Splash()
            BootPhase.OFFLINE_RETRY, BootPhase.SERVICE_OFF -> BootScreen(
                state.boot,
                state.bootRetryIn,
                core.session::retryBoot,
            )
            BootPhase.LOGIN -> {
                // Login UI state is collected only while the phase is LOGIN.
                val loginUi by core.login.ui.collectAsState()
                LoginScreen(loginUi, loginActions())
            }
            BootPhase.APP -> App(state)
        }
        // Placed after the when so sheets and toasts are composed in every boot phase, including
        // splash and login.
        SheetHost(core.sheets)
        ToastHost(core.toasts)
    }
}
