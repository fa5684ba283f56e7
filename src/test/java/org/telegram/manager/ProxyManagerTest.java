/*
 * Exercises ProxyManager under Robolectric: merging backend proxy lists into SharedConfig's saved
 * list, choosing and storing the current proxy in the main preferences, and checking reachability
 * through ConnectionsManager.checkProxy. Each test gets one loopback port that accepts connections
 * and one that was just released, giving a known good target and a known unreachable one. Results
 * are read back through loadProxyList2, the mainconfig keys, and ConnectionsManager.proxyRoute
 * with its log. ProxyManager's static startTime is moved back before each test, and check threads
 * are joined after it.
 */
package org.telegram.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.okhttp.bean.model.ProxyConfigModel;
import org.telegram.tgnet.okhttp.bean.model.ProxyModel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProxyManagerTest {

    /**
     * Accepts connections on loopback, so checks against its port succeed with a positive time.
     */
    private ServerSocket listening;
    /**
     * Bound and then released, so connects there are refused while nothing else takes the port,
     * and checks report -1.
     */
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps the static round time between tests; a new app process has no round yet.
        makeNextPingRoundDue();
        listening = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closedPort = closed.getLocalPort();
        closed.close();
    }

    @After
    public void tearDown() throws Exception {
        // Checks are joined before the socket closes, so none of them sees the listening port
        // vanish.
        awaitChecks();
        listening.close();
    }

    @Test
    public void writeProxyReplacesBackendEntriesDropsTheGoneProxyAndConnectsToTheHead() {
        // Seeds an earlier backend entry, so the second write has to drop it and switch away from
        // it.
        ProxyManager.writeProxy(true, true, model(proxy("old", "localhost", 443)));
        addOwnProxy("mine", closedPort);
        ShadowLog.clear();

        // The head points at the closed port, yet the asserts expect it to be current and routed.
        ProxyManager.writeProxy(true, true, model(proxy("first", "127.0.0.1", closedPort),
                proxy("second", "127.0.0.1", listening.getLocalPort())));

        SharedConfig.loadProxyList2();
        assertEquals(3, SharedConfig.proxyList.size());
        // Backend entries lead in the given order with flag 1 and type 1; the user entry follows
        // with flag 0 and no type.
        assertEntry(SharedConfig.proxyList.get(0), "first", 1, 1);
        assertEntry(SharedConfig.proxyList.get(1), "second", 1, 1);
        assertEntry(SharedConfig.proxyList.get(2), "mine", 0, null);
        // The first route change after the log was cleared turns the proxy off, before the head is
        // set.
        assertEquals("proxy off", ShadowLog.getLogsForTag("ConnectionsManager").get(0).msg);
        SharedPreferences settings = MessagesController.getGlobalMainSettings();
        assertEquals("127.0.0.1", settings.getString("proxy_ip", ""));
        assertEquals(closedPort, settings.getInt("proxy_port", 0));
        assertEquals("first", settings.getString("proxy_name", ""));
        assertEquals(1, settings.getInt("proxy_type", 0));
        assertEquals(1, settings.getInt("proxy_flag", 0));
        assertTrue(settings.getBoolean("proxy_enabled", false));
        assertSame(SharedConfig.proxyList.get(0), SharedConfig.currentProxy);
        assertEquals("127.0.0.1:" + closedPort, ConnectionsManager.proxyRoute);
    }

    @Test
    public void writeProxyFalseStopsBackendProxiesAfterARestart() {
        ProxyManager.writeProxy(true, true, model(proxy("first", "127.0.0.1", closedPort)));
        addOwnProxy("mine", listening.getLocalPort());
        // Wipes memory as a restart would, so the next call works from saved state alone.
        SharedConfig.proxyList = new ArrayList<>();
        SharedConfig.currentProxy = null;

        ProxyManager.writeProxy(false, false, null);

        SharedConfig.loadProxyList2();
        assertEquals(1, SharedConfig.proxyList.get(0).enable);
        assertEquals(0, SharedConfig.proxyList.get(1).enable);
        assertNull(SharedConfig.currentProxy);
        SharedPreferences settings = MessagesController.getGlobalMainSettings();
        // The null default lets this pass only if an empty string was written, not if the key is
        // absent.
        assertEquals("", settings.getString("proxy_ip", null));
        assertFalse(settings.getBoolean("proxy_enabled", true));
        assertEquals("off", ConnectionsManager.proxyRoute);
    }

    @Test
    public void checkAndConnectMovesOffAnUnreachableHeadToAReachableProxy() throws Exception {
        SharedConfig.loadProxyList2();
        ProxyManager.addProxy(new ArrayList<>(Arrays.asList(info("dead", closedPort), info("live", listening.getLocalPort()))));
        SharedConfig.saveProxyList();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));

        ProxyManager.checkAndConnect(false);
        assertFalse(MessagesController.getGlobalMainSettings().contains("proxy_ip"));

        // With true, checks run on proxy-check threads; afterwards the unreachable head is
        // expected to be skipped in favour of the entry that answered.
        ProxyManager.checkAndConnect(true);
        awaitChecks();

        assertEquals("live", SharedConfig.currentProxy.title);
        assertEquals(listening.getLocalPort(), MessagesController.getGlobalMainSettings().getInt("proxy_port", 0));
        // The refused connect reports -1, while a successful one rounds up to whole milliseconds,
        // so 200 000 ns gives 1 and the ping is at least 1.
        assertFalse(SharedConfig.proxyList.get(0).available);
        assertTrue(SharedConfig.proxyList.get(1).ping > 0);

        // 30 s later the backend drops "live"; the new round must not go back to it.
        makeNextPingRoundDue();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        ProxyManager.writeProxy(true, true, model(proxy("dead", "127.0.0.1", closedPort)));
        awaitChecks();
        assertEquals("dead", SharedConfig.currentProxy.title);
        assertEquals(closedPort, MessagesController.getGlobalMainSettings().getInt("proxy_port", 0));
    }

    @Test
    public void listEditsTellBackendEntriesFromTheUsersOwn() {
        SharedConfig.ProxyInfo backend = info("backend", 1);
        backend.flag = 1;
        SharedConfig.ProxyInfo typed = info("typed", 2);
        typed.setType(1);
        SharedConfig.ProxyInfo mine = info("mine", 3);
        ArrayList<SharedConfig.ProxyInfo> list = new ArrayList<>(Arrays.asList(backend, typed, mine));

        // changeProxys goes by flag alone: only the flag-1 entry gets enable 1, and the typed one
        // gets 0 like the user's.
        ProxyManager.changeProxys(list);
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(backend.enable, typed.enable, mine.enable));

        // deleteProxy edits the list in place and removes both the flag-1 entry and the typed
        // entry.
        ProxyManager.deleteProxy(list);
        assertEquals(Arrays.asList(mine), list);

        SharedConfig.proxyList = new ArrayList<>(list);
        // addProxy puts new entries ahead of the existing ones and gives the flag-1 entry type 1.
        ProxyManager.addProxy(new ArrayList<>(Arrays.asList(backend)));
        assertEquals(Arrays.asList(backend, mine), SharedConfig.proxyList);
        assertEquals(Integer.valueOf(1), backend.type);
    }

    @Test
    public void clearCurrProxyBlanksOnlyAStoredBackendProxyThatLeftTheList() {
        ProxyManager.writeProxy(true, true, model(proxy("first", "127.0.0.1", closedPort)));
        SharedPreferences settings = MessagesController.getGlobalMainSettings();

        ProxyManager.clearCurrProxy(Arrays.asList(info("first", closedPort)));
        assertEquals("127.0.0.1", settings.getString("proxy_ip", ""));

        // A list without the stored proxy blanks proxy_ip and resets proxy_type to 0; the null and
        // -1 defaults make these asserts require written values.
        ProxyManager.clearCurrProxy(Arrays.asList(info("other", listening.getLocalPort())));
        assertEquals("", settings.getString("proxy_ip", null));
        assertEquals(0, settings.getInt("proxy_type", -1));
    }

    @Test
    public void nullModelChangesNothingAndEmptyListDropsEveryBackendEntry() {
        ProxyManager.writeProxy(true, true, model(proxy("first", "127.0.0.1", closedPort)));
        addOwnProxy("mine", listening.getLocalPort());
        // Captures every main setting as text, so the null-model call below can be shown to write
        // nothing.
        String saved = MessagesController.getGlobalMainSettings().getAll().toString();

        ProxyManager.writeProxy(true, true, null);
        assertEquals(saved, MessagesController.getGlobalMainSettings().getAll().toString());

        ShadowLog.clear();
        // An empty list with the second argument false still drops all backend entries and
        // switches the route off first.
        ProxyManager.writeProxy(true, false, model());
        SharedConfig.loadProxyList2();
        assertEquals(1, SharedConfig.proxyList.size());
        assertEquals("mine", SharedConfig.proxyList.get(0).title);
        assertEquals("proxy off", ShadowLog.getLogsForTag("ConnectionsManager").get(0).msg);
    }

    @Test
    public void aProxyTheUserChoseStaysCurrentOnBothWriteProxyPaths() {
        addOwnProxy("mine", listening.getLocalPort());
        // Once the user's own entry is current, the asserts expect neither writeProxy path to
        // replace it or turn the proxy off.
        ProxyManager.checkAndConnect(true);

        ProxyManager.writeProxy(false, false, null);
        assertEquals("mine", SharedConfig.currentProxy.title);

        ProxyManager.writeProxy(true, false, model(proxy("first", "127.0.0.1", closedPort)));
        assertEquals("mine", SharedConfig.currentProxy.title);
        assertEquals(listening.getLocalPort(), MessagesController.getGlobalMainSettings().getInt("proxy_port", 0));
        assertTrue(MessagesController.getGlobalMainSettings().getBoolean("proxy_enabled", false));
    }

    @Test
    public void aStoredProxyEnabledOfFalseConnectsDisabled() {
        // The same file that ObjectSaveUtils reads, holding the string false rather than a
        // boolean; the head is still stored but left disabled.
        ApplicationLoader.applicationContext.getSharedPreferences("object_save", Context.MODE_PRIVATE)
                .edit().putString("proxy_enabled", "false").commit();

        ProxyManager.writeProxy(true, true, model(proxy("first", "127.0.0.1", closedPort)));

        SharedPreferences settings = MessagesController.getGlobalMainSettings();
        assertEquals(closedPort, settings.getInt("proxy_port", 0));
        assertFalse(settings.getBoolean("proxy_enabled", true));
        assertEquals("off", ConnectionsManager.proxyRoute);
    }

    private static ProxyModel proxy(String name, String ip, int port) {
        ProxyModel proxy = new ProxyModel();
        proxy.setName(name);
        proxy.setIp(ip);
        proxy.setPort(port);
        return proxy;
    }

    /**
     * With no arguments this gives an empty mutable list, not null, which the empty-list case
     * needs.
     */
    private static ProxyConfigModel model(ProxyModel... proxys) {
        ProxyConfigModel model = new ProxyConfigModel();
        model.setProxys(new ArrayList<>(Arrays.asList(proxys)));
        return model;
    }

    /**
     * Null credentials become empty strings in ProxyInfo, matching the empty defaults
     * loadProxyList2 uses for proxy_user, proxy_pass and proxy_secret.
     */
    private static SharedConfig.ProxyInfo info(String title, int port) {
        SharedConfig.ProxyInfo info = new SharedConfig.ProxyInfo("127.0.0.1", port, null, null, null);
        info.title = title;
        return info;
    }

    /** Appends a proxy of the user's own (flag 0, no type) to the saved list. */
    private static void addOwnProxy(String title, int port) {
        // Loads first so that entries saved by writeProxy are kept rather than overwritten from a
        // stale static list.
        SharedConfig.loadProxyList2();
        SharedConfig.proxyList.add(info(title, port));
        SharedConfig.saveProxyList();
    }

    private static void assertEntry(SharedConfig.ProxyInfo entry, String title, int flag, Integer type) {
        assertEquals(title, entry.title);
        assertEquals(flag, entry.flag);
        assertEquals(type, entry.type);
    }

    /** Moves the last ping round's start 30 s back, as if that time had passed. */
    private static void makeNextPingRoundDue() throws Exception {
        // setAccessible lets the test write the field whatever its access; the null receiver works
        // because the field is static.
        Field startTime = ProxyManager.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(null, startTime.getLong(null) - 30_000);
    }

    /** Waits for the stand-in's checks, which answer on threads of their own. */
    private static void awaitChecks() throws InterruptedException {
        // Joins every thread that checkProxy started, named proxy-check-; each join waits at most
        // 10 s, longer than checkProxy's 3 s connect timeout.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("proxy-check-")) {
                thread.join(10_000);
            }
        }
    }
}
