package com.sap.banking.io.constants;

/**
 * Where documents are stored, as named by the document.storage.type setting.
 */
public enum StorageType {

    /** Documents are kept in a document repository. */
    REPOSITORY("repository"),

    /** Documents are kept on the server node. */
    NODE("node");

    private final String value;

    StorageType(String value) {
        this.value = value;
    }

    /**
     * The setting value of this storage type.
     */
    public String getValue() {
        return value;
    }
}
