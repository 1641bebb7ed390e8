package app.xgo.captain.login

import app.xgo.captain.format.Fmt
import java.net.URLEncoder

// ─── Regras puras ───────────────────────────────────────────────────────────────
// westernDigits (dígitos ocidentais), codeInput (6 dígitos),
// waUri (whatsapp://send com número e texto codificado), normalize (lib Fmt).

object LoginRules {
    const val WA_PKG = "com.whatsapp"     // WhatsApp normal
    const val WA_BIZ_PKG = "com.whatsapp.w4b" // WhatsApp Business

    /** Converte dígitos árabes/persas para ocidentais. */
    fun westernDigits(s: String): String {
        val sb = StringBuilder(s.length)
        for (c in s) {
            val code = c.code
            val mapped = when {
                // Example: U+0663 becomes 0x30 + 3, the character '3'.
                code in 0x0660..0x0669 -> 0x30 + (code - 0x0660)  // arábico ١٢٣
                code in 0x06F0..0x06F9 -> 0x30 + (code - 0x06F0)  // persa ۰-۹
                else -> code
            }
            sb.append(mapped.toChar())
        }
        return sb.toString()
    }

    /** Mantém SÓ dígitos (qualquer script normalizado) e trunca em 6. */
    fun codeInput(raw: String): String =
        westernDigits(raw).filter { it.isDigit() }.take(6)

    /** Normaliza o telefone digitado. Reusa a lib Fmt do módulo. */
    fun normalize(raw: String): Pair<String, String>? = Fmt.normalizePhone(raw)

    /** whatsapp://send/?phone=<num>&text=<texto enc>, com espaços como %20. */
    fun waUri(i: Inbound): String {
        // Keeps digits only, so '+', spaces and dashes never reach the phone parameter.
        val num = i.waNumber.filter { it.isDigit() }
        // URLEncoder turns spaces into '+'; a literal '+' is already encoded as %2B, so this
        // replace only changes spaces.
        val text = URLEncoder.encode(i.text, "UTF-8").replace("+", "%20")
        return "whatsapp://send/?phone=$num&text=$text"
    }
}
