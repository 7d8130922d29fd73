package com.elnorix.dara.compass;

/**
 * One row of the sensor info list: a sensor name and its status, either a short accuracy index
 * ("-1" to "3") or a longer text shown as is.
 */
class InfoItem {

    private final String name;
    private final String status;

    public InfoItem(String name, String status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }
}
