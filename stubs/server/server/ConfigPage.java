/*
 * Replacement configuration server (the remote configuration the client fetches at start from
 * its JAD attribute Config-URL cannot be had): answers /conf/NAME with the binary reply that
 * ConfigSystem.onBytes reads, built from the readable text file stubs/http/conf/NAME.txt.
 * Other paths under /conf/ (the grid icons) are served as files by HttpFiles.
 *
 * Text file: an item line names the item and its header values, the indented lines under it are
 * its entries, fields separated by " | "; '#' starts a comment line. "{BASE}" stands for this
 * server's own http://127.0.0.1:PORT; "{name}" stands for the request's query parameter name,
 * and an item that uses a parameter the request lacks is left out (so "?upgrade=1" asks for a
 * forced upgrade prompt, "?upgrade=2" for one with "later"); "?delay=MS" answers MS ms late.
 *   gkey TEXT                      key 1, the text added to browser URLs as gkey=TEXT
 *   grid ID                        key 2, home grid: title | icon URL base | action
 *   ticker ID TIME / promo ID TIME key 3 / 4: title | icon URL base | action
 *   upgrade CONDITION TYPE         key 5: message | target
 *   space ID                       key 6, friend-list entries: uin | title | image type | address | action
 *   settings ID                    key 7, settings entries: type | title | action
 *   servers ID                     key 8: type | host:port ... (types 1-3) or type | URL (types 4-9)
 * Reply: ServerPacket frame (marker, length, version 2, server time in s, status 0, body length,
 * body, end byte); body: per item key (1 byte), length (2 bytes), item data.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import unnamed.ByteUtils;

public final class ConfigPage implements HttpHandler {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");
    private static final String[] KEYS = {"", "gkey", "grid", "ticker", "promo", "upgrade", "space", "settings", "servers"};
    private final HttpFiles files;

    public ConfigPage(HttpFiles files) {
        this.files = files;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File text = new File(files.root, path + ".txt");
        if (path.contains("..") || !text.isFile()) {
            files.handle(exchange);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        files.requests.add(query == null ? path : path + "?" + query);
        Map<String, String> params = new HashMap<String, String>();
        params.put("BASE", "http://127.0.0.1:" + files.port());
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        if (params.containsKey("delay")) {
            try {
                Thread.sleep(Long.parseLong(params.get("delay")));
            } catch (InterruptedException e) {
            }
        }
        byte[] reply = build(new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8), params);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    static byte[] build(String text, Map<String, String> params) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        List<String> item = new ArrayList<String>();
        for (String line : (text + "\nend").split("\n")) {
            if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                continue;
            }
            if (!Character.isWhitespace(line.charAt(0))) {
                if (!item.isEmpty()) {
                    String filled = fill(String.join("\n", item), params);
                    if (filled != null) {
                        byte[] data = item(filled.split("\n"));
                        body.write(key(filled));
                        body.write(data.length >> 8);
                        body.write(data.length);
                        body.write(data);
                    }
                }
                item.clear();
            }
            item.add(line.trim());
        }
        byte[] b = body.toByteArray();
        byte[] frame = new byte[12 + b.length + 1];
        frame[0] = 2;
        ByteUtils.writeShort(frame, 1, (short) frame.length);
        ByteUtils.writeShort(frame, 3, (short) 2);
        ByteUtils.writeInt(frame, 5, System.currentTimeMillis() / 1000);
        frame[9] = 0;
        ByteUtils.writeShort(frame, 10, (short) b.length);
        System.arraycopy(b, 0, frame, 12, b.length);
        frame[frame.length - 1] = 3;
        return frame;
    }

    /** The item text with its placeholders filled in, or null when the request lacks one. */
    private static String fill(String item, Map<String, String> params) {
        Matcher m = PLACEHOLDER.matcher(item);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = params.get(m.group(1));
            if (value == null) {
                return null;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static int key(String item) {
        String name = item.split("[ \n]")[0];
        for (int k = 1; k < KEYS.length; k++) {
            if (KEYS[k].equals(name)) {
                return k;
            }
        }
        throw new IllegalArgumentException("unknown configuration item " + name);
    }

    private static byte[] item(String[] lines) throws IOException {
        String[] head = lines[0].split(" +");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int entries = lines.length - 1;
        switch (key(lines[0])) {
        case 1:
            out.write(lines[0].substring(head[0].length()).trim().getBytes(StandardCharsets.UTF_8));
            break;
        case 2:
        case 6:
        case 7:
        case 8:
            out.writeInt(Integer.parseInt(head[1]));
            out.writeByte(entries);
            break;
        case 3:
        case 4:
            out.writeInt(Integer.parseInt(head[1]));
            out.writeInt(Integer.parseInt(head[2]));
            out.writeByte(entries);
            break;
        }
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split(" \\| ", -1);
            switch (key(lines[0])) {
            case 2:
            case 3:
            case 4:
                out.writeUTF(f[0]);
                out.writeUTF(f[1]);
                out.writeUTF(f[2]);
                break;
            case 5:
                out.writeUTF(f[0]);
                out.writeByte(Integer.parseInt(head[1]));
                out.writeByte(Integer.parseInt(head[2]));
                out.writeUTF(f[1]);
                break;
            case 6:
                out.writeInt(Integer.parseInt(f[0]));
                out.writeUTF(f[1]);
                out.writeByte(Integer.parseInt(f[2]));
                out.writeUTF(f[3]);
                out.writeUTF(f[4]);
                break;
            case 7:
                out.writeByte(Integer.parseInt(f[0]));
                out.writeUTF(f[1]);
                out.writeUTF(f[2]);
                break;
            case 8:
                int type = Integer.parseInt(f[0]);
                out.writeByte(type);
                if (type <= 3) {
                    String[] servers = f[1].trim().split(" +");
                    out.writeByte(servers.length);
                    for (String s : servers) {
                        out.writeUTF(s.substring(0, s.lastIndexOf(':')));
                        out.writeInt(Integer.parseInt(s.substring(s.lastIndexOf(':') + 1)));
                    }
                } else {
                    out.writeByte(1);
                    out.writeUTF(f[1]);
                    out.writeInt(0);
                }
                break;
            }
        }
        return bytes.toByteArray();
    }
}
