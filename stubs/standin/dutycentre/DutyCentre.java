/*
 * Stand-in for the alarm duty centre that com.welbefen.alarm (SeekHelpAct = SOS, PProtectAct =
 * bodyguard) calls, which can't be had here. Plain Java on 127.0.0.1 (JDK HTTP server, sockets, gson):
 * - HTTP: the address lookup GET /warm-resource.html ("host,callPort,voicePort"), the login POST
 *   /alarmsvc/jf/app/loadData/loadDictDataSql (jdata), the alarm report POST /alarmsvc/jf/warmrecord/report
 *   (answers the quoted 32-character record id) and the location POST /alarmsvc/jf/warmrecord/reportDetail.
 * - TCP call socket: frames E0 0A | type u32 | len u32 | payload, little-endian; 30006 (shake) and
 *   30007 (video on/off) come as 6-byte frames without a length. A call (30000 SOS, 30001 bodyguard,
 *   payload = 11 digit values + 5 zeros) is answered with its SSRC (40001) and "queued" (40002); it then
 *   waits until connect() (40003) or hangUp() (40005), or until the app closes the socket. Pings (30004)
 *   and commands are counted. A socket opened with 30002 carries the call's video packets (30003).
 * - UDP voice: RTP packets of a connected call (by its SSRC) are answered to their sender with the
 *   centre's own RTP stream carrying the same voice back.
 * - The backend: each SOS alarm report, and each bodyguard call when it ends (with its minutes since the
 *   connection, rounded up), goes to POST <welbefen.backend>/admin/help (user name, type, location), which
 *   records the request, charges the balance and notices the neighbours; without that setting it is not sent.
 * Run: java -Dwelbefen.backend=<backend address> -cp <classes>:<gson.jar> standin.dutycentre.DutyCentre [httpPort],
 * then type "connect PHONE", "hangup PHONE" or "calls".
 */
