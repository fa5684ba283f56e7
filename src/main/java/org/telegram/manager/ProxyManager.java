/*
 * Merges a server-supplied proxy list into SharedConfig.proxyList and the saved settings, and
 * chooses a proxy to connect to. writeProxy drives the flow: server entries become ProxyInfo
 * objects marked flag 1 and type 1, older server entries are removed from the list, the new ones
 * go to the front, the list is saved and reloaded, and checkAndConnect may then pick a proxy. The
 * current proxy lives both in SharedConfig.currentProxy and in preference keys such as "proxy_ip";
 * disConnect and connectAndSaveProxy update the two together. Ping results arrive through
 * RequestTimeDelegate callbacks that update static fields shared by one ping round.
 */
package org.telegram.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestTimeDelegate;
import org.telegram.tgnet.okhttp.bean.model.ProxyConfigModel;
import org.telegram.tgnet.okhttp.bean.model.ProxyModel;
import org.telegram.tgnet.okhttp.constant.KeyConfig;
import org.telegram.util.ObjectSaveUtils;

/**
 * Every field and method is static, so the ping-round state below is shared by all callers in the
 * process.
 */
public class ProxyManager {

    /**
     * With modify true the server list is merged; with false, server entries (flag > 0) stay in
     * the list with enable set to 1, the list is saved, and the current proxy is dropped if it
     * came from the server. proxyInvalid asks for a new proxy search even when the current proxy
     * is still offered.
     */
    public static void writeProxy(boolean modify, boolean proxyInvalid, ProxyConfigModel proxyConfigModel) {

        // The list is reloaded from storage first, so the merge works on the saved state rather
        // than on whatever is in memory.
        SharedConfig.loadProxyList2();

        // TRUE表示 往sharepreference中的 proxylist写数据
        // FALSE表示 停用后台代理并断开当前代理
        if (modify) {
            if (proxyConfigModel == null) {
                // A null model leaves list and settings untouched, while a model with an empty
                // proxy list goes through and removes every server entry.
                return;
            }
            //0:将后台的proxy转换为proxyInfo
            List<SharedConfig.ProxyInfo> transformProxys = transformProxys(proxyConfigModel);

            //1:当前代理，后台已不存在，则断开代理
            boolean proxyDisConnect = deleteNotCurrentProxy(transformProxys);

            //2:删除sharepreferences中后台下发的代理数据
            deleteProxy(SharedConfig.proxyList);

            //3:当前代理不在后台列表中时，将sharepreferences中的代理数据proxy置空
            clearCurrProxy(transformProxys);

            //4:将后台代理数据均写入到sharepreferences中的proxyList中
            addProxy(transformProxys);

            //5:保存proxyList
            SharedConfig.saveProxyList();
            // Reloading after the save makes the in-memory list match what was written.
            SharedConfig.loadProxyList2();

            //6:当前代理 连接后台已不存在
            if (proxyDisConnect) {
                // Once the current proxy has been dropped, a new search is forced whatever
                // proxyInvalid says.
                checkAndConnect(true);
            } else {
                //7:当前代理 连接后台还存在
                checkAndConnect(proxyInvalid);
            }
        } else {
            changeProxys(SharedConfig.proxyList);
            SharedConfig.saveProxyList();
            // disConnect only clears a current proxy that has flag > 0, so a user-added current
            // proxy stays connected.
            disConnect();
        }
    }

    /**
     * 将代理数据转换为ProxyInfo
     */
    private static List<SharedConfig.ProxyInfo> transformProxys(ProxyConfigModel proxyConfigModel) {
        List<SharedConfig.ProxyInfo> proxyInfos = new ArrayList<>();
        ArrayList<ProxyModel> proxys = proxyConfigModel.getProxys();

        if (proxys == null || proxys.isEmpty()) {
            return proxyInfos;
        }

        for (ProxyModel proxy : proxys) {
            // Each server ProxyModel maps field for field; flag 1 below is what deleteProxy,
            // changeProxys and disConnect test to tell server entries from user entries.
            SharedConfig.ProxyInfo proxyInfo = new SharedConfig.ProxyInfo(proxy.getIp(),
                    proxy.getPort(), proxy.getUsername(), proxy.getPwd(), proxy.getSecret());
            proxyInfo.title = proxy.getName();
            proxyInfo.flag = 1;
            proxyInfos.add(proxyInfo);
        }

        return proxyInfos;
    }

