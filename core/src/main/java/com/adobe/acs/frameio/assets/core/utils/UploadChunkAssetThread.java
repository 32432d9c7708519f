/*
 * Uploads one file chunk by sending its bytes in an HTTP PUT to the chunk's URL, and records
 * progress in the chunk's shared status object for whoever holds the chunk. The status goes to
 * UPLOADING, then to SUCCESS on a 200 response. A 4xx or 5xx response marks RETRY, waits an
 * exponential backoff with jitter and tries again, up to three requests, after which the status is
 * ABORTED. Any other status code or any exception marks FAILED. Each run creates its own HTTP
 * client and closes it in the finally block.
 */
package com.adobe.acs.frameio.assets.core.utils;

import com.adobe.acs.frameio.assets.core.models.FileChunk;
import com.adobe.acs.frameio.assets.core.models.FileChunkStatus.FileChunkStatusType;

import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadChunkAssetThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(UploadChunkAssetThread.class);
    FileChunk chunk;

    /**
     * Caps the number of requests; after the third 4xx or 5xx response, attempts reaches 3 and the
     * loop ends.
     */
    final private  int retries = 3;
    final private  Random random;
    public UploadChunkAssetThread(FileChunk chunk) {
        this.chunk = chunk;
        this.random = new Random();
    }

    @Override
    public void run() {
        int attempts = 0;
        CloseableHttpClient client = HttpClients.createDefault();
        chunk.getStatus().setStatusType(FileChunkStatusType.UPLOADING);
        // The same request object is reused on every attempt, so the headers and entity are set
        // again inside the loop.
        HttpPut httpPut = new HttpPut(chunk.getUrl());
        try {
            while (attempts < retries) {
                httpPut.setHeader("x-amz-acl", "private");
                httpPut.setHeader("Content-Type", chunk.getMimeType());
                ByteArrayEntity entity = new ByteArrayEntity(chunk.getData());
                httpPut.setEntity(entity);
                CloseableHttpResponse response = client.execute(httpPut);
                int statusCode = response.getStatusLine().getStatusCode();
                log.debug("Status code:{}", statusCode);
                log.debug("Status reason:{}", response.getStatusLine().getReasonPhrase());
                if (statusCode == HttpStatus.SC_OK) {
                    chunk.getStatus().setStatusType(FileChunkStatusType.SUCCESS);
                    // Reads the body as a string before the response is closed; the chunk's
                    // response and status fields are set only on this success path.
                    chunk.setResponse(new BasicResponseHandler().handleResponse(response));
                    chunk.getStatus().setResponseCode(statusCode);
                    chunk.getStatus().setMessage(response.getStatusLine().getReasonPhrase());
                    response.close();
                    break;
                }
                // Client errors and server errors are both retried; closing the response first
                // frees its connection so the next attempt can use the client. For example, the
                // first failure sleeps 1 to 1000 ms.
                if (statusCode >= 400 && statusCode < 600) {
                    chunk.getStatus().setStatusType(FileChunkStatusType.RETRY);
                    response.close();
                    Thread.sleep(getBackOffWaitTime(attempts));
                    attempts++;
                }
                else {
                    // Reached for any other code, such as a redirect or a 2xx other than 200; the
                    // loop stops without retrying.
                    chunk.getStatus().setStatusType(FileChunkStatusType.FAILED);
                    break;
                }
            }
            // True only when all three attempts got a 4xx or 5xx, since both the success and the
            // failure paths break while attempts is still below 3.
            if (attempts == retries) {
                chunk.getStatus().setStatusType(FileChunkStatusType.ABORTED);
            }
        }
        catch (Exception e) {
            // Covers I/O errors from execute and interruption of the sleep; 503 is recorded as the
            // response code whatever the actual cause was.
            chunk.getStatus().setStatusType(FileChunkStatusType.FAILED);
            chunk.getStatus().setMessage(e.getMessage());
            chunk.getStatus().setResponseCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
            log.error("exception occurred during uploading asset chunks:{}", e.getMessage());
        }
        finally {
            httpPut.releaseConnection();
            try {
                client.close();
            }
            catch (IOException e) {
                log.error("exception occurred wile trying to close CloseableHttpClient: {}", e.getMessage());
            }
        }
    }


    // Exponential backoff with random jitter, capped at MAX_BACK_OFF milliseconds.
    private long getBackOffWaitTime(int tries) {
        double result = Math.pow(2, tries);
        int rand = random.nextInt(1000);
        long MAX_BACK_OFF = 50000;
        // Worked example: tries 2 gives 4 plus a random 0 to 999, so 4 to 1003 ms; with at most
        // two retry waits (tries 0 to 2), the 50000 ms cap is not reached here.
        return (long) Math.min(result + rand, MAX_BACK_OFF);
    }

}
