/*
 * Callback with one method for a result packet and one for a short status code.
 */
package unnamed;

public interface ResultListener {
  void onResult(Packet2 packet);

  void onStatus(short status);
}
