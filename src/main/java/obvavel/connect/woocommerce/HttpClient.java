package obvavel.connect.woocommerce;

import java.util.List;
import java.util.Map;

/**
 * Only the write calls take headers and a body; GET takes just the URL and DELETE takes no body.
 * Results are raw Map and List types.
 */
public interface HttpClient {
    Map get(String url);                              // GET a single object
    List getAll(String url);                          // GET a list of objects
    Map post(String url, Map<String, String> headers, Map<String, Object> body);
    Map put(String url, Map<String, String> headers, Map<String, Object> body);
    Map delete(String url, Map<String, String> headers);
}
