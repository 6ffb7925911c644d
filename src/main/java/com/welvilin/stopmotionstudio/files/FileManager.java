package com.welvilin.stopmotionstudio.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files of the app. rootDir is the projects folder: relative paths resolve against it. assetsDir holds
 * the installed assets.
 */
public class FileManager {

    public interface ProgressListener {
        void onProgress(float value);
    }

    private static FileManager instance;

    public File rootDir;
    public File assetsDir;
    public Context context;

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /** "My Movie.stopmotion" or "a/My Movie.stopmotion" gives "My Movie". */
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** "a/b.Movie.zip" gives "zip"; no dot gives "". */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
    }

    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The installed assets in a folder, e.g. "fonts". */
    public List<File> listFiles(String folder) {
        File[] files = new File(assetsDir, folder).listFiles();
        return files == null ? new ArrayList<File>() : new ArrayList<>(java.util.Arrays.asList(files));
    }

    /** An installed font by name ("Open Sans") or file name without extension; the default font when there is none. */
    public android.graphics.Typeface loadTypeface(String name) {
        File file = name == null ? null : findAssetFile(name);
        return file == null ? android.graphics.Typeface.DEFAULT : android.graphics.Typeface.createFromFile(file);
    }

    /** The app's private cache folder. */
    public File getInternalCacheDir() {
        return context.getCacheDir();
    }

    public static String getFileNameFromPath(String path) {
        return new File(path).getName();
    }

    /** The name with the characters that file systems refuse replaced by "_". */
    public String sanitizeName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Where exports are written (render cache); null when the storage is not there. */
    public File getStorageDir() {
        return context.getExternalFilesDir(null);
    }

    private File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(rootDir, path);
    }

    // #region Folders and files

    public String getUniqueFileName(String name) {
        String base = getBaseName(name);
        String extension = name.substring(base.length());
        String unique = name;
        for (int i = 1; resolve(unique).exists(); i++) {
            unique = String.format("%s %d%s", base, i, extension);
        }
        return unique;
    }

    public void createFolder(String path) {
        resolve(path).mkdirs();
    }

    public boolean renameFile(String path, String newName) {
        File file = resolve(path);
        File target = new File(file.getParentFile(), newName);
        return !target.exists() && file.renameTo(target);
    }

    /** Deletes a file or a whole folder. */
    public boolean deleteFile(String path) {
        return deleteRecursively(resolve(path));
    }

    public boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public void deleteSingleFile(File file) {
        if (!file.delete())
            Logger.logFormat("Could not delete [%s]", file.getPath());
    }

    public void deleteFilesContaining(File dir, String part) {
        for (String name : listNamesContaining(dir, part)) {
            deleteSingleFile(new File(dir, name));
        }
    }

    public List<String> listNamesContaining(File dir, String part) {
        List<String> names = new ArrayList<>();
        String[] all = dir.list();
        if (all != null) {
            for (String name : all) {
                if (name.contains(part))
                    names.add(name);
            }
        }
        return names;
    }

    public void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    public void copyFile(File source, File target) {
        try {
            copyStream(new FileInputStream(source), new FileOutputStream(target));
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /** Copies the files of one folder into another, which is created. */
    public void copyFiles(String sourceDir, String targetDir) {
        File target = new File(targetDir);
        target.mkdirs();
        File[] files = new File(sourceDir).listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.isFile())
                copyFile(file, new File(target, file.getName()));
        }
    }

    public void copyFileTo(String sourcePath, String targetDir) throws IOException {
        File source = new File(sourcePath);
        copyStream(new FileInputStream(source), new FileOutputStream(new File(targetDir, source.getName())));
    }

    /** Unzips the archive into path (relative or absolute); reports the percent (0..100) of the bytes read when known. */
    public void unzipWithProgress(InputStream inputStream, String path, ProgressListener listener) throws IOException {
        File target = resolve(path);
        int total = inputStream.available();
        CountingStream counting = new CountingStream(inputStream);
        try (ZipInputStream zip = new ZipInputStream(counting)) {
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                if (listener != null && total > 0)
                    listener.onProgress(Math.min(100f, counting.count * 100f / total));
            }
        }
        if (listener != null)
            listener.onProgress(100f);
    }

    private static class CountingStream extends java.io.FilterInputStream {
        long count;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }
    }

    // #region Property lists

    /** The dictionary in the file, or null when there is no such file. */
    public NSDictionary loadDictionary(File file) throws FileManagerException {
        File source = resolve(file.getPath());
        if (!source.isFile())
            return null;
        try {
            return (NSDictionary) PropertyListParser.parse(source);
        } catch (Exception e) {
            throw new FileManagerException("Could not read " + file.getPath(), "FileManager", 101, e);
        }
    }

    public void saveDictionary(NSDictionary dictionary, String path) throws Exception {
        PropertyListParser.saveAsXML(dictionary, resolve(path));
    }

    // #region Bitmaps

    public Bitmap loadBitmapFromDir(String path) {
        return BitmapFactory.decodeFile(resolve(path).getPath());
    }

    /** Loads the image scaled to fit the size (keeping its aspect); a null size loads it as it is. */
    public Bitmap loadScaledBitmapFromDir(String path, Size2D size) {
        Bitmap bitmap = loadBitmapFromDir(path);
        return bitmap == null || size == null ? bitmap : scaleToFit(bitmap, size.getWidth(), size.getHeight());
    }

    public Bitmap loadBitmapResource(int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, double width, double height) {
        double scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        int w = Math.max(1, (int) Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(bitmap.getHeight() * scale));
        return w == bitmap.getWidth() && h == bitmap.getHeight() ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Writes the image fitted into size times scale. quality is the compression: 0 keeps the most
     * detail.
     */
    public void saveJpegThumbnail(Bitmap image, Size2D size, double scale, float quality, String path) {
        Bitmap scaled = scaleToFit(image, size.getWidth() * scale, size.getHeight() * scale);
        saveBitmap(scaled, Bitmap.CompressFormat.JPEG, quality, path);
    }

    public void savePngThumbnail(Bitmap image, Size2D size, float quality, String path) {
        saveBitmap(scaleToFit(image, size.getWidth(), size.getHeight()), Bitmap.CompressFormat.PNG, quality, path);
    }

    private void saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, float compression, String path) {
        try (OutputStream out = new FileOutputStream(resolve(path))) {
            bitmap.compress(format, Math.round(100 * (1 - compression)), out);
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /** Loads a picture the user picked, scaled to fit size. */
    public Bitmap loadBitmapFromUri(Context context, android.net.Uri uri, Size2D size) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("Not an image: " + uri);
            return scaleToFit(bitmap, size.getWidth(), size.getHeight());
        }
    }

    // #region Assets

    /** An installed asset by name (with or without its extension), in any folder under assetsDir; null when there is none. */
    public File findAssetFile(String name) {
        return findFile(assetsDir, name);
    }

    private static File findFile(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null)
            return null;
        for (File file : files) {
            boolean match = file.getName().equals(name) || removeExtension(file.getName()).equals(name);
            File found = file.isDirectory() ? findFile(file, name) : match ? file : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** An installed plist document (a theme card's .dp3); null when there is no such asset. */
    public NSDictionary loadAssetDictionary(String name) {
        File file = findAssetFile(name);
        try {
            return file == null ? null : loadDictionary(file);
        } catch (FileManagerException e) {
            Logger.logException(e);
            return null;
        }
    }

    /** An installed picture scaled to fit size; null when there is no such asset. */
    public Bitmap loadAssetBitmap(String name, Size2D size) {
        File file = findAssetFile(name);
        return file == null ? null : loadScaledBitmapFromDir(file.getPath(), size);
    }

    /** Copies the app's bundled assets into assetsDir; files already there are kept. */
    public void installAssets() {
        try {
            installAssets(context.getAssets(), "");
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    private void installAssets(AssetManager assets, String path) throws IOException {
        for (String name : assets.list(path)) {
            String child = path.isEmpty() ? name : path + "/" + name;
            String[] children = assets.list(child);
            if (children != null && children.length > 0) {
                installAssets(assets, child);
                continue;
            }
            File target = new File(assetsDir, child);
            if (!target.exists()) {
                target.getParentFile().mkdirs();
                copyStream(assets.open(child), new FileOutputStream(target));
            }
        }
    }
}
