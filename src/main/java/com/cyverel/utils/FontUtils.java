package com.cyverel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.util.Pair;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fop.fonts.truetype.FontFileReader;
import org.apache.fop.fonts.truetype.TTFFile;

public class FontUtils {

    public static class FontInfo {
        String name = null;
        String family = null;
        String subfamily = null;
        File file = null;
        TrueTypeFont ttf = null;
        boolean bold = false;
        boolean italic = false;
        int styleRank = 0;

        FontInfo(File file) throws IOException {
            this.ttf = new TTFParser().parse(file);
            this.file = file;
            this.name = ttf.getName();
            this.family = getFamilyName(ttf);
            this.subfamily = getSubFamilyName(ttf);
            initStyle();
        }

        /**
         * The subfamily and file name are both checked because some files leave subfamily empty.
         * The match is lowercase, so "Bold" and "BOLD" agree.
         */
        private void initStyle() {
            String sf = subfamily != null ? subfamily.toLowerCase(Locale.ROOT) : "";
            String fname = file.getName().toLowerCase(Locale.ROOT);

            // Bold detection
            if (sf.contains("bold") || sf.contains("black") || sf.contains("heavy")
                    || fname.contains("bold") || fname.contains("black") || fname.contains("heavy")
                    || fname.matches(".*(b|bd)\\.ttf$")) {
                this.bold = true;
            }

            // Italic detection
            if (sf.contains("italic") || sf.contains("oblique")
                    || fname.contains("italic") || fname.contains("oblique")
                    || fname.matches(".*(i|it)\\.ttf$")) {
                this.italic = true;
            }

            // Rank: lower = better (regular > bold > italic > bold-italic)
            int rank = 0;
            if (bold) rank++;
            if (italic) rank += 2;
            // Demote unusual weights that are still "regular-ish"
            if (sf.contains("light") || sf.contains("thin")
                    || sf.contains("condensed") || sf.contains("narrow")) rank++;
            // Promote names that explicitly say regular, or have no subfamily
            if (sf.contains("regular") || sf.isEmpty()) rank--;

            this.styleRank = rank;
        }
    }

    private static final String[] UNIVERSAL_FONT_NAMES = {
            "Georgia",                // High x-height readable serif
            "Times New Roman",        // Standard professional serif with maximum compatibility
            "Verdana",                // High-legibility sans-serif with generous letterforms
            "Trebuchet MS",           // Sans-serif combining Verdana's readability with Helvetica's neutrality
            "Arial",                  // Classic sans-serif typeface with strong x-height and open counters
            "Impact",                 // Heavy-weight, condensed sans-serif font
            "Arial Black",            // Ultra-bold sans-serif
            "Courier New"             // Monospaced font with clear, distinct character shapes
    };

    private static List<String> universalFonts = null;
    private static Map<String, FontInfo> systemFonts = null;

    // Cache for string-similarity lookups used to find the closest available font.
    private static Map<Pair<String, String>, Double> cachedJaroWinklerDistances = new HashMap<>();
    private static Map<Pair<String, String>, Integer> cachedLevenshteinDistances = new HashMap<>();


    /**
     * Name records are scanned in table order and the first ID-2 record wins, whatever its
     * platform or language. Null is returned when the naming table is absent.
     */
    private static String getSubFamilyName(TrueTypeFont ttf) throws IOException {
        if (ttf.getNaming() != null) {
            for (NameRecord nr : ttf.getNaming().getNameRecords()) {
                if (nr.getNameId() == 2) { // Name ID 2 = Font Subfamily (Regular, Bold, etc)
                    return nr.getString();
                }
            }
        }
        return null;
    }

    /**
     * The universal font families that are available on this system.
     */
    public static List<String> getUniversalFonts() {
        // This check is outside the lock. initializeFonts is synchronized and re-checks both
        // fields, so concurrent first calls scan fonts only once.
        if (universalFonts == null) {
            initializeFonts();
        }
        return universalFonts;
    }

