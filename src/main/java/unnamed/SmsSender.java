/*
 * Sends a text message on a background thread and reports the outcome to a WapPortalScreen.
 * startSend checks the number, stores the number, text and request id in fields, then starts a
 * thread whose run sends the message. The listener gets 2 on success and 1 on any exception.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{

  /** 短信号码 **/
  private String phoneNumber = "1700";

  /** 短信内容 **/
  private String smsContent = "";

  /** 短信路径 **/
  private String smsUrl = "sms://1700";

  /** 监听器对象 **/
  private WapPortalScreen listener = null;

  /** 请求标识 **/
  private int requestId;

  public SmsSender(WapPortalScreen listener)
  {
    this.listener = listener;
  }

  @Override
  public final void run()
  {
    sendSms();
  }

  public final boolean startSend(String phoneNumber, String content,
    int requestId)
  {
    // Rejects numbers longer than 20 characters or containing any non-digit; an empty string
    // passes both checks.
    if (phoneNumber.length() > 20 || !isNumeric(phoneNumber))
    {
      return false;
    }
    this.phoneNumber = phoneNumber;
    this.smsContent = content;
    this.requestId = requestId;
    // Each accepted call starts its own thread and returns at once.
    Thread thread = new Thread(this);
    thread.start();
    return true;
  }

  private void sendSms()
  {
    MessageConnection connection = null;
    try
    {
      smsUrl = new StringBuffer("sms://").append(phoneNumber).toString();
      connection = (MessageConnection) Connector.open(smsUrl);
      TextMessage message =
        (TextMessage) connection.newMessage("text");
      message.setPayloadText(smsContent);
      if (smsUrl != null)
        message.setAddress(smsUrl);

      connection.send(message);
      // The result code is delivered on the sending thread, not on the caller's.
      if (listener != null)
      {
        listener.onLoadResult(2);
      }
    } catch (Exception exception)
    {
      if (listener != null)
      {
        listener.onLoadResult(1);
      }
    } finally
    {
      if (connection != null)
      {
        // Close failures are ignored so they never change the result already reported.
        try
        {
          connection.close();
        } catch (Exception exception)
        {
        }
      }
    }
  }

  /** 判断字符串是否为数字 **/
  private static boolean isNumeric(String input)
  {
    char[] chars = input.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      if (!Character.isDigit(chars[i]))
      {
        return false;
      }
    }
    return true;
  }
}
