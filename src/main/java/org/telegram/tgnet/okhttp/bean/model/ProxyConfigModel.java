/*
 * Wraps the list of ProxyModel entries, which is stored and returned by reference, not copied.
 */
package org.telegram.tgnet.okhttp.bean.model;

import java.util.ArrayList;

public class ProxyConfigModel {

    private ArrayList<ProxyModel> proxys;

    public ArrayList<ProxyModel> getProxys() {
        return proxys;
    }

    public void setProxys(ArrayList<ProxyModel> proxys) {
        this.proxys = proxys;
    }
}