package standin.dutycentre;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DutyCentre {
    static final int SIGN = 2784;
    static final int SOS_CALL = 30000, BODYGUARD_CALL = 30001, VIDEO_CALL = 30002, VIDEO_PACKAGE = 30003,
            PING = 30004, END_PHONE = 30005, SHAKE = 30006, VIDEO_OFF = 30007;
    static final int SSRC = 40001, QUEUED = 40002, CONNECTED = 40003, HANG_UP = 40005;

    /** One alarm call as the centre sees it. state: queued, connected, ended. */
    public static class Call {
        public final String phone;
        public final boolean sos;
        public final int ssrc;
        public volatile String state = "queued";
        public volatile int pings, shakes, videoSwitches, videoPackets, videoBytes, voiceIn, voiceOut;
        volatile long connectedAt;
        final OutputStream out;
        int seq;

        Call(String phone, boolean sos, int ssrc, OutputStream out) {
            this.phone = phone;
            this.sos = sos;
            this.ssrc = ssrc;
            this.out = out;
        }

        public String toString() {
            return (sos ? "SOS " : "bodyguard ") + phone + " " + state + " ssrc=" + ssrc + " pings=" + pings
                    + " shakes=" + shakes + " videoSwitches=" + videoSwitches + " video=" + videoPackets + "/"
                    + videoBytes + "B voice in/out=" + voiceIn + "/" + voiceOut;
        }
    }

    /** One reported alarm with the locations sent for it (lat,lon), the first from the report. */
    public static class Alarm {
        public final String userId, recordId, warmState;
        public final List<String> locations = new CopyOnWriteArrayList<String>();

        Alarm(String userId, String recordId, String warmState) {
            this.userId = userId;
            this.recordId = recordId;
            this.warmState = warmState;
        }
    }

    private final HttpServer http;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final Random random = new Random();
    private final Map<String, String> logins = new HashMap<String, String>(); // userId -> user code
    private final List<Alarm> alarms = new CopyOnWriteArrayList<Alarm>();
    private final List<Call> calls = new CopyOnWriteArrayList<Call>();

    private DutyCentre(int httpPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        tcp = new ServerSocket(0, 50, lo);
        udp = new DatagramSocket(0, lo);
        http.createContext("/", this::handle);
    }

    /** Starts the centre on 127.0.0.1: HTTP on httpPort (0 = a free one), call and voice on free ports. */
    public static DutyCentre start(int httpPort) throws IOException {
        DutyCentre c = new DutyCentre(httpPort);
        c.http.start();
        daemon(c::acceptCalls);
        daemon(c::voice);
        return c;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        close(tcp);
        udp.close();
    }

    public List<Call> calls() {
        return new ArrayList<Call>(calls);
    }

    public List<Alarm> alarms() {
        return new ArrayList<Alarm>(alarms);
    }

    /** The latest call from this phone (11 digits), or null. */
    public Call call(String phone) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).phone.equals(phone)) return calls.get(i);
        }
        return null;
    }

    /** The duty officer answers the waiting call of this phone; false if none waits. */
    public boolean connect(String phone) {
        Call c = call(phone);
        if (c == null || !c.state.equals("queued")) return false;
        c.state = "connected";
        c.connectedAt = System.currentTimeMillis();
        return send(c, CONNECTED, new byte[0]);
    }

    /** The duty officer hangs up the call of this phone; false if there is no open call. */
    public boolean hangUp(String phone) {
        Call c = call(phone);
        if (c == null || c.state.equals("ended")) return false;
        c.state = "ended";
        return send(c, HANG_UP, new byte[0]);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply;
        if (path.equals("/warm-resource.html")) {
            reply = ex.getLocalAddress().getAddress().getHostAddress() + "," + tcp.getLocalPort() + ","
                    + udp.getLocalPort();
        } else if (path.equals("/alarmsvc/jf/app/loadData/loadDictDataSql") && form.containsKey("jdata")) {
            reply = login(JsonParser.parseString(form.get("jdata")).getAsJsonObject());
        } else if (path.equals("/alarmsvc/jf/warmrecord/report")) {
            reply = report(form);
        } else if (path.equals("/alarmsvc/jf/warmrecord/reportDetail")) {
            reply = reportDetail(form);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** RTN is the user's code for an 11-digit user name, "0" (no such user) otherwise. */
    private synchronized String login(JsonObject jdata) {
        String name = jdata.has("dictDataName") ? jdata.get("dictDataName").getAsString() : "";
        String user = jdata.has("username") ? jdata.get("username").getAsString() : "";
        String rtn = "0";
        if (user.matches("\\d{11}")) {
            if (!logins.containsKey(user)) logins.put(user, "U" + (logins.size() + 1) + "-" + user);
            rtn = logins.get(user);
        }
        JsonObject row = new JsonObject();
        row.addProperty("RTN", rtn);
        JsonObject out = new JsonObject();
        JsonArray rows = new JsonArray();
        rows.add(row);
        out.add(name, rows);
        return out.toString();
    }

    /** "400" for a user who has not logged in, else the new record's id in quotes. */
    private synchronized String report(Map<String, String> form) {
        String user = form.get("userId");
        if (user == null || !logins.containsKey(user)) return "400";
        Alarm a = new Alarm(user, UUID.randomUUID().toString().replace("-", ""), form.get("warmState"));
        a.locations.add(form.get("latitude") + "," + form.get("longitude"));
        alarms.add(a);
        if ("002".equals(a.warmState)) toBackend(user, 1, a, 0);
        return "\"" + a.recordId + "\"";
    }

    /** "400" unknown user, "401" no such record of this user, else "success". */
    private synchronized String reportDetail(Map<String, String> form) {
        String user = form.get("userId");
        if (user == null || !logins.containsKey(user)) return "400";
        for (Alarm a : alarms) {
            if (a.recordId.equals(form.get("warmRecordId")) && a.userId.equals(user)) {
                a.locations.add(form.get("latitude") + "," + form.get("longitude"));
                return "\"success\"";
            }
        }
        return "401";
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    // ---------------------------------------------------------------- TCP

    private void acceptCalls() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A frame from the app: {type, payload}. */
    static int[] head(DataInputStream in) throws IOException {
        byte[] b = new byte[6];
        in.readFully(b);
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int sign = bb.getShort() & 0xFFFF, type = bb.getInt();
        if (sign != SIGN) throw new IOException("bad frame sign " + sign);
        if (type == SHAKE || type == VIDEO_OFF) return new int[] {type, 0};
        byte[] len = new byte[4];
        in.readFully(len);
        return new int[] {type, ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()};
    }

    /** A frame to the app. */
    static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(10 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) SIGN).putInt(type).putInt(payload.length).put(payload).array();
    }

    /** The phone number in a handshake: digit values, one a byte. */
    static String phone(byte[] payload) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 11 && i < payload.length; i++) sb.append((char) ('0' + payload[i]));
        return sb.toString();
    }

    private void serve(Socket s) {
        Call call = null;
        boolean callSocket = false;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            int[] h = head(in);
            byte[] payload = new byte[h[1]];
            in.readFully(payload);
            if (h[0] == SOS_CALL || h[0] == BODYGUARD_CALL) {
                callSocket = true;
                call = new Call(phone(payload), h[0] == SOS_CALL, random.nextInt(Integer.MAX_VALUE - 1) + 1,
                        s.getOutputStream());
                calls.add(call);
                send(call, SSRC, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(call.ssrc).array());
                send(call, QUEUED, new byte[0]);
                while (!call.state.equals("ended")) {
                    h = head(in);
                    in.readFully(new byte[h[1]]);
                    if (h[0] == PING) call.pings++;
                    else if (h[0] == SHAKE) call.shakes++;
                    else if (h[0] == VIDEO_OFF) call.videoSwitches++;
                    else if (h[0] == END_PHONE) break;
                }
            } else if (h[0] == VIDEO_CALL && (call = call(phone(payload))) != null) {
                while (true) {
                    h = head(in);
                    in.readFully(new byte[h[1]]);
                    if (h[0] == VIDEO_PACKAGE) {
                        call.videoPackets++;
                        call.videoBytes += h[1] - 16;
                    }
                }
            }
        } catch (IOException e) {
            // the app hung up or closed the video
        } finally {
            if (callSocket) {
                call.state = "ended";
                if (!call.sos) {
                    long ms = call.connectedAt == 0 ? 0 : System.currentTimeMillis() - call.connectedAt;
                    toBackend(call.phone, 2, latestAlarm(call.phone), (int) ((ms + 59999) / 60000));
                }
            }
            close(s);
        }
    }

    private Alarm latestAlarm(String user) {
        for (int i = alarms.size() - 1; i >= 0; i--) {
            if (alarms.get(i).userId.equals(user)) return alarms.get(i);
        }
        return null;
    }

    /** Reports a call to the backend (the setting welbefen.backend) on its own thread; the reply is logged. */
    private static void toBackend(String user, int type, Alarm alarm, int minutes) {
        String backend = System.getProperty("welbefen.backend");
        if (backend == null) return;
        String[] at = (alarm == null ? "," : alarm.locations.get(alarm.locations.size() - 1)).split(",", -1);
        daemon(() -> {
            try {
                String form = "username=" + user + "&type=" + type + "&minutes=" + minutes
                        + (at[0].matches("-?[0-9.]+") ? "&latitude=" + at[0] + "&longitude=" + at[1] : "");
                HttpURLConnection c = (HttpURLConnection) new URL(backend + "/admin/help").openConnection();
                c.setDoOutput(true);
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
                System.out.println("duty centre -> backend " + form + ": "
                        + new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.out.println("duty centre -> backend: " + e);
            }
        });
    }

    private static boolean send(Call c, int type, byte[] payload) {
        try {
            synchronized (c.out) {
                c.out.write(frame(type, payload));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- UDP

    private void voice() {
        byte[] buf = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 12 || (buf[0] & 0xC0) != 0x80) continue;
                ByteBuffer rtp = ByteBuffer.wrap(buf, 0, p.getLength());
                int ssrc = rtp.getInt(8);
                for (Call c : calls) {
                    if (c.ssrc == ssrc && c.state.equals("connected")) {
                        c.voiceIn++;
                        byte[] reply = new byte[p.getLength()];
                        System.arraycopy(buf, 0, reply, 0, reply.length);
                        ByteBuffer.wrap(reply).putShort(2, (short) c.seq++).putInt(8, ssrc + 1);
                        udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                        c.voiceOut++;
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "duty-centre");
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public static void main(String[] args) throws IOException {
        DutyCentre c = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("duty centre at " + c.url() + " (run the app with -Dwelbefen.alarm=" + c.url() + ")");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("connect") && w.length > 1) System.out.println(c.connect(w[1]));
            else if (w[0].equals("hangup") && w.length > 1) System.out.println(c.hangUp(w[1]));
            else for (Call call : c.calls()) System.out.println(call);
        }
    }
}
