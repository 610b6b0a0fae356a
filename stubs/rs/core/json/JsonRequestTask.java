/*
 * Stand-in for the engine library's JSON request task, over OkHttp on a worker thread: POSTs its
 * JSON body (a JsonObject or JSON text) to the url, or GETs the url when there is no body, with the
 * headers given; a 2xx answer is parsed as JSON (getJson / getResponseJson). A failed call, a
 * non-2xx status or an answer that is not JSON ends the task with an error; the answer's text stays
 * readable in getResponseText. Finish handlers run on the task's own thread.
 */
package rs.core.json;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rs.core.RsError;
import rs.core.task.WorkerTask;

public class JsonRequestTask extends WorkerTask {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String url;
    private final String body;
    private Map<String, String> headers = new LinkedHashMap<>();
    private volatile String responseText;
    private volatile JsonElement responseJson;

    public JsonRequestTask(String url, JsonObject body) {
        this(url, body.toString());
    }

    public JsonRequestTask(String url, String body) {
        super(null);
        this.url = url;
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getResponseText() {
        return responseText;
    }

    public JsonElement getResponseJson() {
        return responseJson;
    }

    public JsonElement getJson() {
        return responseJson;
    }

    @Override
    protected void doRun() {
        Request.Builder request = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) request.header(header.getKey(), header.getValue());
        if (body != null) request.post(RequestBody.create(body, JSON));
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            responseText = responseBody != null ? responseBody.string() : null;
            if (!response.isSuccessful()) {
                errorFinish(new RsError("error", "HTTP " + response.code() + " " + response.message()));
                return;
            }
            responseJson = JsonUtils.parse(responseText != null ? responseText : "");
            done();
        } catch (IOException e) {
            errorFinish(new RsError("error", e.toString()));
        } catch (RuntimeException e) {
            errorFinish(new RsError("error", "not JSON: " + e.getMessage()));
        }
    }
}
