/* Stand-in for the studio's servers (test code): the HTTP server the app is pointed at. */
package com.weldaza.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One HTTP server on 127.0.0.1 and a free port that answers for all of the studio's services, each
 * under its own path: the token service (auth/), the account service (connect/), the site service
 * (api/), the sales service (payments/) and the studio app service (fma/), and also for the
 * rewards service (rewards/), which is not the studio's. The app is pointed at it with the setting
 * studio.server.url = {@link #getUrl()}.
 */
public final class StudioServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private volatile StudioState state;
    private volatile Map<String, Service> services;

    /** A service answers the calls below its path prefix, holding the state's lock. */
    interface Service {
        Object serve(Call call);
    }

    private StudioServer(StudioState state) throws IOException {
        use(state);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "studio-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server seeded from the data file. */
    public static StudioServer start() {
        return start(StudioState.load());
    }

    /** Starts a server on the given state. */
    public static StudioServer start(StudioState state) {
        try {
            StudioServer server = new StudioServer(state);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    /** The base URL, e.g. "http://127.0.0.1:PORT/", for the setting studio.server.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public StudioState getState() {
        return state;
    }

    /** Serves from here on from a state seeded afresh from the data file, and returns it. */
    public StudioState reset() {
        use(StudioState.load());
        return state;
    }

    private void use(StudioState newState) {
        Map<String, Service> newServices = new HashMap<>();
        newServices.put("auth", new AuthService(newState));
        newServices.put("connect", new ConnectService(newState));
        newServices.put("api", new SiteService(newState));
        newServices.put("payments", new PaymentsService(newState));
        newServices.put("fma", new FmaService(newState));
        newServices.put("rewards", new RewardsService(newState));
        services = newServices;
        state = newState;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String fullPath = exchange.getRequestURI().getPath();
            while (fullPath.startsWith("/")) {
                fullPath = fullPath.substring(1);
            }
            while (fullPath.endsWith("/")) {
                fullPath = fullPath.substring(0, fullPath.length() - 1);
            }
            int slash = fullPath.indexOf('/');
            String prefix = slash < 0 ? fullPath : fullPath.substring(0, slash);
            String path = slash < 0 ? "" : fullPath.substring(slash + 1);
            byte[] body = read(exchange.getRequestBody());
            String method = exchange.getRequestMethod();

            Object result;
            int status = 200;
            try {
                Service service = services.get(prefix);
                Call call = new Call(method, path, exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
                synchronized (state) {
                    state.record(method + " " + fullPath);
                    Integer failure = state.takeFailure(fullPath);
                    if (failure != null) {
                        throw new HttpError(failure, Json.message("Failure requested by the test."));
                    }
                    if (service == null) {
                        throw new HttpError(404, Json.message("No service at /" + prefix + "."));
                    }
                    result = service.serve(call);
                }
                if (result instanceof Reply) {
                    status = ((Reply) result).status;
                    result = ((Reply) result).body;
                }
            } catch (HttpError error) {
                status = error.status;
                result = error.body;
            } catch (RuntimeException e) {
                status = 500;
                result = Json.message("The stand-in server failed: " + e);
            }
            send(exchange, status, result);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = Json.GSON.toJson(Json.tree(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server until the process is stopped, for trying it by hand. */
    public static void main(String[] args) throws InterruptedException {
        StudioServer server = start();
        System.out.println(server.getUrl());
        Thread.currentThread().join();
    }
}
