package com.adobe.acs.frameio.assets.core.models;

/**
 * A chunk of a file to upload to its Frame.io upload URL, with its upload status
 */
public class FileChunk {

    private final String url;
    private final String mimeType;
    private final byte[] data;
    /**
     * Created with the chunk, so getStatus never returns null; the upload thread updates this
     * object in place.
     */
    private final FileChunkStatus status = new FileChunkStatus();
    private String response;

    public FileChunk(String url, String mimeType, byte[] data) {
        this.url = url;
        this.mimeType = mimeType;
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }

    public FileChunkStatus getStatus() {
        return status;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
