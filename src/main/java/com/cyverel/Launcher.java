package com.cyverel;

import com.cyverel.utils.OutputLogger;
import com.cyverel.utils.Resources;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class Launcher extends Application {

  public static final boolean IS_DEV_MODE = "DEV".equalsIgnoreCase(
    Resources.getPropertyOrEnv("dev.mode", "APP_DEV_MODE")
  );

  /**
   * Memory tuning runs before launch() so the prism.* system properties are set before the JavaFX
   * toolkit reads them; setting them after launch would have no effect on this run.
   */
  public static void main(String[] args) {
    // Preflight memory tuning BEFORE JavaFX init for THIS launch
    preflightMemoryTuning();

    // Ensure macOS uses the system menu bar
    System.setProperty("apple.laf.useScreenMenuBar", "true");
    // Like the screen menu bar property, this must be set before the toolkit starts, so it stays
    // ahead of launch().
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", ApplicationController.getApplicationName());

    launch(args);
  }

  @Override
  public void start(Stage stage) {
    // Properties are copied into system properties before logging is configured, so the logging
    // setup can read values from application.properties.
    this.loadApplicationProperties();
    OutputLogger.configLogging();

    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(stage));

    if (IS_DEV_MODE) {
      System.out.println("[WARNING] Application is running in development mode.");
    }

    // This instantiates the controller and launches the main frame
    new ApplicationController(stage);

    // AFTER UI bootstrap, fine-tune .vmoptions for the NEXT launch based on total display resolution.
    Platform.runLater(this::tuneForNextRunWithJavaFXDisplays);
  }

  private void loadApplicationProperties() {
    Properties properties = new Properties();
    try (InputStreamReader in = new InputStreamReader(Resources.getResourceAsStream(
      "application.properties"), StandardCharsets.UTF_8)) {
      properties.load(in);
      properties.forEach((k, v) -> System.setProperty(String.valueOf(k), String.valueOf(v)));
    } catch (IOException e) {
      e.printStackTrace();
      // A missing or unreadable application.properties stops startup instead of running with unset
      // properties.
      throw new RuntimeException(e);
    }
  }

  // ===================== Memory tuning =====================

  private static final class MemoryPlan {
    /**
     * All three sizes are in MiB and are written with an "m" suffix, both as -D properties and as
     * vmoptions lines.
     */
    final long xmxMiB;
    final long prismMiB;
    final long targetMiB;
    MemoryPlan(long xmxMiB, long prismMiB, long targetMiB) {
      this.xmxMiB = xmxMiB;
      this.prismMiB = prismMiB;
      this.targetMiB = targetMiB;
    }
  }

  /**
   * Preflight memory plan BEFORE JavaFX init (no Screen APIs).
   * Writes vmoptions to the user profile include path, and sets -Dprism.* so THIS launch matches.
   */
  private static void preflightMemoryTuning() {
    // No Screen or AWT call is allowed here because the toolkit is not up yet, so the display
    // factor is taken as 1.0.
    MemoryPlan plan = computeMemoryPlanNoAwt();

    // Apply for THIS launch (pre-JavaFX)
    if (System.getProperty("prism.maxvram") == null) {
      System.setProperty("prism.maxvram", plan.prismMiB + "m");
    }
    if (System.getProperty("prism.targetvram") == null) {
      System.setProperty("prism.targetvram", plan.targetMiB + "m");
    }
    // Only the two VRAM values are written to the vmoptions file; the page-cache setting is
    // applied to this launch alone.
    System.setProperty("com.sun.webkit.usePageCache", "false");

    // Persist for NEXT launch
    mergeWriteVmOptions(resolveUserVmoptionsTarget("Lens and Linen", "vmoptions.txt"), plan);
  }

  /** Preflight calculation with no AWT/JavaFX usage (disp factor starts at 1.0). */
  private static MemoryPlan computeMemoryPlanNoAwt() {
    // Heap knobs
    final double XMX_PCT_OF_PHYS = 0.58;
    final int XMX_MIN = 1024, XMX_MAX = 8192, XMX_ALIGN = 256;

    // Prism knobs
    final double PRISM_OF_XMX = 0.45;
    final double PRISM_OF_PHYS = 0.28;
    final int PRISM_MIN = 800, PRISM_MAX = 4096, PRISM_ALIGN = 64;

    // Target VRAM
    final double PRISM_TARGET = 0.85;

    // With 16384 MiB of physical memory: Xmx = 9503, clamped to 8192; prism = min(3686, 4587) =
    // 3686, aligned up to 3712; target = max(3155, 3584) = 3584.
    long physMiB = getPhysicalMiB();

    // Xmx
    long xmx = Math.round(physMiB * XMX_PCT_OF_PHYS);
    xmx = clampAlign(xmx, XMX_MIN, XMX_MAX, XMX_ALIGN);

    // Pre-JFX assume 1.0 display factor
    double dispF = 1.0;

    // Prism from base on Xmx and physical
    long pX = Math.round(xmx * PRISM_OF_XMX);
    long pP = Math.round(physMiB * PRISM_OF_PHYS);
    long prism = Math.min(pX, pP);
    // At factor 1.0 the multiplier is exactly 1.0, so this run's prism value equals the base
    // min(pX, pP).
    prism = Math.round(prism * (0.85 + 0.15 * dispF)); // 0.85 + 0.15 * 1.0 = 1.00
    // The inner clamp is redundant with clampAlign's own clamp; the final value stays in [800,
    // 4096] and is a multiple of 64, because both bounds are multiples of 64.
    prism = clampAlign(Math.max(PRISM_MIN, Math.min(PRISM_MAX, prism)), PRISM_MIN, PRISM_MAX, PRISM_ALIGN);

    // Target is the larger of 85% and prism minus 128, then floored to 64; for prism 800 that
    // gives max(680, 672) = 680, floored to 640.
    long target = Math.max(Math.round(prism * PRISM_TARGET), prism - 128);
    target = (target / 64) * 64;

    return new MemoryPlan(xmx, prism, target);
  }

  /**
   * After JavaFX is live, detect total display resolution, recompute Prism scale with factor,
   * and rewrite the user vmoptions.txt for the next launch.
   */
  private void tuneForNextRunWithJavaFXDisplays() {
    // Every failure is swallowed, so a problem with screen detection or writing the file never
    // affects the running UI.
    try {
      // Sum across all screens in px
      long totalPx = 0L;
      for (Screen s : Screen.getScreens()) {
        Rectangle2D b = s.getBounds();
        totalPx += Math.round(b.getWidth() * b.getHeight());
      }

      final long BASELINE_PX = 1920L * 1080L; // FHD baseline
      final double DISP_MIN = 1.0, DISP_MAX = 3.0;

      // Two 1920x1080 screens give raw 2.0 and dispF about 1.414; raw is clamped to [1, 3], so
      // dispF lies in [1, about 1.732].
      double raw = (totalPx <= 0) ? 1.0 : (totalPx / (double) BASELINE_PX);
      raw = Math.max(DISP_MIN, Math.min(DISP_MAX, raw));
      double dispF = Math.sqrt(raw);

      // Recompute plan with dispF and persist it to the user profile
      MemoryPlan plan = computeMemoryPlanWithFactor(dispF);

      // This overwrites the values the preflight step wrote earlier in this launch; it only
      // changes the next launch.
      mergeWriteVmOptions(resolveUserVmoptionsTarget("Lens and Linen", "vmoptions.txt"), plan);

    } catch (Throwable ignored) {}
  }

  /** Same as above but with an explicit display factor (at least 1.0). */
  private static MemoryPlan computeMemoryPlanWithFactor(double dispF) {
    // Heap knobs
    final double XMX_PCT_OF_PHYS = 0.58;
    final int XMX_MIN = 1024, XMX_MAX = 8192, XMX_ALIGN = 256;

    // Prism knobs
    final double PRISM_OF_XMX = 0.45;
    final double PRISM_OF_PHYS = 0.28;
    final int PRISM_MIN = 800, PRISM_MAX = 4096, PRISM_ALIGN = 64;

    // Target VRAM
    final double PRISM_TARGET = 0.85;

    long physMiB = getPhysicalMiB();

    long xmx = Math.round(physMiB * XMX_PCT_OF_PHYS);
    xmx = clampAlign(xmx, XMX_MIN, XMX_MAX, XMX_ALIGN);

    long pX = Math.round(xmx * PRISM_OF_XMX);
    long pP = Math.round(physMiB * PRISM_OF_PHYS);
    long prism = Math.min(pX, pP);
    // The prism multiplier runs from 1.0 up to about 1.26 at the maximum display factor; a factor
    // below 1.0 is raised to 1.0.
    prism = Math.round(prism * (0.85 + 0.15 * Math.max(1.0, dispF)));
    prism = clampAlign(Math.max(PRISM_MIN, Math.min(PRISM_MAX, prism)), PRISM_MIN, PRISM_MAX, PRISM_ALIGN);

    long target = Math.max(Math.round(prism * PRISM_TARGET), prism - 128);
    target = (target / 64) * 64;

    return new MemoryPlan(xmx, prism, target);
  }

  // ===================== Path resolution & file I/O =====================

  /**
   * Decide where to write the user override file on THIS launch:
   * - macOS: read <App>.app/Contents/vmoptions.txt → -include-options ${HOME}/Library/.../vmoptions.txt
   * - Windows: %LOCALAPPDATA%\<AppName>\vmoptions.txt (or derive Local from APPDATA)
   * - Linux: ~/.config/<AppName>/vmoptions.txt
   * Fallback to resolveUserVmoptionsPath(...) if any hiccup occurs.
   */
  private static Path resolveUserVmoptionsTarget(String appDirName, String includeFileName) {
    if (isMac()) {
      Path fromBundle = resolveIncludePathFromBundle();
      if (fromBundle != null) return fromBundle;
    }
    return resolveUserVmoptionsPath(appDirName, includeFileName);
  }

  /** Parse <App>.app/Contents/vmoptions.txt and expand ${HOME} to build the include path. */
  private static Path resolveIncludePathFromBundle() {
    try {
      Path bundle = findAppBundle();
      if (bundle == null) return null;

      Path baseVmOptions = bundle.resolve("Contents").resolve("vmoptions.txt");
      if (!Files.exists(baseVmOptions)) return null;

      for (String line : Files.readAllLines(baseVmOptions, StandardCharsets.UTF_8)) {
        String trimmed = line.trim();
        // Only the first -include-options line is used. If its path cannot be expanded, the loop
        // stops and the caller falls back to the per-OS path.
        if (trimmed.toLowerCase(Locale.ENGLISH).startsWith("-include-options")) {
          String arg = stripQuotes(trimmed.substring("-include-options".length()).trim());
          String expanded = expandEnvVars(arg);
          if (expanded != null && !expanded.isEmpty()) {
            return Paths.get(expanded);
          }
          break;
        }
      }
    } catch (Throwable ignore) {}
    return null;
  }

  /** Find the app bundle root by climbing from the install4j.appDir property. */
  private static Path findAppBundle() {
    String appDir = System.getProperty("install4j.appDir", "");
    if (appDir.isBlank()) {
      return null;
    }
    // Walks up from the install directory to the nearest ancestor whose name ends in ".app";
    // returns null if there is none, for example when not running from a bundle.
    for (Path p = Paths.get(appDir).toAbsolutePath(); p != null; p = p.getParent()) {
      Path name = p.getFileName();
      if (name != null && name.toString().toLowerCase(Locale.ENGLISH).endsWith(".app")) {
        return p;
      }
    }
    return null;
  }

  private static String stripQuotes(String s) {
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  private static String expandEnvVars(String s) {
    // Handles only the ${NAME} form; $NAME without braces is left as it is.
    Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(s);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String var = m.group(1);
      String val = System.getenv(var);
      // HOME can fall back to user.home, so the include path still resolves when the environment
      // lacks HOME.
      if ((val == null || val.isEmpty()) && "HOME".equals(var)) {
        val = System.getProperty("user.home", "");
      }
      if (val == null || val.isEmpty()) {
        return null; // unresolved variable → abort expansion
      }
      // The value is quoted so that backslashes or dollar signs in it are not read as group
      // references.
      m.appendReplacement(out, Matcher.quoteReplacement(val));
    }
    m.appendTail(out);
    return out.toString();
  }

  private static boolean isMac() {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    return os.contains("mac") || os.contains("darwin") || os.contains("os x");
  }

  /** Platform-specific user include-options path (used as fallback when bundle lookup fails). */
  private static Path resolveUserVmoptionsPath(String appDirName, String includeFileName) {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
    String home = System.getProperty("user.home", "");

    if (os.contains("win")) {
      String lad = System.getenv("LOCALAPPDATA");
      if (lad == null || lad.isBlank()) {
        // Safe: Local sits next to Roaming
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isBlank()) {
          Path roaming = Paths.get(appData);
          Path local = (roaming.getParent() != null)
            ? roaming.getParent().resolve("Local")
            : Paths.get(home, "AppData", "Local");
          lad = local.toString();
        } else {
          lad = Paths.get(home, "AppData", "Local").toString();
        }
      }
      return Paths.get(lad, appDirName, includeFileName);
    } else if (os.contains("mac") || os.contains("darwin") || os.contains("os x")) {
      return Paths.get(home, "Library", "Application Support", appDirName, includeFileName);
    } else {
      // Linux / Unix-like
      return Paths.get(home, ".config", appDirName.replaceAll("\\s+", ""), includeFileName);
    }
  }

  /** Merge-write Xmx + Prism properties into the user vmoptions file (idempotent). */
  private static void mergeWriteVmOptions(Path include, MemoryPlan plan) {
    try {
      List<String> lines = new ArrayList<>();

      if (Files.exists(include)) {
        // Prune previous entries of our keys
        lines = Files.readAllLines(include, StandardCharsets.UTF_8).stream()
          .filter(l -> {
            // Lines for our keys are matched case-insensitively and dropped; every other user line
            // is kept in its place. Fresh values are then appended at the end, so repeated writes
            // do not pile up.
            String s = l.trim().toLowerCase(Locale.ENGLISH);
            return !(
                 s.startsWith("-xmx")
              || s.startsWith("-dprism.maxvram=")
              || s.startsWith("-dprism.targetvram=")
            );
          })
          .collect(Collectors.toCollection(ArrayList::new));
      } else {
        // Create parent dir
        Path parent = include.getParent();
        if (parent != null) Files.createDirectories(parent);
      }

      // Append current values
      lines.add("-Xmx" + plan.xmxMiB + "m");
      lines.add("-Dprism.maxvram=" + plan.prismMiB + "m");
      lines.add("-Dprism.targetvram=" + plan.targetMiB + "m");

      // TRUNCATE_EXISTING together with the filtered list makes this a full rewrite, not an
      // append.
      Files.write(include, lines, StandardCharsets.UTF_8,
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING);

    } catch (Throwable ignore) {}
  }

  /** Prefer com.sun.management; fallback to default if not available (no AWT). */
  private static long getPhysicalMiB() {
    try {
      OperatingSystemMXBean osb =
        (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
      long bytes = osb.getTotalPhysicalMemorySize();
      // Rounded to the nearest MiB; if the com.sun bean cast fails, 4096 MiB is assumed.
      return Math.round(bytes / (1024.0 * 1024.0));
    } catch (Throwable t) {
      return 4096; // conservative default MiB
    }
  }

  private static long clampAlign(long v, long min, long max, long align) {
    v = Math.max(min, Math.min(max, v));
    // Rounds up to the next multiple of align after clamping, so a result can go past max when max
    // is not itself aligned.
    return (v + align - 1) / align * align;
  }
}
