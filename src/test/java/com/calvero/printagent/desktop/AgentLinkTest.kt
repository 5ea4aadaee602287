package com.calvero.printagent.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AgentLinkTest {
    @Test
    fun `a full code splits into origin and token, local by host`() {
        val production = AgentLink.parse("https://pos.example#Zq3v-9_x")
        assertEquals(AgentLink("https://pos.example", "Zq3v-9_x"), production)
        assertFalse(production.isLocal)
        listOf("https://localhost:8443#t", "http://127.0.0.1:3000#t", "http://[::1]:3000#t").forEach {
            assertTrue(AgentLink.parse(it).isLocal, it)
        }
    }

    @Test
    fun `malformed codes and remote http are refused`() {
        val http = assertThrows<IllegalArgumentException> { AgentLink.parse("http://pos.example#t") }
        assertTrue(http.message!!.startsWith("Para vincular por HTTP"))
        listOf("abc", "", "https://pos.example", "https://pos.example#", "https://pos.example/pos#t", "ftp://pos.example#t", "https://pos.example#a b")
            .forEach { assertThrows<IllegalArgumentException>(it) { AgentLink.parse(it) } }
    }
}
