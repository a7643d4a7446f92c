package com.ibm.cic.common.transports.httpclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.ibm.cic.common.downloads.DownloadContext;
import com.ibm.cic.common.downloads.DownloadHandlerRequest;
import com.sun.net.httpserver.HttpServer;

class SmokeTest {
	@Test
	void download() throws Exception {
		TestSupport.registry();
		HttpServer server = TestSupport.server(ex -> TestSupport.send(ex, 200, "hello".getBytes()));
		try {
			File f = File.createTempFile("smoke", null);
			long[] n = new long[1];
			new HttpClientDownloadHandler().download(new DownloadHandlerRequest.DownloadRequest(new DownloadContext(), TestSupport.url(server, "/a"), f), null, n);
			assertEquals("hello", Files.readString(f.toPath()));
			assertEquals(5, n[0]);
		} finally {
			server.stop(0);
		}
	}
}
