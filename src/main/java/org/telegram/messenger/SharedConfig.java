/*
 * Keeps the proxy list and the current proxy in static fields, and persists the list as JSON under
 * proxy_list in the main preferences. saveProxyList writes each entry's stored fields.
 * loadProxyList2 rebuilds the list, then takes as current the entry that matches the separately
 * saved proxy_ip, proxy_port, proxy_user, proxy_pass and proxy_secret keys.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SharedConfig {

    public static ArrayList<ProxyInfo> proxyList = new ArrayList<>();
    /**
     * After loadProxyList2 this is null or the very object from proxyList, so identity checks
     * against list entries hold.
     */
    public static ProxyInfo currentProxy;

    public static class ProxyInfo {

        public String address;
        public int port;
        public String username;
        public String password;
        public String secret;

        public String title;
        public int flag;
        public int enable;
        /**
         * Boxed so that "no type" survives a round trip: put drops a null value, and
         * loadProxyList2 maps the absent key back to null.
         */
        public Integer type;

        /**
         * The check state below is never saved, so it restarts at its defaults after each load.
         */
        public boolean checking;
        public boolean available;
        public long availableCheckTime;
        public long proxyCheckPingId;
        public long ping;

        /**
         * Null credentials become empty strings, so loadProxyList2's equals calls work and a null
         * credential matches the empty stored default.
         */
        public ProxyInfo(String address, int port, String username, String password, String secret) {
            this.address = address;
            this.port = port;
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.secret = secret == null ? "" : secret;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    public static void saveProxyList() {
        JSONArray array = new JSONArray();
        try {
            for (ProxyInfo info : proxyList) {
                JSONObject object = new JSONObject();
                object.put("address", info.address);
                object.put("port", info.port);
                object.put("username", info.username);
                object.put("password", info.password);
                object.put("secret", info.secret);
                object.put("title", info.title);
                object.put("flag", info.flag);
                object.put("enable", info.enable);
                object.put("type", info.type);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MessagesController.getGlobalMainSettings().edit().putString("proxy_list", array.toString()).commit();
    }

    public static void loadProxyList2() {
        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        ArrayList<ProxyInfo> list = new ArrayList<>();
        try {
            // A malformed or incomplete entry throws before proxyList is touched, so the old list
            // stays in place.
            JSONArray array = new JSONArray(preferences.getString("proxy_list", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ProxyInfo info = new ProxyInfo(object.getString("address"), object.getInt("port"),
                        object.getString("username"), object.getString("password"), object.getString("secret"));
                // The title and type may be missing, but flag, enable and the credentials must be
                // present.
                info.title = object.optString("title", null);
                info.flag = object.getInt("flag");
                info.enable = object.getInt("enable");
                info.type = object.has("type") ? object.getInt("type") : null;
                list.add(info);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        proxyList = list;

        String address = preferences.getString("proxy_ip", "");
        // The defaults match only an entry with an empty address and empty credentials on port
        // 1080.
        int port = preferences.getInt("proxy_port", 1080);
        String username = preferences.getString("proxy_user", "");
        String password = preferences.getString("proxy_pass", "");
        String secret = preferences.getString("proxy_secret", "");
        // Cleared first, so a saved proxy that is missing from the list leaves no proxy current;
        // on duplicates the first match wins.
        currentProxy = null;
        for (ProxyInfo info : list) {
            if (info.address.equals(address) && info.port == port && info.username.equals(username)
                    && info.password.equals(password) && info.secret.equals(secret)) {
                currentProxy = info;
                break;
            }
        }
    }
}
