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
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 and a free port that answers for all of the studio's services, each
 * under its own path: the token service (auth/), the account service (connect/), the site service
 * (api/), the sales service (payments/) and the studio app service (fma/), and also for the
 * rewards service (rewards/), which is not the studio's. The app is pointed at it with the setting
 * studio.server.url = {@link #getUrl()}. Under images/ it serves a plain placeholder photo at each
 * image path the data names (staff photos); the replies give those paths as URLs at this address.
 */
public final class StudioServer {

    private final HttpServer http;
    private volatile StudioState state;
    private volatile Map<String, Service> services;

    /** A service answers the calls below its path prefix, holding the state's lock. */
    interface Service {
        Object serve(Call call);
    }

    private StudioServer(StudioState state) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        use(state);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "studio-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
    }

    /** Starts a server seeded from the data file. */
    public static StudioServer start() {
        try {
            StudioServer server = new StudioServer(StudioState.load());
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    /** The base URL, e.g. "http://127.0.0.1:PORT/", for the setting studio.server.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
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
        newServices.put("images", call -> image(newState, call));
        newState.url = getUrl();
        services = newServices;
        state = newState;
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
                state.awaitAnswer(fullPath);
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

    /** GET images/{name}: the placeholder photo, at an image path of the data. */
    private static Object image(StudioState state, Call call) {
        for (StudioData.Staff member : state.getData().staff) {
            if (call.is("GET", 1) && ("images/" + call.path).equals(member.imageUrl)) {
                try (InputStream in = StudioServer.class.getClassLoader().getResourceAsStream("images/placeholder.png")) {
                    return read(in);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new HttpError(404, Json.message("No such image."));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        boolean image = body instanceof byte[];
        byte[] bytes = image ? (byte[]) body : Json.GSON.toJson(Json.tree(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json; charset=utf-8");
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
}
