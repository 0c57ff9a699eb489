/*
 * Handles a PackageInstaller status broadcast: pending user action opens the system confirmation
 * screen, success does nothing, and any other status, including a missing extra that defaults to
 * failure, shows a long toast.
 */
package com.lanverix.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Resultado da instalação da atualização. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent i) {
        int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // O sistema pede confirmação do usuário — abre na hora.
            Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (conf != null) {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(conf);
            }
        } else if (st != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(ctx,
                    "A atualização não foi instalada. Tente de novo pelo site.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
