package com.garvilor.openapp.lightopple.models;

/**
 * One row of the device list: a bound device of the signed-in account.
 */
public class HomeDevice {
    /**
     * Plain bean with no checks: every field is null until its setter is called, and values are
     * stored exactly as given.
     */
    private String uuid;
    private String model;
    private String name;
    private String logo;
    /** Display text of the online state, e.g. "设备在线" / "设备离线". */
    private String state;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