    /***
     * 删除当前代理后台所不包含的代理
     * @param proxyInfos 后台代理数据
     * @return TRUE：当前代理已断开连接 FALSE：当前代理无需断开
     */
    private static boolean deleteNotCurrentProxy(List<SharedConfig.ProxyInfo> proxyInfos) {

        //1:判断当前代理的状态
        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        // Only the address is compared here, whereas clearCurrProxy compares address, port,
        // username, password and secret together.
        String currProxyAddr = preferences.getString("proxy_ip", "");

        // With no saved address there is nothing to drop, and false keeps writeProxy from forcing
        // a search.
        if (TextUtils.isEmpty(currProxyAddr)) {
            return false;
        }

        //2:判断当前代理是否存在后台返回的proxy中
        boolean currProxyGone = false;

        if (proxyInfos == null || proxyInfos.isEmpty()) {
            //3:后台返回的proxy为空，则当前代理需断开
            currProxyGone = true;
        } else {
            //4:判断当前代理是否存在后台返回的proxy中
            for (SharedConfig.ProxyInfo proxyInfo : proxyInfos) {
                //5:当前代理存在于后台返回的proxy中，无需断开
                if (currProxyAddr.equals(proxyInfo.address)) {
                    currProxyGone = false;
                    break;
                } else {
                    // The flag ends true only if no entry matched: for current address A and
                    // entries [B, A], B sets true and A resets it to false and stops the loop.
                    currProxyGone = true;
                }
            }
        }

        //6:当前代理已经不存在后台返回的proxy中，则断开当前代理
        if (currProxyGone) {
            disConnect();
        }

        return currProxyGone;
    }

    /***
     * 删除后台下发的代理
     */
    public static void deleteProxy(ArrayList<SharedConfig.ProxyInfo> proxyList) {

        if (proxyList.isEmpty()) {
            return;
        }

        // The iterator's remove is used so entries can be dropped while walking the list; an entry
        // goes if flag > 0 or type is 1, and entries with flag 0 and any other type stay.
        Iterator<SharedConfig.ProxyInfo> it = proxyList.iterator();
        while (it.hasNext()) {
            SharedConfig.ProxyInfo proxyInfo = it.next();
            if (proxyInfo.flag > 0) {
                it.remove();
            } else if (proxyInfo.type != null && proxyInfo.type == 1) {
                it.remove();
            }
        }
    }

    /**
     * Marks server entries with enable 1; connectAndSaveProxy sets enable back to 0 on the proxy
     * it connects.
     */
    public static void changeProxys(ArrayList<SharedConfig.ProxyInfo> proxyList) {
        if (proxyList.isEmpty()) {
            return;
        }
        for (SharedConfig.ProxyInfo proxyInfo : proxyList) {
            if (proxyInfo.flag > 0) {
                proxyInfo.enable = 1;
            }
        }
    }

    /**
     * 添加所有的代理
     */
    public static void addProxy(List<SharedConfig.ProxyInfo> proxyInfos) {

        if (proxyInfos == null || proxyInfos.isEmpty()) {
            return;
        }

        if (!proxyInfos.isEmpty()) {
            //将所有后台代理设置一个新的type=1,以后根据type拿代理
            for (SharedConfig.ProxyInfo proxyInfo : proxyInfos) {
                // Type 1 is set in addition to flag 1; deleteProxy removes on either, and
                // clearCurrProxy only treats a saved proxy as a server one when "proxy_type" is 1.
                proxyInfo.setType(1);
            }
        }

        if (!proxyInfos.isEmpty()) {
            //将后台的代理添加到SharedConfig.proxyList的开头
            SharedConfig.proxyList.addAll(0, proxyInfos);
        }
    }

