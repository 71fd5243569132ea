/*
 * Keeps a server-sent list of items, each with a title, an image and a text, plus a cursor that
 * wraps around. loadFromBytes parses a packet and saves the result through Registry. writeTo and
 * readFrom store the list in a different layout that embeds the image bytes. isExpired drops the
 * list once it has aged past the server's dispersion setting, and with no items the name and open
 * actions fall back to fixed defaults.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public final class ForwardRoute extends ConfigItem{

	/**
	 * 数据更新时间
	 */
	private long lastSwitchTime;

	/**
	 * 当前项索引
	 */
	private int currentIndex;

	/**
	 * Starts with lastSwitchTime 0; a load keeps the update time that its data holds, and
	 * setItemCount (as when isExpired clears the items) stops the timing.
	 */
	public ForwardRoute(short configKey){
		lastSwitchTime = 0;
		currentIndex = 0;
		this.configKey = configKey;
	}

	// 重设项数后不再按时间过期
	public final void setItemCount(byte count){
		super.setItemCount(count);
		lastSwitchTime = Long.MAX_VALUE;
	}

	public final void load(){
	}

	/**
	 * 如果超过客户端最大时间间隔,则清除缓存内容
	 */
	public final synchronized boolean isExpired(){
		// Only a non-empty list can expire. Clearing it goes through the override, so
		// lastSwitchTime becomes Long.MAX_VALUE and later calls return false until new data loads.
		if(this.itemCount > 0
				&& new Date().getTime() - lastSwitchTime >= MainController2.serverConfig.dispersion){
			setItemCount((byte)0);
			return true;
		}
		return false;
	}

	/**
	 * 获取当前项名称
	 */
	public final synchronized String getCurrentName(){
		if(this.itemCount > 0)
			return this.titles[currentIndex];
		else
			return "掌上资讯站";
	}

	public final synchronized void openCurrent(){
		if(this.itemCount > 0)
			this.openItem(currentIndex);
		else
			ConfigSystem.scheduler.openUrl("http://portal.example/forward.jsp?from=kjava_240320&bid=0");
	}

	public final synchronized void prev(){
		if(this.itemCount > 0){
			// Wraps backwards: with 3 items, index 0 becomes -1 and then 2.
			currentIndex--;
			if(currentIndex < 0){
				currentIndex += itemCount;
			}
		}
	}

	public final synchronized void next(){
		if(this.itemCount > 0){
			currentIndex++;
			// Wraps forwards: with 3 items, index 2 becomes 3 % 3 = 0.
			currentIndex %= this.itemCount;
		}
	}

	/**
	 * 从byte[]中填充Route
	 * 
	 * @param data
	 *            数据包
	 */
	public final synchronized void loadFromBytes(byte[] data){
		// The local currentIndex is the read offset into data and hides the field. The field is
		// reset so the cursor starts at the new list's first item.
		int currentIndex = 0;
		this.currentIndex = 0;

		// Packet layout is a 4-byte configId, a 4-byte update time and one count byte. Then, for
		// each item, a 2-byte length precedes each of the UTF title, URL and text.
		this.configId = ByteUtils.readInt(data, currentIndex);
		currentIndex += 4;
		this.lastSwitchTime = ByteUtils.readInt(data, currentIndex);
		currentIndex += 4;
		this.itemCount = data[currentIndex];
		currentIndex += 1;
		// The base setItemCount is called, not the override, so the update time just read is kept
		// rather than replaced by Long.MAX_VALUE.
		super.setItemCount(itemCount);
		for(int i = 0; i < this.itemCount; i++){
			// 读入标题
			int titleLen = ByteUtils.readShort(data, currentIndex);
			currentIndex += 2;
			this.titles[i] = ByteUtils.readUtfString(data, currentIndex, titleLen);
			currentIndex += titleLen;
			// 读入URL
			int urlLen = ByteUtils.readShort(data, currentIndex);
			currentIndex += 2;
			String url = ByteUtils.readUtfString(data, currentIndex, urlLen);
			currentIndex += urlLen;
			// 加载图片
			this.loadImageFromUrl(i, url, false);

			// 读入文本内容
			int textLen = ByteUtils.readShort(data, currentIndex);
			currentIndex += 2;
			this.texts[i] = ByteUtils.readUtfString(data, currentIndex, textLen);
			currentIndex += textLen;
		}
		Registry.save(this);
	}

	public final void writeTo(DataOutputStream dataoutputstream) throws IOException{
		// readFrom must read fields back in this order: configId and update time as longs, the
		// count byte, then for each item the title, image URL, image length and bytes, and text.
		dataoutputstream.writeLong(this.configId);
		dataoutputstream.writeLong(this.lastSwitchTime);
		dataoutputstream.writeByte(this.itemCount);
		for(int i = 0; i < this.itemCount; i++){
			dataoutputstream.writeUTF(this.titles[i]);
			dataoutputstream.writeUTF(this.imageUrls[i]);
			dataoutputstream.writeInt(this.imageData[i].length);
			dataoutputstream.write(this.imageData[i]);
			dataoutputstream.writeUTF(this.texts[i]);
		}
	}

	public final void readFrom(DataInputStream datainputstream) throws IOException{
		this.configId = datainputstream.readLong();
		this.lastSwitchTime = datainputstream.readLong();
		this.itemCount = datainputstream.readByte();
		// A negative count stops after the header, leaving configId and the update time already
		// set.
		if(this.itemCount < 0)
			return;
		super.setItemCount(itemCount);
		for(int i = 0; i < this.itemCount; i++){
			this.titles[i] = datainputstream.readUTF();
			this.imageUrls[i] = datainputstream.readUTF();
			this.imageData[i] = new byte[datainputstream.readInt()];
			datainputstream.readFully(this.imageData[i]);
			this.setImageData(i, this.imageData[i]);
			this.texts[i] = datainputstream.readUTF();
		}
	}
}
