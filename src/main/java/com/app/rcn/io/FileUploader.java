/*
 * Uploads one file to S3 and reports the result to the UploadListener given at construction.
 * startUpload builds a fresh client and transfer utility on each call. It starts the transfer into
 * the bucket named in resources under the file's own name, then forwards completion or error to
 * the listener together with the object's link.
 */
package com.app.rcn.io;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import com.app.rcn.R;
import com.app.rcn.utils.AppController;
import com.app.rcn.utils.Utils;

import java.io.File;
import java.net.URL;

public class FileUploader {
    private File file;
    private UploadListener uploadListener;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public UploadListener getUploadListener() {
        return uploadListener;
    }

    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Field initializers run before the constructor body, so the provider is fetched from
     * AppController as each uploader is created.
     */
    AWSCredentialsProvider awsCredentials = AppController.getInstance().getCredentialsProvider();

    public FileUploader(final File file, UploadListener uploadListener) {
        setFile(file);
        setUploadListener(uploadListener);

    }

    public void startUpload() {
        try {
            AmazonS3Client sS3Client = new AmazonS3Client(awsCredentials);
            sS3Client.setEndpoint(AppController.getInstance().getApplicationContext().getString(R.string.s3_endpoint));

            TransferUtility transferUtility =
                    new TransferUtility(sS3Client, AppController.getInstance());
            TransferObserver s3thumbopserver = transferUtility.upload(AppController.getInstance().getApplicationContext().getString(R.string.bucket),
                    getFile().getName(), getFile());
            // The link is derived from bucket and key rather than returned by the transfer, so it
            // is ready before the upload ends.
            final URL url = sS3Client.getUrl(AppController.getInstance().getApplicationContext().getString(R.string.bucket), getFile().getName());

            s3thumbopserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED is forwarded from state changes, and failures reach the
                    // listener through onError; success passes an empty third argument.
                    if (state.equals(TransferState.COMPLETED)) {
                        getUploadListener().uploadSuccess(getFile().getName(), url.toString(),"");

                    }}
                @Override
                public void onProgressChanged(int id, long current, long total) {
                }
                @Override
                public void onError(int id, Exception ex) {
                    getUploadListener().uploadFailed(getFile().getName(),url.toString());
                }
            });

        }
        catch (Exception e) {
            Utils.reportException(e);
            // Failures while starting the transfer pass a null link, so listeners must accept null
            // there.
            getUploadListener().uploadFailed(getFile().getName(), null);
        }
        }

    }
