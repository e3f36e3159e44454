package com.sysanor.base;

import android.app.PendingIntent;
import android.os.Build;

/**
 * From Android 12 (S) on a pending intent must say whether it is mutable; before that the flag does
 * not exist.
 */
final class PendingIntentCompat {

    static int flagMutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }
}
