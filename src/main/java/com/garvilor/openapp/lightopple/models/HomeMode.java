package com.garvilor.openapp.lightopple.models;

import java.util.List;

/**
 * One row of the mode list: a named scene setting devices (uuidList) to states (statusList),
 * index by index.
 */
public class HomeMode {
    private String name;
    /**
     * Paired with statusList by index; both lists are stored as given, not copied.
     */
    private List<String> uuidList;
    private List<String> statusList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getUuidList() {
        return uuidList;
    }

    public void setUuidList(List<String> uuidList) {
        this.uuidList = uuidList;
    }

    public void setStatusList(List<String> statusList) {
        this.statusList = statusList;
    }
}
