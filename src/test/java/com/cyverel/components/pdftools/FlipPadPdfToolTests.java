/*
 * Runs FlipPadPdfTool checks from a plain main method rather than a test framework. Each check
 * adds to the passed or failed counter through pass and fail, and the exit status is 1 if any
 * check failed. Unit checks cover page classification, fold positions and distances, and fraction
 * formatting. The end-to-end checks build temporary PDFs with makePdf and read the output back
 * with inspect.
 */
package com.cyverel.components.pdftools;

import java.io.File;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class FlipPadPdfToolTests {

	/**
	 * Sizes in inches: flip-pad width, cover height and page height.
	 */
	private static final float W = 4.25f;
	private static final float COV = 8.5f;
	private static final float PG = 7f;

	/**
	 * Shared by all checks; main reads them only after every test has run.
	 */
	private static int passed = 0;
	private static int failed = 0;

	public static void main(String[] args) {
		try {
			classifyCoverAndPage();
			classifyUnknown();
			foldPositions();
			foldDimensions();
			bleedFoldDimensions();
			fractionFormatting();
			annotateEndToEnd();
			borderEndToEnd();
		} catch (Throwable t) {
			System.err.println("Fatal error in test runner:");
			t.printStackTrace();
			failed++;
		}

		System.out.println();
		System.out.println("====================================");
		System.out.println(" FlipPadPdfTool results: " + passed + " passed, " + failed + " failed");
		System.out.println("====================================");
		System.exit(failed == 0 ? 0 : 1);
	}

	private static void classifyCoverAndPage() {
		// Each size is tried at 72 and 300 units per inch so that classification does not depend
		// on scale.
		for (float scale : new float[] { 72f, 300f }) {
			// Cover: 4.25 × 8.5
			FlipPadPdfTool.Classification cov = FlipPadPdfTool.classifyWithScale(W * scale, COV * scale);
			check("cover @" + (int) scale + " category", cov.category == FlipPadPdfTool.Category.COVER);
			check("cover @" + (int) scale + " scale", cov.unitsPerInch == scale);

			// Page: 4.25 × 7
			FlipPadPdfTool.Classification pg = FlipPadPdfTool.classifyWithScale(W * scale, PG * scale);
			check("page @" + (int) scale + " category", pg.category == FlipPadPdfTool.Category.PAGE);
			check("page @" + (int) scale + " scale", pg.unitsPerInch == scale);
		}
	}

	private static void classifyUnknown() {
		// 1275 / 4.25 gives 300 units per inch, so the height is 1500 / 300 = 5 in, which is
		// neither 8.5 nor 7.
		FlipPadPdfTool.Classification a = FlipPadPdfTool.classifyWithScale(1275f, 1500f);
		check("odd-height is unknown", a.category == FlipPadPdfTool.Category.UNKNOWN);
		check("odd-height scale from width", a.unitsPerInch == 300f);

		// US Letter in points (8.5 × 11 in at 72) matches neither flip-pad shape.
		FlipPadPdfTool.Classification b = FlipPadPdfTool.classifyWithScale(612f, 792f);
		check("letter-size is unknown", b.category == FlipPadPdfTool.Category.UNKNOWN);
	}

	private static void foldPositions() {
		float scale = 72f;
		PDRectangle cover = new PDRectangle(0, 0, W * scale, COV * scale);
		// PDF y grows upward, so folds measured from the top are expected at top − inches × scale.
		float[] ys = FlipPadPdfTool.coverFoldYs(cover, scale);

		// At 72 this is 612, so fold A should sit at 612 − 66.24 = 545.76 and fold B at 612 − 117
		// = 495.
		float top = COV * scale; // cover is at the page origin
		float foldA = 0.92f;
		float foldB = foldA + 0.705f;

		check("two fold lines", ys.length == 2);
		check("fold A at 0.92\" from top", Math.abs(ys[0] - (top - foldA * scale)) < 0.01f);
		check("fold B at 1.625\" from top", Math.abs(ys[1] - (top - foldB * scale)) < 0.01f);
	}

	private static void foldDimensions() {
		float foldA = 0.92f;
		float binding = 0.705f;
		float foldB = foldA + binding;

		float[] d = FlipPadPdfTool.coverFoldDimInches();
		// The expected layout is {top→A, A→bottom, top→B, B→bottom, A↔B}: 0.92, 7.58, 1.625,
		// 6.875, 0.705.
		check("five fold dimensions", d.length == 5);
		check("top\u2192A = 0.92\"", Math.abs(d[0] - foldA) < 0.005f);
		check("top\u2192B = 1.625\"", Math.abs(d[2] - foldB) < 0.005f);
		check("A\u2194B = binding (0.705\")", Math.abs(d[4] - binding) < 0.005f);

		// The segments tile the full cover height.
		check("top\u2192A + A\u2192bottom = cover height", Math.abs(d[0] + d[1] - COV) < 0.005f);
		check("top\u2192B + B\u2192bottom = cover height", Math.abs(d[2] + d[3] - COV) < 0.005f);
	}

	private static void bleedFoldDimensions() {
		float bleed = 0.125f;
		float foldA = 0.92f;
		float foldB = foldA + 0.705f;
		// Bleed on both edges leaves 8.5 − 0.25 = 8.25 in, so the expected values are 0.795,
		// 7.455, 1.5 and 6.75.
		float trimH = COV - 2f * bleed;

		float[] d = FlipPadPdfTool.coverBleedFoldDimInches();
		check("four bleed fold dimensions", d.length == 4);
		check("trimTop\u2192A = 0.92\u2212bleed", Math.abs(d[0] - (foldA - bleed)) < 0.005f);
		check("trimTop\u2192B = 1.625\u2212bleed", Math.abs(d[2] - (foldB - bleed)) < 0.005f);
		check("trimTop\u2192A + A\u2192trimBottom = trim height", Math.abs(d[0] + d[1] - trimH) < 0.005f);
		check("trimTop\u2192B + B\u2192trimBottom = trim height", Math.abs(d[2] + d[3] - trimH) < 0.005f);
	}

	private static void fractionFormatting() {
		// Each expected string is the value rounded to the nearest 1/16 and reduced, e.g. 0.92 ×
		// 16 = 14.72 → 15/16 and 0.705 × 16 = 11.28 → 11/16.
		check("0.92 \u2192 15/16", FlipPadPdfTool.fmtFrac(0.92f).equals("15/16"));
		check("1.625 \u2192 1 5/8", FlipPadPdfTool.fmtFrac(1.625f).equals("1 5/8"));
		check("0.705 \u2192 11/16", FlipPadPdfTool.fmtFrac(0.705f).equals("11/16"));
		check("6.875 \u2192 6 7/8", FlipPadPdfTool.fmtFrac(6.875f).equals("6 7/8"));
		check("8.5 \u2192 8 1/2", FlipPadPdfTool.fmtFrac(8.5f).equals("8 1/2"));
		check("7.0 \u2192 7", FlipPadPdfTool.fmtFrac(7f).equals("7"));
		check("4.25 \u2192 4 1/4", FlipPadPdfTool.fmtFrac(4.25f).equals("4 1/4"));
		// Rounds up to a whole number.
		check("0.999 rounds to 1", FlipPadPdfTool.fmtFrac(0.999f).equals("1"));
	}

	private static void annotateEndToEnd() throws Exception {
		// One file mixes scales, so each page has to be classified on its own.
		File in = makePdf("flippad-in", page(W * 300f, COV * 300f), // 4.25 × 8.5 cover @300
				page(W * 72f, PG * 72f) // 4.25 × 7 page @72
		);

		File out = tmp("flippad-out");
		FlipPadPdfTool.AnnotateSummary s = FlipPadPdfTool.annotate(in, out);

		// Summary counts must add up: two pages processed, one cover and one page.
		check("processed 2 pages", s.pagesProcessed == 2);
		check("one cover", s.covers == 1);
		check("one page", s.pages == 1);
		check("none unknown", s.unknown == 0);

		List<FlipPadPdfTool.PageReport> after = FlipPadPdfTool.inspect(out);
		check("page count preserved", after.size() == 2);
		// Sizes are converted back with each page's own scale, so annotating must leave the media
		// size alone.
		checkInches("cover dims unchanged", after.get(0), 300f, W, COV);
		checkInches("page dims unchanged", after.get(1), 72f, W, PG);
	}

	private static void borderEndToEnd() throws Exception {
		File in = makePdf("flippad-border-in", page(W * 300f, COV * 300f), page(W * 72f, PG * 72f));

		File out = tmp("flippad-border-out");
		// addBorder returns the number of pages it bordered.
		int n = FlipPadPdfTool.addBorder(in, out);

		check("bordered 2 pages", n == 2);

		List<FlipPadPdfTool.PageReport> after = FlipPadPdfTool.inspect(out);
		check("border: page count preserved", after.size() == 2);
		checkInches("border: cover dims unchanged", after.get(0), 300f, W, COV);
		checkInches("border: page dims unchanged", after.get(1), 72f, W, PG);
	}

	// ---- Helpers ----

	/** A page's size in points as {width, height}. */
	private static float[] page(float wPt, float hPt) {
		return new float[] { wPt, hPt };
	}

	@SafeVarargs
	private static File makePdf(String prefix, float[]... pages) throws Exception {
		File f = tmp(prefix);
		try (PDDocument doc = new PDDocument()) {
			for (float[] p : pages) {
				// Each size is given in points with the origin at 0,0.
				doc.addPage(new PDPage(new PDRectangle(p[0], p[1])));
			}
			doc.save(f);
		}
		return f;
	}

	private static File tmp(String prefix) throws Exception {
		File f = File.createTempFile(prefix, ".pdf");
		// Temporary PDFs are removed when the JVM exits.
		f.deleteOnExit();
		return f;
	}

	private static void checkInches(String name, FlipPadPdfTool.PageReport r, float ppi, float wIn, float hIn) {
		// Passes when width and height are within 0.005 in of the expected values after dividing
		// points by ppi.
		boolean ok = Math.abs(r.widthPt / ppi - wIn) < 0.005f && Math.abs(r.heightPt / ppi - hIn) < 0.005f;
		if (ok)
			pass(name);
		else
			fail(name + " \u2014 got " + (r.widthPt / ppi) + " \u00d7 " + (r.heightPt / ppi) + " in");
	}

	private static void check(String name, boolean ok) {
		if (ok)
			pass(name);
		else
			fail(name);
	}

	private static void pass(String name) {
		passed++;
		System.out.println("PASS  " + name);
	}

	private static void fail(String name) {
		failed++;
		System.out.println("FAIL  " + name);
	}
}
