/*
 * Stand-in for the chart renderer (a renderer is not rebuilt here). It answers a chart URL with a
 * plain one-colour PNG of the size that its "chs" parameter asks for (WxH); nothing is drawn from
 * the data. Chart URLs carry raw '|' characters, which the JDK's HttpServer refuses, so this
 * stand-in reads the request line off its own socket. The PNG goes out as
 * application/octet-stream, so that on the JVM URLConnection.getContent() gives the InputStream
 * that RemoteImageLoader reads, as a device does.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ChartRenderer extends Thread {

	private static final Pattern SIZE = Pattern.compile("[?&]chs=(\\d+)x(\\d+)");

	private final ServerSocket socket;

	/** The request lines answered, oldest first. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public ChartRenderer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				String requestLine = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
				Matcher size = SIZE.matcher(requestLine == null ? "" : requestLine);
				OutputStream out = client.getOutputStream();
				requests.add(requestLine);
				if (size.find()) {
					byte[] png = png(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)));
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + png.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(png);
				} else {
					out.write("HTTP/1.0 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
			} catch (IOException e) {
				// a closed socket ends the loop; a broken client is dropped
			}
		}
	}

	private static byte[] png(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, 0x1F6E9C);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
