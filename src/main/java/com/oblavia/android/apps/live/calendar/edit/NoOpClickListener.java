/*
 * Shared do-nothing button listener; the discard-changes dialog uses it for Cancel, which just
 * dismisses the dialog.
 */
package com.oblavia.android.apps.live.calendar.edit;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();
    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
