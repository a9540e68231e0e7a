/*
 * Base for the Robolectric tests. Each test first creates a fresh ModuleHost, which loads the
 * modules and registers for activity callbacks. Only then is MainActivity built and taken through
 * setup, so the modules see its resume. After the test the host is destroyed. idle and await drain
 * the main looper so work the modules post there runs.
 */
package ru.ralmerix.tsd

import android.app.Application
import android.os.Looper
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.ralmerix.tsd.scanner.MainActivity

/** The app as it starts: the host stand-in creates the four modules, then MainActivity launches. */
abstract class AppTest {
  val app: Application = RuntimeEnvironment.getApplication()
  lateinit var host: ModuleHost
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()

  @Before fun launch() {
    host = ModuleHost(app)
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** The modules' own destruction also resets the scanner's key handling, which is static. */
  @After fun close() = host.destroy()

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main looper, as the app's main thread does, until the promise settles. */
  fun HostPromise.await(): HostPromise {
    // The 20-second limit turns a promise that never settles into a failure rather than a hung
    // test, and the 5 ms sleep gives other threads time.
    val end = System.currentTimeMillis() + 20_000
    while (!settled) {
      check(System.currentTimeMillis() < end) { "the promise did not settle" }
      idle()
      Thread.sleep(5)
    }
    return this
  }
}
