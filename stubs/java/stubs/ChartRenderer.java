/*
 * Stand-in for the chart renderer (a renderer is not rebuilt here). It answers a chart URL with a
 * plain one-colour PNG of the size that its "chs" parameter asks for (WxH); nothing is drawn from
 * the data. The PNG goes out as application/octet-stream, so that on the JVM
 * URLConnection.getContent() gives the InputStream that RemoteImageLoader reads, as a device does.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ChartRenderer implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String size = StubServer.query(exchange).getOrDefault("chs", "320x156");
		String[] wh = size.split("x");
		BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				image.setRGB(x, y, 0x1F6E9C);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		StubServer.send(exchange, 200, "application/octet-stream", png.toByteArray());
	}
}
