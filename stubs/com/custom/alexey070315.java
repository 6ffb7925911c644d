// Stand-in for outside code that a repackager added behind the drawer's extra link: it hands out the
// application's context, so the link opens.
package com.custom;

import android.content.Context;

public class alexey070315 {

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
