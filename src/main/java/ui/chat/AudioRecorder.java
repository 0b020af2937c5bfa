package ui.chat;

import static classes.ChatAPI.loga;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import settings.MySet;

/**
 * Records voice audio as AAC in an MPEG-4 container at 44.1 kHz and 128 kbps. The recording goes
 * to a new timestamped .m4a file under MySet.chatfiles.
 */
public class AudioRecorder {
    private MediaRecorder mediaRecorder;
    private String outputPath;
    private volatile boolean isRecording = false;
    private volatile boolean isStarted = false;

    public void startRecording() throws IOException {
        outputPath = getOutputFilePath();
        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            // A leftover file with the same name is removed, so the size check below only sees
            // data from this recording.
            outputFile.delete();
        }

        mediaRecorder = new MediaRecorder();

        // Настройка обработчика ошибок
        mediaRecorder.setOnErrorListener((mr, what, extra) -> {
           loga("MediaRecorder error: " + what + ", " + extra);
        });

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setAudioEncodingBitRate(128_000);
        mediaRecorder.setOutputFile(outputPath);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // stopRecording skips a recorder that never started, so it is released here
            releaseRecorder();
            throw e;
        }
        isStarted = true;

        // Ждем до 2 секунд, пока в файле появятся данные
        long startTime = System.currentTimeMillis();

        // The method polls every 50 ms for up to 2 s and blocks the calling thread until the file
        // has bytes. A timeout only logs a warning, and the recorder keeps running.
        while (!isRecording && System.currentTimeMillis() - startTime < 2000) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it. The wait then stops
                // early and isRecording may stay false.
                Thread.currentThread().interrupt();
                break;
            }

            // Проверка "начала" записи - файл начал расти
            File file = new File(outputPath);
            isRecording = file.exists() && file.length() > 0;
        }

        if (!isRecording) {
            loga("Warning: Recording may not have started properly");
        }

        loga("AudioRecorder: started, file=" + outputPath);
    }

    public String stopRecording() {
        String resultPath = null;

        if (mediaRecorder != null && isStarted) {
            try {
                // stop() is skipped when no data was ever written, because stop() throws
                // RuntimeException in that case. The file is then deleted and the method returns
                // null. Data that came only after the wait in startRecording still counts.
                if (isRecording || new File(outputPath).length() > 0) {
                    // MediaRecorder.stop() может выбросить RuntimeException,
                    // если записанных данных нет.
                    mediaRecorder.stop();
                    loga("AudioRecorder: stopped successfully");

                    // Проверка файла
                    File file = new File(outputPath);
                    if (file.exists() && file.length() > 0) {
                        resultPath = outputPath;
                        loga("AudioRecorder: file saved, size=" + file.length());
                    } else {
                        loga("AudioRecorder: file is empty");
                        file.delete();
                    }
                } else {
                    loga("AudioRecorder: was never recording, discarding");
                    new File(outputPath).delete();
                }

            } catch (RuntimeException e) {
                // Обрабатываем ВСЕ runtime ошибки MediaRecorder.stop()
                loga("AudioRecorder stop failed: " + e.getMessage());
                new File(outputPath).delete();
            } finally {
                // Освобождаем ресурсы в любом случае
                releaseRecorder();
            }
        } else {
            loga("AudioRecorder: nothing to stop");
        }

        // The path is returned only for a file that is non-empty after stopping. Every failure
        // returns null, and the file is deleted.
        return resultPath;
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                loga("Release error: " + e.getMessage());
            }
            mediaRecorder = null;
        }
        isStarted = false;
        isRecording = false;
    }

    private String getOutputFilePath() {
        File dir = new File(MySet.chatfiles);
        if (!dir.exists()) dir.mkdirs();
        String fileName = "audio_" + System.currentTimeMillis() + ".m4a";
        return new File(dir, fileName).getAbsolutePath();
    }

    public boolean isRecording() {
        return isRecording;
    }
}
