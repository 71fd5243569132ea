/*
 * Tracks the connection's life. Each tick from outside flushes the relay, counts keep-alive
 * periods and retry ticks, and calls disconnect when a limit is passed. Server results reset the
 * timeout count and may forward a server address or force a disconnect. disconnect stops the relay
 * and the user channels, clears stored data and services, and resets this controller. It then
 * restarts login if setLogoutMode was called or goes idle otherwise, and reports through the UI
 * callback or an error code.
 */
package unnamed;

// net manager

public final class NetController implements ResultListener {

	public String url = "";
	/**
	 * All three start true: nothing runs until startTimer, keep-alives wait for enableHeartbeat,
	 * and the retry countdown waits for setLogoutMode.
	 */
	private boolean stopped = true, heartbeatPaused = true, retryDisabled = true;
	private int missedBeats = 0, timeoutCount = 0, retryCount = 0;
	private boolean logoutMode = false;

	public final void onResult(Packet2 p) {
		// timeoutCount is guarded because tick and clearTimeoutCount also change it, possibly from
		// another thread.
		synchronized (this) {
			timeoutCount = 0;
		}
		switch (p.cmd) {
			// Code 117 passes a server address to the message queue, 81 disconnects with the
			// timeout callback, and 102 disconnects with error code 2.
			case 117: {
				ShortResp sresp = (ShortResp)p;
				MainController2.messageQueue.onServerAddress(sresp.value, sresp.data);
				break;
			}
			case 81: {
				disconnect(0, true);
				break;
			}
			case 102: {
				disconnect(2, false);
				break;
			}
		}
	}

	public final void setLogoutMode(boolean active) {
		this.logoutMode = active;
		MainController2.relayManager.sendLogout(this);
		enableRetry();
	}

	public final void tick() {
		if (!stopped) {
			MainController2.relayManager.flushPending();	// 更新HTTP客户端状态
			// A keep-alive goes out every 30 ticks, and each such period adds a timeout; the 7th
			// period without any result calls disconnect with code 1 instead of sending.
			if (!heartbeatPaused) {		// 每30次计时发送一次心跳，连续超时超过6次则断开连接
				missedBeats++;
				if (missedBeats >= 30) {
					synchronized (this) {
						++timeoutCount;
						if (timeoutCount > 6) {
							disconnect(1, false);
							return;
						}
					}
					missedBeats = 0;
					MainController2.relayManager.sendKeepAlive(this);
				}
			}

			// After setLogoutMode, the 6th tick disconnects; disconnect resets the counters and
			// sets retryDisabled again, so this fires once.
			if (!retryDisabled) {	// 重试计数超过5次则退出
				retryCount++;
				if (retryCount > 5) {
					disconnect(0, true);
				}
			}
		}
	}

	private static void closeAll() {
		MainController2.messageQueue.clearData();
		RecordStore2.reset();
		MainController2.contactManager.clearAllLists();
		MainController2.roomManager.clearMessages();
		MainController2.friendManager.reset();
		MainController2.pictureManager.close();
	}

	private void releaseServices() {
		MainController2.messageQueue.stop();
		MainController2.contactManager.reset();
		MainController2.friendManager.pause();
		MainController2.bulletinManager.stopAllRefresh();
		MainController2.fileManager.reset();
		MainController2.screenManager.release();
		resetAll();
	}

	private static void stopChannels() {
		MainController2.userState.stop();
		MainController2.userState.clear();
	}

	private void disconnect(int code, boolean saveSetting) {
		new StringBuffer("netController.disConnect() --- *** --- id = ")
				.append(code).append("isLogout = ")
				.append(saveSetting).toString();
		MainController2.relayManager.stop();
		stopChannels();
		closeAll();
		releaseServices();
		// The flag is cleared after login restarts, so the next disconnect goes idle.
		if (logoutMode) {
			MainController2.messageQueue.startLogin();
			this.logoutMode = false;
		} else {
			MainController2.setIdle();
		}
		// saveSetting selects the callback path; code is only used for the error report.
		if (saveSetting) {
			MainController2.uiCallback.onTimeout();
		} else {
			ErrorReporter.reportError(code);
		}
	}

	public final void startTimer() {
		// An empty or null url falls back to ChannelData's text before the relay is configured.
		if (url == null || url.length() == 0) {
			url = ChannelData.getAboutText();
		}
		new StringBuffer("netController.startTimer(): url = ").append(url).toString();
		MainController2.relayManager.setSocketUrl(url);
		MainController2.relayManager.start();
		stopped = false;
	}

	public final void stopTimer() {
		stopped = true;
		MainController2.relayManager.stop();
	}

	private void resetAll() {
		stopTimer();
		disableHeartbeat();
		resetCounters();
	}

	public final void enableHeartbeat() {
		heartbeatPaused = false;
	}

	private void disableHeartbeat() {
		heartbeatPaused = true;
	}

	private void enableRetry() {
		retryDisabled = false;
	}

	private void resetCounters() {
		timeoutCount = 0;
		retryCount = 0;
		retryDisabled = true;
	}

	public final void onError(int code) {
		// The error ends the session only when the message queue declines to retry.
		if (!MainController2.messageQueue.retryConnect(code)) {
			disconnect(code, false);
		}
	}

	public final void onStatus(short st) {
	}

	public final void clearTimeoutCount() {
		synchronized (this) {
			timeoutCount = 0;
		}
	}

}
