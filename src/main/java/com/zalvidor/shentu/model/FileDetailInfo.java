/*
 * A plain holder for one file-list entry: BaseFileData.readFile fills it from list lines and
 * ExtraFileData's diff list holds it, with oldMd5 empty for a file not listed before.
 */
package com.zalvidor.shentu.model;

/**
 * One line of a file list: "path,size,md5,status". oldMd5 is the md5 of the local copy it replaces.
 */
public class FileDetailInfo {
    private String path;
    /**
     * An int, so a listed size above Integer.MAX_VALUE can't be held.
     */
    private int size;
    private String md5;
    private String oldMd5;
    private int status;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getOldMd5() {
        return oldMd5;
    }

    public void setOldMd5(String oldMd5) {
        this.oldMd5 = oldMd5;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
