/*
 * Drives adding a contact by uin through the relay manager and routes the server's replies to
 * contact storage and the UI callback. addBuddy checks the request, stores the pending uin in
 * addUin and marks the controller busy. The 0x5c reply reports the outcome and clears the pending
 * uin. onTimer frees a busy controller after more than 20 ticks, and onStatus(0x5c) also clears
 * the pending uin. startAddBuddy keeps the friend being viewed and a snapshot that replies 0x5a,
 * 0x6a and 0x6b fill in. Every request passes this object as listener, so all replies come back
 * through onResult.
 */
package unnamed;

import java.util.Vector;

public final class BuddyAssistantController implements ResultListener {

    /**
     * 正在添加的好友uin，未在添加时为0
     */
    private long addUin = 0;

    /**
     * 好友添加控制器的状态，true：空闲（可以进行好友添加操作），false：忙碌（正在添加好友）
     */
    private boolean idle = true;

    /**
     * 忙碌状态下经过的定时次数，超过20次后设置控制器为空闲，避免控制器被挂起
     */
    private int idleInterval = 0;

    /**
     * 当前要添加的好友，主动添加时有效。
     */
    private Friend currentFriend = null;

    /**
     * 当前添加的好友结果，主动添加时有效。
     */
    private ContactSnapshot curFriend = null;

    /**
     * 发送数据请求报文
     * @param aPoll 请求数据命令号
     * @param aAck 请求数据子命令号
     * @param aEvent 请求数据内容子命令号
     * @param aHasUin 为true时调整各命令号后通过原始请求发送
     */
    public void sendBuddyRequest(short aPoll, short aAck, short aEvent,
                                 boolean aHasUin) {
        // The raw path raises poll and ack by one and event by two, so 5, 6, 7 are sent as 6, 7,
        // 9.
        if (aHasUin) {
            sendBuddyRequestPacket((short) (aPoll + 1), (short) (aAck + 1),
                                   (short) (aEvent + 2), this);
        } else {
            MainController2.relayManager.sendShortTriple(aPoll, aAck, aEvent,
                this);
        }
    }

    private static void sendBuddyRequestPacket(short aPoll, short aAck,
                                               short aEvent, ResultListener listener) {
        // Each short is cast to byte, so only its low eight bits go out, in the order 0x0a, ack,
        // poll, event.
        MainController2.relayManager.sendFourBytes((byte) 0x0a,
                                                    (byte) aAck,
                                                    (byte) aPoll,
                                                    (byte) aEvent,
                                                    listener);
    }

    public BuddyAssistantController() {
    }

    /**
     * 添加好友
     * @param aUin 搜索好友的uin
     * @return short 0：已开始查找或uin无效；2：正在添加好友；3：已在好友列表中；4：添加对象是自己
     */
    public short addBuddy(long aUin) {
        // Checks run in a fixed order: add already pending, own uin, valid uin, existing contact.
        // A uin that fails isValidUin sends nothing yet returns 0, the same code as a started
        // search.
        short st = 0;
        //判断是否正在添加好友
        if (addUin != 0) {
            st = 2; //正在添加好友
            return st;
        }

        if (aUin == MainController2.userState.getUin()) {
            st = 4; //添加对象不能是自己
            return st;
        }

        if (MainController2.isValidUin(aUin)) {
            //判断该好友是否已经存在
            Friend friend = ContactManager.findContactById(aUin);
            if (friend != null) {
                st = 3; //该好友已经在好友列表中，不能再次添加
                return st;
            }
            else {
                //uin在列表外，在服务器上检索
                st = 0;
                // Set before the request goes out because the 0x5c handler ignores every reply
                // while addUin is 0.
                addUin = aUin;
                MainController2.relayManager.sendLong(aUin, this);
                // Restarts the tick count, so the 20-tick timeout is measured from this search.
                setBusy();
            }
        }
        return st;
    }

