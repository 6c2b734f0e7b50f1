// Stand-in for the V2Ray core (a native library, not served here): it forwards no traffic. It
// starts only when the server's address and port answer on TCP, and holds that connection while
// running.
package libv2ray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class V2RayPoint {
    private final String address;
    private final int port;
    private Socket socket;

    public V2RayPoint(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public synchronized void startLoop() throws IOException {
        Socket connection = new Socket();
        connection.connect(new InetSocketAddress(address, port), 3000);
        socket = connection;
    }

    public synchronized void stopLoop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    public synchronized boolean getIsRunning() {
        return socket != null;
    }
}
