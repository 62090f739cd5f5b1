/*
 * Checks WordExporter by exporting pages built with ExcelExporterTest's td and box helpers to RTF
 * in memory, then searching the text with regular expressions for control words. The cases cover
 * font size and style around text chunks, table rows and cells, and the fill color's entry in the
 * color table. They also check that a reused exporter gives the same output as a fresh one, and
 * that a non-numeric position fails with IOException.
 */
package ime.export.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class WordExporterTest {
	/**
	 * Decodes as ISO-8859-1 so that every byte becomes one char and RTF control words can be
	 * searched with regular expressions.
	 */
	private static String export(WordExporter exporter, String page) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(DocumentHelper.parseText("<page>" + page + "</page>"), out);
		return out.toString("ISO-8859-1");
	}

	private static String export(String page) throws Exception {
		return export(new WordExporter(), page);
	}

	/**
	 * Uses find, so the pattern may match anywhere in the document; on failure the message shows
	 * the whole RTF.
	 */
	private static void assertFinds(String regex, String rtf) {
		assertTrue(regex + " in " + rtf, Pattern.compile(regex).matcher(rtf).find());
	}

	/**
	 * Counts non-overlapping matches.
	 */
	private static int count(String regex, String rtf) {
		int n = 0;
		for (Matcher m = Pattern.compile(regex).matcher(rtf); m.find();) {
			n++;
		}
		return n;
	}

	@Test
	public void textBoxChunksKeepTheirSizeAndBold() throws Exception {
		String rtf = export(ExcelExporterTest.box(0, 0, 300, "<TEXTFORMAT><P ALIGN=\"LEFT\">"
				+ "<FONT FACE=\"Arial\" SIZE=\"12\" COLOR=\"#000000\">Hello <B>world</B></FONT></P></TEXTFORMAT>"));
		assertTrue(rtf.startsWith("{\\rtf1"));
		// SIZE 12 is 10 pt, that is \fs20 in half points.
		assertFinds("\\\\fs20[^ b]* Hello ", rtf);
		// The world chunk has \b before its text and \b0 right after, so bold is switched off
		// again at the end of the chunk.
		assertFinds("\\\\fs20\\\\b[^ ]* world\\\\b0", rtf);
	}

	@Test
	public void italicAndUnderlinedChunksKeepTheirStyle() throws Exception {
		String rtf = export(ExcelExporterTest.box(0, 0, 300, "<TEXTFORMAT><P ALIGN=\"LEFT\">"
				+ "<FONT FACE=\"Arial\" SIZE=\"12\" COLOR=\"#000000\">Hello <I>slanted</I></FONT></P></TEXTFORMAT>")
				+ ExcelExporterTest.box(0, 100, 300, "<TEXTFORMAT><P ALIGN=\"LEFT\">"
						+ "<FONT FACE=\"Arial\" SIZE=\"12\" COLOR=\"#000000\">Hello <U>lined</U></FONT></P></TEXTFORMAT>"));
		assertFinds("\\\\i[^ ]* slanted\\\\i0", rtf);
		assertFinds("\\\\ul[^ ]* lined\\\\ul0", rtf);
	}

	@Test
	public void tableCellsBecomeRtfRows() throws Exception {
		String rtf = export("<table x=\"0\" y=\"0\" width=\"200\" height=\"80\">"
				+ "<tr>" + ExcelExporterTest.td(0, 0, 200, 40, "colSpan=\"2\" fillColor=\"#FF0000\"", "Head") + "</tr>"
				+ "<tr>" + ExcelExporterTest.td(1, 0, 100, 40, "", "a") + ExcelExporterTest.td(1, 1, 100, 40, "", "b")
				+ "</tr></table>");
		// The lookahead counts \row only as a whole control word, not as the start of a longer
		// one; two table rows give two \row.
		assertEquals(2, count("\\\\row(?![a-z])", rtf));
		assertFinds(" Head\\\\cell", rtf);
		assertFinds(" a\\\\cell", rtf);
		assertFinds(" b\\\\cell", rtf);
		// The colSpan cell fills its row alone: three cells in all, not four.
		assertEquals(3, count("\\\\cell(?![a-z])", rtf));
		// Takes the color table up to its closing brace and splits it on semicolons, so an entry's
		// index in the list is its RTF color number; index 0 holds the table's opening text, which
		// is why red must be above 0.
		String colors = rtf.substring(rtf.indexOf("{\\colortbl"), rtf.indexOf('}', rtf.indexOf("{\\colortbl")));
		int red = Arrays.asList(colors.split(";")).indexOf("\\red255\\green0\\blue0");
		assertTrue(red > 0);
		// The header cell's background must use that color number.
		assertFinds("\\\\clcbpat" + red + "\\\\", rtf);
		// With a spanning cell in every row, a span's width is shared by its columns.
		rtf = export("<table x=\"0\" y=\"0\" width=\"300\" height=\"80\"><tr>"
				+ ExcelExporterTest.td(0, 0, 300, 40, "colSpan=\"3\"", "Head") + "</tr><tr>"
				+ ExcelExporterTest.td(1, 0, 100, 40, "", "a") + ExcelExporterTest.td(1, 1, 200, 40, "colSpan=\"2\"", "b")
				+ "</tr></table>");
		// There are still two rows when every row holds a spanning cell.
		assertEquals(2, count("\\\\row(?![a-z])", rtf));
		assertFinds(" b\\\\cell", rtf);
	}

	@Test
	public void anExporterUsedAgainGivesTheSameDocument() throws Exception {
		// The box markup here is a bare P and FONT, with neither a TEXTFORMAT nor an HTML wrapper.
		String page = ExcelExporterTest.box(0, 0, 300, "<P><FONT>one</FONT></P>")
				+ ExcelExporterTest.box(0, 300, 300, "<P><FONT>two</FONT></P>");
		WordExporter exporter = new WordExporter();
		export(exporter, ExcelExporterTest.box(0, 0, 300, "<P><FONT>z</FONT></P>"));
		// After exporting a different page, the reused exporter must give byte for byte the output
		// of a fresh one, so nothing from the earlier page carries over.
		assertEquals(export(page), export(exporter, page));
	}

	@Test(expected = IOException.class)
	public void aNonNumericPositionFailsTheExport() throws Exception {
		// Only the box's y attribute is replaced.
		export(ExcelExporterTest.box(0, 0, 300, "<P><FONT>one</FONT></P>").replace("y=\"0\"", "y=\"top\""));
	}
}