    /**
     * 申请添加好友
     * @param aUin 申请添加好友的uin
     * @param aVerInfo 验证信息
     */
    public void requestAuthorization(long aUin, String aVerInfo) {
        if (MainController2.isValidUin(aUin)) {
            // The short selects the action: 2 asks for authorization with the text, 0 rejects with
            // no text, and 1 accepts with the confirmation text.
            MainController2.relayManager.sendLongShortString(aUin, (short) 2,
                                       aVerInfo, this);
        }
    }

    /**
     * 拒绝添加好友
     * @param aUin 拒绝好友的uin
     */
    public void rejectRequest(long aUin) {
        if (MainController2.isValidUin(aUin)) {
            MainController2.relayManager.sendLongShortString(aUin, (short) 0,
                                       null, this);
        }
    }

    /**
     * 接受添加好友
     * @param aUin 接受好友添加的uin
     * @param aComfireInfo 验证信息
     */
    public void acceptRequest(long aUin, String aComfireInfo) {
        if (MainController2.isValidUin(aUin)) {
            MainController2.relayManager.sendLongShortString(aUin, (short) 1,
                                       aComfireInfo, this);
        }
    }

    public void confirmAdd(Friend aFriend) {
        // The contact is extracted and handled first, then blocked.
        completeAddBuddy(aFriend);
        ContactManager.blockContact(aFriend);
    }

    /**
     * 从联系人中取出好友，状态为1时移除该好友并通知服务器
     * @param aFriend 用户信息
     * @return 总是0
     */
    public short completeAddBuddy(Friend aFriend) {
        short st = 0;
        MainController2.contactManager.extractContact(aFriend);
        // A buddy (kind 1) is also removed locally and the server is asked to drop it.
        if (aFriend.kind == 1) {
            MainController2.contactManager.removeContact(aFriend);
            MainController2.relayManager.sendLongQuery(aFriend.uin,this);
        }
        return st;
    }

    /**
     * Returns an empty Vector when uins is null or empty or the three arrays differ in length.
     * Otherwise it builds one Friend per index, each with status 10.
     */
    private static Vector createBuddies(long[] uins, short[] ids,
                                          String[] buddyNames) {
        Vector result = new Vector();

        if (uins == null || uins.length == 0 || uins.length != ids.length ||
            uins.length != buddyNames.length) {
            return result;
        }
        for (int i = 0; i < uins.length; i++) {
            Friend b = new Friend(uins[i], ids[i],
                                     buddyNames[i]);

            b.status = 10;
            result.addElement(b);
        }
        return result;
    }

    public static Vector createBuddyList(long[] uins, short[] ids,
                                          String[] buddyNames) {
        Vector result = new Vector();

        if (uins == null || uins.length == 0 || uins.length != ids.length ||
            uins.length != buddyNames.length) {
            return result;
        }
        for (int i = 0; i < uins.length; i++) {
            // Differs from createBuddies only in passing 3 as a fourth constructor argument.
            Friend b = new Friend(uins[i], ids[i],
                                     buddyNames[i], (short) 3);

            b.status = 10;
            result.addElement(b);
        }
        return result;
    }

    /**
     * 开始查询要添加的好友的状态和资料
     */
    public ContactSnapshot startAddBuddy(Friend aFriend) {
        // Dropping the earlier friend first means late replies about it no longer match
        // currentFriend and are not copied into the new snapshot.
        clearCurrent();

        //保存该好友
        currentFriend = aFriend;
        // The returned snapshot is later updated in place by handleAddResult, handleVerifyResult
        // and handleAuthResult, so the caller's reference gains the fields as replies arrive.
        curFriend = new ContactSnapshot(aFriend, null);

        // Three requests go out, each reporting back through onResult: rich info with type 3,
        // status, and the pair of the friend's uin and ownerUin as one-element arrays.
        MainController2.relayManager.sendGetRichInfo(aFriend.uin, (short) 3, this);
        MainController2.relayManager.sendLongStat(aFriend.uin,
                                                      this);
        long[] uins = new long[1];
        uins[0] = aFriend.uin;
        long[] domains = new long[1];
        domains[0] = aFriend.ownerUin;
        MainController2.relayManager.sendUinPairs(uins, domains,
                                                        this);
        return curFriend;
    }

