package com.welvilin.stopmotionstudio.files;

/**
 * A file or project error with the place it happened and a numeric code (142: format not supported).
 */
public class FileManagerException extends Exception {

    private final String where;
    private final int code;

    public FileManagerException(String message, String where, int code) {
        this(message, where, code, null);
    }

    public FileManagerException(String message, String where, int code, Throwable cause) {
        super(message, cause);
        this.where = where;
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
