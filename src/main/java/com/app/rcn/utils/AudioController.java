package com.app.rcn.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.CountDownTimer;

import java.io.File;

/**
 * This class provides implementation for Audio recording
 * It supports {Audio Recording, Start recording, Stop Recording, Delete Audio clip} methods.
 * By default {barMax} is of 120 seconds i.e {2 minute}
 */
public class AudioController {


    public AudioController(Context context) {
        this.context = context;
    }

    /*
    * localFileName is my temporary file name, once I record audio and cancel,
    * I delete it using this local file name
    */
    private String selectedFileName;

    /*
    * Output path the recorder writes to
    * */
    private String fileToSend;

    private Context context;
    /*
    * Maximum recording length in seconds
    * */
    private int barMax = 120;

    private CountDownTimer countDownTimer;
    private boolean isRecording;
    private MediaRecorder myAudioRecorder;
    private boolean isMultimedia;

    /*
     * Initialize Audio recorder
     * */
    private void prepareRecorder() {
        if (myAudioRecorder != null) {
            myAudioRecorder.reset();
        } else {
            myAudioRecorder = new MediaRecorder();
        }
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myAudioRecorder.setOutputFile(fileToSend);
    }

    /*
     * Stop recording and keep the recorded clip
     * */
    public void stopRecording() {
        stopRecording(true);
    }

    public synchronized void stopRecording(boolean keepFile) {
        try{
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            if (myAudioRecorder == null)
                return;

            try {
                myAudioRecorder.stop();
                myAudioRecorder.reset();
                myAudioRecorder.release();
                myAudioRecorder = null;
            } catch (Exception e) {
                keepFile = false;
            }

            isRecording = false;

            if (!keepFile)
                deleteAudioClip();

        }catch (Exception e){
            Utils.reportException(e);
        }
    }

    public void deleteAudioClip() {
        File file = new File(FileUtils.getFullPath(context, selectedFileName));
        if (file.exists())
            file.delete();
    }

    /**
     * Start audio recording for user
     *
     * @param fileName name of the clip, used to delete it when recording is discarded
     * @param toSend   output path the recorder writes to
     */
    public synchronized void startRecording(String fileName, String toSend) {
        selectedFileName = fileName;
        fileToSend = toSend;
        prepareRecorder();
        startTimer();
        try {
            myAudioRecorder.prepare();
            myAudioRecorder.start();
            isRecording = true;
        } catch (Exception e) {
            Utils.reportException(e);
            stopRecording(false);
        }

    }

    /*
     * for timer counter to maintain audio time and automatically stop recording
     * once it reaches at maximum limit
     * */
    private void startTimer() {
        countDownTimer = new CountDownTimer(barMax * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long human_time_seconds = millisUntilFinished / 1000;
                long percentageCompleted = human_time_seconds * 100 / barMax;
            }

            @Override
            public void onFinish() {
                stopRecording();

            }
        }.start();
    }

    public void setIsMultimedia(boolean isMultimedia) {
        this.isMultimedia = isMultimedia;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isMultimedia() {
        return isMultimedia;
    }
}
