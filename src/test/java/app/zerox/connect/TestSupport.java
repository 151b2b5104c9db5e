package app.zerox.connect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standins.DeviceKeyStore;
import standins.StubServers;

/** The host around the app: the device key store, the stand-in servers and a main-thread clock. */
final class TestSupport {
  private TestSupport() {}

  static void host() throws Exception {
    DeviceKeyStore.install();
    StubServers.ensureStarted();
  }

  /**
   * Runs the main looper, its clock moving with real time, until the condition holds; background
   * threads (network, drive polls) go on meanwhile. Fails after 30 s.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + 30_000_000_000L;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) return;
      if (System.nanoTime() > deadline) throw new AssertionError("timed out waiting");
      Thread.sleep(20);
    }
  }
}
