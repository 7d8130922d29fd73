/*
 * Stand-in for the unserved Places library: the place type and country an autocomplete search is
 * limited to.
 */
package com.google.android.gms.location.places;

/**
 * Keeps the type filter and country set on the builder; a builder field that is never set gives 0
 * or null.
 */
public class AutocompleteFilter {
    public static final int TYPE_FILTER_NONE = 0;

    private final int typeFilter;
    private final String country;

    private AutocompleteFilter(int typeFilter, String country) {
        this.typeFilter = typeFilter;
        this.country = country;
    }

    public static class Builder {
        private int typeFilter;
        private String country;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter, country);
        }
    }
}
