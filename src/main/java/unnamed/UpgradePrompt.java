/*
 * Config item holding an upgrade message, a display condition, an action type and a target string.
 * parseFrom decodes a byte block, saves the item through Registry and shows the prompt. writeTo
 * and readFrom persist the same fields in matching order. Commands on the prompt come back to
 * commandAction, which either continues or, for type 1, opens the target and exits.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UpgradePrompt extends ConfigItem implements javax.microedition.lcdui.CommandListener {
  private String message = "";
  private byte condition = 0;
  private byte type = 0;
  private String target = "";

  public UpgradePrompt() {
    this.configKey = 5;
  }

  /**
   * Condition 1 offers only the upgrade command, and condition 2 adds next. Any other value shows
   * nothing and returns false.
   */
  public final boolean showUpgradePrompt() {
    switch (this.condition) {
      case 1:
        ConfigItem.showForm("升级提示", message, this,
            new javax.microedition.lcdui.Command[] {ConfigItem.upgradeCmd}, false);
        return true;
      case 2:
        ConfigItem.showForm("升级提示", this.message, this,
            new javax.microedition.lcdui.Command[] {ConfigItem.upgradeCmd,
        ConfigItem.nextCmd}, false);
        return true;
      default:
        return false;
    }
  }

  public final void load() {
  }

  /**
   * Layout: a 2-byte length, the message bytes, a condition byte, a type byte, a 2-byte length,
   * then the target. For a first length of 3, the message spans bytes 2–4, the condition is byte
   * 5, the type is byte 6, and the second length starts at byte 7.
   */
  public final boolean parseFrom(byte[] data) {
    int pos = 0;
    short shortVal = ByteUtils.readShort(data, pos);
    pos += 2;
    this.message = ByteUtils.readUtfString(data, pos, (int) shortVal);
    pos += shortVal;

    this.condition = data[pos];
    pos += 1;
    StringBuffer sb = new StringBuffer();
    sb.append("respCondition = ");
    sb.append(this.condition);
    sb.toString();

    this.type = data[pos];
    pos += 1;
    sb = new StringBuffer();
    sb.append("respType = ");
    sb.append(this.type);
    sb.toString();

    shortVal = ByteUtils.readShort(data, pos);
    pos += 2;
    this.target = ByteUtils.readUtfString(data, pos, (int) shortVal);

    Registry.save(this);
    return showUpgradePrompt();
  }

  /**
   * readFrom must read the fields back in exactly this order.
   */
  public final void writeTo(DataOutputStream dos) throws IOException {
    dos.writeLong(this.configId);
    dos.writeUTF(this.message);
    dos.writeByte(this.condition);
    dos.writeByte(this.type);
    dos.writeUTF(this.target);
  }

  public final void readFrom(DataInputStream dis) throws IOException {
    this.configId = dis.readLong();
    this.message = dis.readUTF();
    this.condition = dis.readByte();
    this.type = dis.readByte();
    this.target = dis.readUTF();
  }

  public final void commandAction(javax.microedition.lcdui.Command cmd,
                                  javax.microedition.lcdui.Displayable disp) {
    if (cmd == ConfigItem.nextCmd) {
      ConfigSystem.scheduler.repaintScreen();
      ConfigSystem.instance.enableFallback();
    }
    if (cmd == ConfigItem.upgradeCmd) {
      // Only type 1 acts: it enables the fallback, opens the target, waits three seconds and then
      // exits.
      switch (this.type) {
        case 1:
          ConfigSystem cs2 = ConfigSystem.instance;
          cs2.enableFallback();
          ConfigSystem.scheduler.openUrl(this.target);
          try {
            Thread.sleep(3000L);
          } catch (InterruptedException ie) {
          }
          ConfigSystem.scheduler.exitApp();
          break;
      }
    }
  }
}
