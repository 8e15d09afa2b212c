package dalladex.lib;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Finds a reachable host among the entries of the kernel ARP table.
 */
final class WifiArpScanner {
    Context context;
    WifiManager wifiManager;

    WifiArpScanner(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Scans the ARP table and stores IP address, MAC address and device of the
     * last checked entry, stopping at the first reachable host.
     * @param objarrResult receives IP, MAC address and device
     * @return true if a reachable host was found, false otherwise
     */
    static boolean readArpTable(String[] objarrResult) {
        boolean bret = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(System.getProperty("dalladex.lib.arpTable", "/proc/net/arp")));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are IP, HW type, flags, HW address, mask and device. The header splits
                // into words, and its fourth word is not MAC-shaped, so it is skipped.
                String[] splittedString = line.split(" +");
                if (splittedString != null
                        && splittedString.length >= 4) {
                    String macAddress = splittedString[3];

                    // The pattern checks shape only: any two characters per group.
                    boolean isMac = macAddress.matches("..:..:..:..:..:..");

                    if (isMac) {
                        InetAddress address = InetAddress.getByName(splittedString[0]);

                        // Each unreachable entry can block for up to 300 ms.
                        boolean reachable = address.isReachable(300);

                        // Written for every MAC-shaped entry, so on false the array holds the last
                        // one checked. A line with fewer than six columns throws here, and the
                        // scan returns false.
                        objarrResult[0] = splittedString[0];
                        objarrResult[1] = splittedString[3];
                        objarrResult[2] = splittedString[5];

                        if (reachable) {
                            bret = reachable;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
        }

        return bret;
    }
}
