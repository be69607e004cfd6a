/*
 * Turns SVG files and raster images into one multi-page PDF by writing an XSL-FO document and
 * rendering it with Apache FOP. Pages are queued on a PdfBuilder, each with its own size in
 * points. While SVGs are parsed with Batik, the builder collects their font family, style and
 * weight, and it rewrites any embedded PNG data URIs into a temporary copy. At export, one page
 * master and one page sequence are written per queued page, a FOP configuration that embeds the
 * collected fonts is generated, and the FO text is streamed into FOP. The static helpers create a
 * fresh builder, queue pages in list order and export once.
 */
package com.cyverel.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SvgPdfExporter {
	/**
	 * Set again on each export by getFopFactory.
	 */
	private static FopFactory fopFactory = null;

	/**
	 * Fonts are gathered while SVGs are added, and the FOP configuration is built from them only
	 * in exportTo, so all pages must be added before exporting.
	 */
	public static class PdfBuilder {
		/**
		 * Page size in points plus the file that the FO output references by URI.
		 */
		private static class Page {
			enum Type {
				SVG, IMAGE
			}

			Type type;
			File file;
			double width;
			double height;

			Page(Type type, File file, double width, double height) {
				this.type = type;
				this.file = file;
				this.width = width;
				this.height = height;
			}
		}

		/**
		 * Font triplet written into the generated FOP configuration.
		 */
		private static class FontUsage {
			final String family;
			final String style;
			final String weight;

			FontUsage(String family, String style, String weight) {
				this.family = family;
				this.style = style;
				this.weight = weight;
			}

			@Override
			public boolean equals(Object o) {
				// Matching ignores case, so "Arial" and "arial" count as one entry.
				if (!(o instanceof FontUsage other)) return false;
				return family.equalsIgnoreCase(other.family) &&
						style.equalsIgnoreCase(other.style) &&
						weight.equalsIgnoreCase(other.weight);
			}

			@Override
			public int hashCode() {
				// Lowercasing before hashing keeps the hash consistent with the case-insensitive
				// equals.
				return Objects.hash(family.toLowerCase(), style.toLowerCase(), weight.toLowerCase());
			}
		}

		/**
		 * Grows with each added SVG and is read once per export.
		 */
		private final Set<FontUsage> usedFonts = new HashSet<>();
		/**
		 * Export order equals insertion order, and each entry becomes one PDF page.
		 */
		private final List<Page> pages = new ArrayList<>();

		/**
		 * Reads the root size attributes to size the page, collects fonts from every element and
		 * queues the page, pointing at a cleaned temporary copy when an embedded PNG had to be
		 * rewritten.
		 */
		public PdfBuilder addSvg(File svgFile) throws IOException {
			String parser = XMLResourceDescriptor.getXMLParserClassName();
			SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
			SVGDocument document;
			try (FileInputStream in = new FileInputStream(svgFile)) {
				document = factory.createSVGDocument(svgFile.toURI().toString(), in);
			}

			// Fallback of 8.5 by 11 inches at 72 pt per inch, kept when neither size attributes
			// nor a usable viewBox are present.
			double widthPt = 612.0;
			double heightPt = 792.0;
			String w = document.getDocumentElement().getAttribute("width");
			String h = document.getDocumentElement().getAttribute("height");
			String viewBox = document.getDocumentElement().getAttribute("viewBox");

			// Physical units win over the viewBox; "800px" is not physical, so with a viewBox of
			// "0 0 1024 768" the page becomes 1024x768 pt.
			if (hasPhysicalUnit(w) && hasPhysicalUnit(h)) {
				widthPt = parseSvgLengthToPt(w);
				heightPt = parseSvgLengthToPt(h);
			} else if (viewBox != null && !viewBox.isEmpty()) {
				// Separators may be spaces, commas or both; anything other than four parts keeps
				// the defaults.
				String[] vb = viewBox.trim().split("[ ,]+");
				if (vb.length == 4) {
					widthPt = Double.parseDouble(vb[2]);
					heightPt = Double.parseDouble(vb[3]);
				}
			} else if (!w.isEmpty() && !h.isEmpty()) {
				// Reached only with unitless or px sizes and no viewBox; "800px" gives 800 pt.
				widthPt = parseSvgLengthToPt(w);
				heightPt = parseSvgLengthToPt(h);
			}

			// Detect fonts
			NodeList nodes = document.getElementsByTagName("*");
			// Only attributes on the element itself are read, so an element without its own
			// font-family adds nothing even if it sets a weight.
			for (int i = 0; i < nodes.getLength(); i++) {
				Element el = (Element) nodes.item(i);
				String families = el.getAttribute("font-family");
				String style = el.getAttribute("font-style");
				String weight = el.getAttribute("font-weight");
				// DOM getAttribute yields an empty string for a missing attribute, which this maps
				// to the default.
				if (style == null || style.isEmpty()) style = "normal";
				if (weight == null || weight.isEmpty()) weight = "normal";

				if (families != null && !families.isEmpty()) {
					for (String fam : families.split(",")) {
						// Splits a list such as "\"Open Sans\", serif" into Open Sans and serif,
						// each kept as a separate triplet.
						String family = fam.trim().replace("\"", "");
						if (!family.isEmpty()) {
							usedFonts.add(new FontUsage(family, normalizeStyle(style), normalizeWeight(weight)));
						}
					}
				}
			}

			// Re-encode PNG <image> data URIs through ImageIO and, if any changed,
			// persist a cleaned temp SVG for the FO layout.
			File effectiveFile = svgFile;
			// The original file stays untouched; the page points at the temp copy only when at
			// least one image was rewritten.
			if (reencodePngDataUris(document)) {
				effectiveFile = writeSvgToTemp(document, svgFile.getName());
			}

			pages.add(new Page(Page.Type.SVG, effectiveFile, widthPt, heightPt));
			return this;
		}

		/**
		 * DOTALL lets the payload span line breaks, which are stripped before decoding.
		 */
		private static final Pattern PNG_DATA_URI =
				Pattern.compile("^data:image/png;base64,(.+)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		/**
		 * Walk all {@code <image>} elements and, for embedded PNG data URIs, decode with
		 * ImageIO and re-encode. This normalizes PNG streams for Batik.
		 * Returns true if any element was modified.
		 */
		private static boolean reencodePngDataUris(Document svgDoc) {
			NodeList images = svgDoc.getElementsByTagName("image");
			boolean modified = false;
			for (int i = 0; i < images.getLength(); i++) {
				Element el = (Element) images.item(i);
				// The plain href is checked first, so it takes precedence over xlink:href; the
				// value is written back in whichever namespace it was read from.
				String href = el.getAttributeNS(null, "href");
				boolean usedXlink = false;
				if (href == null || href.isEmpty()) {
					href = el.getAttributeNS(XLINK_NS, "href");
					usedXlink = true;
				}
				if (href == null || href.isEmpty()) continue;

				Matcher m = PNG_DATA_URI.matcher(href);
				if (!m.matches()) continue;

				try {
					// Each image sits in its own try, so one bad payload is logged and the loop
					// moves on to the next image.
					byte[] raw = Base64.getDecoder().decode(m.group(1).replaceAll("\\s+", ""));
					BufferedImage bi = ImageIO.read(new ByteArrayInputStream(raw));
					if (bi == null) continue; // Unknown format - leave it alone

					ByteArrayOutputStream baos = new ByteArrayOutputStream(raw.length);
					ImageIO.write(bi, "png", baos);
					String cleaned = "data:image/png;base64," +
							Base64.getEncoder().encodeToString(baos.toByteArray());

					// The xlink prefix is given explicitly so the serialized attribute keeps the
					// form xlink:href.
					if (usedXlink) {
						el.setAttributeNS(XLINK_NS, "xlink:href", cleaned);
					} else {
						el.setAttributeNS(null, "href", cleaned);
					}
					modified = true;
				} catch (Exception e) {
					// If anything fails, keep the original and leave it to Batik.
					System.err.println("Failed to re-encode embedded PNG; leaving original (Batik may reject): " + e.getMessage());
				}
			}
			return modified;
		}

		private static File writeSvgToTemp(Document doc, String originalName) throws IOException {
			// Only the last extension is removed, so "chart.v2.svg" gives the prefix
			// "chart.v2-cleaned-".
			String base = originalName.replaceFirst("\\.[^.]+$", "");
			File temp = File.createTempFile(base + "-cleaned-", ".svg");
			// The file lasts until the JVM exits, long enough for exportTo to read it by URI.
			temp.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(temp)) {
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.transform(new DOMSource(doc), new StreamResult(out));
			} catch (TransformerException e) {
				throw new IOException("Failed to serialize cleaned SVG", e);
			}
			return temp;
		}

		private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

		/**
		 * px is deliberately missing, so pixel sizes defer to a viewBox when one exists.
		 */
		private static boolean hasPhysicalUnit(String s) {
			if (s == null) return false;
			String t = s.trim().toLowerCase();
			return t.endsWith("in") || t.endsWith("cm") || t.endsWith("mm") || t.endsWith("pt");
		}

		private static double parseSvgLengthToPt(String s) {
			if (s == null || s.isEmpty()) return 0;
			String t = s.trim().toLowerCase();
			// Keeps only digits and dots, so "2.5in" becomes "2.5"; an empty remainder makes
			// parseDouble throw.
			String num = t.replaceAll("[^0-9.]+", "");
			double val = Double.parseDouble(num);
			if (t.endsWith("pt")) return val;
			if (t.endsWith("px")) return val;             // Treat px as pt directly
			if (t.endsWith("in")) return val * 72;        // 72 pt per inch
			// 72 / 2.54 pt per cm; "10cm" gives about 283.46 pt, and mm uses one tenth of this
			// factor.
			if (t.endsWith("cm")) return val * 28.346456692913385;
			if (t.endsWith("mm")) return val * 2.834645669291339;
			return val;
		}

		public PdfBuilder addImageList(List<File> imageFiles) throws IOException {
			for (File img : imageFiles) {
				addImage(img);
			}
			return this;
		}

		/**
		 * Throws when ImageIO finds no reader for the file, so a page is never queued for an
		 * unreadable image.
		 */
		public PdfBuilder addImage(File imageFile) throws IOException {
			BufferedImage bi = ImageIO.read(imageFile);
			if (bi == null) throw new IOException("Could not read image: " + imageFile);
			// Pixel dimensions are used as pt directly (1:1)
			pages.add(new Page(Page.Type.IMAGE, imageFile, bi.getWidth(), bi.getHeight()));
			return this;
		}

		public void exportTo(File outputPdfFile) throws Exception {
			StringBuilder fo = new StringBuilder();
			fo.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			fo.append("<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">\n");
			fo.append("  <fo:layout-master-set>\n");

			// Master names are kept by index so the second loop can reference the master built for
			// the same page.
			String[] masterNames = new String[pages.size()];

			for (int i = 0; i < pages.size(); i++) {
				Page page = pages.get(i);
				// Numbering from 1 gives page1, page2 and so on, unique per page, which lets every
				// page carry its own size.
				String masterName = "page" + (i + 1);
				masterNames[i] = masterName;
				if (page.type == Page.Type.SVG) {
					System.out.println(" Adding SVG page (pt): " + page.width + "x" + page.height);
				}
				// Zero margins on both the master and the region let the graphic fill the page
				// exactly.
				fo.append("    <fo:simple-page-master master-name=\"").append(masterName)
						.append("\" page-width=\"").append(page.width).append("pt")
						.append("\" page-height=\"").append(page.height).append("pt")
						.append("\" margin=\"0pt\">\n")
						.append("      <fo:region-body margin=\"0pt\"/>\n")
						.append("    </fo:simple-page-master>\n");
			}
			fo.append("  </fo:layout-master-set>\n");

			for (int i = 0; i < pages.size(); i++) {
				Page page = pages.get(i);
				String masterName = masterNames[i];
				String uri = page.file.toURI().toString();
				String uriXml = escapeXml(uri);

				// The block has zero line height and font size so no line box adds space beneath
				// the graphic; uniform scaling at 100% content height keeps the aspect ratio.
				fo.append("  <fo:page-sequence master-reference=\"").append(masterName).append("\">\n")
						.append("    <fo:flow flow-name=\"xsl-region-body\">\n")
						.append("      <fo:block-container absolute-position=\"absolute\" top=\"0pt\" left=\"0pt\" width=\"100%\" height=\"100%\" overflow=\"hidden\">\n")
						.append("        <fo:block line-height=\"0pt\" font-size=\"0pt\" space-before=\"0pt\" space-after=\"0pt\" padding=\"0pt\" margin=\"0pt\">\n")
						.append("          <fo:external-graphic src=\"url(").append(uriXml).append(")\"")
						.append(" scaling=\"uniform\" content-height=\"100%\"/>\n")
						.append("        </fo:block>\n")
						.append("      </fo:block-container>\n")
						.append("    </fo:flow>\n")
						.append("  </fo:page-sequence>\n");
			}

			fo.append("</fo:root>\n");

			// The output file is opened before FOP is configured, so it exists even if
			// configuration later fails.
			try (OutputStream out = new FileOutputStream(outputPdfFile)) {
				// Builds a fresh factory from the fonts collected so far.
				FopFactory fopFactory = getFopFactory();

				FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

				Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

				TransformerFactory factoryTf = TransformerFactory.newInstance();
				Transformer transformer = factoryTf.newTransformer();

				// Checked on the finished FO text; URIs were escaped, so a stray '&' stops the
				// export here with its position.
				assertNoIllegalAmpersandInXml(fo.toString(), "XSL-FO");
				// A reader of its own: on Java 25 the transformer's shared reader is still busy when
				// FOP parses its event models during rendering (FWK005, FOP-3275).
				Source src = new SAXSource(SAXParserFactory.newDefaultNSInstance().newSAXParser().getXMLReader(),
						new InputSource(new StringReader(fo.toString())));
				Result res = new SAXResult(fop.getDefaultHandler());
				// An identity transform replays the FO text as SAX events into FOP, which writes
				// the PDF to out as they arrive.
				transformer.transform(src, res);
			}
		}

		/**
		 * Writes the generated configuration to a temp file and lets FopConfParser build the
		 * factory from it, turning checked parse errors into UncheckedIOException.
		 */
		private FopFactory getFopFactory() throws IOException {
			String configXml = generateFullFopConfig(usedFonts);
			File configFile = writeTempConfig(configXml);
			File xconf = new File(configFile.toURI());
			try {
				FopConfParser parser = new FopConfParser(xconf);
				FopFactoryBuilder builder = parser.getFopFactoryBuilder();
				fopFactory = builder.build();
			} catch (SAXException e) {
				throw new UncheckedIOException(new IOException(e));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return fopFactory;
		}

		/**
		 * Keeps auto-detect and adds an explicit font entry for each used triplet that FontUtils
		 * can map to a file, registered under the SVG's own family name so FOP matches the text.
		 */
		private static String generateFullFopConfig(Set<FontUsage> usedFontNames) throws IOException {
			StringBuilder sb = new StringBuilder();

			sb
					.append("<fop version=\"1.0\">")
					.append("<target-resolution>300</target-resolution>")
					.append("<strict-configuration>false</strict-configuration>")
					.append("<strict-validation>false</strict-validation>")

					.append("<renderers>")
					.append("  <renderer mime=\"application/pdf\">")
					.append("    <fonts>")
					.append("      <auto-detect/>");

			for (FontUsage fontUsage : usedFontNames) {
				FontUtils.FontInfo fi = FontUtils.getClosestFontInfo(fontUsage.family);
				// Families with no matching font file are skipped and left to auto-detect.
				if (fi == null || fi.file == null) continue;
				System.out.println("  Using font: " + fi.file + " family " + fi.family);
				sb.append("<font kerning=\"yes\" embed-url=\"")
						.append(escapeXml(fi.file.toURI().toASCIIString()))
						.append("\">")
						.append("<font-triplet name=\"").append(escapeXml(fontUsage.family)).append("\" style=\"")
						.append(escapeXml(fontUsage.style)).append("\" weight=\"")
						.append(escapeXml(fontUsage.weight)).append("\"/>")
						.append("</font>");
			}

			sb
					.append("    </fonts>")
					.append("  </renderer>")
					.append("</renderers>")

					.append("<image-loading>")
					.append("    <preloader>")
					.append("      <class>org.apache.xmlgraphics.image.loader.impl.PreloaderPNG</class>")
					.append("    </preloader>")
					.append("    <preloader>")
					.append("      <class>org.apache.xmlgraphics.image.loader.impl.PreloaderJPEG</class>")
					.append("    </preloader>")
					.append("    <preloader>")
					.append("      <class>org.apache.xmlgraphics.image.loader.impl.PreloaderGIF</class>")
					.append("    </preloader>")
					.append("    <preloader>")
					.append("      <class>org.apache.xmlgraphics.image.loader.impl.PreloaderTIFF</class>")
					.append("    </preloader>")
					.append("    <preloader>")
					.append("      <class>org.apache.xmlgraphics.image.loader.impl.PreloaderBMP</class>")
					.append("    </preloader>")
					.append("    <preloader>")
					.append("      <class>org.apache.xmlgraphics.image.loader.impl.PreloaderSVG</class>")
					.append("    </preloader>")

					.append("  <supported-mime-types>")
					.append("    <mime-type>image/svg+xml</mime-type>")
					.append("    <mime-type>image/jpeg</mime-type>")
					.append("    <mime-type>image/png</mime-type>")
					.append("    <mime-type>image/bmp</mime-type>")
					.append("  </supported-mime-types>")

					.append("</image-loading>")

					.append("</fop>");

			return sb.toString();
		}

		/**
		 * "700" and "bold" map to bold, "400" and "normal" to normal; other values such as "600"
		 * pass through unchanged.
		 */
		private static String normalizeWeight(String weight) {
			if (weight == null) return "normal";
			if (weight.equalsIgnoreCase("bold") || weight.equals("700")) return "bold";
			if (weight.equalsIgnoreCase("normal") || weight.equals("400")) return "normal";
			return weight;
		}

		/**
		 * Oblique is folded into italic, and any other value becomes normal.
		 */
		private static String normalizeStyle(String style) {
			if (style == null) return "normal";
			if (style.equalsIgnoreCase("italic") || style.equalsIgnoreCase("oblique")) return "italic";
			return "normal";
		}

		/**
		 * FileUtils does the writing; the file is removed at JVM exit, after FOP has parsed it.
		 */
		private static File writeTempConfig(String xml) throws IOException {
			File temp = File.createTempFile("fop-font-config", ".xml");
			FileUtils.writeToFile(xml, temp);
			temp.deleteOnExit();
			return temp;
		}
	}

	// ---- FO sanitizers ----
	private static void assertNoIllegalAmpersandInXml(String xml, String label) {
		// Flag any '&' that is NOT the start of a valid XML entity or numeric char ref.
		Pattern p = Pattern.compile("&(?!#\\d+;|#x[0-9A-Fa-f]+;|[A-Za-z][A-Za-z0-9]+;)");
		// The lookahead accepts "&amp;", "&#38;" and "&#x26;", but flags "&" followed by a space.
		Matcher m = p.matcher(xml);
		if (m.find()) {
			int pos = m.start();
			// Compute line/col for easier fixing
			int line = 1, col = 1;
			for (int i = 0; i < pos; i++) {
				if (xml.charAt(i) == '\n') {
					line++;
					col = 1;
				} else {
					col++;
				}
			}
			// The snippet spans up to 80 characters on each side, clamped to the string bounds.
			int from = Math.max(0, pos - 80);
			int to = Math.min(xml.length(), pos + 80);
			throw new IllegalArgumentException(
					"Illegal '&' in " + label + " at line " + line + ", col " + col + " …"
							+ xml.substring(from, to) + "…");
		}
	}

	/**
	 * Ampersands are replaced first so the entities added afterwards are not escaped again;
	 * "a&b<c" becomes "a&amp;b&lt;c".
	 */
	private static String escapeXml(String s) {
		// XML text or attribute escaping
		return s
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * One page per SVG, in list order.
	 */
	public static void exportSvgListToPdf(List<File> svgFiles, File outputPdfFile) throws Exception {
		PdfBuilder builder = new PdfBuilder();
		for (File svg : svgFiles) {
			builder.addSvg(svg);
		}
		builder.exportTo(outputPdfFile);
	}

	/**
	 * Each image page is sized by its pixel dimensions taken as points.
	 */
	public static void exportImageListToPdf(List<File> imageFiles, File outputPdfFile) throws Exception {
		PdfBuilder builder = new PdfBuilder();
		for (File img : imageFiles) {
			builder.addImage(img);
		}
		builder.exportTo(outputPdfFile);
	}

	/**
	 * The SVG comes first as page one, followed by the images in list order.
	 */
	public static void exportSvgThenImagesToPdf(File svgFile, List<File> imageFiles, File outputPdfFile) throws Exception {
		PdfBuilder builder = new PdfBuilder().addSvg(svgFile);
		for (File img : imageFiles) {
			builder.addImage(img);
		}
		builder.exportTo(outputPdfFile);
	}

}
