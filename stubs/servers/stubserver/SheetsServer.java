// Stand-in for Google's sheet service: the values of a sheet from stubs/data/sheet.json, and the icons that it names.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SheetsServer extends StubServer {
    private final JsonObject data;

    public SheetsServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        listen();
    }

    public static SheetsServer start() throws IOException {
        return new SheetsServer(Paths.get("stubs/data/sheet.json"));
    }

    // GET /v4/spreadsheets/{id}/values/{range}?key=K, GET /icons/{name}.png
    @Override
    protected void handle(HttpExchange ex, String[] p) throws IOException {
        if (p.length == 2 && p[0].equals("icons") && icons().contains("/icons/" + p[1])) {
            sendImage(ex, p[1], "png");
            return;
        }
        if (p.length != 5 || !p[0].equals("v4") || !p[1].equals("spreadsheets") || !p[3].equals("values")) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        // Any non-empty key passes, while the real service rejects an invalid key.
        String key = param(ex, "key");
        if (key == null || key.isEmpty()) {
            send(ex, 403, "application/json", "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\",\"status\":\"PERMISSION_DENIED\"}}");
            return;
        }
        JsonObject out = new JsonObject();
        // The id and the range pick no cells: every data row comes back, while the service returns
        // only the requested range of that sheet.
        out.addProperty("range", p[4]);
        out.addProperty("majorDimension", "ROWS");
        JsonArray values = new JsonArray();
        for (JsonElement row : data.getAsJsonArray("values")) {
            JsonArray r = row.getAsJsonArray().deepCopy();
            r.set(2, new JsonPrimitive(url() + r.get(2).getAsString()));
            values.add(r);
        }
        out.add("values", values);
        send(ex, 200, "application/json; charset=UTF-8", out.toString());
    }

    private List<String> icons() {
        List<String> icons = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray("values")) icons.add(row.getAsJsonArray().get(2).getAsString());
        return icons;
    }
}