    public short sendAddMessage(Friend aFriend, String aAttachedText) {
        // The attached text travels in the friend's signature field, so it overwrites any
        // signature already held on aFriend.
        aFriend.signature = aAttachedText;
        //向服务器发送把该好友加入朋友表中的请求
        sendAddCommand(aFriend);
        return 0;
    }

    private void handleAddResult(RoleRecord packet) {
        // The contact store is updated for any uin in the reply. The snapshot is updated, and
        // onPause is called, only when the uin is the current friend's.
        MainController2.contactManager.updateOrCreateContact(packet.longField,
            packet.stringField1, packet.shortField3);
        if (currentFriend == null) {
            return;
        }
        if (packet.longField != currentFriend.uin) {
            return;
        }
        curFriend.copyFrom(packet);
        MainController2.uiCallback.onPause();
    }

    private void handleVerifyResult(ConfigArrayRecord packet) {
        boolean updated
            = MainController2.contactManager.updateContactInfo(packet.keys,
            packet.values, packet.texts);

        if (updated && currentFriend != null) {
            // Only the first key is compared with the current friend. The province is copied from
            // currentFriend, not from the packet.
            if (packet.keys.length > 0 && packet.keys[0] == currentFriend.uin) {
                curFriend.province = currentFriend.province;
                MainController2.uiCallback.onFlush();
            }
        }
    }

    private void handleAuthResult(ContactStatusEvent packet) {
        boolean bUpdateState = false;
        // Like handleVerifyResult, the snapshot takes the signature from currentFriend only when
        // the store reports a change and the first uin matches.
        bUpdateState = MainController2.contactManager.applyContactNames(packet.uins,
            packet.signs);

        if (bUpdateState) {

            if (currentFriend != null) {

                if (packet.uins[0] == currentFriend.uin) {
                    curFriend.signature = currentFriend.signature;
                    MainController2.uiCallback.
                        onResume();
                }
            }
        }
    }

    private void sendAddCommand(Friend aFriend) {
        MainController2.relayManager.sendByteLongString((byte) 0,
                                                      aFriend.uin, aFriend.signature, this);
    }

    /**
     * 重置添加状态
     */
    private void resetAddState() {
        // Leaves idle unchanged, so after a finished add the controller stays busy until the timer
        // or reset runs setIdle. addBuddy checks only addUin, so a new search can start anyway.
        addUin = 0;
        idleInterval = 0;
    }

    /**
     * 清空当前正在操作的状态
     */
    private void clearCurrent() {
        currentFriend = null;
        curFriend=null;
    }

    /**
     * 强制重置好友添加控制器的状态为空闲
     */
    public void reset() {
        setIdle();
    }

    /**
     * 定时响应，如果忙碌状态超过20次定时仍未完成，则设置为空闲状态，允许其他操作如进行查找好友
     */
    public void onTimer() {
        // The count starts at 0 in setBusy, so on the 21st tick it reaches 21 and the controller
        // goes idle.
        if (idle == false) {
            idleInterval++;
            if (idleInterval > 20) {
                setIdle();
            }
        }
    }

    /**
     * 设置好友添加为空闲状态
     */
    private void setIdle() {
        resetAddState();
        idle = true;
    }

    /**
     * 设置好友添加为忙碌状态，阻止其他好友添加操作的进行
     */
    private void setBusy() {
        idleInterval = 0;
        idle = false;
    }

