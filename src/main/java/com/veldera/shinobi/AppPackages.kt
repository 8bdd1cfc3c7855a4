package com.veldera.shinobi

import expo.modules.googlecredential.GoogleCredentialModule

// The app's native modules, as its JavaScript reaches them.
object AppPackages {
  val expoModules = listOf(GoogleCredentialModule::class.java)
}
