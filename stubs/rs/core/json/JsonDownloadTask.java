/*
 * Stand-in for the engine library's JSON download task: a JsonRequestTask that GETs its url.
 */
package rs.core.json;

public class JsonDownloadTask extends JsonRequestTask {
    public JsonDownloadTask(String url) {
        super(url, (String) null);
    }
}
