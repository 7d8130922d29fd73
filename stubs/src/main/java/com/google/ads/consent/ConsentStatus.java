/*
 * Stand-in for the unserved Google ad-consent library: the consent states the app records.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
