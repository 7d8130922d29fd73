/*
 * Three viscosity settings, each pairing a summary string resource with a numeric factor.
 */
package com.elnorix.dara.compass.settings;

import com.elnorix.dara.compass.R;

public enum ViscosityLevel {
    HIGH(R.string.viscosity_high_summary, 0.5d),
    MEDIUM(R.string.viscosity_medium_summary, 1d),
    LOW(R.string.viscosity_low_summary, 1.5d);

    /**
     * HIGH gives 0.5, MEDIUM 1 and LOW 1.5.
     */
    private final double factor;

    ViscosityLevel(int summaryResource, double factor) {
        this.factor = factor;
    }

    public double getFactor() {
        return this.factor;
    }
}
