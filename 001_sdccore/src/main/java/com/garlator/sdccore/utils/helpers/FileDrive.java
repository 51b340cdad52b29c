/*
 * Holds what is known about one storage drive: its name, root path, read-only and removable flags,
 * and drive type and file system type strings. Each constructor fills only one part of these
 * fields, and anything it skips keeps its Java default. The fields are package-private, so code in
 * this package can read or change them without the setters.
 */
package com.garlator.sdccore.utils.helpers;

public class FileDrive {
    String name;
    String rootPath;
    boolean readOnly;
    boolean removable;
    String driveType;
    String fileSystemType;

    /**
     * All strings start as null and both flags as false until setters or code in this package fill
     * them.
     */
    public FileDrive(){}

    /**
     * Leaves driveType and fileSystemType null.
     */
    public FileDrive(String driveName, String driveRootPath, boolean readOnly, boolean removable){
        this.name = driveName;
        this.rootPath = driveRootPath;
        this.readOnly = readOnly;
        this.removable = removable;
    }

    /**
     * Leaves readOnly and removable false, the same values a writable, non-removable drive would
     * have.
     */
    public FileDrive(String name, String rootPath, String driveType, String fileSystemType){
        this.name = name;
        this.rootPath = rootPath;
        this.driveType = driveType;
        this.fileSystemType = fileSystemType;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getRootPath() {
        return rootPath;
    }
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
    public boolean isReadOnly() {
        return readOnly;
    }
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    public boolean isRemovable() {
        return removable;
    }
    public void setRemovable(boolean removable) {
        this.removable = removable;
    }
    public String getDriveType() {
        return driveType;
    }
    public void setDriveType(String driveType) {
        this.driveType = driveType;
    }
    public String getFileSystemType() {
        return fileSystemType;
    }
    public void setFileSystemType(String fileSystemType) {
        this.fileSystemType = fileSystemType;
    }

    @Override
    public String toString() {
        // A null string field prints as the word null inside the quotes, for example
        // driveType='null'.
        return "FileDrive{" +
                "name='" + name + '\'' +
                ", rootPath='" + rootPath + '\'' +
                ", readOnly=" + readOnly +
                ", removable=" + removable +
                ", driveType='" + driveType + '\'' +
                ", fileSystemType='" + fileSystemType + '\'' +
                '}';
    }
}
