package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast-style live stream server, which cannot be had here. On 127.0.0.1 it
 * serves, at any path, an endless stream (the bytes of one audio file, looped at about the
 * bitrate) and, at /7.html, the statistics page, whose text is "currentListeners,status,
 * peakListeners,maxListeners,uniqueListeners,bitrate,songTitle": the stream clients connected
 * now, online (1), the most connected at once, the cap (32, not enforced), the connected
 * clients' distinct addresses, the bitrate in kbps and the song title.
 * By hand: java -cp target/classes streamserver.StreamServer PORT AUDIO_FILE [SONG_TITLE]
 */
public final class StreamServer
{
	private static final int MAX_LISTENERS = 32;
	
	private static final int BITRATE = 128;
	
	private final ExecutorService executor = Executors.newCachedThreadPool();
	
	private final HttpServer server;
	
	private final byte[] audio;
	
	private final String songTitle;
	
	private final Map<InetAddress, Integer> listenersByAddress = new HashMap<>();
	
	private int listeners;
	
	private int peakListeners;
	
	/**
	 * Starts serving on that port of 127.0.0.1 (0: a free one).
	 */
	public StreamServer(int port, byte[] audio, String songTitle) throws IOException
	{
		this.audio = audio;
		this.songTitle = songTitle;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::stream);
		server.createContext("/7.html", this::statistics);
		server.setExecutor(executor);
		server.start();
	}
	
	/**
	 * The stream's address.
	 */
	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}
	
	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}
	
	private void statistics(HttpExchange exchange) throws IOException
	{
		String line;
		synchronized (this)
		{
			// Status is always 1 here; a SHOUTcast server reports 0 while no source feeds the
			// stream.
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenersByAddress.size() + ","
			+ BITRATE + "," + songTitle;
		}
		byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
		exchange.close();
	}
	
	/**
	 * Counts the client as a listener until it goes away (a write fails) or the server stops.
	 */
	private void stream(HttpExchange exchange)
	{
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this)
		{
			peakListeners = Math.max(peakListeners, ++listeners);
			listenersByAddress.merge(address, 1, Integer::sum);
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true)
			{
				out.write(audio);
				out.flush();
				Thread.sleep(audio.length * 8L / BITRATE);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The client left, or the server stops.
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
				listenersByAddress.computeIfPresent(address, (a, count) -> count > 1 ? count - 1 : null);
			}
			exchange.close();
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		StreamServer server =
		new StreamServer(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])), args.length > 2 ? args[2] : "");
		System.out.println("Stream: " + server.url() + "  statistics: http://127.0.0.1:"
		+ server.server.getAddress().getPort() + "/7.html");
	}
}
