/*
 * Starts the four replacement servers of stubs/server on loopback ports (IM, chat room, relay,
 * HTTP) with the data of stubs/data and the files of stubs/http, and prints the JAD attributes
 * that point the client at them. Arguments: the first of four consecutive ports (0 = any free
 * ports) and the JAD file to write.
 */
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Servers {
    public final ImServer im;
    public final RoomServer room;
    public final RelayServer relay;
    public final HttpFiles http;

    public Servers(File stubs, int firstPort) throws IOException {
        Data data = new Data(new File(stubs, "data/accounts.txt").getPath());
        relay = new RelayServer(firstPort == 0 ? 0 : firstPort + 2);
        im = new ImServer(data, firstPort, relay);
        room = new RoomServer(data, firstPort == 0 ? 0 : firstPort + 1);
        http = new HttpFiles(new File(stubs, "http"), firstPort == 0 ? 0 : firstPort + 3);
        start(im, "im");
        start(room, "room");
        start(relay, "relay");
    }

    private static void start(Runnable server, String name) {
        Thread t = new Thread(server, name + "-server");
        t.setDaemon(true);
        t.start();
    }

    /** The JAD attributes that point the client at these servers. */
    public Map<String, String> attributes() {
        Map<String, String> a = new LinkedHashMap<String, String>();
        a.put("IM-Server", "socket://127.0.0.1:" + im.socket.getLocalPort());
        a.put("Room-Server", "socket://127.0.0.1:" + room.socket.getLocalPort());
        a.put("Relay-Server", "socket://127.0.0.1:" + relay.socket.getLocalPort());
        a.put("Config-URL", "http://127.0.0.1:" + http.port() + "/conf/config");
        a.put("Portal-URL", "http://127.0.0.1:" + http.port() + "/g/s");
        return a;
    }

    public static void main(String[] args) throws Exception {
        Servers servers = new Servers(new File("stubs"), Integer.parseInt(args[0]));
        Writer w = new OutputStreamWriter(new FileOutputStream(args[1], true), "UTF-8");
        for (Map.Entry<String, String> e : servers.attributes().entrySet()) {
            w.write(e.getKey() + ": " + e.getValue() + "\n");
            System.out.println(e.getKey() + ": " + e.getValue());
        }
        w.close();
        Thread.sleep(Long.MAX_VALUE);
    }
}
