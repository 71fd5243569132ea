/*
 * Turns numeric error codes into user-facing text and passes it, with a severity flag, to
 * MainController2.uiCallback.appendStatus. reportError covers local connection and login codes and
 * is never severe. reportServerError covers error replies by command, and reportSubCommandError
 * covers sub-command errors, which are always reported as severe. Each case appends the code as an
 * ID suffix, so the user can quote the exact number even for an unknown code.
 */
package unnamed;

/**
 * 错误处理类。负责解释服务器发回的错误报文以及QQ底层错误
 */
public final class ErrorReporter {

    /**
     * 报告QQ底层错误
     * @param aError 错误代码
     */
    public static void reportError(int aError) {
        new StringBuffer().append("QQError happened(): type = ")
                .append(aError).toString();
        StringBuffer message = new StringBuffer();

        // Several codes share a message: 10 and 13; 11, 12, 14 and 15; and 40 to 42. The appended
        // ID still tells them apart.
        switch (aError) {
            case 1:
                message.append("由于网络信号不好您的QQ已掉线，请重新登录。")
                        .append("错误ID").append(aError);
                break;
            case 2:
                message.append("警告！您的帐号在别处登录，您被迫下线。您的密码很可能已经泄露，建议您马上修改密码。")
                        .append("错误ID").append(aError);
                break;
            case 3:
                message.append("服务器调整中，请您稍后重新登录。")
                        .append("错误ID").append(aError);
                break;
            case 10:
                message.append("由于网络信号不好或服务器繁忙，连接失败。建议您检查手机网络和java连接设置，重新启动手机后再登录QQ。")
                        .append("错误ID").append(aError);
                break;
            case 11:
            case 12:
                message.append("登录失败，请检查手机网络和java连接设置，稍候重新登录。").
                    append("错误ID").append(aError);
                break;
            case 13:
                message.append(
                        "由于网络信号不好或服务器繁忙，连接失败。建议您检查手机网络和java连接设置，重新启动手机后再登录QQ。").append(
                        "错误ID").append(aError);
                break;
            case 14:
                message.append("登录失败，请检查手机网络和java连接设置，稍候重新登录。").append("错误ID").append(aError);
                break;
            case 15:
                message.append("登录失败，请检查手机网络和java连接设置，稍候重新登录。").append("错误ID").append(aError);
                break;
            case 16:
                message.
                    append("程序无法获得访问网络的权限，请退出程序后在系统中设置允许程序访问网络，重新启动程序，看到允许访问网络的提示时选择“确认”。").
                    append("错误ID").append(aError);
                break;
            case 17:
                message.
                    append("由于网络繁忙或手机缓存不足，获取好友列表失败，建议您重新启动手机后再登录QQ。").append("错误ID").append(
                    aError);
                break;
            case 31:
                message.
                    append("登陆失败，付费版本用户余额不足").append("错误ID")
                    .append(aError);
                break;
            case 32:
                message.
                    append("登陆失败，付费版本已过试用期").append("错误ID")
                    .append(aError);
                break;
            case 33:
                message.
                    append("登陆失败，付费版本用户已关闭该业务").append("错误ID").
                    append(aError);
                break;
            case 40:
            case 41:
            case 42:
                message.
                    append("由于网络读写错误或者服务器忙，连接服务器失败，请查看手机网络情况，稍候重新登录。").
                    append("错误ID").append(aError);
                break;

            default:
                message.append("unknow error: unknow type").append("错误ID").
                    append(aError);
                break;
        }

        // Passes false for every code, so these messages are never flagged as severe.
        MainController2.uiCallback.appendStatus(message, false);
    }

    /**
     * 报告服务器返回的错误，这些错误是指服务器返回了错误的数据
     * @param cmd 错误报文的命令类型
     * @param errorDesc 错误描述
     * @return 是否为严重错误，true为严重错误，false为正常提示
     */
    public static boolean reportServerError(int cmd, String errorDesc) {
        new StringBuffer().append(
            "server response error happened(): cmd = ").append(cmd).append(
            ",Error details is ").append(errorDesc).toString();
        StringBuffer message = new StringBuffer();
        boolean severeError = false;

        // Only the login commands 0x50, 0x54 and 0x49 are non-severe. Every other listed command
        // and any unknown command is severe. For an unknown command the server's description is
        // dropped.
        switch (cmd) {
            case 0x5a: //0x5a命令ID错误
                message.append(errorDesc).append("命令ID").append(cmd);
                severeError = true;
                break;
            case 0x5b: //0x5b命令ID错误
                message.append(errorDesc).append("命令ID").append(cmd);
                severeError = true;
                break;
            case 0x56: //0x56命令ID错误
            case 0x6d: //0x6d命令ID错误
                message.append(errorDesc).append("命令ID").append(cmd);
                severeError = true;
                break;
            case 0x50: //0x50命令ID错误
            case 0x54: //0x54命令ID错误
            case 0x49: //0x49命令ID错误
                message.append(errorDesc).append(" —— 登陆失败，命令ID").append(cmd);
                break;
            case 0x69: //0x69命令ID错误
            case 0x6a: //0x6a命令ID错误
            case 0x6b: //0x6b命令ID错误
            case 0x6c: //0x6c命令ID错误
                message.append(errorDesc).append("命令ID").append(cmd);
                severeError = true;
                break;
            case 0x71: //0x71命令ID错误
                message.append(errorDesc).append("命令ID").append(cmd);
                severeError = true;
                break;
            default:
                message.append("unknow error: unknow cmd");
                severeError = true;
                break;
        }

        MainController2.uiCallback.appendStatus(message, severeError);
        // Returns the same flag given to the UI, so callers can act on severity without parsing
        // the text.
        return severeError;
    }

    /**
     * 报告服务器返回的子命令错误
     * @param cmd 当前命令类型
     * @param subCmd 错误报文的命令子类型
     * @param error 错误ID
     * @param errorDesc 错误描述
     * @return 已知错误返回错误ID，未知错误返回-1
     */
    public static int reportSubCommandError(int cmd, int subCmd, int error,
                                     String errorDesc) {
        new StringBuffer().append(
            "server response error happened(): cmd = ").append(cmd).append(
            ", subCmd = ").append(subCmd).append(",Error details is ").append(
            errorDesc).toString();
        StringBuffer message = new StringBuffer();
        // The result starts as the error ID and stays so for known 0x6d errors 1 to 5. Any other
        // error under 0x6d, or any other command, gives -1.
        int st = error;
        switch (cmd) {
            case 0x6d: //0x6d命令的子命令错误
                switch (error) {
                    case 5:
                        message.append("被查用户没有设置个人信息")
                            .append("错误ID")
                            .append(error).append("命令ID").append(
                                cmd).append("子命令ID").append(subCmd);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        st = error;
                        message.append(errorDesc).append("错误ID").append(
                            error).append("命令ID").append(cmd).append(
                            "子命令ID").append(subCmd);
                        break;
                    default:
                        message.append("unknow error: unknow subcmd");
                        st = -1;
                        break;
                }
                break;
            default:
                message.append("unknow error: unknow cmd and subcmd");
                st = -1;
                break;
        }

        // Every sub-command error is shown as severe, whatever its result.
        MainController2.uiCallback.appendStatus(message, true);
        return st;
    }

}
