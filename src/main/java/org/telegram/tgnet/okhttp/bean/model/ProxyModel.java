/*
 * Plain bean for one proxy entry, with its address, port, credentials, secret and display name,
 * read and written through getters and setters with no validation. Unset strings stay null and the
 * port stays 0; the test builds these with only a name, ip and port.
 */
package org.telegram.tgnet.okhttp.bean.model;

public class ProxyModel {

    private String ip;
    private int port;
    private String username;
    private String pwd;
    private String secret;
    private String name;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
