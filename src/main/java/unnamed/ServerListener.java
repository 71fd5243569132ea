/*
 * Callbacks for server events: a loaded server list, a response for a user and message, an error
 * and readiness.
 */
package unnamed;

import java.util.Vector;

public interface ServerListener {

    
    public abstract void onServersLoaded(int servers, Vector orderedList);

    
    public abstract boolean onResponse(ChatUser recipient, MessageRecord messageText);

    
    public abstract void onError(ChatUser errmsg);

    
    public abstract void onReady();
}
