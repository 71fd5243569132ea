/*
 * Keeps a count of online friends for each of 16 groups and, while its timer runs, sends a status
 * request every tenth tick. resume() must be called before onTimer() does anything. pause() stops
 * the timer and sets the tick count back to zero. A successful reply to command 108 stops the
 * timer too, then writes the returned group numbers and names into the shared user state and
 * refreshes the groups. The friend add, change and remove handlers keep the per-group counts in
 * step with friend status.
 */
package unnamed;

/**
 * 维护各分组的在线好友个数，并定时向后台发送请求
 */
public final class BuddyController implements ResultListener {



    /**
     * Advances only while the timer runs; stop() sets it back to 0, so the first tick after a
     * restart sends at once because 0 % 10 == 0.
     */
    private int timerTicks;              // 定时器计数
    private boolean stopped;             // 标志：定时器是否暂停
    /**
     * Indexed by group number; each handler below rejects group indexes outside 0..15 before
     * touching it.
     */
    private int onlineFriendsCount[];   // 各分组中的在线好友个数
    
    /**
     * BuddyController构造函数
     */
	public BuddyController() {
		// Starts paused, so onTimer() is a no-op until resume() is called.
		stopped = true;
        timerTicks = 0;
        onlineFriendsCount = new int[16];
        clearCounts();
    }

    // 清空各组在线好友个数
    private void clearCounts() {
        for (int i = 0; i < 16; i++) {
            onlineFriendsCount[i] = 0;
        }
    }

    // 向服务器发送请求
    private void sendStatus() {
        // Passes this object as the listener, so the server's reply comes back through onResult().
        MainController2.relayManager.sendByteByteLong((byte) 1,(byte) 2,0L,this);
    }

    /**
     * 定时器处理函数，每10次发送一次请求
     */
    public final void onTimer() {
        if (!stopped) {
            // Example: ticks 0, 10 and 20 send a request; ticks 1 to 9 only count.
            if (timerTicks % 10 == 0) {
                sendStatus();
            }
            //显示开始
			{
				StringBuffer buffer = new StringBuffer("BudyController.onTimer() - memoTimer = ");
				buffer.append(timerTicks);
				String s = buffer.toString();
			}
            //显示结束
            timerTicks++;
        }
    }

    /**
     * 启动定时器
     */
    public final void resume() {
        stopped = false;
    }

    // 停止定时器并将其置零
    private void stop() {
        stopped = true;
        timerTicks = 0;
    }

    /** 
     * 处理返回的应答
     * @param response 返回的应答 
     */
    public final void onResult(Packet2 response) {
        // 出错时报告
        if ( response.kind == 1 ) {
			ErrorReporter.reportServerError(response.cmd, response.text);
			return;
        }
        switch ( response.cmd ) {
        case 108:
            switch ( response.kind ) {
            case 0:
                // Stopping first ends further polling once the group list has arrived, and resets
                // the tick count.
                stop();
                // Assumes a successful reply to command 108 is a PayloadBundle; any other subtype
                // would throw ClassCastException here.
                PayloadBundle payloadPack = (PayloadBundle)response;
                applyGroups(payloadPack.payload, payloadPack.texts);
				MainController2.userState.refreshGroups();
            default:
            }
        default:
        }
    }
    
    private void applyGroups(byte[] code,String[] name) {
		// Null arrays, arrays of different length or empty arrays are ignored whole, so nothing is
		// partly applied and the UI reset is not called.
		if ((code == null) || (name == null)) {
			return;
		}
		if (name.length != code.length || name.length == 0) {
			return;
		}
		for (int i=0; i<name.length; i++) {
			StringBuffer buffer = new StringBuffer("groupNo[i]");
			buffer.append(code[i]).append(",groupName[i]= ")
				  .append(name[i]);
			String s = buffer.toString();

			// Names are trimmed before storing; codes outside 0..15 are dropped by setGroupName.
			setGroupName(code[i], name[i].trim());
		}
		// The UI is reset once, after every pair has been applied.
		MainController2.uiCallback.onReset();
	}

    /**
     * 清空在线好友计数
     */
    public final void reset() {
        this.clearCounts();
    }

    /**
     * 暂停功能
     */
    public final void pause() {
        this.stop();
    }

    /**
     * 处理组名，组号越界时忽略
     * @param groupNo 组号
     * @param groupName 组名
     */
    private static void setGroupName(int groupNo, String groupName) {
        // A byte code above 127 arrives here as a negative int and is dropped, as is any code of
        // 16 or more.
        if ( groupNo < 0 ) {
            return;
        }

        if ( groupNo < 16 ) {
            MainController2.userState.getGroupNames()[groupNo] = groupName;
        }
    }

    /**
     * 增加好友
     * @param friend 好友列表中的好友对象
     */
    public final void onPacketAdded(Friend friend) {
        if (friend == null) {
            return;
        }
        byte group;	//好友所在分组
        if ( (group = friend.groupIndex) < 0 || group >= 16) {
					return;
				}
        // Only statuses 30 and 10 count as online, but the group's total in the user state grows
        // for every added friend.
        if ((friend.status == 30) || (friend.status == 10)) {
            onlineFriendsCount[group]++;
        }
        MainController2.userState.getGroupCounts()[group]++;
    }

    /**
     * 好友状态修改
     * @param newStatus 好友状态
     * @param friend 好友列表中的条目
     */
    public final void onPacketChanged(short newStatus, Friend friend) {
        if (friend == null) {
            return;
        }

		// 没有状态改变, 无需处理
		if (friend.status == newStatus) {
			return;
		}

        byte group;
        // 好友所在分组
        if ( (group = friend.groupIndex) < 0 || group >= 16) {
			return;
		}
        // 状态30和10按在线计算，在线与否发生变化时调整该组在线人数
		if (  (newStatus != 30) && (newStatus != 10)
            && ( (friend.status == 30)
            || (friend.status == 10))) {
			onlineFriendsCount[group] ++;
		}
		if ( (newStatus == 30) || (newStatus == 10)) {
			if ((friend.status != 30) && (friend.status != 10)) {
				onlineFriendsCount[group]--;
			}
		}
    }

    /**
     * 删除好友处理函数
     * @param friend 好友列表中的条目
     */
    public final void onPacketRemoved(Friend friend) {
        if (friend == null) {
            return;
        }
        byte group;	// 好友所在分组
        if ( (group = friend.groupIndex) < 0 || group >= 16) {
					return;
				}
        // The online count drops only for a friend counted as online; the total below drops for
        // any friend in a valid group.
        if  ((friend.status == 30) || (friend.status == 10)) {
		    onlineFriendsCount[group]--;
		}
        // 该组好友总数减一
        MainController2.userState.getGroupCounts()[group]--;
    }

    /**
     * 不做处理
     * @param status 状态
     */
    public final void onStatus(short status) {
    }

    
    
    
}
