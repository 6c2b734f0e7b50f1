// Stand-in for the OpenVPN library's config reader: reads the options of an OpenVPN config
// (one per line, "#" and ";" comments, inline <tag>...</tag> blocks) and makes a profile of them.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    private final Map<String, List<String[]>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        if (reader == null) throw new ConfigParseError("No config to read");
        BufferedReader lines = new BufferedReader(reader);
        String inlineTag = null;
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.trim();
            if (inlineTag != null) {
                // Inline block contents are dropped here, unlike the library, which stores them as
                // the option's value (e.g. a ca block as the CA).
                if (line.equals("</" + inlineTag + ">")) inlineTag = null;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                inlineTag = line.substring(1, line.length() - 1);
                continue;
            }
            // Splits on whitespace only; quoted arguments with spaces are not rejoined, unlike the
            // library.
            String[] args = line.split("\\s+");
            options.computeIfAbsent(args[0], k -> new ArrayList<>()).add(args);
        }
        if (inlineTag != null) throw new ConfigParseError("Unclosed <" + inlineTag + ">");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String[]> remotes = options.get("remote");
        if (remotes == null) throw new ConfigParseError("No remote in the config");
        String[] remote = remotes.get(0);
        if (remote.length < 2) throw new ConfigParseError("remote without a host");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = remote[1];
        try {
            profile.mServerPort = remote.length > 2 ? Integer.parseInt(remote[2]) : 1194;
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Bad port " + remote[2]);
        }
        return profile;
    }
}
