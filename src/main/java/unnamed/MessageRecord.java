/*
 * Holds one message's fields as public state. Its constructors stamp the creation time, content
 * with priority 10 is run through TextFilter, and sameAs compares records field by field.
 */
package unnamed;

import java.util.Date;

public final class MessageRecord
{

  /** 种类 **/
  public int kind;

  /** 模式 **/
  public int mode;

  /** 成员账号 **/
  public long groupId;

  /** 文本 **/
  public String text = "";

  /** 文件账号 **/
  public long parentId;

  /** 扩展 **/
  public String extra = "";

  /** 时间戳 **/
  public long timestamp;

  /** 优先级 **/
  public int priority;

  /** 细节 **/
  public String content = "";

  /** 计数 **/
  public int count;

  public MessageRecord()
  {
  }

  public MessageRecord(int kind, long senderUin, long timestamp,
    String content)
  {
    // The first argument becomes mode and kind is fixed at 1, whatever the parameter names
    // suggest.
    this(kind, senderUin, timestamp, 1, content);
  }

  public MessageRecord(int mode, long peerUin, long timestamp, int kind,
    String content)
  {
    this.mode = mode;
    this.groupId = peerUin;
    // The parameter named timestamp lands in parentId, and the real timestamp is set to the
    // current time two lines down.
    this.parentId = timestamp;
    this.kind = kind;
    this.content = content;
    this.timestamp = new Date().getTime();
  }

  public MessageRecord(int mode, long groupId, long parentId, int count)
  {
    this.mode = mode;
    this.groupId = groupId;
    this.parentId = parentId;
    // This count-carrying form always sets kind to 2.
    this.kind = 2;
    this.count = count;
    this.timestamp = new Date().getTime();
  }

  public MessageRecord(int kind, long fromId, long toId, String contactType,
    String content)
  {
    // Delegates like the four-argument form, with the first argument as mode and kind fixed at 1.
    this(kind, fromId, toId, 1, content);
  }

  /** 获取消息内容 **/
  public final String getContent()
  {
    // Only priority 10 content is filtered; other priorities return content unchanged.
    if (priority == 10)
    {
      TextFilter filter = new TextFilter();
      filter.apply(content);
      return filter.output;
    }
    return content;
  }

  /** 检查消息 **/
  public final boolean isFlagged()
  {
    if (priority != 10)
      return false;
    return TextFilter.check(content, true);
  }

  /** 判断相同 **/
  public final boolean sameAs(MessageRecord other)
  {
    // All ten fields must match, including timestamp, so two records created in different
    // milliseconds never count as the same.
    if (mode == other.mode && priority == other.priority
      && groupId == other.groupId && text.equals(other.text)
      && parentId == other.parentId && extra.equals(other.extra)
      && timestamp == other.timestamp && kind == other.kind
      && content.equals(other.content) && count == other.count)
    {
      return true;
    } else
    {
      return false;
    }
  }
}
