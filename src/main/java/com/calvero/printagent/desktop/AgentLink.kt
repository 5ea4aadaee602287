package com.calvero.printagent.desktop

import java.net.URI

/** A site's agent link: the POS origin and the agent token, copied from the POS as `<origin>#<token>`. */
data class AgentLink(val origin: String, val token: String) {
    val isLocal: Boolean get() = URI(origin).host.removeSurrounding("[", "]") in setOf("localhost", "127.0.0.1", "::1")

    companion object {
        private val code = Regex("""(https?://(?:[A-Za-z0-9.-]+|\[[0-9A-Fa-f:]+\])(?::\d{1,5})?)#([A-Za-z0-9._~+/=-]+)""")

        fun parse(value: String): AgentLink {
            val match = code.matchEntire(value) ?: throw IllegalArgumentException("Código de vinculación inválido")
            val link = AgentLink(match.groupValues[1].lowercase(), match.groupValues[2])
            require(link.origin.startsWith("https://") || link.isLocal) {
                "Para vincular por HTTP usa un servidor local; en producción el código debe empezar por https://"
            }
            return link
        }
    }
}
