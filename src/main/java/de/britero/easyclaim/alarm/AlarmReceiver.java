/*
 * Re-arms the sync alarm and starts a sync on each broadcast until the stored claim's transaction
 * reaches the FINISHED state.
 */
package de.britero.easyclaim.alarm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.britero.easyclaim.App;
import de.britero.easyclaim.backend.TransactionInfo;
import de.britero.easyclaim.backend.TransactionState;
import de.britero.easyclaim.gcm.GcmIntentService;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Claim state is loaded through restore() before it is read; a missing transaction counts
        // as unfinished, so the alarm keeps repeating.
        App.get().getClaimManager().restore();
        TransactionInfo transactionInfo = App.get().getClaimManager().getClaimDetails().getTransactionInfo();
        if(transactionInfo == null || !transactionInfo.getState().equals(TransactionState.FINISHED)) {
            AlarmUtil.setAlarm(context);
            GcmIntentService.startSync();
        }
    }
}
