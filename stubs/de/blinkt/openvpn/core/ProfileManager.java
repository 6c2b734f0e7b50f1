// Stand-in for the OpenVPN library's profile store: keeps the profiles of this process (saving
// writes no file), finds them by name or UUID, removes them and remembers the one last connected.
package de.blinkt.openvpn.core;

import android.content.Context;
import de.blinkt.openvpn.VpnProfile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile lastConnected;
    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        // Starts empty in each process; the library's instance loads the saved profiles from the
        // app's storage.
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).profiles.get(uuid);
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public void saveProfileList(Context context) {
    }

    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) return profile;
        }
        return null;
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        if (lastConnected == profile) lastConnected = null;
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        lastConnected = profile;
    }

    public static VpnProfile getLastConnectedVpn() {
        return lastConnected;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        lastConnected = null;
    }
}
