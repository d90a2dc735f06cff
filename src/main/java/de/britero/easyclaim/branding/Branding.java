/*
 * Lists the brandings the app can run as, with BASE as the fallback.
 */
package de.britero.easyclaim.branding;

public enum Branding {
    BASE,
    WW,
    PZU,
    DEVK,
    VIG,
    VKB,
    ALLIANZ
}
