package com.elnorix.dara.compass;

/**
 * One entry of the apps list: a name, a short description and the store page it opens.
 */
class AppInfo {

    private final String name;
    private final String description;
    private String url;

    public AppInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
