/*
 * Runs three polling loops over the user's groups and handles the relay replies they cause. tick
 * runs each enabled loop every 10 ticks. One loop requests details for the first group with stale
 * head data, one requests member names for the first incomplete group, and one retries the group
 * set by startMemberRefresh. A loop is off while its *Pending flag is true, and its start method
 * clears the flag and resets the counter. Requests go through MainController2.relayManager with
 * this object as listener. onResult applies each reply to the matching ChatUser and often chains
 * the next request at once, so the timers mostly act as retries.
 */
package unnamed;

import java.util.Vector;

public final class GroupInfoController implements ResultListener {

	/**
	 * 是否停止刷新所有群Head信息
	 */
	private boolean headRefreshPending = true;

	/**
	 * 每次刷新所有群Head信息 counter
	 */
	private int headRefreshCounter = 0;

	/**
	 * 是否停止刷新所有群详细信息
	 */
	private boolean groupRefreshPending = true;

	private int groupRefreshCounter = 0;

	/**
	 * 是否停止刷新单个群, pendingGroup != null 有效
	 */
	private boolean memberRefreshPending = true;

	private int memberRefreshCounter = 0;

	/**
	 * CGI请求返回后置为null, 再次请求的时候才填充
	 */
	private ChatUser pendingGroup = null;

	/**
	 * 请求读取群Head信息
	 */
	private void syncFirstStaleGroup(){
		// Only the first stale group is requested per call. Its subCmd 4 reply calls this method
		// again, so the list is worked through one group per reply.
		Vector groups = MainController2.userState.getGroups();
		ChatUser staleGroup = null;
		for(int i = 0; i < groups.size(); i++){
			if(!RecordStore2.isHeadFresh((ChatUser)groups.elementAt(i))){
				staleGroup = (ChatUser)groups.elementAt(i);
				break;
			}
		}
		// With no stale group left, the mask is sent and the head loop stops. A cmd 112 reply of
		// kind 0 then starts the member-name loop.
		if(staleGroup == null){
			sendGroupMask();
			stopHeadRefresh();
			return;
		}
		MainController2.relayManager.sendLongStatD(staleGroup.uid, this);
	}

	/**
	 * 循环刷新群信息
	 */
	private void syncFirstIncompleteGroup(){
		Vector groups = MainController2.userState.getGroups();
		ChatUser updatedGroup = null;
		for(int i = 0; i < groups.size(); i++){
			if(!RecordStore2.isComplete((ChatUser)groups.elementAt(i))){
				updatedGroup = (ChatUser)groups.elementAt(i);
				break;
			}
		}
		if(updatedGroup == null){
			stopGroupRefresh();
			return;
		}
		requestGroupMembers(updatedGroup);
	}

	/**
	 * 重新执行刷新指定群操作
	 */
	private void retryPendingGroup(){

		// pendingGroup is null before startMemberRefresh and again after a matching subCmd 11
		// reply, so retries then do nothing.
		if(pendingGroup == null){
			return;
		}
		// 群信息完整, 直接返回
		if(RecordStore2.isComplete(pendingGroup)){
			// A complete group is refreshed, sendLongStatE is sent for it, and the retry loop is
			// switched off.
			finishGroupSync(pendingGroup);
			disableMemberRefresh();
			return;
		}
		requestGroupMembers(pendingGroup);
	}

	/**
	 * 请求群Detail信息
	 */
	public final void requestGroupInfo(long GroupCode){
		if(MainController2.isValidUin(GroupCode)){
			MainController2.relayManager.sendLongStatD(GroupCode, this);
		}
	}

	/**
	 * 清除等待同步的群
	 */
	public final void clearPendingGroup(){
		pendingGroup = null;
	}

	/**
	 * 群信息已完整取得
	 * 
	 * @param group
	 */
	private void finishGroupSync(ChatUser group){
		group.refreshAll();
		MainController2.relayManager.sendLongStatE(group.uid, this);
	}

