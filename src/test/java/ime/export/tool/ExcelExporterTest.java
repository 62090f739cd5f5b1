/*
 * Checks ExcelExporter by wrapping markup in a page element, exporting it to an in-memory .xls,
 * reading that back with POI and asserting cell text, merged ranges, fonts, fills and borders. The
 * page builders td and box are package-visible and shared with WordExporterTest. export stores the
 * parsed workbook in wb, so font must be called after the export that produced the cell it reads.
 * The cases pin the layout rules: a table at y 0 starts at sheet row 2, and each later table is
 * placed its pixel gap below the one above, at 80 px a row. Text boxes on a page without tables
 * sit at y/50 rows in column 1, and boxes snap to table columns.
 */
package ime.export.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class ExcelExporterTest {
	/**
	 * Workbook read back by the latest export; font needs it to resolve a style's font index, so
	 * it holds only for cells of that export.
	 */
	private HSSFWorkbook wb;

	/**
	 * Wraps the fragment in a page root, since export takes a whole document, and returns the raw
	 * .xls bytes without parsing them.
	 */
	private byte[] exportBytes(ExcelExporter exporter, String page) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(DocumentHelper.parseText("<page>" + page + "</page>"), out);
		return out.toByteArray();
	}

	private HSSFSheet export(ExcelExporter exporter, String page) throws Exception {
		// Parsing the bytes back checks that the output is a readable workbook; only the first
		// sheet is examined.
		wb = new HSSFWorkbook(new ByteArrayInputStream(exportBytes(exporter, page)));
		return wb.getSheetAt(0);
	}

	private HSSFSheet export(String page) throws Exception {
		return export(new ExcelExporter(), page);
	}

	/**
	 * Row and column are zero-based; for a row the exporter never created, getRow returns null and
	 * the test fails with NullPointerException rather than an assertion message.
	 */
	private static HSSFCell cell(HSSFSheet sheet, int row, int col) {
		return sheet.getRow(row).getCell(col);
	}

	private HSSFFont font(HSSFCell cell) {
		return cell.getCellStyle().getFont(wb);
	}

	/**
	 * Collects merged ranges in A1 form such as B3:C3, in a set so tests can check membership or
	 * the exact collection regardless of order.
	 */
	private static Set<String> merged(HSSFSheet sheet) {
		Set<String> regions = new HashSet<String>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			regions.add(sheet.getMergedRegion(i).formatAsString());
		}
		return regions;
	}

	/**
	 * Builds a table cell with its grid position, its pixel size and raw extra attributes such as
	 * colSpan or fillColor.
	 */
	static String td(int row, int col, int width, int height, String attrs, String text) {
		return "<td rowIndex=\"" + row + "\" colIndex=\"" + col + "\" width=\"" + width + "\" height=\""
				+ height + "\" " + attrs + ">" + text + "</td>";
	}

	/**
	 * Markup for one left-aligned size-10 chunk reading x, used where only a box's position
	 * matters.
	 */
	private static final String PLAIN = "<TEXTFORMAT><P ALIGN=\"LEFT\"><FONT SIZE=\"10\">x</FONT></P></TEXTFORMAT>";

	/**
	 * Builds a text box 40 px high; the markup goes in CDATA so that its tags reach the exporter
	 * as text instead of being parsed as child elements.
	 */
	static String box(int x, int y, int width, String markup) {
		return "<text x=\"" + x + "\" y=\"" + y + "\" width=\"" + width + "\" height=\"40\"><![CDATA["
				+ markup + "]]></text>";
	}

	@Test
	public void tablesBecomeStyledMergedCells() throws Exception {
		HSSFSheet sheet = export("<table x=\"0\" y=\"0\" width=\"200\" height=\"80\">"
				+ "<tr>" + td(0, 0, 200, 40, "colSpan=\"2\" fillColor=\"#FF0000\"", "Head") + "</tr>"
				+ "<tr>" + td(1, 0, 100, 40, "", "a") + td(1, 1, 100, 40, "", "b") + "</tr></table>"
				+ "<table x=\"0\" y=\"200\" width=\"200\" height=\"80\">"
				+ "<tr>" + td(0, 0, 100, 80, "rowSpan=\"2\"", "Tall") + td(0, 1, 100, 40, "", "c") + "</tr>"
				+ "<tr>" + td(1, 1, 100, 40, "", "d") + "</tr></table>");
		// The first table starts at row 2, column 1; the second at row 5, below it.
		assertEquals("Head", cell(sheet, 2, 1).getStringCellValue());
		// Row 3 is the second table row, and b, its second cell, is one sheet column right of a.
		assertEquals("b", cell(sheet, 3, 2).getStringCellValue());
		// The first table covers rows 2 and 3 and ends at 80 px; the 120 px gap to y 200 gives one
		// row at 80 px a row, so the second table starts at row 5.
		assertEquals("Tall", cell(sheet, 5, 1).getStringCellValue());
		assertEquals("d", cell(sheet, 6, 2).getStringCellValue());
		// The colSpan 2 header becomes the horizontal merge B3:C3, and the rowSpan 2 cell becomes
		// the vertical merge B6:B7.
		assertTrue(merged(sheet).contains("B3:C3"));
		assertTrue(merged(sheet).contains("B6:B7"));
		HSSFCellStyle head = cell(sheet, 2, 1).getCellStyle();
		// fillColor is mapped into the custom palette, and the triplet read back through the
		// style's fill index must be pure red.
		assertArrayEquals(new short[] { 255, 0, 0 },
				wb.getCustomPalette().getColor(head.getFillForegroundColor()).getTriplet());
		HSSFCellStyle a = cell(sheet, 3, 1).getCellStyle();
		// A cell with no extra attributes still gets thin borders on all four sides.
		assertEquals(HSSFCellStyle.BORDER_THIN, a.getBorderTop());
		assertEquals(HSSFCellStyle.BORDER_THIN, a.getBorderBottom());
		assertEquals(HSSFCellStyle.BORDER_THIN, a.getBorderLeft());
		assertEquals(HSSFCellStyle.BORDER_THIN, a.getBorderRight());
	}

	@Test
	public void cellsWithOneStyleKeepTheirOwnFonts() throws Exception {
		HSSFSheet sheet = export("<table x=\"0\" y=\"0\" width=\"200\" height=\"80\"><tr>"
				+ td(0, 0, 100, 40, "fontSize=\"16\" textAlign=\"center\"", "Title")
				+ td(0, 1, 100, 40, "fontSize=\"16\" textAlign=\"center\"", "T2") + "</tr><tr>"
				+ td(1, 0, 100, 40, "fontSize=\"9\" textAlign=\"center\"", "body")
				+ td(1, 1, 100, 40, "textAlign=\"center\"", "b2") + "</tr></table>"
				+ "<table x=\"0\" y=\"200\" width=\"100\" height=\"40\"><tr>"
				+ td(0, 0, 100, 40, "fontSize=\"20\" textAlign=\"center\"", "big") + "</tr></table>");
		// fontSize 16 gives a 16 pt font.
		assertEquals(16, font(cell(sheet, 2, 1)).getFontHeightInPoints());
		assertEquals(16, font(cell(sheet, 2, 2)).getFontHeightInPoints());
		assertEquals(9, font(cell(sheet, 3, 1)).getFontHeightInPoints());
		// A cell without fontSize falls back to 10 pt.
		assertEquals(10, font(cell(sheet, 3, 2)).getFontHeightInPoints());
		// After the two-row first table, the 120 px gap is one row, so the second table starts at
		// row 5 and keeps its own 20 pt size.
		assertEquals("big", cell(sheet, 5, 1).getStringCellValue());
		assertEquals(20, font(cell(sheet, 5, 1)).getFontHeightInPoints());
		// Cells with equal attributes still share one style.
		assertEquals(cell(sheet, 2, 1).getCellStyle().getIndex(), cell(sheet, 2, 2).getCellStyle().getIndex());
	}

	@Test
	public void laterTablesBorderTheirOwnMergedCells() throws Exception {
		HSSFSheet sheet = export("<table x=\"0\" y=\"0\" width=\"200\" height=\"40\"><tr>"
				+ td(0, 0, 100, 40, "", "a") + td(0, 1, 100, 40, "", "b") + "</tr></table>"
				+ "<table x=\"0\" y=\"200\" width=\"300\" height=\"80\"><tr>"
				+ td(0, 0, 200, 40, "colSpan=\"2\"", "wide") + td(0, 2, 100, 80, "rowSpan=\"2\"", "tall")
				+ "</tr><tr>" + td(1, 0, 100, 40, "", "c") + td(1, 1, 100, 40, "", "d") + "</tr></table>");
		// The 160 px gap below the first table is two rows.
		assertTrue(merged(sheet).contains("B6:C6"));
		// The rowSpan 2 cell in the third column merges D6:D7.
		assertTrue(merged(sheet).contains("D6:D7"));
		// The right half of the merged B6:C6 must carry the top, bottom and right borders too, not
		// just the top-left cell of the merge.
		HSSFCellStyle wideRight = cell(sheet, 5, 2).getCellStyle();
		assertEquals(HSSFCellStyle.BORDER_THIN, wideRight.getBorderTop());
		assertEquals(HSSFCellStyle.BORDER_THIN, wideRight.getBorderBottom());
		assertEquals(HSSFCellStyle.BORDER_THIN, wideRight.getBorderRight());
		// The bottom cell of D6:D7 carries the bottom, left and right borders.
		HSSFCellStyle tallBottom = cell(sheet, 6, 3).getCellStyle();
		assertEquals(HSSFCellStyle.BORDER_THIN, tallBottom.getBorderBottom());
		assertEquals(HSSFCellStyle.BORDER_THIN, tallBottom.getBorderLeft());
		assertEquals(HSSFCellStyle.BORDER_THIN, tallBottom.getBorderRight());
		// The first table, two columns wide, gets no cell in a third column.
		assertNull(sheet.getRow(2).getCell(3));
	}

	@Test
	public void tablesStackByTheirPixelGaps() throws Exception {
		HSSFSheet sheet = export("<table x=\"0\" y=\"0\" width=\"200\" height=\"40\"><tr>"
				+ td(0, 0, 100, 40, "", "a") + td(0, 1, 100, 40, "", "b") + "</tr></table>"
				+ "<table x=\"0\" y=\"200\" width=\"200\" height=\"80\"><tr>"
				+ td(0, 0, 100, 80, "rowSpan=\"2\"", "tall") + td(0, 1, 100, 40, "", "c") + "</tr><tr>"
				+ td(1, 1, 100, 40, "", "d") + "</tr></table>"
				+ "<table x=\"0\" y=\"440\" width=\"100\" height=\"40\"><tr>" + td(0, 0, 100, 40, "", "e") + "</tr></table>");
		// Each table starts its pixel gap, at 80 px a row, below the rows of the one above.
		assertEquals("a", cell(sheet, 2, 1).getStringCellValue());
		// The first table ends at 40 px and occupies row 2; the 160 px gap is two rows, so the
		// second table starts at row 3 plus 2, which is row 5.
		assertEquals("tall", cell(sheet, 5, 1).getStringCellValue());
		assertEquals("d", cell(sheet, 6, 2).getStringCellValue());
		// The second table ends at 280 px and spans rows 5 and 6; another 160 px gap puts e at row
		// 7 plus 2, which is row 9.
		assertEquals("e", cell(sheet, 9, 1).getStringCellValue());
		// The two tables here sit side by side at the same y, yet the right one still takes the
		// row after the left one's row, in column 5.
		sheet = export("<table x=\"0\" y=\"0\" width=\"100\" height=\"40\"><tr>" + td(0, 0, 100, 40, "", "left")
				+ "</tr></table><table x=\"440\" y=\"0\" width=\"100\" height=\"40\"><tr>"
				+ td(0, 0, 100, 40, "", "right") + "</tr></table>");
		assertEquals("left", cell(sheet, 2, 1).getStringCellValue());
		assertEquals("right", cell(sheet, 3, 5).getStringCellValue());
		// Row 2 holds only the left table, so it has no cell in column 5.
		assertNull(sheet.getRow(2).getCell(5));
	}

	@Test
	public void aCellSpanningRowsAndColumnsIsOneMergedBlock() throws Exception {
		String table = "width=\"300\" height=\"80\"><tr>" + td(0, 0, 200, 80, "colSpan=\"2\" rowSpan=\"2\"", "block")
				+ td(0, 2, 100, 40, "", "c") + "</tr><tr>" + td(1, 2, 100, 40, "", "d") + "</tr></table>";
		HSSFSheet sheet = export("<table x=\"0\" y=\"0\" " + table + "<table x=\"0\" y=\"200\" " + table);
		// Each 2 by 2 block is one region per table, not a row merge plus a column merge.
		assertEquals(new HashSet<String>(Arrays.asList("B3:C4", "B6:C7")), merged(sheet));
		assertEquals(2, sheet.getNumMergedRegions());
		// The bottom-right sheet cell of B6:C7 carries the bottom and right borders of the block.
		HSSFCellStyle corner = cell(sheet, 6, 2).getCellStyle();
		assertEquals(HSSFCellStyle.BORDER_THIN, corner.getBorderBottom());
		assertEquals(HSSFCellStyle.BORDER_THIN, corner.getBorderRight());
	}

	@Test
	public void textBoxesOfBothMarkupsBecomeCells() throws Exception {
		HSSFSheet sheet = export(box(0, 0, 300,
				"<TEXTFORMAT><P ALIGN=\"CENTER\"><FONT FACE=\"Arial\" SIZE=\"14\">Hello</FONT></P></TEXTFORMAT>")
				+ box(0, 100, 300, "<HTML><BODY><P STYLE=\"text-align:right\">"
						+ "<SPAN STYLE=\"font-size:12\">World</SPAN></P></BODY></HTML>"));
		// Without tables a box's row is y at 50 px a row, and its column is 1.
		HSSFCell flash = cell(sheet, 0, 1);
		// In TEXTFORMAT markup, FONT SIZE becomes the point size and P ALIGN becomes the cell
		// alignment.
		assertEquals("Hello", flash.getStringCellValue());
		assertEquals(14, font(flash).getFontHeightInPoints());
		assertEquals(HSSFCellStyle.ALIGN_CENTER, flash.getCellStyle().getAlignment());
		// In HTML markup, size and alignment come from the CSS in STYLE attributes; y 100 at 50 px
		// a row is row 2.
		HSSFCell html = cell(sheet, 2, 1);
		assertEquals("World", html.getStringCellValue());
		assertEquals(12, font(html).getFontHeightInPoints());
		assertEquals(HSSFCellStyle.ALIGN_RIGHT, html.getCellStyle().getAlignment());
	}

	@Test
	public void eachTextBoxIsOneMergedBlock() throws Exception {
		HSSFSheet sheet = export("<text x=\"0\" y=\"0\" width=\"300\" height=\"160\"><![CDATA[<TEXTFORMAT><P>"
				+ "<FONT SIZE=\"10\">a</FONT><FONT SIZE=\"10\">b</FONT></P></TEXTFORMAT>]]></text>"
				+ box(0, 200, 300, "<HTML><BODY><P><SPAN>c</SPAN><SPAN>d</SPAN></P></BODY></HTML>"));
		// The chunks of one paragraph are joined into a single cell value.
		assertEquals("ab", cell(sheet, 0, 1).getStringCellValue());
		// The first box, 300 px wide and 160 px high, merges three columns and three rows, B1:D3;
		// the second, 40 px high at y 200, takes the single row index 4, B5:D5.
		assertEquals(new HashSet<String>(Arrays.asList("B1:D3", "B5:D5")), merged(sheet));
		assertEquals(2, sheet.getNumMergedRegions());
	}

	@Test
	public void textBoxesKeepTheirOwnBoldAndItalicFonts() throws Exception {
		HSSFSheet sheet = export(box(0, 0, 300, "<TEXTFORMAT><P ALIGN=\"LEFT\"><FONT FACE=\"Arial\" SIZE=\"12\">"
				+ "Hello <B>world</B></FONT></P></TEXTFORMAT>")
				+ box(0, 100, 300, "<TEXTFORMAT><P ALIGN=\"LEFT\"><FONT FACE=\"Arial\" SIZE=\"14\">"
						+ "<I>slanted</I></FONT></P></TEXTFORMAT>"));
		HSSFFont first = font(cell(sheet, 0, 1));
		assertEquals("Hello world", cell(sheet, 0, 1).getStringCellValue());
		// One bold chunk makes the cell's font bold, while its size 12 comes from FONT SIZE.
		assertEquals(HSSFFont.BOLDWEIGHT_BOLD, first.getBoldweight());
		assertEquals(12, first.getFontHeightInPoints());
		assertFalse(first.getItalic());
		HSSFFont second = font(cell(sheet, 2, 1));
		assertEquals(14, second.getFontHeightInPoints());
		// The second box's only chunk is italic, so its font is italic at 14 pt.
		assertTrue(second.getItalic());
	}

	@Test
	public void textBoxesSnapToTheTablesColumns() throws Exception {
		HSSFSheet sheet = export("<table x=\"110\" y=\"0\" width=\"300\" height=\"40\"><tr>"
				+ td(0, 0, 100, 40, "", "a") + td(0, 1, 100, 40, "", "b") + td(0, 2, 100, 40, "", "c")
				+ "</tr></table>" + box(330, 100, 60, PLAIN) + box(110, 200, 300, PLAIN));
		// The table fills sheet columns 2 to 4; a box starting in its third column lands there.
		assertEquals("x", cell(sheet, 4, 4).getStringCellValue());
		// The box at x 110, y 200 spans the table's three columns, C to E, at row index 6.
		assertTrue(merged(sheet).contains("C7:E7"));
		// A table far to the right still places the boxes.
		sheet = export("<table x=\"1100\" y=\"0\" width=\"100\" height=\"40\"><tr>" + td(0, 0, 100, 40, "", "far")
				+ "</tr></table>" + box(1100, 100, 100, PLAIN));
		// A table at x 1100 lands in column 11, and the box that shares its x is placed in that
		// same column two rows lower.
		assertEquals("far", cell(sheet, 2, 11).getStringCellValue());
		assertEquals("x", cell(sheet, 4, 11).getStringCellValue());
	}

	@Test
	public void textBoxesAboveAndBetweenTablesKeepOutOfThem() throws Exception {
		HSSFSheet sheet = export("<table x=\"0\" y=\"40\" width=\"100\" height=\"120\"><tr>" + td(0, 0, 100, 40, "", "a")
				+ "</tr><tr>" + td(1, 0, 100, 40, "", "b") + "</tr><tr>" + td(2, 0, 100, 40, "", "c") + "</tr></table>"
				+ "<table x=\"0\" y=\"480\" width=\"100\" height=\"80\"><tr>" + td(0, 0, 100, 40, "", "d")
				+ "</tr><tr>" + td(1, 0, 100, 40, "", "e") + "</tr></table>" + box(0, 0, 100, PLAIN) + box(0, 460, 100, PLAIN));
		// A box at y 0, above a table that starts at y 40, takes row 1, just above the table's
		// first row 2.
		assertEquals("x", cell(sheet, 1, 1).getStringCellValue());
		assertEquals("a", cell(sheet, 2, 1).getStringCellValue());
		// A box 20 px above the lower table lands in the row right above it.
		assertEquals("x", cell(sheet, 8, 1).getStringCellValue());
		// The first table ends at 160 px and covers rows 2 to 4; the 320 px gap is four rows, so
		// the lower table starts at row 5 plus 4, which is row 9.
		assertEquals("d", cell(sheet, 9, 1).getStringCellValue());
		assertEquals("e", cell(sheet, 10, 1).getStringCellValue());
	}

	@Test
	public void anExporterUsedAgainForgetsTheLastPage() throws Exception {
		ExcelExporter exporter = new ExcelExporter();
		// This table at x 440 would shift column placement if it were kept; the next page has no
		// table, so its box must land where a page without tables puts it, at row 0, column 1.
		export(exporter, "<table x=\"440\" y=\"0\" width=\"100\" height=\"40\"><tr>" + td(0, 0, 100, 40, "", "a")
				+ "</tr></table>");
		assertEquals("x", cell(export(exporter, box(0, 0, 100, PLAIN)), 0, 1).getStringCellValue());
	}

	@Test
	public void badAttributesFailTheExport() throws Exception {
		// A non-numeric table y and a non-numeric CSS font-size must each make export throw
		// IOException.
		for (String page : new String[] { "<table x=\"0\" y=\"top\" width=\"100\" height=\"40\"><tr>"
				+ td(0, 0, 100, 40, "", "a") + "</tr></table>",
				box(0, 0, 100, "<HTML><BODY><P><SPAN STYLE=\"font-size:big\">x</SPAN></P></BODY></HTML>") }) {
			try {
				exportBytes(new ExcelExporter(), page);
				// fail throws AssertionError, which the IOException catch does not catch, so an
				// export that succeeds fails the test.
				fail(page);
			} catch (IOException expected) {
			}
		}
	}
}
