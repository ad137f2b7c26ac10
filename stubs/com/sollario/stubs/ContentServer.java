// Stand-in for the publisher's content server (a server this project cannot have): a small HTTP
// server on 127.0.0.1 that serves a folder of edition data to tests and the host example.
package com.sollario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the publisher's content server (editions, pages, articles, zips) in tests and the
 * host example: serves the files under a folder over HTTP on 127.0.0.1. A request's path is the
 * file's path under the folder; anything else is a 404.
 */
public class ContentServer {
    private final File mRoot;
    private final int mPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /**
     * Serves root on the given port (0 for a free one).
     */
    public ContentServer(File root, int port) {
        mRoot = root;
        mPort = port;
    }

    public void start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Like "http://127.0.0.1:PORT", without a trailing slash.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File root = mRoot.getCanonicalFile();
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
            if (length > 0) {
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
