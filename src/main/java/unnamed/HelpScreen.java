/*
 * Presents an in-app help menu: a list of topic titles where choosing a topic opens a read-only
 * form showing that topic's text. Each screen is pushed onto the controller's screen stack, and a
 * back command pops it off again. Topic titles and bodies live in two parallel arrays matched by
 * index. The final pair doubles as the about page, whose text is built when the object is
 * constructed, from the build's platform setting. The same back command and this listener serve
 * the list and every form it opens.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class HelpScreen implements CommandListener
{
    /**
     * Parallel to menuTexts, so entry i is the title for body i; both arrays must keep the same
     * length and order (15 entries each). The last entry must stay the about topic, because
     * showAboutPage reads index length - 1.
     */
    private final String menuTitles[] = { "网络流量说明", "个性化设置", "常用操作快捷键", "操作秘籍", "发送消息", "发送语音消息", "发送照片", "视频聊天", "QQ群", "聊天室", "阅读在线资讯", "发送短信", "订购图片铃声",
            "订购彩铃", "关于我们" };
    /**
     * The last element comes from buildVersionText, which runs once per constructed instance
     * during field initialization, before the constructor body.
     */
    private final String menuTexts[] = { "手机QQ是基于无线互联网应用，连接网络和收发消息的过程中会产生数据流量：\n文本消息：512个汉字＝1KB\n语音消息：1秒＝0.6KB \nQQ表情：相当于1-4个汉字\n视频聊天：1-4KB秒\n图片：依据实际文件大小而定\n无线网络不稳定时，会增加连接网络时所消耗的流量\n具体流量资费请询问当地移动运营商，建议您选择GPRS流量包月套餐。",
            "在导航界面主菜单选择“视图设置”，可选择导航界面布局。", "1键：上翻页\n4键：上翻页\n2键：定位到消息发送人\n5键：查看消息\n3键：跳至列表第一个\n6键：跳至列表最后一个\n*键：显示全部好友/只显示在线好友\n#键：打开/关闭当前分组",
            "导航界面中，按下方向键移动光标，然后按下方向键正中的确认键，即可进入选中的功能，在任意模块间可以按下左右方向键进行切换。\n在展开的菜单中，按下0-9数字键，即可执行编号对应的菜单操作。", "选择联系人，按下五维方向键正中的确认键，即可打开聊天界面，直接输入文本消息后，按下确认键即可发送；\n可以通过菜单或者上移光标，选中工具栏的按钮来体验更丰富的功能，如添加表情、语音消息、视频聊天等；\n上下移动光标，可以选择聊天记录，还可以通过菜单复制，粘贴到发送给其它好友的消息中；", "此功能需要双方同为手机QQ2007版本，或对方在电脑上使用QQ2006 Beta3以上版本，否则无法正常接收。\n在聊天界面选择发送语音消息，按下确定键开始录音，再次按下确定键结束录音并立即发送给好友。\n每次可录制10秒语音。\n对于接收到或者已发送的语音消息，可向上移动光标，选择该条消息后，按下确认键播放。", "此功能需要双方同为手机QQ2007版本，或对方在电脑上使用QQ2006 Beta3以上版本，否则无法正常接收。\n在工具栏选择拍照，会启动摄像头取景，拍照完成之后可以选择发送，立刻与好友分享。\n传输过程中可能会因为网络原因而中断。",
            "对方在电脑上使用QQ2006 Beta3以上版本，否则无法正常进行。\n在工具栏选择邀请视频聊天，会给好友发送请求，对方接受之后会建立连接，稍后即可看到好友的视频画面；\n视频聊天时会占用一定流量带宽，现有手机性能和网络限制，仅提供PC到手机的单向视频画面。",
            "登录QQ时选择“接收群消息”，即可接收来自QQ群的聊天消息，并可与群好友聊天。\n群聊天消息过多时，会消耗较多的手机内存或数据流量，可在群列表菜单中，选择屏蔽功能，即可屏蔽来自该群的消息，节省流量。",
            "聊天室登录：\n选择“用游客登录”，以游客身份进入聊天室，游客只能私聊，不能公开发言。\n选择“用QQ号码登录”，以QQ号码身份进入聊天室，具有各种权限。同时登录QQ，能和QQ实现方便切换。\n聊天室和QQ切换：\n在聊天室中，通过“菜单”－>“返回QQ聊天”，可以快速切换到QQ好友聊天界面；\n在聊天室中，有QQ消息到来时，可以按照提示按5键，快速切换到QQ界面，直接进入聊天界面。\n在QQ中，通过左右键，可以快速切换到聊天室界面。\n选择聊天对象：\n在聊天室中，通过左右键选中“聊天成员”页或者在发言输入工具条上选择“选择聊天对象”框，进入聊天对象选择，可以通过1/4键进行前/后翻页，上下键选择用户，并对选中的用户进行操作；\n聊天发言操作：\n公开发言、私聊－在发言输入工具条上选中“私聊/公开发言”按钮，确认键实现切换。\n发言字体－在发言输入工具条上选中“大字体/小字体”按钮，确认键实现切换。\n发言颜色－在发言输入工具条上选中“颜色”按钮，确认键进入颜色选择，发言会变成你选择的颜色。\n添加表情－在发言输入工具条上选中“表情”按钮，确认键进入表情选择，选择各种表情；或者在发言输入界面通过菜单插入表情。\n常用语－当输入框空白时，直接按确认键会弹出快捷回复语，你可以选择快速回复；通过菜单你还可以设置修改快速回复语。\n复制、粘贴－可以选中用户的发言，进行选择，并在输入框和输入界面进行粘贴。\n和QQ用户的交互：\n选中QQ用户发言，可以查看用户的QQ资料，加用户为好友。\n在聊天成员界面，选中QQ用户，可以查看用户的QQ资料，加用户为好友。",
            "进入在线资讯模块，会访问网络获取最新新闻列表，按下确认键，即可进入下一级列表或查看新闻，新闻图片会稍后显示，速度依据当地网络状况。\n在菜单中可以选择“返回QQ聊天”，进入QQ好友列表界面，此时浏览状态会保存。",
            "在使用手机QQ的过程中，有部分功能需要通过发送短信完成，手机QQ会进行提示，请阅读提示后选择确认或取消；\n若此时选择取消，下次可能无法发送短信，是由于手机对应用程序权限设定导致，重新启动手机QQ即可。\n发送短信将按照正常的资费标准，由当地移动运营商收取，每条0.1元。",
            "部分图片铃声需要付费定购，定购时手机QQ会提醒发送一条短信和相关资费，发送成功之后，稍后会接收到一条网络服务（WAP推送）链接，打开此链接即可下载到手机。\n请确认手机已经启动网络服务（WAP推送）功能，否则会无法接收到下载链接。",
            "彩铃内容和定购方式会依据您的所在地有差别，请选择您的所在地区，将会通过短信或拨打电话进行，请根据短信或语音提示完成设置。",
            buildVersionText()
    };

    private String viewLabel = "查看";
    private MainController controller;
    /**
     * Shared by the list and every form. commandAction compares commands by identity, so any
     * screen carrying this instance pops itself when it fires.
     */
    private Command backCommand = new Command(LocaleStrings.getString(1), Command.BACK, 1);
    private Command viewCommand = new Command(viewLabel, Command.SCREEN, 1);
    private List helpList;

    public HelpScreen(MainController controller)
    {
        this.controller = controller;

        // IMPLICIT means selecting an item fires List.SELECT_COMMAND, which commandAction handles
        // the same way as viewCommand.
        helpList = new List("帮助", Choice.IMPLICIT, menuTitles, null);
        helpList.addCommand(backCommand);
        helpList.addCommand(viewCommand);
        helpList.setCommandListener(this);
    }

    public final void showHelpList()
    {
        controller.screen.pushScreen(helpList, true);
    }

    public final void showAboutPage()
    {
        // Same layout as showHelpPage, applied to the last topic, so the about page can be opened
        // directly without going through the list.
        Form form = new Form(menuTitles[menuTitles.length - 1]);

        form.append(menuTitles[menuTitles.length - 1] + "\n");
        form.append(menuTexts[menuTexts.length - 1]);

        form.addCommand(backCommand);
        form.setCommandListener(this);
        controller.screen.pushScreen(form, true);
    }

    private void showHelpPage(String title, String content)
    {
        Form form = new Form(title);

        // The title is repeated as the first body line, followed by a newline, so it appears
        // inside the scrolling text as well as in the form's title.
        form.append(title + "\n");
        form.append(content);

        form.addCommand(backCommand);
        form.setCommandListener(this);
        controller.screen.pushScreen(form, true);
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        // Back is attached to both the list and the topic forms. One pop returns from a topic to
        // the list, or from the list to whatever screen was pushed before it.
        if (cmd == backCommand)
        {
            controller.screen.popScreen();
        }
        else if (cmd == viewCommand || cmd == List.SELECT_COMMAND)
        {
            // The index is read from helpList rather than from disp, because viewCommand and
            // SELECT_COMMAND only reach here from the list. The list is built from all 15 titles,
            // so the index also addresses menuTexts.
            int i = helpList.getSelectedIndex();

            showHelpPage(menuTitles[i], menuTexts[i]);
        }
    }

    // About text; the handset model named in it depends on the build's target platform
    private static String buildVersionText()
    {
        String name = "";
        String jversion = "";
        // Each recognized platform value sets a handset name and a series label. Any other value
        // leaves both empty, so the text still builds, just with blank model slots.
        switch (AppConfig.platformVersion())
        {
        case 1:
            name = "Nokia S40 第三版";
            jversion = "(Java Nokia 7370系列)";
            break;

        case 2:
            name = "索爱W550c";
            jversion = "(Java SonyEricsson W550c系列)";
            break;

        case 3:
            name = "Motorola E2";
            jversion = "(Java Motorola E2系列)";
            break;

        default:
            break;
        }

        // Both selected strings are spliced into the opening lines; everything after them is fixed
        // legal and contact text.
        return "手机QQ 2007 " + jversion + " " + "Beta 1 Bulid 022 测试版" + "\n此版本适用于" + name
                + " 手机，如在其他品牌或型号的手机上使用本软件，对于出现的任何问题，示例公司不承担责任。\n\n" + "本“软件”是由示例公司开发，非经示例或示例授权开发并正式发布的其它任何由本“软件”衍生的软件均属非法，下载、安装、使用此类软件，将可能导"
                + "致不可预知的风险，由此产生的一切法律责任与纠纷一概与示例无关。\n用户不得利用本“软件”发表、传送、传播、储存违反国家法律、危害国家安全、祖国统一、社会稳定的内容，或"
                + "任何不当的、侮辱诽谤的、淫秽的、暴力的及任何违反国家法律法规政策的内容；不得制造虚假身份以误导、欺骗他人或利用本“软件”批量发表、传送、传播广告信息否则，示例有"
                + "权终止用户QQ号码使用资格。\n\n" + "示例公司 版权所有\nCopyright(C) 1998-2007 EXAMPLE Inc. All rights reserved.\n"
                + "网址：\nhttp://mobile.example\n手机示例网：\nhttp://wap.example\n客服热线：\n0000-00000000";
    }
}
