/*
 * Names the modules Host builds: Expo module classes it instantiates, and React packages, made
 * anew on each read.
 */
package com.veldera.shinobi

import appcheck.AppCheckPackage
import expo.modules.googlecredential.GoogleCredentialModule

// The app's native modules, as its JavaScript reaches them: Expo modules and React Native packages.
object AppPackages {
  val expoModules = listOf(GoogleCredentialModule::class.java)

  val reactPackages get() = listOf(AppCheckPackage())
}
