/*
 * Stand-in for the unserved Google ad-consent library: an ad technology provider named in the
 * consent dialog.
 */
package com.google.ads.consent;

public class AdProvider {
    private final String name;

    public AdProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
