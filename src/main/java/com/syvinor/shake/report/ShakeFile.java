package com.syvinor.shake.report;

import java.io.File;
import java.io.Serializable;

/**
 * This class can be used to attach a file to the bug report
 * that is going to be sent to the shake dashboard.
 * When creating an object of this class you must provide
 * the absolute path to the file object on the device storage.
 */
@SuppressWarnings("unused")
public class ShakeFile implements Serializable {

    public File file;
    public String name;

    /**
     * Creates shake file object from Java file object.
     *
     * @param file the file you are going to attach to the bug report
     */
    public ShakeFile(File file) {
        this.file = file;
        // The name is taken from the last path element, so "/sdcard/logs/app.txt" is attached as
        // "app.txt".
        this.name = file.getName();
    }

    /**
     * Creates shake file object from absolute path
     *
     * @param filePath path to file
     */
    public ShakeFile(String filePath) {
        this.file = new File(filePath);
        this.name = file.getName();
    }

    /**
     * Creates shake file object from Java file object.
     *
     * @param name the name that is going to be assigned to attached file
     * @param file  the file you are going to attach to the bug report
     */
    public ShakeFile(String name, File file) {
        // The name is kept as given and never checked against the file, so it may be null or
        // differ from the real file name.
        this.name = name;
        this.file = file;
    }

    /**
     * Creates shake file object from absolute path,
     * and additional name.
     *
     * @param name name to give to file
     * @param filePath path to file
     */
    public ShakeFile(String name, String filePath) {
        this.name = name;
        this.file = new File(filePath);
    }

    /**
     * @return true if file exists and is not a directory, else false.
     */
    public boolean exists() {
        // A missing path and a directory both give false, so only a regular file or other
        // non-directory entry passes; calling this on a ShakeFile whose file was set to null
        // throws NullPointerException.
        return file.exists() && file.isDirectory() == false;
    }

    /**
     * @return Java object referring to attached file.
     */
    public File getFile() {
        return file;
    }

    /**
     * @return name of the file that will be attached to the bug report.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets file that is going to be attached to the bug report.
     *
     * @param file File object.
     */
    public void setFile(File file) {
        // Only the file changes here; the name set earlier stays as it was.
        this.file = file;
    }
}
