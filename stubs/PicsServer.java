/*
 * Stand-in for the pics server that ImageViewer names (http://pics.example/AIMAGES/...), which
 * can't be had. Run: java stubs/PicsServer.java PORT FOLDER, and point the phone's JVM at it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * GET /AIMAGES/L/NAME.jpg?q=Q and /AIMAGES/NAME.jpg?q=Q answer FOLDER/NAME.jpg encoded at JPEG
 * quality Q percent; an unknown name answers 404 with a short plain-text message. Each request is
 * printed on a line of its own.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class PicsServer {

  public static void main(String[] args) throws IOException {
    File folder = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/AIMAGES/", exchange -> {
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      String path = exchange.getRequestURI().getPath();
      String name = path.substring(path.lastIndexOf('/') + 1);
      File file = new File(folder, name);
      BufferedImage image = path.matches("/AIMAGES/(L/)?[^/]+\\.jpg") && file.isFile() ? ImageIO.read(file) : null;
      if (image == null) {
        send(exchange, 404, "text/plain", ("No picture named " + name).getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 200, "image/jpeg", encode(image, quality(exchange.getRequestURI().getQuery())));
      }
    });
    server.start();
    System.out.println("pics server stand-in on port " + args[0] + " serving " + folder);
  }

  static float quality(String query) {
    if (query != null && query.startsWith("q=")) {
      return Integer.parseInt(query.substring(2)) / 100f;
    }
    return 0.75f;
  }

  static byte[] encode(BufferedImage image, float quality) throws IOException {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, null), param);
    }
    writer.dispose();
    return bytes.toByteArray();
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
