/*
 * Stand-in for androidx.core.app.ActivityCompat, which no registry here serves. Only the member
 * that the SDK calls: the permission check, answered by the context's own check for this process.
 */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
