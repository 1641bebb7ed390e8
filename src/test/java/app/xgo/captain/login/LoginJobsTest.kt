/*
 * Runs the captain login screens against the test server. It covers WhatsApp verification with the
 * message sent from the phone, the code fallback, wrong and short codes, resends, an unregistered
 * number, and a challenge kept across a restart. LoginRulesTest below checks the digit and
 * WhatsApp link helpers directly.
 */
package app.xgo.captain.login

import android.content.ClipboardManager
import android.content.Intent
import app.xgo.captain.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xgo.standin.StandIn

class LoginJobsTest : AppTest() {
    /**
     * Pops the next intent the activity started, so each call consumes one.
     */
    private fun started(): Intent = shadowOf(activity.get()).nextStartedActivity

    private fun toWaStep() {
        launch("تحقق عبر واتساب")
        // The number is typed in Arabic-Indic digits and shows as 0912345678 on the next screen.
        ui.type("٠٩١٢٣٤٥٦٧٨")
        ui.click("تحقق عبر واتساب")
        ui.waitText("ارسل عبر واتساب")
    }

    @Test fun whatsappLogin() {
        toWaStep()
        assertTrue(ui.has("بانتظار رسالتك من واتساب الرقم 0912345678"))
        ui.click("ارسل عبر واتساب")
        assertEquals(Intent.ACTION_VIEW, started().action)
        ui.click("واتساب أعمال")
        assertEquals("com.whatsapp.w4b", started().`package`)
        ui.click("مشاركة…")
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        // The other-device path copies the message text, and once the test server receives that
        // text as a WhatsApp message the login completes.
        ui.click("واتساب رقمك على جهاز تاني؟")
        ui.click("نسخ الرسالة")
        val text = server.inboundText(StandIn.CAPTAIN)!!
        assertEquals(text, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertTrue(server.waMessage(StandIn.CAPTAIN, text))
        ui.waitText("أنت خارج الدوام")
    }

    @Test fun codeLoginWithWrongCodeAndResend() {
        // With inbound WhatsApp off, the screen goes straight to typing a code.
        server.waInbound = false
        launch("تحقق عبر واتساب")
        ui.type("0912345678")
        ui.click("تحقق عبر واتساب")
        ui.waitText("اكتب الكود يلي وصلك على")
        val code = server.lastCode(StandIn.CAPTAIN)!!
        // Shifts every digit up by one, with 9 wrapping to 0, so the code is always wrong.
        ui.type(code.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        ui.waitText("الكود غلط — تأكد منه وجرّب")
        // After 60 s the resend appears; using it starts a new 60 s wait and sends a second code.
        ui.pass(60_000)
        ui.waitText("ابعتلي كود جديد")
        ui.click("ابعتلي كود جديد")
        ui.waitText("فيك تطلب كود جديد بعد 60 ثانية")
        assertEquals(2, server.outbox(StandIn.CAPTAIN).size)
        ui.type(server.lastCode(StandIn.CAPTAIN)!!)
        ui.waitText("أنت خارج الدوام")
    }

    @Test fun phoneAndCodeErrors() {
        server.waInbound = false
        launch("تحقق عبر واتساب")
        ui.type("0812345678")
        ui.click("تحقق عبر واتساب")
        ui.waitText("الرقم مو مضبوط — اكتبه متل 09XXXXXXXX")
        ui.type("0933333333")
        ui.click("تحقق عبر واتساب")
        ui.waitText("اكتب الكود يلي وصلك على")
        ui.type("12")
        ui.click("ادخل")
        ui.waitText("الكود 6 أرقام — اكتبه كامل")
        ui.type(server.lastCode("0933333333")!!)
        // The code is right, but 0933333333 is not registered as a captain.
        ui.waitText("هالرقم مو مسجّل ككابتن — احكي مع الإدارة")
    }

    @Test fun fallbackCodeAfterReturningToTheApp() {
        toWaStep()
        // Coming back to the app before any message arrives makes the server send a code to type
        // instead.
        activity.pause().resume()
        ui.waitText("ما وصلتنا رسالتك لسا — بعتنالك كود ع واتساب، اكتبه تحت")
        ui.type(server.lastCode(StandIn.CAPTAIN)!!)
        ui.waitText("أنت خارج الدوام")
    }

    @Test fun openChallengeComesBackAfterRestartThenNumberChanges() {
        toWaStep()
        // After a restart the open WhatsApp step returns, and changing the number clears the
        // challenge stored under WA_KEY.
        restart("ارسل عبر واتساب")
        ui.click("غيّر الرقم")
        ui.waitText("تحقق عبر واتساب")
        assertTrue(app.getSharedPreferences("xgo", 0).getString(LoginController.WA_KEY, null) == null)
    }
}

class LoginRulesTest {
    @Test fun codeInputKeepsSixWesternDigits() {
        // Arabic-Indic and Persian digits become Western, other characters drop out, and only the
        // first six of the nine digits are kept.
        assertEquals("123456", LoginRules.codeInput("١٢٣-۴۵۶ 789"))
        assertEquals("0912", LoginRules.westernDigits("٠٩١٢"))
    }

    @Test fun waUriEncodesTextAndKeepsNumberDigits() {
        // In the text a space becomes %20 and + becomes %2B, while the phone keeps only its
        // digits.
        assertEquals("whatsapp://send/?phone=963944000111&text=a%20b%2Bc",
            LoginRules.waUri(Inbound("a b+c", "+963 944-000-111", "")))
    }
}