    /** The available universal font families, as an array. */
    public static String[] getUniversalFontFamilyNames() {
        return getUniversalFonts().toArray(new String[0]);
    }

    /**
     * The default font family: the first available universal font. Empty when none loaded.
     */
    public static String getDefaultFontFamily() {
        if (universalFonts == null) {
            initializeFonts();
        }
        if (universalFonts.size() > 0) {
            return universalFonts.get(0);
        }
        return "";
    }



    public static String[] getSystemFontFamilyNames() throws IOException {
        if (systemFonts == null) {
            initializeFonts();
        }
        List<String> visible = new ArrayList<>();
        for (String name : systemFonts.keySet()) {
            if (name != null && !name.startsWith(".")) {
                visible.add(name);
            }
        }
        String[] names = visible.toArray(new String[0]);
        Arrays.sort(names);
        return names;
    }


    private static synchronized void initializeFonts() {
        // Both maps are tested so that a run that set only systemFonts, and then threw, gets
        // retried.
        if (systemFonts != null && universalFonts != null) {
            return;
        }

        systemFonts = getFontInfo();
        universalFonts = loadUniversalFonts();
    }

    
    /**
     * Load universal fonts
     */
    private static List<String> loadUniversalFonts() {
        List<String> loadedFonts = new ArrayList<>();
        
        for (String fontFamilyName : UNIVERSAL_FONT_NAMES) {
            // The lookup uses the exact, case-sensitive family name. Otherwise the distance can
            // only be 0.0 for a case-insensitive match or 1.0 for anything else, so the 0.1
            // threshold admits only case variants.
            FontInfo fontInfo = systemFonts.get(fontFamilyName);
            if (fontInfo == null) {
                double closestFamilyResult = Double.POSITIVE_INFINITY;
                FontInfo closest = null;
                for (FontInfo fi : systemFonts.values()) {
                    double compareResult = getInverseJaroWinklerDistance(fi.family, fontFamilyName);
                    if (compareResult == 0.0) {
                        System.out.println("Unexpected: getInverseJaroWinklerDistance found exact match for universal font: " + fontFamilyName + " from " + fi.file.getAbsolutePath());
                        closest = fi;
                        closestFamilyResult = 0.0;
                        break;
                    } else if (closest == null || compareResult < closestFamilyResult) {
                        closest = fi;
                        closestFamilyResult = compareResult;
                    }
                }
                if (closestFamilyResult < 0.1) {
                    System.out.println("Unexpected: Could not find exact match for universal font: " + fontFamilyName + " using closest match: " + (closest != null ? (closest.family + " with value of " + closestFamilyResult + " from " + closest.file.getAbsolutePath()) : "null"));
                    // The canonical universal name is recorded, not the matched family's spelling.
                    // Callers later resolve it through getClosestFontInfo.
                    loadedFonts.add(fontFamilyName);
                }
            } else {
                loadedFonts.add(fontFamilyName);
            }
        }
        
        System.out.println("Total universal fonts loaded: " + loadedFonts);
        return loadedFonts;
    }
    