	/**
	 * 请求群成员信息
	 */
	public final void requestGroupMembers(ChatUser group){
		//允许读取到的群成员信息集合
		long getIdLists[] = new long[20];
		int idLen;
		//收集下一组待发请求的群成员, 不超过20个
		if((idLen = group.collectUnnamed(getIdLists)) > 0 && idLen <= 20){
			//相同长度的群成员
			long memberIds[] = new long[idLen];
			System.arraycopy(getIdLists, 0, memberIds, 0, idLen);
			MainController2.relayManager.sendLongArray(group.uid, memberIds, this);
		}
	}

	private static Vector collectMembers(ChatUser group){
		// Builds a new Vector of the group's friends, each inserted at its sorted position under
		// ContactManager's comparator.
		Vector members = new Vector();
		for(int i = 0; i < group.friendList.size(); i++){
			Friend friend = (Friend)group.friendList.elementAt(i);
			ListSearch.insertSorted(members, friend, ContactManager.getComparator());
		}
		return members;
	}

	/**
	 * 添加一个群, 如果QQ不存在并且为有效QQ时才会添加!
	 * 
	 * @param GroupNo
	 *            群号码
	 */
	public final void addGroup(long GroupNo){
		if(!MainController2.isValidUin(GroupNo)){
			return;
		}

		// A code already in the list is not added twice.
		if(findGroupByCode(GroupNo) != null){
			return;
		}
		ChatUser group = new ChatUser(GroupNo);
		// A new group takes the stored mask, as the groups already listed have it.
		group.status = (byte) (MainController2.userState.getMaskFlag() ? 0 : 1);
		MainController2.userState.getGroups().addElement(group);

		new StringBuffer().append("updateQGroupList():加了个群:").append(GroupNo)
				.append(",这时候群个数是:").append(MainController2.userState.getGroups().size()).toString();
	}

	public static ChatUser findGroupByCode(long groupNo){
		ChatUser group = null;
		// Invalid numbers return null without scanning; otherwise the first group whose uid
		// matches is returned.
		if(!MainController2.isValidUin(groupNo)){
			return null;
		}

		Vector groups = MainController2.userState.getGroups();
		for(int i = 0; i < groups.size(); i++){
			group = (ChatUser)groups.elementAt(i);
			if(group.uid == groupNo){
				return group;
			}
		}
		return null;
	}

	/**
	 * 按群ID查找群
	 * 
	 * @param userQQ
	 */
	public static ChatUser findGroupById(long userQQ){
		ChatUser group = null;
		// Same scan as findGroupByCode, but it matches userId instead of uid.
		if(!MainController2.isValidUin(userQQ)){
			return null;
		}

		Vector groups = MainController2.userState.getGroups();
		for(int i = 0; i < groups.size(); i++){
			group = (ChatUser)groups.elementAt(i);
			if(group.userId == userQQ){
				return group;
			}
		}
		return null;
	}

	private void applyGroupUpdate(UserRecord rec){
		ChatUser group;
		// Replies for a code not in the list are dropped. Otherwise the reply's fields are copied
		// onto the group as assigned below.
		if((group = findGroupByCode(rec.uin)) != null){
			group.userId = rec.groupId;
			group.groupId = rec.type;
			group.createdTime = rec.modifyTime;
			group.signature = rec.nickname;
			group.level = rec.level;
			group.lastSeen = rec.sendTime;

			group.nickname = rec.remark;
			group.remark = rec.alias;
			// Each related id is added as a Friend built with the value 6. The group is then
			// stored and passed to gameListener.onError.
			for(int i = 0; i < rec.relatedIds.length; i++){
				group.addFriend(new Friend(rec.relatedIds[i], (short)6));
			}
			MainController2.userState.updateGroup(group);
			MainController2.gameListener.onError(group);
		}
	}

	/**
	 * 所有群无效标志
	 */
	public static void clearAllGroupFlags(){
		Vector groups;
		if((groups = MainController2.userState.getGroups()) == null || groups.size() <= 0){
			return;
		}
		for(int i = 0; i < groups.size(); i++){
			((ChatUser)groups.elementAt(i)).setStatus((byte)0);
		}
	}

