package com.welvilin.stopmotionstudio.export;

import com.welvilin.stopmotionstudio.files.Size2D;

/**
 * One way to export a project: a label for the user, the picture size, the file extension and the
 * id, which is also the file's type (UTI) that share targets accept.
 */
public class ExportFormat {

    private final String label;
    private final Size2D size;
    private final String extension;
    private final String id;

    public ExportFormat(String label, Size2D size, String extension, String id) {
        this.label = label;
        this.size = size;
        this.extension = extension;
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public Size2D getSize() {
        return size;
    }

    public String getExtension() {
        return extension;
    }

    public String getId() {
        return id;
    }
}
