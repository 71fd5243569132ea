/*
 * Contract for an engine that is initialized with display and controller objects, sends requests,
 * consumes received data, and pauses or resumes.
 */
package unnamed;

public interface  ClientEngine {
    void initialize(GameCanvas canvas, MainController controller, MainController2 loginMain, SelectableList list, ImageCache video);

    boolean isReady();

    boolean isGuest();

    void sendRequest(String host, short port, short seq, byte extra, String url);

    boolean handleData(byte[] data, int len, String replyUrl);

    void pause();

    void resume();
}
