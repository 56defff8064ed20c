package com.amazon.clouddrive.device.client;

/**
 * Stand-in for the device SDK: the metadata of one file or folder in the cloud.
 */
public class ObjectInfo {

    public enum Type {
        FILE, FOLDER;

        public boolean isFolder() {
            return this == FOLDER;
        }
    }

    private final String objectId;
    private final String parentObjectId;
    private final String name;
    private final String path;
    private final long size;
    private final Type type;

    public ObjectInfo(String objectId, String parentObjectId, String name, String path, long size, Type type) {
        this.objectId = objectId;
        this.parentObjectId = parentObjectId;
        this.name = name;
        this.path = path;
        this.size = size;
        this.type = type;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getParentObjectId() {
        return parentObjectId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public Type getType() {
        return type;
    }

    /**
     * Both values are fixed in this stub, where the SDK reports the object's own state: status is
     * always AVAILABLE and the object is never hidden.
     */
    public ObjectStatus getObjectStatus() {
        return ObjectStatus.AVAILABLE;
    }

    public boolean isHidden() {
        return false;
    }
}
