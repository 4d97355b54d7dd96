/*
 * Runs an HTTP server bound to CoreUpnpService.HOST that treats each request URI as a file path.
 * An existing regular file is streamed with its MIME type and length, and anything else gets a
 * plain-text 404.
 */
package com.drarano.smartplay;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the phone's own files on HOST:port, so a renderer can fetch them: a GET of an absolute
 * path answers that file.
 */
public class HttpServer extends NanoHTTPD {

	public HttpServer(int port) throws IOException {
		super(CoreUpnpService.HOST, port);
		// The server is already listening when the constructor returns.
		start();
	}

	@Override
	public Response serve(IHTTPSession session) {
		File file = new File(session.getUri());
		try {
			if (file.isFile())
				return newFixedLengthResponse(Response.Status.OK, MainActivity.getMimeType(file.getName()),
						new FileInputStream(file), file.length());
		} catch (IOException e) {
		}
		// Reached for a missing path, for a directory, and for a file that fails to open.
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}
}
