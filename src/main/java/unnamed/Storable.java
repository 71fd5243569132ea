package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 支持存储类
 *
 */
public interface Storable {

    /**
     * 获取当前存储对象的主键
     * @return String. 主键
     */
    public String getKey();

    /**
     * 向输出流中写入当前对象
     * @param output DataOutputStream.数据输出流
     * @exception IOException 在读写错误发生时抛出异常
     */
    public void writeTo(DataOutputStream output) throws IOException;

    /**
     * 从输入流中读取当前对象
     * @param input DataInputStream.数据输入流
     * @exception IOException 在读写错误发生时抛出异常
     */
    public void readFrom(DataInputStream input) throws IOException;
    
}
