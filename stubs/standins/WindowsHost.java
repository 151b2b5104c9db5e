// Stand-in for the Windows host that the phone views over the LAN (https://localhost:9443). It
// accepts one random session code, printed at start, in X-Remote-Code, and draws each of its two
// displays afresh for every frame: the display's number and the current time.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

public final class WindowsHost {
  /** Width and height of each display; none is larger than 1280 × 720. */
  private static final int[][] DISPLAYS = { { 1280, 720 }, { 960, 720 } };
  private static final String CODE = String.format("%06d", new SecureRandom().nextInt(1_000_000));

  private WindowsHost() {}

  public static String code() {
    return CODE;
  }

  public static WindowsHost start(int port) throws IOException {
    HttpsServer server = Tls.server(port);
    server.createContext("/api/displays", exchange -> {
      if (allowed(exchange)) {
        Tls.reply(exchange, 200, "application/json", "{\"count\": " + DISPLAYS.length + "}");
      }
    });
    server.createContext("/api/frame", exchange -> {
      if (!allowed(exchange)) return;
      String query = exchange.getRequestURI().getQuery();
      int display = 0;
      for (String pair : query == null ? new String[0] : query.split("&")) {
        if (pair.matches("display=[1-9][0-9]{0,2}")) display = Integer.parseInt(pair.substring(8));
      }
      if (display < 1 || display > DISPLAYS.length) {
        Tls.reply(exchange, 404, null, (String) null);
        return;
      }
      Tls.reply(exchange, 200, "image/jpeg", draw(display));
    });
    server.start();
    return new WindowsHost();
  }

  private static boolean allowed(HttpExchange exchange) throws IOException {
    if (CODE.equals(exchange.getRequestHeaders().getFirst("X-Remote-Code"))) return true;
    Tls.reply(exchange, 401, null, (String) null);
    return false;
  }

  private static byte[] draw(int display) throws IOException {
    int width = DISPLAYS[display - 1][0], height = DISPLAYS[display - 1][1];
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(display == 1 ? new Color(0x1F5FA8) : new Color(0x2E7D4F));
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(new Color(0x202020));
    graphics.fillRect(0, height - 48, width, 48);
    graphics.setColor(Color.WHITE);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
    graphics.drawString("Display " + display, 60, 140);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
    graphics.drawString(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), width - 160, height - 14);
    graphics.dispose();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", output);
    return output.toByteArray();
  }
}