	/**
	 * 所有群有效标志
	 */
	public static void setAllGroupFlags(){
		Vector groups;
		if((groups = MainController2.userState.getGroups()) == null || groups.size() <= 0){
			return;
		}
		for(int i = 0; i < groups.size(); i++){
			((ChatUser)groups.elementAt(i)).setStatus((byte)1);
		}
	}

	/**
	 * 设置我的群遮罩
	 */
	public final void sendGroupMask(){
		// whiteRoll and groupCodes are parallel, one entry per group in list order. With no groups
		// both are null and nothing is sent.
		byte whiteRoll[] = collectWhiteRoll();
		long groupCodes[] = collectGroupCodes();
		if(whiteRoll == null || groupCodes == null || whiteRoll.length != groupCodes.length){
			return;
		}
		new StringBuffer().append(
				"QGroupInfoController.setGroupMask() ------------whiteRoll.length=")
				.append(whiteRoll.length).append(",groupCode.length=").append(groupCodes.length)
				.toString();
		MainController2.relayManager.sendShortBytesLongs((short)whiteRoll.length, whiteRoll, groupCodes,
				this);
	}

	private static long[] collectGroupCodes(){
		Vector groups = MainController2.userState.getGroups();
		if(groups == null || groups.size() <= 0){
			return null;
		}
		long groupCode[] = new long[groups.size()];

		for(int i = 0; i < groups.size(); i++){
			// Collects each group's userId, not its uid.
			groupCode[i] = ((ChatUser)groups.elementAt(i)).userId;
		}
		return groupCode;
	}

	private static byte[] collectWhiteRoll(){
		boolean allGroupOff = true;
		boolean allGroupOn = true;
		Vector groups = MainController2.userState.getGroups();
		if(groups == null || groups.size() <= 0){
			return null;
		}

		byte whiteRoll[] = new byte[groups.size()];
		for(int i = 0; i < groups.size(); i++){
			whiteRoll[i] = ((ChatUser)groups.elementAt(i)).status;
			if(allGroupOff && whiteRoll[i] == 1){
				allGroupOff = false;
			}
			if(allGroupOn && whiteRoll[i] == 0){
				allGroupOn = false;
			}
		}
		// As a side effect this updates the stored mask flag. Statuses [0,0] set it true, [1,1]
		// set it false, and a mix such as [0,1] leaves it unchanged. addGroup reads the same flag.
		if(allGroupOff){
			MainController2.userState.setGroupFlags(true);
		}
		if(allGroupOn){
			MainController2.userState.setGroupFlags(false);
		}
		return whiteRoll;
	}

	/**
	 * 设置群成员的昵称以及标志
	 */
	private static void updateMemberInfo(ChatUser group, long idList[], String names[],
			short statusList[]){
		if(group == null || idList == null || names == null || statusList == null){
			return;
		}
		// The three arrays must be parallel and non-empty; ids that are not members of the group
		// are skipped.
		if(idList.length == 0 || idList.length != names.length || idList.length != statusList.length){
			return;
		}
		Friend member = null;
		for(int i = 0; i < idList.length; i++){
			if((member = group.findFriend(idList[i])) != null){
				// 如果群成员昵称为空, 就手工转为数字
				if(names[i].length() <= 0){
					// Writes the replacement into the caller's names array, e.g. id 12345 with an
					// empty name becomes "12345".
					names[i] = new StringBuffer().append(idList[i]).toString();
				}
				member.name = names[i];
				member.level = statusList[i];
			}else{
				continue;
			}

		}
	}

	/**
	 * 标记请求返回的群成员状态, 并刷新等待同步群的成员列表
	 */
	private void markMembersRemoved(ChatUser group, long idList[]){
		if(group == null || idList == null){
			return;
		}
		if(idList.length == 0){
			return;
		}
		Friend member;
		for(int i = 0; i < idList.length; i++){
			if((member = group.findFriend(idList[i])) != null){
				// Each listed id found in the group gets status 10; ids not in the group are
				// ignored.
				member.status = 10;
			}
		}
		// Publishes the pending group's members in sorted order and then clears pendingGroup, so
		// later retries return early.
		Vector members = collectMembers(pendingGroup);
		MainController2.gameListener.onServersLoaded(0, members);
		pendingGroup = null;
		return;
	}

