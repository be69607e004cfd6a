package com.cyverel.components.flippad;

import com.cyverel.io.PersistenceHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.util.Duration;

/**
 * Runs ffmpeg for everything the flip pad needs from a video: metadata, single stills, the pad's
 * frames and conversion to MP4. Stills and frames keep the raw (unrotated) frame orientation; the
 * designer applies the rotation itself.
 */
public class VideoUtils {

    /**
     * Lazy up to the first comma: "Duration: 00:01:05.50," gives "00:01:05.50".
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\S+?),");
    private static final Pattern FPS = Pattern.compile("([\\d.]+) fps");
    /**
     * Two to five digits per side after ", ", e.g. ", 1920x1080" gives 1920 and 1080.
     */
    private static final Pattern SIZE = Pattern.compile(", (\\d{2,5})x(\\d{2,5})");
    private static final Pattern ROTATE_TAG = Pattern.compile("rotate\\s*:\\s*(-?\\d+)");
    private static final Pattern DISPLAY_MATRIX = Pattern.compile("rotation of (-?[\\d.]+) degrees");
    /**
     * Microseconds written so far, from the -progress output.
     */
    private static final Pattern OUT_TIME = Pattern.compile("out_time_us=(\\d+)");

    /**
     * The bundled binary is used when present, otherwise the one on the PATH.
     */
    private static String tool(String name) {
        File bundled = PersistenceHandler.getBundledBinary("ffmpeg", name);
        // A name that is not executable there is resolved on the PATH by ProcessBuilder.
        return bundled.canExecute() ? bundled.getAbsolutePath() : name;
    }