    /***
     * 断开当前代理
     */
    private static void disConnect() {
        if (SharedConfig.currentProxy == null) {
            return;
        }

        // A current proxy with flag 0 is left as it is, both in memory and in preferences.
        if (SharedConfig.currentProxy.flag > 0) {
            SharedConfig.currentProxy = null;
            SharedPreferences preferences = MessagesController.getGlobalMainSettings();
            // proxy_enabled is read before the editor writes false, so the native proxy is only
            // switched off if it was on.
            boolean enabled = preferences.getBoolean("proxy_enabled", false);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("proxy_ip", "");
            editor.putString("proxy_name", "");
            editor.putString("proxy_pass", "");
            editor.putString("proxy_user", "");
            editor.putString("proxy_secret", "");
            // 1080 matches the default used when "proxy_port" is read in clearCurrProxy.
            editor.putInt("proxy_port", 1080);
            editor.putInt("proxy_flag", 0);
            editor.putInt("proxy_enable", 0);
            editor.putInt("proxy_type", 0);
            editor.putBoolean("proxy_enabled", false);
            editor.putBoolean("proxy_enabled_calls", false);
            // commit writes synchronously, so checkAndConnect reading "proxy_enabled" right after
            // sees the cleared values.
            editor.commit();

            if (enabled) {
                ConnectionsManager.setProxySettings(false, "", 0, "", "", "");
            }
        }
    }

    /**
     * Every branch ends in connectProxy or connectNoProxy, and both only call
     * findMinProxyAndConnect when proxyInvalid is true, so with false nothing happens whatever the
     * settings hold.
     */
    public static void checkAndConnect(boolean proxyInvalid) {

        SharedPreferences preferences = MessagesController.getGlobalMainSettings();
        boolean enabled = preferences.getBoolean("proxy_enabled", false);

        if (enabled) {
            if (SharedConfig.currentProxy != null) {
                connectProxy(proxyInvalid);
            } else {
                connectNoProxy(proxyInvalid);
            }
        } else {
            connectNoProxy(proxyInvalid);
        }
    }

    /**
     * Wall-clock start of the last ping round in ms; it starts at 0, so the first call always
     * begins a round.
     */
    private static long startTime;

    /***
     * 已有当前代理时，需要时重新查找ping值最小的代理并连接
     */
    private static void connectProxy(boolean proxyInvalid) {

        if (proxyInvalid) {
            findMinProxyAndConnect();
        }
    }

    /***
     * 不存在代理，使用本地代理进行连接
     */
    private static void connectNoProxy(boolean proxyInvalid) {

        if (proxyInvalid) {
            findMinProxyAndConnect();
        }
    }

