/*
 * Stand-in for the door-call server that the callplug plug-in (KeepAliveService, CalledActivity,
 * ffmpeg.net.TCPClient) talks to: the find-server HTTP call, the framed TCP signalling (registration
 * per house, ping, SSRC 20010 + call 20001, hang-up 20008, the phone's replies 300xx), the video link
 * on the same TCP port and the RTP/UDP voice. Plain Java (JDK http server and sockets).
 * A run rings a registered house as its door unit would with ring(), and sees the answer, unlock
 * and hang-up on the returned Call. Start: start(0) in-process, or main() (see the README).
 */
package standin.callserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class CallServer {
    public static final int SIGN = 2784;
    /** phone → server */
    public static final int REGISTER = 30000, SETUP = 30001, ENDCALL = 30002, UNLOCK = 30003,
            VIDEO = 30005, PING = 30006, CALL_REPLY = 30011;
    /** server → phone */
    public static final int CALL = 20001, VIDEO_DATA = 20003, HANGUP = 20008, SSRC = 20010;

    private HttpServer http;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private volatile boolean stopped;
    /** house number → signalling links that registered it */
    private final Map<String, List<Link>> houses = new ConcurrentHashMap<>();
    private final Map<Integer, Call> bySsrc = new ConcurrentHashMap<>();
    private final AtomicInteger nextSsrc = new AtomicInteger(0x2A000001);
    /** houseCode of every find-server query, in order */
    public final List<String> lookups = new CopyOnWriteArrayList<>();
    public final AtomicInteger pings = new AtomicInteger();

    /** One door call to a house. */
    public class Call {
        public final String house;
        public final int ssrc;
        /** commands the phone sent on this call, in order (CALL_REPLY, SETUP, UNLOCK, ENDCALL) */
        public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
        public volatile boolean hungUpByDoor;
        public final AtomicInteger rtpIn = new AtomicInteger();
        final List<Link> links = new CopyOnWriteArrayList<>();
        final List<Link> video = new CopyOnWriteArrayList<>();
        private int rtpSeq;

        Call(String house, int ssrc) {
            this.house = house;
            this.ssrc = ssrc;
        }

        public boolean answered() { return commands.contains(SETUP); }
        public boolean unlocked() { return commands.contains(UNLOCK); }
        public boolean endedByPhone() { return commands.contains(ENDCALL); }
        public boolean over() { return hungUpByDoor || unlocked() || endedByPhone(); }
        public int videoLinks() { return video.size(); }
    }

    /** One TCP connection from a phone (signalling or video). */
    class Link {
        final Socket socket;
        final OutputStream out;
        final List<String> registered = new CopyOnWriteArrayList<>();
        volatile Call call;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int type, byte[] payload) throws IOException {
            out.write(frame(type, payload));
            out.flush();
        }
    }

    public static byte[] frame(int type, byte[] payload) {
        return ByteBuffer.allocate(10 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) SIGN).putInt(type).putInt(payload.length).put(payload).array();
    }

    static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** House number of a 16-byte registration or video request: bytes 0-13, NULs stripped. */
    public static String house(byte[] payload) {
        int n = Math.min(14, payload.length);
        while (n > 0 && payload[n - 1] == 0) n--;
        return new String(payload, 0, n, StandardCharsets.US_ASCII);
    }

    /** Starts the find-server HTTP on 127.0.0.1:httpPort (0 = free) and TCP/UDP on free ports. */
    public static CallServer start(int httpPort) throws IOException {
        CallServer s = new CallServer();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        s.tcp = new ServerSocket(0, 50, lo);
        s.udp = new DatagramSocket(0, lo);
        s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        s.http.createContext("/proxyserver/ProxyServlet", s::findServer);
        s.http.start();
        s.daemon(s::acceptLoop);
        s.daemon(s::rtpLoop);
        return s;
    }

    /** Base address for -Dwelbefen.callserver. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int tcpPort() { return tcp.getLocalPort(); }

    public int udpPort() { return udp.getLocalPort(); }

    public void stop() {
        stopped = true;
        http.stop(0);
        try { tcp.close(); } catch (IOException ignore) { }
        udp.close();
        for (List<Link> links : houses.values()) for (Link l : links) close(l);
    }

    private void daemon(Runnable r) {
        Thread t = new Thread(r, "callserver");
        t.setDaemon(true);
        t.start();
    }

    private void findServer(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String house = null;
        if (query != null) for (String p : query.split("&"))
            if (p.startsWith("houseCode=")) house = p.substring(10);
        byte[] body;
        int status = 200;
        if (house == null || house.isEmpty() || house.equals("null")) {
            status = 400;
            body = "houseCode missing".getBytes(StandardCharsets.UTF_8);
        } else {
            lookups.add(house);
            body = (tcp.getInetAddress().getHostAddress() + "," + tcpPort() + "," + udpPort())
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = tcp.accept();
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        Link link = null;
        try {
            link = new Link(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[10];
            while (true) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                if ((h.getShort() & 0xFFFF) != SIGN) break;
                int type = h.getInt();
                byte[] payload = new byte[h.getInt()];
                in.readFully(payload);
                handle(link, type, payload);
            }
        } catch (IOException ignore) {
        } finally {
            if (link != null) close(link);
        }
    }

    private void handle(Link link, int type, byte[] payload) {
        Call call = link.call;
        switch (type) {
            case REGISTER:
                String house = house(payload);
                link.registered.add(house);
                houses.computeIfAbsent(house, k -> new CopyOnWriteArrayList<>()).add(link);
                break;
            case VIDEO:
                for (Link l : links(house(payload)))
                    if (l.call != null && !l.call.over()) {
                        link.call = l.call;
                        l.call.video.add(link);
                        break;
                    }
                break;
            case PING:
                pings.incrementAndGet();
                break;
            case CALL_REPLY:
            case SETUP:
            case UNLOCK:
            case ENDCALL:
                if (call == null) break;
                call.commands.add(type);
                if (call.over()) end(call);
                break;
            default:
                break;
        }
    }

    private List<Link> links(String house) {
        return houses.getOrDefault(house, Collections.emptyList());
    }

    private void close(Link link) {
        for (String h : link.registered) links(h).remove(link);
        try { link.socket.close(); } catch (IOException ignore) { }
    }

    private void end(Call call) {
        for (Link l : call.links) if (l.call == call) l.call = null;
        for (Link v : call.video) close(v);
        bySsrc.remove(call.ssrc);
    }

    /** Whether a phone has registered the house on a live link. */
    public boolean registered(String house) {
        return !links(house).isEmpty();
    }

    /** The door unit of a house rings: SSRC, then CALL, on every link that registered the house. */
    public Call ring(String house) throws IOException {
        List<Link> targets = links(house);
        if (targets.isEmpty()) throw new IllegalStateException("house not registered: " + house);
        Call call = new Call(house, nextSsrc.getAndIncrement());
        bySsrc.put(call.ssrc, call);
        for (Link l : targets) {
            l.call = call;
            call.links.add(l);
            l.send(SSRC, le(call.ssrc));
            l.send(CALL, le(1));
        }
        return call;
    }

    /** The visitor leaves: HANGUP to the phone. */
    public void hangUp(Call call) throws IOException {
        call.hungUpByDoor = true;
        for (Link l : call.links) if (l.call == call) l.send(HANGUP, le(0));
        end(call);
    }

    /** A frame of the door unit's H.264 video to every video link of the call. */
    public void sendVideo(Call call, byte[] frame) throws IOException {
        for (Link v : call.video) v.send(VIDEO_DATA, frame);
    }

    /** Voice: RTP from the phone (its SSRC names the call) is looped back as the door unit's stream. */
    private void rtpLoop() {
        byte[] buf = new byte[2048];
        while (!stopped) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() < 12 || (buf[0] & 0xC0) != 0x80) continue;
            Call call = bySsrc.get(ByteBuffer.wrap(buf, 8, 4).getInt());
            if (call == null || call.over()) continue;
            call.rtpIn.incrementAndGet();
            byte[] reply = java.util.Arrays.copyOf(buf, p.getLength());
            ByteBuffer.wrap(reply).putShort(2, (short) call.rtpSeq++).putInt(8, call.ssrc + 1);
            SocketAddress peer = p.getSocketAddress();
            try {
                udp.send(new DatagramPacket(reply, reply.length, peer));
            } catch (IOException ignore) {
            }
        }
    }

    /** Waits up to ms for a condition (for runs and tests). */
    public static boolean await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** java -cp CLASSES standin.callserver.CallServer [httpPort]; then type "ring HOUSE" or "hangup". */
    public static void main(String[] args) throws Exception {
        CallServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("door-call server: -Dwelbefen.callserver=" + s.url()
                + "  tcp " + s.tcpPort() + "  udp " + s.udpPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Call call = null;
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("ring") && w.length > 1) call = s.ring(w[1]);
                else if (w[0].equals("hangup") && call != null) s.hangUp(call);
                System.out.println("houses " + s.houses.keySet() + (call == null ? "" : "  call " + call.house
                        + " ssrc " + call.ssrc + " commands " + call.commands + " rtp " + call.rtpIn));
            } catch (RuntimeException | IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
