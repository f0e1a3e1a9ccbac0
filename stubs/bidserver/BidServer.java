package bidserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's bid server, which runs on the company's machines: a small HTTP server on
 * 127.0.0.1, on a port of its own choosing (url() is what AdAdapterAdmob.init gets). It answers each
 * posted point with one bid for the point's ad_type, at the prices it is given for that type (in
 * turn, the last repeating; a type without prices gets no bid), with the bid's ad string and win and
 * loss URLs back to itself that carry the ${AUCTION_...} macros. It records every request it gets.
 */
public class BidServer {
    /**
     * "POST /bid {body}" for each bid request, "GET /win?..." or "GET /loss?..." for each notice.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, float[]> prices = new HashMap<>();
    private final HttpServer server;
    private int nextStatus;
    private String nextBody;

    public BidServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bid";
    }

    public synchronized void price(int adType, float... typePrices) {
        prices.put(adType, typePrices);
    }

    /**
     * The next bid request is answered with this status and body instead of bids.
     */
    public synchronized void answerNext(int status, String body) {
        nextStatus = status;
        nextBody = body;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().toString();
        requests.add(method + " " + path + (body.isEmpty() ? "" : " " + body));
        System.out.println("bid server <- " + method + " " + path);
        int status = 200;
        String reply = "";
        if (method.equals("POST") && nextBody != null) {
            status = nextStatus;
            reply = nextBody;
            nextBody = null;
        } else if (method.equals("POST")) {
            try {
                reply = bids(new JSONObject(body)).toString();
            } catch (JSONException e) {
                status = 400;
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject bids(JSONObject request) throws JSONException {
        String base = url().replace("/bid", "");
        Map<Integer, Integer> made = new HashMap<>();
        JSONArray results = new JSONArray();
        JSONArray points = request.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            int adType = point.getInt("ad_type");
            float[] typePrices = prices.get(adType);
            if (typePrices == null) {
                continue;
            }
            int n = made.merge(adType, 1, Integer::sum) - 1;
            String id = point.getString("id");
            results.put(new JSONObject()
                    .put("ad_type", adType)
                    .put("bid_price", typePrices[Math.min(n, typePrices.length - 1)])
                    .put("bid_adm", "adm-" + id)
                    .put("bid_nurl", base + "/win?id=" + id + "&min_to_win=${AUCTION_MIN_TO_WIN}")
                    .put("bid_lurl", base + "/loss?id=" + id + "&reason=${AUCTION_LOSS}&price=${AUCTION_PRICE}"));
        }
        return new JSONObject().put("results", results);
    }
}
