// Starts the stand-in servers of stubs/ on this machine: Google's Drive app folder and userinfo
// (GoogleServer, port 443 under the names www.googleapis.com and openidconnect.googleapis.com),
// the self-hosted shared service (HubServer, https://localhost:8443) and the Windows host
// (WindowsHost, https://localhost:9443). Run alone it keeps them up until stopped.
package standins;

import java.io.IOException;
import java.net.BindException;

public final class StubServers {
  public static final int GOOGLE = 443;
  public static final int HUB = 8443;
  public static final int HOST = 9443;
  private static boolean started;

  private StubServers() {}

  /** Starts all three once per class loader; a port already served on this machine is left as it is. */
  public static synchronized void ensureStarted() throws IOException {
    if (started) return;
    try {
      GoogleServer.start(GOOGLE);
      HubServer.start(HUB);
      WindowsHost.start(HOST);
    } catch (BindException alreadyServed) {
      // Another instance of the stand-ins serves these ports already.
    }
    started = true;
  }

  public static void main(String[] args) throws Exception {
    ensureStarted();
    System.out.println("Google stand-in: https://www.googleapis.com and https://openidconnect.googleapis.com (port " + GOOGLE + ")");
    System.out.println("Shared service stand-in: https://localhost:" + HUB);
    System.out.println("Windows host stand-in: https://localhost:" + HOST + "  session code " + WindowsHost.code());
    Thread.currentThread().join();
  }
}
