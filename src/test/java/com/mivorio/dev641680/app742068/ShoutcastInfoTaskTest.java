/*
 * Robolectric tests run ShoutcastInfoTask against local servers and record what its StatusListener
 * receives. Each test gets a StationServer on a free port that serves a temporary folder, and
 * page() writes the 7.html the task reads; answerOnce instead gives a raw socket that sends fixed
 * bytes once. query runs the task, waits on its future, then idles the main looper so that the
 * callbacks reach Result. The cases cover a stats line parsed field by field, a page that is not
 * stats (code -3), a reply that is not HTTP (-1), an HTTP 500, and a port where nothing answers.
 */
package com.mivorio.dev641680.app742068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private StationServer station;
	private String streamUrl;

	@Before
	public void startStation() throws IOException {
		// The folder starts empty; a test adds the page before it queries.
		station = StationServer.start(0, folder.getRoot());
		streamUrl = "http://127.0.0.1:" + station.getPort() + "/stream/x";
	}

	@After
	public void stopStation() {
		station.stop();
	}

	@Test
	public void statsLineIsReadWithCommasKeptInTheTitle() throws Exception {
		// The first six comma-separated numbers are the stats, and the rest, commas included, is
		// the title: 12 current, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate, and "Artist -
		// Song, live".
		page("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");

		Result result = query(streamUrl);

		ListenerStats stats = result.stats;
		assertEquals(12, stats.currentListeners);
		assertEquals(1, stats.status);
		assertEquals(40, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(9, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		assertEquals("Artist - Song, live", stats.getName());
		// A good stats line leads to no status report.
		assertNull(result.statusUrl);
	}

	@Test
	public void pageThatIsNotTheStatsLineIsReportedAsMinus3WithTheStreamUrl() throws Exception {
		// The second body has the six numbers but no title, and it is still rejected.
		for (String body : new String[] {"Welcome to the station", "12,1,40,100,9,128"}) {
			page("<html><body>" + body + "</body></html>");

			Result result = query(streamUrl);

			// assertSame requires empty() to return one shared instance.
			assertSame(body, ListenerStats.empty(), result.stats);
			assertEquals(body, streamUrl, result.statusUrl);
			assertEquals(body, -3, result.code);
		}
	}

	@Test
	public void answerThatIsNotHttpIsReportedAsMinus1AndServerErrorWithItsCode() throws Exception {
		// An ICY status line is not an HTTP reply, so the task reports -1 together with the URL.
		String icy = answerOnce("ICY 200 OK\r\nicy-name: x\r\n\r\n");
		Result notHttp = query(icy);
		assertSame(ListenerStats.empty(), notHttp.stats);
		assertEquals(icy, notHttp.statusUrl);
		assertEquals(-1, notHttp.code);

		// Not -1 or -3: the screens do not remember the station as bad, and ask again later.
		Result error = query(answerOnce("HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n"));
		assertSame(ListenerStats.empty(), error.stats);
		assertEquals(500, error.code);
	}

	@Test
	public void stationThatDoesNotAnswerGivesEmptyStatsAndNoStatus() throws Exception {
		// The test counts on nothing listening on this loopback port, so the connection fails and
		// only the stats callback fires.
		Result result = query("http://127.0.0.1:8729/stream/x");

		assertSame(ListenerStats.empty(), result.stats);
		assertNull(result.statusUrl);
	}

	private void page(String html) throws IOException {
		// The task's request for the /stream/x address reads this file's text, as the stats test
		// shows.
		Files.write(folder.getRoot().toPath().resolve("7.html"), html.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the task for a stream URL and returns what its listener got on the main thread. */
	private static Result query(String url) throws Exception {
		Result result = new Result();
		// get waits up to 15 seconds for the background work and throws TimeoutException after
		// that.
		new ShoutcastInfoTask(result).execute(url).get(15, TimeUnit.SECONDS);
		// Under Robolectric, work posted to the main looper runs only when the looper is idled, so
		// the listener's fields are empty until this call.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	/** A server that answers one request with the given bytes; returns a stream URL on it. */
	private static String answerOnce(String answer) throws IOException {
		// A backlog of 1 on loopback is enough for the single request; port 0 picks a free port.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// try-with-resources closes the server and the client after one answer, so a second
			// request gets nothing.
			try (ServerSocket s = server; Socket client = s.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String line;
				// Request lines are read up to the blank line that ends the headers, and only then
				// is the answer written.
				while ((line = request.readLine()) != null && !line.isEmpty()) {
					// the request's headers
				}
				client.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				// the test sees no answer
			}
		}).start();
		// The socket is already listening when the URL is returned, so the task's connection waits
		// for accept and is not refused.
		return "http://127.0.0.1:" + server.getLocalPort() + "/stream/x";
	}

	private static final class Result implements ShoutcastInfoTask.StatusListener {
		ListenerStats stats;
		String statusUrl;
		/**
		 * code stays 0 unless onStatus is called.
		 */
		int code;

		@Override
		public void onTrack(ListenerStats stats) {
			this.stats = stats;
		}

		@Override
		public void onStatus(String url, int code) {
			statusUrl = url;
			this.code = code;
		}
	}
}
