/*
 * Hands out the Backend by delegating to EasyClaimBackend.create, so callers depend only on the
 * interface.
 */
package de.britero.easyclaim;

import android.content.Context;

import de.britero.easyclaim.backend.Backend;
import de.britero.easyclaim.backend.EasyClaimBackend;

public class Factory {

    public static Backend createBackend(Context context) {
        return EasyClaimBackend.create(context);
    }
}