    public void onResult(Packet2 packet) {
        // Kind 1 marks an error reply. It is reported, and for command 0x5c the pending uin is
        // cleared so that addBuddy accepts a new search.
        if (packet.kind == 1) {
            ErrorReporter.reportServerError(packet.cmd, packet.text);
            //重置添加状态
            if (packet.cmd == 0x5c) {
                resetAddState();
            }
            return;
        }

        switch (packet.cmd) {
            case 0x5a:
                switch (packet.kind) {
                    case 0:
                        RoleRecord role = (RoleRecord) packet;
                        // Of these sub-codes only 3 does any work, filling the add snapshot.
                        switch (role.shortField1) {
                            case 0x01:
                                break;
                            case 0x02:
                                break;
                            case 0x03:
                                handleAddResult(role);
                                break;
                        }
                        break;
                }
                break;
            case 0x5b:
                switch (packet.kind) {
                    // parseCmd91 leaves a reply of another kind without records: an empty list.
                    case 0:
                    default:
                        FileListPacket data = (FileListPacket) packet;
                        Vector lst = createBuddies(data.fileIds, data.fileTypes, data.fileNames);
                        MainController2.uiCallback.setList(lst);
                        break;
                }
                break;
            case 0x5c: //添加好友结果
                // A result that comes after the pending uin was cleared by an error, a status or
                // the timeout is ignored.
                if (addUin == 0) {
                    return;
                }
                else {
                    switch (packet.kind) {
                        case 0:
                            ShortBlock tmp = (ShortBlock) packet;
                            // Server value to UI code: 0 adds the contact and reports 2, 1 reports
                            // 4, 2 reports 3, and anything else reports 5.
                            switch (tmp.value) {
                                case 0x00:
                                    MainController2.contactManager.addContact(addUin);
                                    MainController2.uiCallback.onProgress((short) 2,
                                                            addUin);
                                    break;
                                case 0x01:
                                    MainController2.uiCallback.onProgress((short) 4,
                                                            addUin);
                                    break;
                                case 0x02:
                                    MainController2.uiCallback.onProgress((short) 3,
                                                            addUin);
                                    break;
                                default:
                                    MainController2.uiCallback.onProgress((short) 5,
                                                            addUin);
                                    break;
                            }
                            //清空uin数字，为下一次操作做准备
                            resetAddState();
                            break;
                    }
                }
                break;
            case 0x5d:
                switch (packet.kind) {
                    case 0:

                        break;
                }
                break;
            case 0x5e:
                switch (packet.kind) {
                    case 0:

                        break;
                }
                break;
            case 0x6a:
                switch (packet.kind) {
                    case 0:
                        ConfigArrayRecord res = (ConfigArrayRecord) packet;
                        // Only kind4 value 3 updates contact info. Value 1 and any other value are
                        // ignored.
                        switch (res.kind4) {
                            case 0x01:
                                break;
                            case 0x03:
                                handleVerifyResult(res);
                                break;
                        }
                        break;
                }
                break;
            case 0x6b:
                switch (packet.kind) {
                    case 0:
                        ContactStatusEvent st = (ContactStatusEvent) packet;
                        new StringBuffer("BuddyAssistantController.handleMsg(): protocol = ").append(
                            st.listType).toString();
                        // Only list type 3 updates names. Types 0 to 2 and unknown types do
                        // nothing.
                        switch (st.listType) {
                            case 0x00:
                                break;
                            case 0x02:
                                break;
                            case 0x01:
                                break;
                            case 0x03:
                                handleAuthResult(st);
                                break;
                        }
                        break;
                }
                break;
            case 0x6f:
                switch (packet.kind) {
                    case 0:
                        ConfigRecord st = (ConfigRecord) packet;
                        // Command 0x6f builds its list with createBuddyList, so each entry gets
                        // the extra type 3 that 0x5b entries lack.
                        Vector lst
                            = createBuddyList(st.stamps, st.shortsA,
                            st.labels);
                        MainController2.uiCallback.setList(lst);
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void onStatus(short aStatus) {
        // A 0x5c status clears the pending uin but does not set the controller idle.
        if (aStatus == 0x5c) {
            resetAddState();
        }
    }
}
