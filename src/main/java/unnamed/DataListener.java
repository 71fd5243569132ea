/*
 * Callbacks tied to an HttpRequest: start, an int value, and bytes.
 */
package unnamed;

public interface DataListener
{
    void onBytes(HttpRequest request, byte[] data);

    void onStart(HttpRequest request);

    void onIndex(HttpRequest request, int value);
}
