/*
 * Names the four HTTP verbs a request can use.
 */
package obvavel.connect.woocommerce;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
