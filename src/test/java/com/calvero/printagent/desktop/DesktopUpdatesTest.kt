package com.calvero.printagent.desktop

import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DesktopUpdatesTest {
    @Test
    fun `versions compare part by part as numbers`() {
        assertTrue(DesktopUpdates.isNewer("1.10.0", "1.9.2"))
        assertFalse(DesktopUpdates.isNewer("1.2", "1.2.0"))
        assertFalse(DesktopUpdates.isNewer("1.0.9", "1.1.0"))
    }

    @Test
    fun `the feed names a newer version, none for the same, and fails when unreachable`() {
        System.setProperty("calvero.updates.url", "${PosStub.origin}/print")
        val latest = DesktopUpdates.latestAfter("0.0.1")!!
        assertNull(DesktopUpdates.latestAfter(latest))
        assertEquals("${PosStub.origin}/print/download/$latest", DesktopUpdates.installer(latest).toString())
        System.setProperty("calvero.updates.url", "https://localhost:1/print")
        assertThrows<IOException> { DesktopUpdates.latestAfter("1.0.0") }
    }
}
