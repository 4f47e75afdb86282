package me.aldato.hardcoreSoulShrines

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JobsTest {
    @Test
    fun `enabling writes config and data, and an op creates a shrine at the beacon he looks at`() {
        val server = TestServer()
        assertTrue(File(server.dataFolder, "config.yml").exists() && File(server.dataFolder, "data.yml").exists())
        val out = server.withShrine()
        val id = server.plugin.shrineService.listShrines().single().id
        assertEquals(listOf("[Steve] [HardcoreSoulShrines] Shrine $id named Old Altar created at Old Altar."), out)
    }
}
