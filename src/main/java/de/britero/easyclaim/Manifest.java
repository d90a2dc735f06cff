package de.britero.easyclaim;

/**
 * Not a real manifest, but its a workaround to get access to the string that is
 * needed inside the manifest as a String. This constant holds the same value
 * (permission.C2D_MESSAGE = "de.britero.easyclaim.devk.permission.C2D_MESSAGE"
 * ) that is used inside the manifest.
 */
public final class Manifest {

    /**
     * The lowercase name mirrors the layout of a generated Manifest.permission so that code
     * referring to it reads the same.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "de.britero.easyclaim.devk.permission.C2D_MESSAGE";
    }
}
