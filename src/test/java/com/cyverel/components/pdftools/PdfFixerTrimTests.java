/*
 * Runs PdfFixer checks from a plain main method, with the same pass/fail counters and exit status
 * as the other runner. makePdf builds temporary PDFs from sizes in inches at a chosen ppi. The
 * tests then check the summaries returned by trimBleed and fix, and read page sizes back with
 * inspect. Further checks cover where guide lines fall and that the default spine width matches
 * the value declared in canvas.js.
 */
package com.cyverel.components.pdftools;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class PdfFixerTrimTests {

	private static int passed = 0;
	private static int failed = 0;

	public static void main(String[] args) {
		try {
			trimAt72ppi();
			trimAt300ppi();
			trimLeavesNonNewSizesAlone();
			fixStillCropsOldToNew();
			guideLinePositions();
		} catch (Throwable t) {
			System.err.println("Fatal error in test runner:");
			t.printStackTrace();
			failed++;
		}

		System.out.println();
		System.out.println("====================================");
		System.out.println(" PdfFixer trim results: " + passed + " passed, " + failed + " failed");
		System.out.println("====================================");
		System.exit(failed == 0 ? 0 : 1);
	}

	private static void trimAt72ppi() throws Exception {
		// The first input is a page size and the second a cover size; each should lose 0.25 in of
		// width and height.
		File in = makePdf("trim72-in", 72f, dims(6.375f, 3.375f),
				dims(6.6875f, 3.375f));
		File out = tmp("trim72-out");

		PdfFixer.FixSummary s = PdfFixer.trimBleed(in, out);
		check("72: pages processed", s.pagesProcessed == 2);
		check("72: one page trimmed", s.pagesCropped == 1);
		check("72: one cover trimmed", s.coversCropped == 1);
		// Both inputs are recognised sizes, so nothing should be skipped.
		check("72: none skipped", s.skipped == 0);

		List<PdfFixer.PageReport> after = PdfFixer.inspect(out);
		check("72: page count preserved", after.size() == 2);
		checkInches("72: page \u2192 6.125 \u00d7 3.125", after.get(0), 72f, 6.125f,
				3.125f);
		checkInches("72: cover \u2192 6.4375 \u00d7 3.125", after.get(1), 72f, 6.4375f,
				3.125f);
	}

	private static void trimAt300ppi() throws Exception {
		File in = makePdf("trim300-in", 300f, dims(6.375f, 3.375f),
				dims(6.6875f, 3.375f));
		File out = tmp("trim300-out");

		PdfFixer.FixSummary s = PdfFixer.trimBleed(in, out);
		check("300: one page + one cover trimmed", s.pagesCropped == 1 && s.coversCropped == 1);

		List<PdfFixer.PageReport> after = PdfFixer.inspect(out);
		checkInches("300: page \u2192 6.125 \u00d7 3.125", after.get(0), 300f, 6.125f,
				3.125f);
		checkInches("300: cover \u2192 6.4375 \u00d7 3.125", after.get(1), 300f, 6.4375f,
				3.125f);
	}

	private static void trimLeavesNonNewSizesAlone() throws Exception {
		// An already trimmed page and the older size are both outside what trimBleed handles, so
		// both count as skipped and keep their size.
		File in = makePdf("trimskip-in", 72f, dims(6.125f, 3.125f),
				dims(6.496063f, 3.503937f));
		File out = tmp("trimskip-out");

		PdfFixer.FixSummary s = PdfFixer.trimBleed(in, out);
		check("skip: nothing trimmed", s.pagesCropped == 0 && s.coversCropped == 0);
		check("skip: both skipped", s.skipped == 2);

		List<PdfFixer.PageReport> after = PdfFixer.inspect(out);
		checkInches("skip: trimmed page unchanged", after.get(0), 72f, 6.125f, 3.125f);
		checkInches("skip: old page unchanged", after.get(1), 72f, 6.496063f, 3.503937f);
	}

	private static void fixStillCropsOldToNew() throws Exception {
		File in = makePdf("fix-in", 72f,
				dims(6.496063f, 3.503937f),
				dims(6.811024f, 3.503937f));
		File out = tmp("fix-out");

		// Unlike trimBleed, fix crops the older size down to the untrimmed size (6.375 and 6.6875
		// wide) instead of removing bleed.
		PdfFixer.FixSummary s = PdfFixer.fix(in, out);
		check("fix: one page + one cover cropped", s.pagesCropped == 1 && s.coversCropped == 1);

		List<PdfFixer.PageReport> after = PdfFixer.inspect(out);
		checkInches("fix: page \u2192 6.375 \u00d7 3.375", after.get(0), 72f, 6.375f, 3.375f);
		checkInches("fix: cover \u2192 6.6875 \u00d7 3.375", after.get(1), 72f, 6.6875f, 3.375f);
	}

	private static void guideLinePositions() throws Exception {
		// 6.125 × 3.125 trimmed page → single center line.
		PDRectangle page = new PDRectangle(9f, 9f, 441f, 225f); // 6.125×3.125 in points
		float[] pageXs = PdfFixer.guideXs(page, false, 72f, 0.3125f);
		check("guide: page has one line", pageXs.length == 1);
		check("guide: page line centered", Math.abs(pageXs[0] - 229.5f) < 0.01f);

		// Trimmed cover (6.4375 × 3.125): two spine lines around the center.
		PDRectangle cover = new PDRectangle(0f, 0f, 463.5f, 225f); // 6.4375×3.125 in points
		float[] coverXs = PdfFixer.guideXs(cover, true, 72f, 0.3125f);
		float center = 231.75f; // 463.5 / 2
		// A spine of 0.3125 in at 72 ppi is 22.5 pt, so the lines are 11.25 pt either side of the
		// centre: 220.5 and 243.
		float half = 11.25f;
		check("guide: cover has two lines", coverXs.length == 2);
		check("guide: spine left line", Math.abs(coverXs[0] - (center - half)) < 0.01f);
		check("guide: spine right line", Math.abs(coverXs[1] - (center + half)) < 0.01f);

		// coverSpineInches() must match the spine default declared in canvas.js.
		try (InputStream in = PdfFixer.class
				.getResourceAsStream("/com/cyverel/html/book/assets/js/canvas.js")) {
			check("guide: canvas.js resource present", in != null);
			if (in != null) {
				String js = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// The pattern captures the number after "canvas-spine-inches']) ||", which the
				// script uses as its spine default.
				Matcher m = Pattern.compile("canvas-spine-inches'\\]\\s*\\)\\s*\\|\\|\\s*([0-9]*\\.?[0-9]+)")
						.matcher(js);
				boolean found = m.find();
				check("guide: canvas.js declares a spine default", found);
				if (found) {
					float fileSpine = Float.parseFloat(m.group(1));
					check("guide: coverSpineInches() matches the canvas.js value (" + fileSpine + ")",
							Math.abs(PdfFixer.coverSpineInches() - fileSpine) < 1e-6f);
				}
			}
		}
	}

	// ---- Helpers ----

	/** A page's size in INCHES as {width, height}. */
	private static float[] dims(float wIn, float hIn) {
		return new float[] { wIn, hIn };
	}

	@SafeVarargs
	private static File makePdf(String prefix, float ppi, float[]... pageDimsIn) throws Exception {
		File f = tmp(prefix);
		try (PDDocument doc = new PDDocument()) {
			for (float[] p : pageDimsIn) {
				// Inches are multiplied by ppi to get the size in points.
				doc.addPage(new PDPage(new PDRectangle(p[0] * ppi, p[1] * ppi)));
			}
			doc.save(f);
		}
		return f;
	}

	private static File tmp(String prefix) throws Exception {
		File f = File.createTempFile(prefix, ".pdf");
		f.deleteOnExit();
		return f;
	}

	private static void checkInches(String name, PdfFixer.PageReport r, float ppi, float wIn, float hIn) {
		// Same 0.005 in tolerance as the other runner; the failure message also shows the expected
		// size.
		boolean ok = Math.abs(r.widthPt / ppi - wIn) < 0.005f && Math.abs(r.heightPt / ppi - hIn) < 0.005f;
		if (ok)
			pass(name);
		else
			fail(name + " \u2014 got " + (r.widthPt / ppi) + " \u00d7 " + (r.heightPt / ppi) + " in, expected " + wIn
					+ " \u00d7 " + hIn);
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