    /**
     * Scan the system font files and map each family name to a representative font
     */
    private static Map<String, FontInfo> getFontInfo() {

        List<File> fontFiles = getAllSystemFontFiles();
        // A concurrent map is needed because files are parsed in parallel. merge is atomic per
        // key, so only one file per family remains.
        Map<String, FontInfo> fontMap = new java.util.concurrent.ConcurrentHashMap<>();

        fontFiles.parallelStream().forEach(file -> {
            try {
                FontInfo fi = new FontInfo(file);
                if (fi.family != null && hasUnicodeCmap(fi.ttf, file)) {
                    // Families with the same name from different directories collapse into one
                    // entry, chosen by chooseRepresentativeFont.
                    fontMap.merge(fi.family, fi, FontUtils::chooseRepresentativeFont);
                } else {
                    System.out.println("Skipping font (no family name or no unicode cmap): " + fi.name);
                }
            } catch (Exception e) {
                // Not a valid font file
            }
        });

        return fontMap;
    }
    /**
     * Check if font has a Unicode cmap table (platform 3=Windows, encoding 1=Unicode BMP, encoding 10=Unicode full)
     * OR is TTF/OTF that is compatible with FOP
     */
    private static boolean hasUnicodeCmap(TrueTypeFont ttf, File fontFile) {
        try {
            CmapTable cmapTable = ttf.getCmap();
            if (cmapTable == null) {
                return false;
            }
            CmapSubtable[] cmaps = cmapTable.getCmaps();
            if (cmaps == null || cmaps.length == 0) {
                return false;
            }
            
            // Look for Unicode encoding: 
            // - Platform 3 (Windows) with encoding 1 (Unicode BMP) or 10 (Unicode full)
            // - Platform 0 (Unicode) 
            boolean hasUnicode = false;
            for (CmapSubtable cmap : cmaps) {
                if (cmap == null) {
                    continue;
                }
                int platformId = cmap.getPlatformId();
                int encodingId = cmap.getPlatformEncodingId();
                
                // Check for Windows Unicode
                if (platformId == 3 && (encodingId == 1 || encodingId == 10)) {
                    hasUnicode = true;
                    break;
                }
                // Check for Unicode platform
                if (platformId == 0 && (encodingId == 0 || encodingId == 1 || encodingId == 2)) {
                    hasUnicode = true;
                    break;
                }
            }
            // FOP is only consulted when no Unicode subtable exists, so most fonts avoid a second
            // parse.
            return hasUnicode || isFopCompatible(fontFile);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Check if font is compatible with FOP by trying to read it
     */
    private static boolean isFopCompatible(File fontFile) {
        try {
            try (FileInputStream fis = new FileInputStream(fontFile)) {
                FontFileReader reader = new FontFileReader(fis);
                TTFFile ttfFile = new TTFFile();
                // A null third argument means the first font in the file is read, with no name
                // selection.
                boolean ok = ttfFile.readFont(reader, fontFile.getName(), (String) null);
                return ok;
            }
        } catch (Exception e) {
            System.out.println("FOP rejected font " + fontFile.getName() + ": " + e.getMessage());
            return false;
        }
    }
    /**
     * Pick a "representative" FontInfo when multiple files share one family name.
     * Prefers the most upright, regular-weight file, then the bare family-named file.
     */
    private static FontInfo chooseRepresentativeFont(FontInfo existing, FontInfo candidate) {
        if (existing == null) return candidate;

        // Lower styleRank wins (regular > bold > italic > bold-italic)
        if (candidate.styleRank != existing.styleRank) {
            return candidate.styleRank < existing.styleRank ? candidate : existing;
        }

        // Tie-break 1: prefer file named exactly "<family>.ttf" (case-insensitive)
        String family = existing.family.toLowerCase(Locale.ROOT);
        String existingName = existing.file.getName().toLowerCase(Locale.ROOT);
        String candidateName = candidate.file.getName().toLowerCase(Locale.ROOT);
        boolean existingIsBare = existingName.equals(family + ".ttf");
        boolean candidateIsBare = candidateName.equals(family + ".ttf");
        if (existingIsBare != candidateIsBare) {
            return candidateIsBare ? candidate : existing;
        }

        // Tie-break 2: alphabetical (deterministic)
        return (candidateName.compareTo(existingName) < 0) ? candidate : existing;
    }

    private static List<File> getAllSystemFontFiles() {
        Set<File> fontDirs = new HashSet<>();

        // Windows directories
        String windir = System.getenv("WINDIR");
        if (windir != null) {
            // WINDIR is only set on Windows. The macOS paths are always added but skipped where
            // missing. Linux font directories are never scanned.
            fontDirs.add(new File(windir, "Fonts"));
        }

        // Mac directories
        fontDirs.add(new File("/Library/Fonts"));
        fontDirs.add(new File("/System/Library/Fonts"));
        fontDirs.add(new File(System.getProperty("user.home") + "/Library/Fonts"));

        // Recursively collect all font files (TTF and OTF)
        List<File> fontFiles = new ArrayList<>();
        for (File dir : fontDirs) {
            if (dir.exists() && dir.isDirectory()) {
                addFontFilesRecursive(dir, fontFiles);
            }
        }
        return fontFiles;
    }
    
    /**
     * Recursively add TTF and OTF files from a directory
     */
    private static void addFontFilesRecursive(File dir, List<File> result) {
        File[] files = dir.listFiles();
        // listFiles returns null on I/O error or permission denial, so that directory is skipped
        // rather than aborting the scan.
        if (files == null) return;
        
        for (File file : files) {
            if (file.isDirectory()) {
                addFontFilesRecursive(file, result);
            } else {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                    result.add(file);
                }
            }
        }
    }


    /**
     * Get the system font file of a given font family, or the closest similar font family if specified font is not present or is unsupported
     */
    public static File getClosestFontFile(String fontFamily) throws IOException {
        FontInfo closestMatch = getClosestFontInfo(fontFamily);
        return closestMatch != null ? closestMatch.file : null;
    }

    
    /**
     * Get the system font info of a given font family, or the closest similar font family if specified font is not present
     */
    public static FontInfo getClosestFontInfo(String fontName) throws IOException {
        if (systemFonts == null) {
            initializeFonts();
        }

        // Lookups are exact and case-sensitive on the family key.
        FontInfo fi = systemFonts.get(fontName);
        if (fi != null) {
            return fi;
        }

        System.out.println("---- COULD NOT FIND THE FONT: " + fontName + " USING getInverseJaroWinklerDistance TO FIND THE CLOSEST MATCH. This really should not happen unless the user deleted a font.");
        
        double closestFamilyResult = Double.POSITIVE_INFINITY;
        FontInfo closest = null;
        for (FontInfo fontInfo : systemFonts.values()) {
            double compareResult = getInverseJaroWinklerDistance(fontInfo.family, fontName);
            if (compareResult == 0.0) {
                return fontInfo;
            } else if (closest == null || compareResult < closestFamilyResult) {
                closest = fontInfo;
                closestFamilyResult = compareResult;
            }
        }
        
        // When every family scores 1.0, the first one iterated wins. Map iteration order is
        // unspecified, so the result is arbitrary but non-null whenever any font was loaded.
        return closest;
    }

    /**
     * Get font family name from the TrueTypeFont naming table
     */
    private static String getFamilyName(TrueTypeFont ttf) throws IOException {
        if (ttf.getNaming() != null) {
            for (NameRecord nr : ttf.getNaming().getNameRecords()) {
                if (nr.getNameId() == 1) {
                    return nr.getString();
                }
            }
        }
        return null;
    }

    /**
     * Get a cached distance between the two strings: 0.0 when they are equal ignoring case, otherwise 1.0
     */
    protected static double getInverseJaroWinklerDistance(String first, String second) {
        Pair<String, String> key = new Pair<>(first, second);
        // Results are memoized per ordered pair in a plain HashMap, not a concurrent one. A null
        // first argument throws when the comparison runs.
        return cachedJaroWinklerDistances.computeIfAbsent(key,
                k -> first.equalsIgnoreCase(second) ? 0.0 : 1.0);
    }

    /**
     * Get a cached distance between the two strings: 0 when they are equal ignoring case, otherwise the difference in their lengths
     */
    protected static int getLevenshteinDistance(String first, String second) {
        Pair<String, String> key = new Pair<>(first, second);

        // The value is only the length difference, so "Arial" and "Arimo" score 0 exactly as an
        // equal pair does.
        return cachedLevenshteinDistances.computeIfAbsent(key,
                k -> (first.equalsIgnoreCase(second) ? 0 : Math.abs(first.length() - second.length())));
    }
}
