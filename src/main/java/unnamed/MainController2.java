/*
 * Builds the client's managers as static singletons and drives them from a timer that fires once a
 * second. Its static methods are the facade the UI calls to log in, read account and group state,
 * manage friends and pictures, and send messages. The constructor must run before any static
 * method, because those methods read the static fields it sets. start installs the listeners and
 * arms the timer. setIdle makes each tick return at once but keeps the timer, while stop cancels
 * the timer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class MainController2 extends TimerTask
{
    /**
     * Fixed table of 34 region names, indexed by position.
     */
    public static final String[] provinceNames = {
            "江苏", "湖南", "广东", "四川", "辽宁", "湖北", "浙江", "河南", "河北", "北京", "吉林", "黑龙江", "安徽", "山东", "福建", "重庆", "上海", "江西",
            "陕西", "天津", "广西", "内蒙", "山西", "贵州", "云南", "香港", "新疆", "甘肃", "海南", "宁夏", "青海", "澳门", "台湾", "西藏"
    };

    public static boolean autoLogin = true;

    public static RelayCallback uiCallback;

    public static ServerListener gameListener;

    public static PacketHandler dataListener;

    public static GlobalData serverConfig;

    public static MessageHandler roomManager;

    public static ContactManager contactManager;

    public static SelfInfoController screenManager;

    public static BuddyAssistantController fileManager;

    public static BuddyController friendManager;

    public static LoginSession messageQueue;

    public static NetController stateManager;

    public static GroupInfoController bulletinManager;

    public static ChannelHandler pictureManager;

    public static CommEngine relayManager;

    public static String userName = "";

    /**
     * While true, run returns without ticking any manager. It starts true, start clears it and
     * setIdle sets it again.
     */
    private static boolean idle = true;

    private Timer timer;

    public static RecordStore2 userState;

    public static ChannelData messageSink;

    private ResourcePool resourcePool;
    
    /**
     * The order matters: Registry and the server config come first, because the picture manager
     * reads config value 5 when built. The relay engine then needs the room and state managers
     * already in place.
     */
    public MainController2(String userName, boolean autoLogin)
    {
        timer = null;
        resourcePool = new ResourcePool();
        MainController2.userName = userName;
        MainController2.autoLogin = autoLogin;
        Registry.init();
        serverConfig = new GlobalData();
        userState = new RecordStore2();
        roomManager = new MessageHandler();
        contactManager = new ContactManager();
        screenManager = new SelfInfoController();
        fileManager = new BuddyAssistantController();
        friendManager = new BuddyController();
        messageQueue = new LoginSession();
        stateManager = new NetController();
        bulletinManager = new GroupInfoController();
        pictureManager = new ChannelHandler(serverConfig.getValue(5));
        relayManager = new CommEngine(roomManager, stateManager);
        relayManager.initDelegate(pictureManager);
    }

    private static void setUiCallback(RelayCallback uiback)
    {
        uiCallback = uiback;
    }

    public static void setDataListener(PacketHandler packetHandler)
    {
        dataListener = packetHandler;
    }

    private static void setGameListener(ServerListener mynetlistener)
    {
        gameListener = mynetlistener;
    }

    /**
     * Hands the same sink to CommEngine as well, so both refer to one object.
     */
    public static void setMessageSink(ChannelData clientinfo)
    {
        messageSink = clientinfo;
        CommEngine.setClientHelper(messageSink);
    }

    /**
     * Each second, unless idle, ticks the managers in a fixed order with the login session first.
     */
    public final void run()
    {
        if (idle)
        {
            return;
        }
        messageQueue.tick();
        contactManager.tick();
        stateManager.tick();
        friendManager.onTimer();
        bulletinManager.tick();
        fileManager.onTimer();
        screenManager.tick();
    }

    /**
     * Null arguments are replaced with default listeners, so later callbacks need no null checks.
     * The timer is created only while none exists; a repeated start only swaps the listeners and
     * clears idle.
     */
    public final void start(RelayCallback uiback, ServerListener mynetlistener)
    {
        if (uiback == null)
        {
            uiback = new NoopListener();
        }
        if (mynetlistener == null)
        {
            mynetlistener = new MemberInfoListener();
        }
        setGameListener(mynetlistener);
        setUiCallback(uiback);
        idle = false;
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(this, (long) 1000, (long) 1000);
        }
    }

    /**
     * Resets the stored record state and switches the state manager into logout mode.
     */
    public static void startSession()
    {
        RecordStore2.reset();
        stateManager.setLogoutMode(true);
    }

    /**
     * Cancels and drops the timer; the idle flag is left unchanged.
     */
    public final void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Deactivates the login session and takes the state manager out of logout mode.
     */
    public static void resumeAll()
    {
        messageQueue.deactivate();
        stateManager.setLogoutMode(false);
    }

    public static void flushQueue()
    {
        messageQueue.stop();
    }

    public static void setIdle()
    {
        idle = true;
    }

    /**
     * Accepts 10001 to 999999999999 inclusive; 10000 fails and 10001 passes.
     */
    public static boolean isValidUin(long uin)
    {
        if (uin <= 10000L)
        {
            return false;
        }
        if (uin > 999999999999L)
        {
            return false;
        }
        return true;
    }

    /**
     * The saved uin is returned only when the save flag is set, otherwise 0.
     */
    public static long getUin()
    {
        if (userState.getSaveFlag())
        {
            return userState.getUin();
        }
        else
        {
            return 0L;
        }
    }

    /**
     * Like getUin, returns the stored password only when the save flag is set, otherwise an empty
     * string.
     */
    public static String getPassword()
    {
        if (userState.getSaveFlag())
        {
            return userState.getPassword();
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns 0x14 (20) while not logged in, otherwise the stored server type.
     */
    public final short getServerState()
    {
        if (isReady())
        {
            return userState.getServerType();
        }
        else
        {
            return 0x14;
        }
    }

    /**
     * Falls back to the uin as decimal text when the stored account name is null or empty.
     */
    public static String getAccountId()
    {
        String s;
        if ((s = userState.getAccountName()) == null || s.length() == 0)
        {
            s = (new StringBuffer()).append(userState.getUin()).toString();
        }
        return s;
    }

    public static ContactSnapshot getUserInfo()
    {
        return userState.getCurrentContact();
    }

    public static ContactSnapshot getRoomInfo()
    {
        return screenManager.getSelfInfo();
    }

    public static void startTimers()
    {
        screenManager.requestSelfInfo();
    }

    public static void stopTimers()
    {
        screenManager.sendSelfOff();
    }

    public static boolean isReady()
    {
        return messageQueue.loggedIn;
    }

    /**
     * Packs four bits: 1 for the mask flag, 2 for server type 40, 4 for the save flag and 8 when
     * config value 0 is 1. For example, saved credentials with type 40 give 6.
     */
    public static int getCapabilityFlags()
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        if (serverConfig.getValue(0) == 1)
        {
            k = 8;
        }
        if (userState.getServerType() == 40)
        {
            i = 2;
        }
        if (userState.getSaveFlag())
        {
            l = 4;
        }
        if (userState.getMaskFlag())
        {
            j = 1;
        }
        return i | j | k | l;
    }

    public static Vector getContacts()
    {
        return contactManager.getVisibleList();
    }

    public static int queueMessage(long l, String s, short mode)
    {
        return messageQueue.login(l, s, mode);
    }

    /**
     * Accepts only 10, 20 (0x14), 30 (0x1e) or 40 (0x28). It returns -1 for any other value and -2
     * when the value equals the current type. Otherwise it sends the request, stores the type and
     * returns it.
     */
    public static short setRelayPort(short port)
    {
        if (port != 0x1e
                && port != 0x28
                && port != 0x14
                && port != 10)
        {
            return -1;
        }
        if (port == userState.getServerType())
        {
            return -2;
        } else
        {
            screenManager.sendRequest(port);

            userState.setServerType(port);
            return port;
        }
    }

    /**
     * Indices 16 and above give null; any other index reads the stored group-name array directly.
     */
    public static String getProvinceName(int i)
    {
        if (i >= 16)
        {
            return null;
        }
        else
        {
            return userState.getGroupNames()[i];
        }
    }

    /**
     * Two passes: the first counts slots 1 to 15 that have a name or a nonzero count, and the
     * second fills an array of that size. Slot 0 is never included, and null means no slot
     * qualifies. For example, if only slots 2 and 5 are set, the result is {2, 5}.
     */
    public static int[] getNonEmptyIndices()
    {
        int i = 0;
        for (int j = 1; j < 16; j++)
        {
            if (userState.getGroupNames()[j].length() != 0 || userState.getGroupCounts()[j] != 0)
            {
                i++;
            }
        }

        if (i != 0)
        {
            int indices[] = new int[i];
            int k = 0;
            for (int l = 1; l < 16; l++)
            {
                if (userState.getGroupNames()[l].length() == 0 && userState.getGroupCounts()[l] == 0)
                {
                    continue;
                }
                indices[k++] = l;
            } 

            return indices;
        } else
        {
            return null;
        }
    }

    public static Record getRoomList()
    {
        return roomManager.peekMessage();
    }

    /**
     * A null friend gives null, and the user's own uin gives the self info; any other friend goes
     * to the file manager.
     */
    public final ContactSnapshot getMemberInfo(Friend friend)
    {
        if (friend == null)
        {
            return null;
        }
        if (friend.uin == userState.getUin())
        {
            return getRoomInfo();
        }
        return fileManager.startAddBuddy(friend);
    }

    public static void setStatusText(Friend friend, String s)
    {
        roomManager.sendTextMessage(friend, s);
    }

    public static short deleteFriend(Friend friend)
    {
        return fileManager.completeAddBuddy(friend);
    }

    /**
     * Resets the picture manager and clears the stored room state; syncPictures does only the
     * first of these.
     */
    public static void clearMessages()
    {
        pictureManager.reset();
        userState.clearRoomState();
    }

    public static void resetBuffers()
    {
        userState.resetAll();
    }

    public static void blockFriend(Friend friend)
    {
        fileManager.confirmAdd(friend);
    }

    public static void updateMemberFlags(short serverAddr1, short serverAddr2, short dwNickLen, boolean roomStatus)
    {
        fileManager.sendBuddyRequest(serverAddr1, serverAddr2, dwNickLen, roomStatus);
    }

    public static short getFriendStatus(long dwFriendUin)
    {
        return fileManager.addBuddy(dwFriendUin);
    }

    public static void setFriendName(long dwFriendUin, String szMessage)
    {
        fileManager.requestAuthorization(dwFriendUin, szMessage);
    }

    public static void removeFriend(long dwFriendUin)
    {
        fileManager.acceptRequest(dwFriendUin, null);
    }

    public static void setFriendNote(long dwFriendUin, String szMessage)
    {
        fileManager.rejectRequest(dwFriendUin);
    }

    /**
     * Returns -1 for a null friend, otherwise the file manager's result.
     */
    public static short findMember(Friend friend, String s)
    {
        if (friend != null)
        {
            return fileManager.sendAddMessage(friend, s);
        } else
        {
            return -1;
        }
    }

    public static void setRoomName(String s)
    {
        roomManager.token = s;
    }

    public static short getLocalGroup(int i)
    {
        return serverConfig.getValue(i);
    }

    public static Vector getGroupMembers(int i)
    {
        return serverConfig.getList(i);
    }

    public static void setGroupMembers(int i, Vector vector)
    {
        serverConfig.setList(i, vector);
    }

    public static void unlockPictureSlot()
    {
        userState.setListFinished(false);
    }

    public static void setGroupState(int i, short state)
    {
        serverConfig.setValue(i, state);
    }

    /**
     * Unlike getUin, ignores the save flag and returns 0 while userState has not been built.
     */
    public static long getCurrentUin()
    {
        if (userState != null)
        {
            return userState.getUin();
        } else
        {
            return 0L;
        }
    }

    public static Vector getTempList()
    {
        return userState.getTempList();
    }

    public static Vector getRecentList()
    {
        return userState.getHistoryList();
    }

    public static Vector getFriendList()
    {
        return contactManager.entries;
    }

    public static Vector getPendingList()
    {
        return contactManager.pendingList;
    }

    public static Vector getBlockedList()
    {
        return contactManager.strangerList;
    }

    public static Vector getBlackList()
    {
        return userState.getBlackList();
    }

    public static void setCommandText(ChatUser user, String s)
    {
        roomManager.sendGroupText(user, s);
    }

    /**
     * A null user is ignored; otherwise group info is requested for its uid.
     */
    public static void ackCommand(ChatUser user)
    {
        if (user == null)
        {
            return;
        } else
        {
            bulletinManager.requestGroupInfo(user.uid);
            return;
        }
    }

    /**
     * user must not be null; its status is set before the group mask is sent.
     */
    public static void applyCommand(ChatUser user, byte status)
    {
        user.setStatus(status);
        bulletinManager.sendGroupMask();
    }

    /**
     * When the group has no members listed, the listener gets status 1 and no request is sent.
     */
    public static void dispatchCommand(ChatUser user)
    {
        if (user == null)
        {
            return;
        }
        if (user.friendList != null && user.friendList.size() > 0)
        {
            bulletinManager.startMemberRefresh(user);
        } else
        {
            gameListener.onServersLoaded(1, null);
        }
    }

    public static void clearPendingGroup()
    {
        bulletinManager.clearPendingGroup();
    }

    public static void sendLongMessage(String toUin, String text)
    {
        MessageHandler.sendLongMessage(toUin, text);
    }

    public static void cancelPicture(int i)
    {
        ChannelHandler.cancelPicture(i);
    }

    public static void releasePicture(int i)
    {
        ChannelHandler.releasePicture(i);
    }

    public static void clearPicture(int i)
    {
        ChannelHandler.clearPicture(i);
    }

    public static byte[] getPictureData(int i)
    {
        return pictureManager.getPictureData(i);
    }

    public static long getPictureTime(int i)
    {
        return pictureManager.getTimestamp(i);
    }

    public static int getPictureSize(int i)
    {
        return pictureManager.getSize(i);
    }

    public static int getPictureFlags(int i)
    {
        return pictureManager.getFlags(i);
    }

    public static int getPictureCount(int i)
    {
        return (int) pictureManager.getCount(i);
    }

    public static MessageRecord uploadPicture(Friend friend, int i, String s, byte data[])
    {
        return pictureManager.uploadPicture(friend, i, s, data);
    }

    public static int getMemberLevel(Friend friend)
    {
        return ChannelHandler.getLevel(friend.uin);
    }

    public static void refreshPictures()
    {
        pictureManager.refreshPictures();
    }

    public static MessageRecord resolvePicture(MessageRecord record)
    {
        return pictureManager.resolvePicture(record);
    }

    public static void stopTimer()
    {
        messageQueue.clearData();
    }

    /**
     * An invalid uin gives null. A known contact is returned as it is; otherwise a new Friend is
     * built with the values 10 and 2.
     */
    public static Friend getOrCreateMember(long l)
    {
        if (!isValidUin(l))
        {
            return null;
        }
        Friend friend;
        if ((friend = contactManager.findContact(l)) == null)
        {
            friend = new Friend(l, (short) 10, (short) 2);
        }
        return friend;
    }

    public static byte[] getSessionKey()
    {
        return messageQueue.sessionKey;
    }

    public static byte[] getSessionToken()
    {
        return messageQueue.token;
    }

    public static void setRoomNameValue(byte type, String s)
    {
        roomManager.sendCommand(type, s);
    }

    public static void syncPictures()
    {
        pictureManager.reset();
    }

    public static void flushCommands()
    {
        messageQueue.startLogin();
    }

    public static boolean isBusy()
    {
        return messageQueue.isLoggingIn();
    }

    public static boolean hasPendingData()
    {
        return messageQueue.paused;
    }


}