    private static void findMinProxyAndConnect() {

        int currentAccount = UserConfig.selectedAccount;
        int proxyCount = SharedConfig.proxyList.size();

        if (proxyCount <= 0) {
            return;
        }

        // Before any ping, the first list entry is connected and saved; after addProxy this is the
        // first server entry when the server sent any, and the ping round may then switch away
        // from it.
        SharedConfig.ProxyInfo currProxyInfo = SharedConfig.proxyList.get(0);
        if (currProxyInfo != null) {
            connectAndSaveProxy(currProxyInfo);
        }

        // Ping rounds run at most once per 30 000 ms. isConnect, minPing and minPingProxyInfo are
        // reset so that each round can switch proxies once, to the best of its own results.
        if (System.currentTimeMillis() - startTime >= 30 * 1000) {
            startTime = System.currentTimeMillis();
            isConnect = false;
            minPing = 0;
            minPingProxyInfo = null;

            for (int i = 0; i < proxyCount; i++) {
                try {
                    SharedConfig.ProxyInfo proxyInfo = SharedConfig.proxyList.get(i);

                    // Entries with a check in flight or checked within the last 120 000 ms get no
                    // new check and no callback, so they cannot become minPingProxyInfo in this
                    // round.
                    if (proxyInfo.checking || SystemClock.elapsedRealtime() - proxyInfo.availableCheckTime < 2 * 60 * 1000) {
                        continue;
                    }

                    proxyInfo.checking = true;

                    // checkProxy reports asynchronously; time -1 means the check failed, any other
                    // value is taken as the ping in ms.
                    proxyInfo.proxyCheckPingId = ConnectionsManager.getInstance(currentAccount).checkProxy(proxyInfo.address, proxyInfo.port, proxyInfo.username, proxyInfo.password, proxyInfo.secret, new RequestTimeDelegate() {
                        @Override
                        public void run(long time) {
                            proxyInfo.availableCheckTime = SystemClock.elapsedRealtime();
                            proxyInfo.checking = false;

                            if (time == -1) {
                                proxyInfo.setAvailable(false);
                                proxyInfo.ping = 0;
                            } else {
                                proxyInfo.ping = time;
                                proxyInfo.setAvailable(true);
                            }

                            // minPing and minPingProxyInfo are static and reset at the start of
                            // each round. While minPing is 0, any result replaces it, including a
                            // failed check (ping 0). After that, only a successful ping that is no
                            // higher replaces it.
                            if (minPing == 0) {
                                minPing = proxyInfo.ping;
                                minPingProxyInfo = proxyInfo;
                            } else {
                                if (proxyInfo.ping > 0 && proxyInfo.ping <= minPing) {
                                    minPing = proxyInfo.ping;
                                    minPingProxyInfo = proxyInfo;
                                }
                            }
                            // A switch happens only for a best ping of 1 to 999 ms and only once
                            // per round. For callbacks of 1500 then 800, the first sets minPing
                            // 1500 without connecting, the second lowers it to 800 and connects; a
                            // later 600 lowers minPing again but no longer reconnects, as
                            // isConnect is already true.
                            if (minPing > 0 && minPing < 1000) {
                                if (!isConnect) {
                                    isConnect = true;
                                    connectAndSaveProxy(minPingProxyInfo);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
                Log.e("postLog", "findMinProxyAndConnect");
            }
        }
    }

    private static boolean isConnected = false;
    /**
     * Set once a round has switched proxies; minPing 0 with minPingProxyInfo null means the round
     * has no result yet.
     */
    private static boolean isConnect = false;
    private static long minPing = 0;
    private static SharedConfig.ProxyInfo minPingProxyInfo = null;

    /***
     * 判断当前代理是否可以连接成功
     * ping值大于等于2秒，则表示代理连接服务器很慢。
     *
     * @return true:当前pring值可以连接成功 false:当前代理ping值连接很久,无法判断当前代理是否可用
     */
    private static boolean proxyConnect(final SharedConfig.ProxyInfo proxyInfo) {
        // Returns true only for a ping of 1 to 1999 ms. A recently checked or in-flight entry is
        // answered from its stored ping at once; otherwise a check is started and the calling
        // thread blocks on the latch for up to 2000 ms.
        int currentAccount = UserConfig.selectedAccount;
        final CountDownLatch countDown = new CountDownLatch(1);
        try {
            if (proxyInfo.checking || SystemClock.elapsedRealtime() - proxyInfo.availableCheckTime < 2 * 60 * 1000) {
                countDown.countDown();
                return !(proxyInfo.ping <= 0 || proxyInfo.ping >= 2000);
            }
            proxyInfo.proxyCheckPingId = ConnectionsManager.getInstance(currentAccount).checkProxy(proxyInfo.address,
                    proxyInfo.port, proxyInfo.username, proxyInfo.password, proxyInfo.secret, new
                            RequestTimeDelegate() {
                                @Override
                                public void run(long time) {
                                    countDown.countDown();
                                    proxyInfo.availableCheckTime = SystemClock.elapsedRealtime();
                                    proxyInfo.checking = false;

                                    if (time == -1) {
                                        proxyInfo.setAvailable(false);
                                        proxyInfo.ping = 0;
                                    } else {
                                        proxyInfo.ping = time;
                                        proxyInfo.setAvailable(true);
                                    }
                                    Log.e("postLog", "currentProxyInfo" + proxyInfo.address + ":" + proxyInfo.ping);

                                }
                            });
        } catch (Exception ignore) {

        }
        try {
            // The await result is not examined: on timeout the method answers from the ping the
            // entry held before this check.
            countDown.await(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e("postLog", "isProxyConnected" + proxyInfo.address + ":" + proxyInfo.ping);
        return !(proxyInfo.ping <= 0 || proxyInfo.ping >= 2000);

    }

    /***
     * sharepreferences中的原始proxy置空
     */
    public static void clearCurrProxy(List<SharedConfig.ProxyInfo> proxyInfos) {

        //1:判断当前代理的状态
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("mainconfig",
                Activity.MODE_PRIVATE);

        // An empty key means no server proxy is saved; a key is built only when "proxy_type" is 1.
        String currProxyAddr = "";
        //1:读取proxy数据
        int proxyType = preferences.getInt("proxy_type", 0);
        if (proxyType == 1) {
            String address = preferences.getString("proxy_ip", "");
            String username = preferences.getString("proxy_user", "");
            String password = preferences.getString("proxy_pass", "");
            String secret = preferences.getString("proxy_secret", "");
            int port = preferences.getInt("proxy_port", 1080);
            // Fields are joined without a separator, matching the server keys below; address A,
            // port 443, user u, password p and secret s give "A443ups".
            currProxyAddr = address + port + username + password + secret;
        }

        Set<String> proxySet = new HashSet<>();

        if (proxyInfos != null && !proxyInfos.isEmpty()) {
            for (SharedConfig.ProxyInfo proxy : proxyInfos) {
                String proxyAddr = proxy.address + proxy.port + proxy.username + proxy.password + proxy.secret;
                proxySet.add(proxyAddr);
            }
        }

        //4:判断当前代理是否存在后台返回的proxy中，不存在sharepreference置空代理数据
        if (!currProxyAddr.equals("") && !proxySet.contains(currProxyAddr)) {

            // Unlike disConnect, this leaves SharedConfig.currentProxy, the native proxy settings
            // and the "proxy_name", "proxy_flag" and "proxy_enable" keys as they are.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("proxy_ip", "");
            editor.putString("proxy_pass", "");
            editor.putString("proxy_user", "");
            editor.putString("proxy_secret", "");
            editor.putInt("proxy_port", 1080);
            editor.putInt("proxy_type", 0);
            editor.putBoolean("proxy_enabled", false);
            editor.putBoolean("proxy_enabled_calls", false);
            editor.commit();
        }

    }

    private static void connectAndSaveProxy(SharedConfig.ProxyInfo currentProxyInfo) {

        if (currentProxyInfo == null) {
            return;
        }
        // The enabled switch comes from the ObjectSaveUtils store, not from the preferences; a
        // missing value counts as enabled, and any stored object is parsed through its string
        // form.
        Object config = ObjectSaveUtils.getObject(KeyConfig.context, "proxy_enabled");
        boolean proxyEnabled;
        if (config != null) {
            proxyEnabled = Boolean.parseBoolean(config.toString());
        } else {
            proxyEnabled = true;
        }
        currentProxyInfo.enable = 0;
        SharedPreferences.Editor editor = MessagesController.getGlobalMainSettings().edit();
        //这里有连接 currentProxyInfo
        SharedConfig.currentProxy = currentProxyInfo;

        editor.putBoolean("proxy_enabled", proxyEnabled);
        editor.putString("proxy_ip", currentProxyInfo.address);
        editor.putString("proxy_name", currentProxyInfo.title);
        editor.putString("proxy_pass", currentProxyInfo.password);
        editor.putString("proxy_user", currentProxyInfo.username);
        editor.putInt("proxy_port", currentProxyInfo.port);
        editor.putInt("proxy_flag", currentProxyInfo.flag);
        editor.putInt("proxy_enable", currentProxyInfo.enable);
        editor.putString("proxy_secret", currentProxyInfo.secret);
        // A null type is stored as 0, so clearCurrProxy will not treat this proxy as a server one.
        editor.putInt("proxy_type", currentProxyInfo.type == null ? 0 : currentProxyInfo.type);
        // The native proxy is applied before the preferences are committed, using the same values
        // just written to the editor.
        ConnectionsManager.setProxySettings(proxyEnabled, currentProxyInfo.address, currentProxyInfo.port, currentProxyInfo.username, currentProxyInfo.password, currentProxyInfo.secret);
        editor.commit();
    }
}
