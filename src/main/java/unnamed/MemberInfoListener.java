/*
 * Implements ServerListener with callbacks that change no state; onResponse reports false on every
 * call.
 */
package unnamed;

import java.util.Vector;

public final class MemberInfoListener implements ServerListener {
    public MemberInfoListener() {
    }

    public final void onReady() {
    }

    public final void onServersLoaded(int result, Vector vector) {
        new StringBuffer("notifyGetMemberInfoSeccess, result = ").append(result).toString();
    }

    public final boolean onResponse(ChatUser chatUser, MessageRecord messageRecord) {
        return false;
    }

    public final void onError(ChatUser chatUser) {
    }
}
