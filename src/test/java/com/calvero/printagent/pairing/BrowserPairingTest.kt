package com.calvero.printagent.pairing

import com.calvero.printagent.desktop.AgentApi
import com.calvero.printagent.desktop.AgentLink
import com.calvero.printagent.desktop.PosStub
import com.squareup.moshi.Moshi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BrowserPairingTest {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    private fun pair(site: String) = BrowserPairing.authorize(
        "windows",
        { body, key -> (json.fromJson(body) as? Map<*, *>)?.get(key) as? String },
        { code, _ -> PosStub.call("POST", "/admin/pairings/approve?code=$code&site=$site") },
        { true },
    )

    @Test
    fun `an approved device code gives a production code for the site`() {
        val link = AgentLink.parse(pair("2")!!)
        assertFalse(link.isLocal)
        assertEquals("Sede Norte", AgentApi(link).claim()["locationName"])
    }

    @Test
    fun `a site with an active agent is refused`() {
        AgentApi(AgentLink.parse(PosStub.code("1", "local"))).pending(true, false, emptyList())
        val refused = assertThrows<IllegalStateException> { pair("1") }
        assertEquals("La sede ya tiene un agente activo. Elige otra sede.", refused.message)
    }
}
