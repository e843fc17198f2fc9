package com.welradex.eminem_song3.eminem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric: runs the services that the app starts, one instance of
 * each, as Android does, and delivers what is posted to the main thread. It also serves files over
 * HTTP on this machine.
 */
final class Host {
    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> started = new ArrayList<>();
    /**
     * One controller per service class, reused, so each service is created once and later starts
     * go to the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Starts each service that the app has asked for since the last call. */
    @SuppressWarnings("unchecked")
    void runServices() {
        // Repeats until nothing is queued, so services started by a service run too.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // startId counts across all services and starts at 1.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs services and the main thread until the condition holds. */
    void await(BooleanSupplier condition) {
        // Gives up after 10 seconds. Each round runs services and delivers main-thread posts, then
        // sleeps 5 ms so server and worker threads get on.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Serves on 127.0.0.1; each path is answered by its handler. */
    static HttpServer serve(Map<String, HttpHandler> handlers) throws IOException {
        // Port 0 takes a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handlers.forEach(server::createContext);
        server.start();
        return server;
    }

    static HttpHandler file(String type, int status, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body length becomes Content-Length, for error statuses too.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    /** Sends the first part of the body, then the rest once the gate opens. */
    static HttpHandler gated(byte[] first, CountDownLatch gate, byte[] rest) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length counts both parts, so the client knows the total before the rest is
            // sent.
            exchange.sendResponseHeaders(200, first.length + rest.length);
            exchange.getResponseBody().write(first);
            // Flushing sends the first part before the wait; without it the client might get
            // nothing until the gate opens.
            exchange.getResponseBody().flush();
            try {
                // After 10 seconds the rest is sent even if the gate is still shut.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(rest);
            exchange.close();
        };
    }

    /** Answers the next request with 404 and tells whether the client then closes the connection. */
    static boolean closedAfterRefusing(ServerSocket server) throws IOException {
        try (Socket socket = server.accept()) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (!request.readLine().isEmpty()) ;
            socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 1\r\n\r\nx".getBytes());
            socket.setSoTimeout(5000);
            // -1 means the client closed; any byte, or 5 seconds of silence, counts as not closed.
            return request.read() == -1;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
