// Stand-in for outside code that no registry serves: a repackager's hook that restores saved data
// shipped inside the app. Here it copies the files under the assets folder "savegame/" into the app's
// data folder, once; the app ships no such folder, so it does nothing.
package com.savegame;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SavesRestoring {

    public static void DoSmth(Context context) {
        try {
            restore(context.getAssets(), "savegame", context.getFilesDir().getParentFile());
        } catch (IOException e) {
            android.util.Log.e("SavesRestoring", "restore failed", e);
        }
    }

    private static void restore(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            if (target.exists() || path.equals("savegame"))
                return;
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return;
        }
        for (String name : names) {
            restore(assets, path + "/" + name, new File(target, name));
        }
    }
}
