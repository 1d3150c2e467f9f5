/*
 * Tests ShoutcastInfoTask against HTTP servers. fetch() runs the task, blocks until its background
 * work is done, and then idles the main looper so that callbacks posted there run; each callback
 * is recorded as a string. The shared StubServer's /stream supplies a status page. Servers started
 * on free ports supply an HTML page, a 404, and, once stopped, no answer at all.
 */
package com.fennorex.aghanimihjdi201;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

	/** Runs the task on a stream URL as a screen does and returns what its callback heard. */
	private List<String> fetch(String streamUrl) throws Exception {
		final List<String> heard = new ArrayList<>();
		// Joins the info fields in a fixed order that the expected strings mirror. A null info is
		// recorded as "no info".
		ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.PlaylistCallback() {
			public void onShoutcastInfo(ShoutcastInfo info) {
				heard.add(info == null ? "no info" : info.currentListeners + "," + info.online + "," + info.peakListeners + ","
						+ info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle());
			}

			public void onShoutcastError(String url, int code) {
				heard.add(url + " " + code);
			}
		});
		task.execute(streamUrl);
		// get() waits for the background work. idle() then runs whatever the task posted to the
		// main looper, so the callbacks are recorded before fetch returns.
		task.get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	/** A server on its own port that answers every request with the given status and page. */
	private static HttpServer server(final int status, final byte[] page) throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through getAddress().
		// A backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// To HttpServer a length of 0 means chunked encoding and -1 means no body, so each
			// page given here carries at least one byte.
			exchange.sendResponseHeaders(status, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void readsTheStatusPageOfTheStreamsServer() throws Exception {
		StubServer.start();
		List<String> heard = fetch("http://localhost:8765/stream");
		assertEquals(1, heard.size());
		assertEquals("3,1,12,100,7,128,Fennorex Radio - Night Session", heard.get(0));
	}

	@Test
	public void aServerWithoutAStatusPageGivesTheStreamUrlAndACode() throws Exception {
		// -1: the page is no status page; -3: the server has none; -2: no server answers.
		HttpServer html = server(200, Files.readAllBytes(new File("stubs/server/files/page.html").toPath()));
		HttpServer missing = server(404, new byte[] { ' ' });
		String htmlUrl = "http://localhost:" + html.getAddress().getPort() + "/live";
		String missingUrl = "http://localhost:" + missing.getAddress().getPort() + "/live";
		// Every error callback is followed by a callback with null info, hence two entries per
		// fetch.
		assertEquals(List.of(htmlUrl + " -1", "no info"), fetch(htmlUrl));
		assertEquals(List.of(missingUrl + " -3", "no info"), fetch(missingUrl));
		html.stop(0);
		// With the HTML server stopped, the same URL gets no answer, which gives code -2.
		assertEquals(List.of(htmlUrl + " -2", "no info"), fetch(htmlUrl));
		missing.stop(0);
	}
}
