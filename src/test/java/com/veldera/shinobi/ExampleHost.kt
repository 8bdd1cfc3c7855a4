/*
 * Drives Host from a script, echoing each call line and then its settled answer, with events and
 * dialogs indented beneath.
 */
package com.veldera.shinobi

import java.io.File
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import playservices.PlayServicesDevice

/**
 * The start (see README): loads the device settings file named by -Dsettings, then runs each call of
 * the file named by -Dcalls, one a line: JavaScript module name, method, arguments as a JSON array.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val settings = Properties()
    // Without -Dsettings the properties stay empty, so the device gets status 0 and no accounts.
    System.getProperty("settings")?.let { path -> File(path).reader().use(settings::load) }
    PlayServicesDevice.load(settings)
    val host = Host { println("  $it") }
    for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      // The appended "[]" fills in a missing argument array: "GoogleCredential signOut" splits
      // into two parts, and the third becomes [].
      val (module, method, args) = (line.split(Regex("\\s+"), limit = 3) + "[]").take(3)
      val json = JSONArray(args)
      println(line)
      val values = Array(json.length()) { json.get(it).takeUnless { it == JSONObject.NULL } }
      println("  -> " + host.call(module, method, *values))
    }
  }
}
