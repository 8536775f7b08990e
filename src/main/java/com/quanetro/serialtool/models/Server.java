package com.quanetro.serialtool.models;

/**
 * A remote-support server offered on the settings screen: its name, address and port.
 */
public class Server {

    private String name;
    private String url;
    private String port;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
