package com.veldera.shinobi

import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playservices.PlayServicesDevice

@RunWith(RobolectricTestRunner::class)
class GoogleCredentialModuleTest {
  private val shown = mutableListOf<String>()

  // A host whose device is set as the README's settings file would set it.
  private fun host(vararg settings: String): Host {
    PlayServicesDevice.load(Properties().apply { load(settings.joinToString("\n").reader()) })
    return Host { shown += it }
  }

  @Test
  fun hasPlayServicesIsTrueWhenUsable() {
    assertEquals("true", host("playServices.status=0").call("GoogleCredential", "hasPlayServices", true))
    assertEquals(listOf<String>(), shown)
  }

  @Test
  fun hasPlayServicesShowsTheDialogOnlyWithAutoResolveAndRejects() {
    val host = host("playServices.status=1")
    val rejection = "rejected PLAY_SERVICES_NOT_AVAILABLE: Play services unavailable (status 1)"
    assertEquals(rejection, host.call("GoogleCredential", "hasPlayServices", false))
    assertEquals(listOf<String>(), shown)
    assertEquals(rejection, host.call("GoogleCredential", "hasPlayServices", true))
    assertEquals(listOf("dialog shown: Get Google Play services"), shown)
  }
}
