/*
 * Default callback that implements both listener interfaces with empty bodies, so a caller can
 * register it wherever either interface is expected. onIdle is the exception: it asks the contact
 * manager for the visible list.
 */
package unnamed;

import java.util.Vector;

/**
 * 回调接口的默认空实现
 */
public final class NoopListener implements RelayCallback, PacketHandler {
    public final void onPause() {
    }

    public final void onResume() {
    }

    public void appendStatus(StringBuffer aStatus, boolean aIsSevere) {
    }

    public final void onIdle() {
        // The only callback here with an effect: idling triggers a read of the visible contact
        // list.
        MainController2.contactManager.getVisibleList();
    }

    public void setList(Vector aList) {

    }

    public final void onReady2() {
    }

    public final void onFlush() {
    }

    public final void onPacket(byte aHeader, byte aMode,String sequence, byte[] aData){

    }

    /**
     * 添加好友结果通知
     */
    public final void onProgress(short aCommand, long aResult) {
        new StringBuffer().append("notifyAddBuddyResult Result = ").append(
            aCommand).toString();
    }

    public void onError(int aErr) {
    }

    public final void onSlot(Friend aFriend) {
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    /**
     * Always returns false, so this listener never claims a message for a friend.
     */
    public boolean tryAssign(Friend friend, MessageRecord packet) {
        return false;
    }

    public boolean hasChannel(int key){
        // Reports no channel for any key.
        return false;
    }

    public void onTimeout() {
    }

    public void onAck(short status) {
    }

    public void onSync() {
    }

    public void onReset() {
    }

    public void onCancel() {
    }

    public void handleRequest(ContactSnapshot aData) {
    }

    public void onRetry() {
    }

    public void onComplete() {
    }

    public void onData(int msgType, byte[] aData) {
    }
}
