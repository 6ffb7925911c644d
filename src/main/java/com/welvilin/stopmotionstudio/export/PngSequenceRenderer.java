/*
 * Zips the plain files that sit directly in the project folder, each under its bare name, so
 * subfolders are left out. Copying stops between files once the export is cancelled, and the
 * partial zip is still closed.
 */
package com.welvilin.stopmotionstudio.export;

import com.welvilin.stopmotionstudio.files.FileManager;
import com.welvilin.stopmotionstudio.files.Localization;
import com.welvilin.stopmotionstudio.files.Resolutions;
import com.welvilin.stopmotionstudio.model.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The project archive (.stopmotionstudiomobile): every file of the project folder in one zip, which
 * ProjectManager.importProject turns back into the same project.
 */
public class PngSequenceRenderer extends FrameSequenceRenderer {

    @Override
    void write(Project project, ExportFormat format, File file) throws Exception {
        File[] files = new File(FileManager.getInstance().rootDir, project.getProjectPath()).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!files[i].isFile()) continue;
                zip.putNextEntry(new ZipEntry(files[i].getName()));
                try (FileInputStream in = new FileInputStream(files[i])) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) zip.write(buffer, 0, n);
                }
                zip.closeEntry();
                // Progress counts every listed entry, folders included: after the second of four
                // entries it reports 0.5, and skipped folders report nothing.
                publishProgress((i + 1) / (float) files.length);
            }
        }
    }

    @Override
    public List<ExportFormat> getOptions() {
        List<ExportFormat> options = new ArrayList<>();
        options.add(new ExportFormat(Localization.translate("Project Archive"), Resolutions.emptySize(), "stopmotionstudiomobile", "com.welvilin.stopmotion.archive"));
        return options;
    }
}
