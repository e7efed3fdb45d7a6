/*
 * Immutable, serializable record of three strings (ssid, mac, encryption) with getters and a
 * toString that prints each value in single quotes.
 */
package tech.velvivan.fusi.sdk;

import java.io.Serializable;

public class Wifi implements Serializable{
    public final String ssid;
    public final String mac;
    public final String encryption;

    public Wifi(String ssid, String mac, String encryption) {
        this.ssid = ssid;
        this.mac = mac;
        this.encryption = encryption;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getMac() {
        return mac;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, e.g. Wifi{ssid='home', mac='null',
        // encryption='null'}.
        return "Wifi{" +
                "ssid='" + ssid + '\'' +
                ", mac='" + mac + '\'' +
                ", encryption='" + encryption + '\'' +
                '}';
    }
}
