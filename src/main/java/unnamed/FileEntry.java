package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 文件描述类
 *
 */
public final class FileEntry {

    // 文件名
	public String fileName;
    // 文件大小
	public int fileSize;
    // 文件ID
	public int fileId;

    // 文件路径令牌
    private String token;

    public FileEntry() {}

    /**
     * 构造函数
     * @param name 文件名
     * @param size 文件大小
     * @param token 文件路径令牌
     */
    public FileEntry(String name, int size, String token) {
        this.fileName = name;
        this.fileSize = size;
        this.token = token;
    }
    
    /**
     * 比较参数中的路径标识是否和文件路径令牌字段相等
     * @param token 路径标识
     * @return 相等返回true，否则返回false
     */
    public final boolean matchesToken(String token) {
        // The stored token must not be null or this throws; a null argument just gives false.
        return this.token.equals(token);
    }

    /**
     * 向输出流中写入当前对象
     * @param output 数据输出流
     * @throws IOException 在读写错误发生时抛出异常
     */
    public final void writeTo(DataOutputStream output) throws IOException {
        // Field order is fileId, fileName, fileSize, token; readFrom must read in the same order.
        output.writeInt(fileId);
        output.writeUTF(fileName);
        output.writeInt(fileSize);
        // writeUTF throws on a null token, so an entry built without a token cannot be written.
        output.writeUTF(token);
    }

    /**
     * 从输入流中读取当前对象，读取后关闭输入流
     * @param input 数据输入流
     * @throws IOException 在读写错误发生时抛出异常
     */
    public final void readFrom(DataInputStream input) throws IOException {
        try {
            fileId = input.readInt();
            fileName = input.readUTF();
            fileSize = input.readInt();
            token = input.readUTF();
        } finally {
            // The stream is closed even when a read fails, so callers must not reuse it.
            input.close();
        }
    }

}