    /**
     * Runs ffmpeg with the given arguments and returns its output lines (stdout and stderr). With
     * check set, a non-zero exit throws with the last lines of the output.
     */
    private static List<String> run(List<String> args, Consumer<String> onLine, boolean check) throws IOException {
        // -nostdin keeps ffmpeg from reading the console. -hide_banner drops the build banner from
        // the lines.
        List<String> cmd = new ArrayList<>(List.of(tool("ffmpeg"), "-hide_banner", "-nostdin"));
        cmd.addAll(args);
        // ffmpeg writes its description to stderr. Merging lets one reader drain both streams, so
        // the process cannot stall on a full pipe.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        int exit;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
                if (onLine != null) onLine.accept(line);
            }
            // Waited for only after end of output, when the pipe has been drained.
            exit = process.waitFor();
        } catch (InterruptedException e) {
            // The process is killed and the interrupt flag restored before wrapping the exception.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("ffmpeg was interrupted", e);
        }
        if (check && exit != 0) {
            // Only the last five lines go into the message.
            throw new IOException("ffmpeg failed: " + String.join("\n", lines.subList(Math.max(0, lines.size() - 5), lines.size())));
        }
        return lines;
    }

    /**
     * Reads frame rate (0 when unknown), rotation (-1 when none), raw frame size, orientation and
     * duration from ffmpeg's description of the file.
     */
    public static VideoDisplay.VideoMediaInfo loadMetaData(String videoPath) {
        VideoDisplay.VideoMediaInfo info = new VideoDisplay.VideoMediaInfo();
        info.videoPath = new File(videoPath);
        info.rotateValue = -1;
        try {
            // Only the first video stream's line and the metadata lines below it are read.
            boolean inVideo = false;
            // With only -i and no output, ffmpeg exits non-zero after describing the input, so the
            // exit code is not checked.
            for (String line : run(List.of("-i", videoPath), null, false)) {
                Matcher m;
                if ((m = DURATION.matcher(line)).find()) {
                    info.duration = parseDurationToSeconds(m.group(1));
                } else if (line.contains("Stream #")) {
                    // A later stream line ends the metadata section. A video stream without a size
                    // match leaves width 0, so the next video stream is used instead.
                    inVideo = line.contains("Video:") && info.width == 0;
                    if (inVideo) {
                        info.frameRate = parseFrameRateDouble(line);
                        if ((m = SIZE.matcher(line)).find()) {
                            info.width = Integer.parseInt(m.group(1));
                            info.height = Integer.parseInt(m.group(2));
                        }
                    }
                } else if (inVideo && info.rotateValue == -1 && (m = ROTATE_TAG.matcher(line)).find()) {
                    // floorMod folds negatives, e.g. -90 becomes 270.
                    info.rotateValue = Math.floorMod(Integer.parseInt(m.group(1)), 360);
                } else if (inVideo && info.rotateValue == -1 && (m = DISPLAY_MATRIX.matcher(line)).find()) {
                    // The display matrix counts counter-clockwise, the rotate tag clockwise.
                    info.rotateValue = Math.floorMod(-(int) Math.round(Double.parseDouble(m.group(1))), 360);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // -1 % 180 is -1, so no rotation means unswapped; 90 and 270 both swap. Example: 1920x1080
        // with rotation 90 is vertical.
        boolean swapped = info.rotateValue % 180 == 90;
        // Square frames are never vertical.
        info.isVertical = swapped ? info.width > info.height : info.height > info.width;
        return info;
    }

    /**
     * Extracts the frame shown at the given time into a new temporary JPEG.
     *
     * @param index number put into the file name
     */
    public static File extractFrameAtTime(File videoFile, Duration time, int index) throws IOException {
        File out = File.createTempFile("flip-pad-still-" + index + "-", ".jpg");
        out.deleteOnExit();
        // -ss before -i seeks the input. -noautorotate keeps the raw orientation. -update 1 lets a
        // single still go to a plain file name.
        run(List.of("-ss", seconds(time), "-noautorotate", "-i", videoFile.getAbsolutePath(),
                "-frames:v", "1", "-q:v", "2", "-update", "1", "-y", out.getAbsolutePath()), null, true);
        return out;
    }

    /**
     * Writes up to count frames taken at padFps from the start time into outputDir as
     * frame_000001.jpg, frame_000002.jpg, ... Fewer come out when the video ends first.
     */
    public static void extractFrames(String videoPath, String outputDir, Duration start, double padFps,
                                     double videoFps, int count) {
        try {
            // The fps filter resamples to padFps, and -frames:v caps the count. A failure is only
            // printed, leaving fewer or no frames.
            run(List.of("-ss", seconds(start), "-noautorotate", "-i", videoPath,
                    "-vf", "fps=" + String.format(Locale.ROOT, "%.6f", padFps), "-frames:v", String.valueOf(count),
                    "-q:v", "2", "-y", new File(outputDir, "frame_%06d.jpg").getAbsolutePath()), null, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts any video ffmpeg can read to an H.264/AAC MP4, reporting progress from 0 to 1.
     */
    public static void convertVideoFormat(File input, File output, Consumer<Double> progress) throws IOException {
        // With a duration of 0 (unknown), only the final 1.0 is reported.
        double duration = loadMetaData(input.getAbsolutePath()).duration;
        run(List.of("-i", input.getAbsolutePath(), "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-movflags", "+faststart", "-progress", "pipe:1", "-nostats", "-y",
                output.getAbsolutePath()), line -> {
            Matcher m = OUT_TIME.matcher(line);
            if (m.find() && duration > 0) {
                // Example: 30000000 µs into a 60 s video gives 0.5.
                progress.accept(Math.min(1.0, Long.parseLong(m.group(1)) / 1e6 / duration));
            }
        }, true);
        // Sent after a successful run even when no progress line matched.
        progress.accept(1.0);
    }

    /**
     * Deletes every file in the frame directory, keeping the directory.
     */
    public static void cleanFrameDirectory(String dir) {
        // A missing path or non-directory gives null. Files that fail to delete, such as non-empty
        // subdirectories, are ignored.
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    private static String seconds(Duration time) {
        // Millisecond precision: 1.5 s becomes "1.500".
        return String.format(Locale.ROOT, "%.3f", time.toSeconds());
    }

    /**
     * "HH:MM:SS.xx" to seconds; anything without three parts (such as "N/A") gives 0.
     */
    private static double parseDurationToSeconds(String duration) {
        String[] parts = duration.trim().split(":");
        if (parts.length != 3) return 0;
        try {
            // Example: "00:01:05.50" gives 3600*0 + 60*1 + 5.5 = 65.5. Hours and minutes must be
            // whole numbers.
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The number before " fps" in an ffmpeg stream line, or 0 when there is none.
     */
    private static double parseFrameRateDouble(String line) {
        Matcher m = FPS.matcher(line);
        // Example: "29.97 fps" gives 29.97.
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }
}
