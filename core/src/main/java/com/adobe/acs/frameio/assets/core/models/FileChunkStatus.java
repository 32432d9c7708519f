package com.adobe.acs.frameio.assets.core.models;

/**
 * Mutable per-chunk upload state. A new instance starts as SCHEDULED, and message and response
 * code stay null until set.
 */
public class FileChunkStatus {

    /**
     * The possible statuses for a chunk
     */
    public enum FileChunkStatusType {
        SCHEDULED, // the chunk is awaiting processing
        UPLOADING, // the chunk is in the middle of the upload
        SUCCESS, // the chunk was successfully uploaded
        FAILED, // the chunk encountered a terminal failure during upload
        RETRY, // the chunk encountered a transient failure and needs to be re-sent
        ABORTED // the chunk failed to upload
    }

    private FileChunkStatusType statusType = FileChunkStatusType.SCHEDULED;
    private String message;
    /**
     * Boxed so null can mean that no response code has been recorded yet.
     */
    private Integer responseCode;


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatusType(FileChunkStatusType statusType) {
        this.statusType = statusType;
    }

    public FileChunkStatusType getStatusType() {
        return statusType;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }
}
