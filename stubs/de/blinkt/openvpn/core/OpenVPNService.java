// Stand-in for the OpenVPN library's VPN device (no tunnel is built here): the profile's remote
// must answer on TCP to report CONNECTED; otherwise it reports NONETWORK, then NOPROCESS. Bound,
// it is the IOpenVPNServiceInternal whose stopVPN ends the connection with NOPROCESS.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends Service {
    public static boolean abortConnectionVPN;
    private Socket tunnel;

    private final IBinder binder = new Internal();

    private class Internal extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            closeTunnel();
            VpnStatus.updateStateString("NOPROCESS", "Stopped", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return START_NOT_STICKY;
        }
        abortConnectionVPN = false;
        VpnStatus.updateStateString("CONNECTING", profile.mServerName, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Thread(() -> connect(profile)).start();
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        Socket socket = new Socket();
        try {
            // A single attempt with a 3000 ms timeout; one failure ends the connection, unlike
            // OpenVPN, which by default keeps retrying the remote.
            socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 3000);
            synchronized (this) {
                tunnel = socket;
            }
            ProfileManager.setConnectedVpnProfile(this, profile);
            VpnStatus.updateStateString("CONNECTED", "SUCCESS," + profile.mServerName, 0, ConnectionStatus.LEVEL_CONNECTED);
        } catch (Exception e) {
            VpnStatus.updateStateString("NONETWORK", e.toString(), 0, ConnectionStatus.LEVEL_NONETWORK);
            VpnStatus.updateStateString("NOPROCESS", "Exiting", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    private synchronized void closeTunnel() {
        try {
            if (tunnel != null) tunnel.close();
        } catch (Exception ignored) {
        }
        tunnel = null;
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        super.onDestroy();
    }
}
