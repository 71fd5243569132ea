/*
 * Declares the callbacks an implementer must provide: lifecycle notices (start, stop, cancel,
 * retry, complete, pause, resume, timeout, reset, sync), friend and message hooks, keyed byte
 * data, acknowledgement flags and progress. Two methods, tryAssign and hasChannel, return a
 * boolean answer to the caller. The interface holds no state of its own.
 */
package unnamed;

import java.util.Vector;

/**
 * 回调接口
 */
public interface RelayCallback {


	
	
	public void onSlot(Friend friend);

    public void onStart();
    
    public void onStop();
    
    public void onCancel();

    public void onRetry();
	
    public void onComplete();

    public void onIdle();
	
	/**
	 * The caller supplies the buffer to append into, with a flag saying whether it should be
	 * shown.
	 */
	public void appendStatus(StringBuffer contentInfo, boolean needShow);
		
	public void setList(Vector messageArray);

	
	public boolean tryAssign(Friend friend, MessageRecord msg);
	
    public void handleRequest(ContactSnapshot snapshot);
	
	
    
    public void onError(int errorCode);
		
	public void onPause();

	public void onResume();

	public void onFlush();

	
	public void onTimeout();
	
	public void onSync();
	
	public void onReset();

	public boolean hasChannel(int senderId);


	public void onData(int key,byte[] data);

	void onReady2();

	public void onAck(short flag);
	
	public void onProgress(short status,long max);
	
	}