	public final void tick(){
		// 刷新群 QGroup 的信息(head信息)
		if(!headRefreshPending){
			// This counter counts up from 0 after startHeadRefresh, so the first request comes on
			// the 11th tick and then on every 10th.
			if(headRefreshCounter >= 10){
				headRefreshCounter = 0;
				syncFirstStaleGroup();
			}
			headRefreshCounter++;
		}

		if(!groupRefreshPending){
			// These counters count down from 0, so the first request goes out on the first tick
			// and then on every 10th.
			if(groupRefreshCounter <= 0){
				groupRefreshCounter = 10;
				syncFirstIncompleteGroup();
			}
			groupRefreshCounter--;
		}

		/* 指定群刷新的过程控制 */
		// querying group info
		if(!memberRefreshPending){
			if(memberRefreshCounter <= 0){
				memberRefreshCounter = 10;
				retryPendingGroup();
			}
			memberRefreshCounter--;
		}

	}

	private void disableMemberRefresh(){
		memberRefreshPending = true;
	}

	public final void startMemberRefresh(ChatUser group){
		// A counter of 0 makes the next tick retry at once.
		memberRefreshPending = false;
		memberRefreshCounter = 0;
		this.pendingGroup = group;
	}

	private void stopGroupRefresh(){
		groupRefreshPending = true;
	}

	private void startGroupRefresh(){
		groupRefreshPending = false;
		groupRefreshCounter = 0;
	}

	private void stopHeadRefresh(){
		headRefreshPending = true;
	}

	public final void startHeadRefresh(){
		headRefreshPending = false;
		headRefreshCounter = 0;
	}

	/**
	 * Switches all three loops off; pendingGroup and the counters keep their values.
	 */
	public final void stopAllRefresh(){
		stopHeadRefresh();
		disableMemberRefresh();
		stopGroupRefresh();
	}

	public final void onResult(Packet2 relayPacket){
		// Kind 1 is reported as a server error whatever the command.
		if(relayPacket.kind == 1){
			ErrorReporter.reportServerError(relayPacket.cmd, relayPacket.text);
			return;
		}

		switch(relayPacket.cmd){
		case 112:
			switch(relayPacket.kind){
			case 0:
				startGroupRefresh();
				break;
			}
			break;
		case 109:
			BaseRecord rec;
			switch(relayPacket.kind){
			case 0:
				switch((rec = (BaseRecord)relayPacket).resultCode){
				case 0:
					switch(rec.subCmd){
					// SubCmds 26 and 16 are accepted with no action.
					case 26:
						break;
					case 16:
						break;
					case 4:
						applyGroupUpdate((UserRecord)rec);
						// Resetting the counter delays the next timed retry while the chained
						// request is in flight.
						headRefreshCounter = 0;
						syncFirstStaleGroup();
						break;
					case 11:
						ChatUser group;
						GroupInfo gi = (GroupInfo)rec;
						// Ignores replies for groups other than the pending one, including a group
						// code not in the list.
						if((group = findGroupByCode(gi.groupId)) == null || !group.equals(pendingGroup))
							return;
						markMembersRemoved(group, gi.memberIds);
						break;
					case 12:
						GroupMemberInfoResp batch = (GroupMemberInfoResp)rec;
						// Looks up the group by the batch's fileSize value. A missing group makes
						// updateMemberInfo return without change.
						ChatUser group2 = findGroupByCode(batch.fileSize);
						updateMemberInfo(group2, batch.offsets, batch.names, batch.widths);
						// Setting the counter to 10 makes the timed retry wait a full cycle after
						// this chained request.
						groupRefreshCounter = 10;
						syncFirstIncompleteGroup();
						break;
					default:
						return;
					}
					break;
				// Result codes 1 to 5 are reported; any other code is ignored.
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					ErrorReporter.reportSubCommandError(rec.cmd, rec.subCmd, rec.resultCode,
							rec.errorText);
					break;
				}
				break;
			}
			break;
		}
	}

	public final void onStatus(short code){

	}
}
