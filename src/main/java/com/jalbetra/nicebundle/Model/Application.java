/*
 * Holds one catalogue entry as five values fixed by the constructor and read back through getters;
 * the class offers no setters, so nothing in it changes them once built.
 */
package com.jalbetra.nicebundle.Model;

/**
 * One entry of the download server's catalogue.
 */
public class Application {
    /**
     * Kept exactly as given; nothing here checks its range or uniqueness.
     */
    private int no;
    private String fileName;
    private String fileVersion;
    private String filePath;
    private String fileType;

    public Application(int no, String fileName, String fileVersion, String filePath, String fileType) {
        this.no = no;
        this.fileName = fileName;
        this.fileVersion = fileVersion;
        this.filePath = filePath;
        this.fileType = fileType;
    }

    public int getNo() {
        return no;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileType() {
        return fileType;
    }
}
