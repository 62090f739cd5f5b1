/*
 * Turns a dom4j document whose root holds positioned table and text elements into a one-sheet HSSF
 * workbook written to a stream. export sorts the tables by y and sizes the first table's grid.
 * createFirstTable and then createTable build the tables in that order, each placed below the
 * previous one through the shared lastY and lastRow fields. configText then maps each text box's
 * pixel box to cells, using the first table's column widths and the per-table rows in tableRowV,
 * and createText fills those cells. Fonts and styles are cached per export in fontMap and
 * styleMap.
 */
package ime.export.tool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.contrib.HSSFRegionUtil;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * State here lives for one export call. export resets maxCol, maxRow, tableX and the caches at its
 * start, and the table methods hand row positions to each other through these fields.
 */
public class ExcelExporter {
	private static Logger logger = Logger.getLogger(ExcelExporter.class);
	/**
	 * Pixel x of the first table, set by createFirstTable; configText measures text boxes from it.
	 */
	private int tableX;
	/**
	 * Pixel y of the first table; createFirstTable derives its border regions from it.
	 */
	private int tableY;
	/**
	 * Pixel y just below the last built table, its y plus its height. createTable turns the gap
	 * from here to the next table into rows of 80 pixels each.
	 */
	private int lastY;
	/**
	 * Sheet row just past the last built table. The next table starts at this row plus its gap
	 * rows.
	 */
	private int lastRow;
	/**
	 * Height in pixels of the table being built, read again when lastY is updated.
	 */
	private int lastHeight;
	/**
	 * Highest colIndex and rowIndex found in the first table, or 0 when there are no tables.
	 */
	private int maxCol;
	private int maxRow;
	/**
	 * For each column and each row of the first table, the smallest non-zero td width and height
	 * in pixels. They set that table's column widths and row heights.
	 */
	private int[] tableCol;
	private int[] tableRow;
	/**
	 * Running sum of the first table's column widths, indexed by sheet column and filled by
	 * configText.
	 */
	private int[] tableColW;
	private int[] tableRowH;
	private int[] tableYV;//保存所有生成表格的坐标点
	private int[] tableHeightV;//保存所有生成表格的高度
	/**
	 * Indexed by sorted slot. Each entry is lastRow after that table was built, which is the row
	 * just past its last row.
	 */
	private int[] tableRowV;//保存所有生成表格最后一行的行号
	/**
	 * Keyed by sorted slot, so slot 0 holds the topmost table.
	 */
	private Map<Integer,Element> tableMap;//保存所有生成表格的XML对象
	/**
	 * Keys are maps whose keys and values are the same attribute strings, so cells share a font
	 * when their sets of values match. Equal values from two attributes collapse into one entry,
	 * and null is a valid key.
	 */
	private Map<Map<String,String>, HSSFFont> fontMap;
	/**
	 * The style key holds the alignment and fill values plus the font key, so one cached style
	 * always pairs with one font key.
	 */
	private Map<Map<String,String>, HSSFCellStyle> styleMap;
	public void export(Document document, OutputStream fs) throws IOException {
		// The caches start empty on each call because HSSF fonts and styles belong to the workbook
		// that made them.
		tableMap = new HashMap<Integer,Element>();
		fontMap = new HashMap<Map<String,String>, HSSFFont>();
		styleMap = new HashMap<Map<String,String>, HSSFCellStyle>();
		try {
			maxCol = 0;
			maxRow = 0;
			tableX = 0;
			int tableno = 0;//保存生成的表格数，以便遍历
			HSSFWorkbook workbook = new HSSFWorkbook();
			HSSFSheet sheet = workbook.createSheet("new sheet");
			HSSFPalette palette = workbook.getCustomPalette();//取得调色板
			Element root = document.getRootElement();
			// Only direct children of the root named text and table are read.
			List<Element> textNode = root.selectNodes("text");//文本框节点
			List<Element> tableNode = root.selectNodes("table");//表格节点
			
			Iterator<Element> textIt = textNode.iterator();
			Iterator<Element> ita = tableNode.iterator();
			Iterator<Element> itb = tableNode.iterator();
			Iterator<Element> itc = tableNode.iterator();//用于统计表格数
			while(itc.hasNext()){
				itc.next();tableno++;
			}
			tableYV = new int[tableno];
			tableHeightV = new int[tableno];
			tableRowV= new int[tableno];
			int i = 0;
			
			//取得所有表格的位置
			while(ita.hasNext()){
				Element table = ita.next();
				// Coordinates may be decimal strings, and the cast truncates them, so "120.7"
				// becomes 120. A missing attribute throws, and the catch below turns that into an
				// IOException.
				int y = (int)Double.valueOf(table.attributeValue("y")).doubleValue();
				int height = (int)Double.valueOf(table.attributeValue("height")).doubleValue();
				tableYV[i] = y;
				tableHeightV[i] = height;
				i++;
			}
			//将表格位置、高度按Y轴顺序排序
			for(int a=0;a<tableYV.length;a++){
				for(int b=a;b<tableYV.length;b++){
					if(tableYV[a]>tableYV[b]){
						int temy = tableYV[a];
						tableYV[a] = tableYV[b];
						tableYV[b] = temy;
						int temh = tableHeightV[a];
						tableHeightV[a] = tableHeightV[b];
						tableHeightV[b] = temh;
					}
				}
			}
			// Each table takes the first unclaimed slot whose sorted y equals its own, so tables
			// that share a y fill consecutive slots in document order.
			while(itb.hasNext()){
				Element table = itb.next();
				int y = (int)Double.valueOf(table.attributeValue("y")).doubleValue();
				for(int b=0;b<tableYV.length;b++){//找到XML中某个table的位置
					if(tableYV[b] == y && !tableMap.containsKey(b)){tableMap.put(b, table);break;}
				}
			}
			//计算第一个表格的最大行号、列号及行高列宽
			if(tableMap.containsKey(0)){
				Iterator<Element> ittr = tableMap.get(0).elementIterator("tr");
				while(ittr.hasNext()){
					Element tr = ittr.next();
					Iterator<Element> ittd = tr.elementIterator("td");
					while(ittd.hasNext()){
						Element td = ittd.next();
						int rowIndex = (int)Double.valueOf(td.attributeValue("rowIndex")).doubleValue();
						int colIndex = (int)Double.valueOf(td.attributeValue("colIndex")).doubleValue();
						if(maxCol<=colIndex)maxCol=colIndex;
						if(maxRow<=rowIndex)maxRow=rowIndex;
					}
				}
			}
			// The 10 extra slots leave room past the last column and row of the first table.
			tableCol = new int[maxCol+10];
			tableRow = new int[maxRow+10];
			if(tableMap.containsKey(0)){
				Iterator<Element> ittr = tableMap.get(0).elementIterator("tr");
				while(ittr.hasNext()){
					Element tr = ittr.next();
					Iterator<Element> ittd = tr.elementIterator("td");
					while(ittd.hasNext()){
						Element td = ittd.next();
						int width = (int)Double.valueOf(td.attributeValue("width")).doubleValue();
						int height = (int)Double.valueOf(td.attributeValue("height")).doubleValue();
						int rowIndex = (int)Double.valueOf(td.attributeValue("rowIndex")).doubleValue();
						int colIndex = (int)Double.valueOf(td.attributeValue("colIndex")).doubleValue();
						// Keeps the narrowest width and shortest height seen for each column and
						// row. A value of 0 marks an unset slot, so widths 100 then 80 leave 80.
						if(width<tableCol[colIndex]||tableCol[colIndex]==0)tableCol[colIndex] = width;
						if(height<tableRow[rowIndex]||tableRow[rowIndex]==0)tableRow[rowIndex] = height;
					}
				}
			}
			
			// The topmost table goes first because it sets lastY, lastRow and tableRowV[0], which
			// createTable reads to place the next table.
			if(tableMap.containsKey(0))createFirstTable(tableMap.get(0),workbook,sheet,palette);//生成第一个表格
			// Slots are visited in ascending y, so each table is placed below the one before it.
			for(int k=1;k<tableYV.length;k++){
				createTable(tableMap.get(k),workbook, sheet,k,palette);//动态生成表格
			}
			// Text boxes come last because their row placement reads tableRowV, which the table
			// builders fill.
			configText(workbook, sheet,textIt);//动态生成文本框
			

			
			workbook.write(fs);
			
		} catch (Exception e) {
			// Any failure, including a missing or non-numeric attribute, is logged and thrown. The
			// workbook is then never written, so the stream receives nothing.
			logger.error(e.getMessage(),e);
			throw new IOException(e.getMessage(), e);
		}
	}
	/**
	 * Writes one text box into the cell at rowindex and cellindex. The markup is parsed as XML
	 * inside a root element, so it must be well-formed. It is read either as TEXTFORMAT paragraphs
	 * with FONT runs or as HTML BODY paragraphs with SPAN runs. Text from all paragraphs and runs
	 * accumulates in content with no separator, and each run rewrites the same cell with the
	 * running total, so the cell ends up holding all the text joined together.
	 */
	public void createText(HSSFWorkbook wb, HSSFSheet sheet,int width,int height,String text,int cellindex,int lastcellindex,int rowindex,int lastrowindex,String valign) throws Exception{
		try {
			// The merge below is added only while this count is unchanged, so only the first run
			// of the box merges cells.
			int regions = sheet.getNumMergedRegions();//本文本框合并前的合并区域数
			Document document = DocumentHelper
					.parseText("<root>"+text+"</root>");
			// The // path finds TEXTFORMAT at any depth below root. When none is found, the markup
			// is read as HTML instead.
			List<Element> textformat = document.selectNodes("root//TEXTFORMAT");
			if(!textformat.isEmpty()){
				Iterator<Element> it = textformat.iterator();
				String content="";
				while(it.hasNext()){
					Iterator<Element> ita = it.next().elementIterator("P");
					while(ita.hasNext()){
						Element e = ita.next();
						String align = e.attributeValue("ALIGN");
						Iterator<Element> itb = e.elementIterator("FONT");
						while(itb.hasNext()){
							Element t = itb.next();
							// getText returns only the direct text of this FONT; lookFor then adds
							// the text of nested FONT elements, depth first.
							String text1 = t.getText();
							content = content + text1;
							Iterator<Element> itc = t.elementIterator("FONT");
							content = content + lookFor(itc,"FONT");
							Row row = sheet.getRow(rowindex);
							if(row==null)row = sheet.createRow((short)rowindex);
							row.createCell((short)cellindex);
							// The first FONT element merges the box into one block, across to
							// lastcellindex and down by height/80 rows, for example 0 to 2 extra
							// rows for a height of 160.
							// 单元格合并
							// 四个参数分别是：起始行，结束行，起始列，结束列
							if(sheet.getNumMergedRegions()==regions)sheet.addMergedRegion(new CellRangeAddress(rowindex,((height/80)+rowindex),cellindex,lastcellindex));
							HSSFCell cell = (HSSFCell)row.getCell((short)cellindex);
							// The style and value wait until some text has been gathered.
							if(!"".equals(content)){
								textStyle(t, cell, wb, "none",align);
								cell.setCellValue(content);
							}
							Iterator<Element> b = t.elementIterator("B");
							Iterator<Element> i = t.elementIterator("I");
							Iterator<Element> u = t.elementIterator("U");
							while(b.hasNext()){
								Element temp = b.next();
								content = content + temp.getText();
								textStyle(t, cell, wb, "B",align);
								cell.setCellValue(content);
							}
							while(i.hasNext()){
								Element temp = i.next();
								content = content + temp.getText();
								textStyle(t, cell, wb, "I",align);
								cell.setCellValue(content);
							}
							while(u.hasNext()){
								Element temp = u.next();
								content = content + temp.getText();
								textStyle(t, cell, wb, "U",align);
								cell.setCellValue(content);
							}
						}
					}
				}
			}else{//html
				List<Element> html = document.selectNodes("root//HTML/BODY");
				Iterator<Element> it = html.iterator();
				String content="";
				while(it.hasNext()){
					Iterator<Element> ita = it.next().elementIterator("P");
					while(ita.hasNext()){
						Element e = ita.next();
							String style = e.attributeValue("STYLE");
							String align=null;
							if(style!=null){
								// The paragraph STYLE is taken as a single "name:value" pair, and
								// the name is not checked. So "text-align:center" gives "center",
								// while "text-align:center;" gives "center;", which matches no
								// alignment below.
								String styl[] = style.split(":");
								if(styl.length==2){align=styl[1];}else{align=null;}
								//预处理块元素的对齐属性
							}
							// Only SPAN elements directly under P are read. The P's own text is
							// used only when it has no SPAN.
							List<Element> spanl = e.elements("SPAN");
							if(!spanl.isEmpty()){
								for(Element t:spanl){
									String text1 = t.getText();
									content = content + text1;
									Iterator<Element> itc = t.elementIterator("SPAN");
									content = content + lookFor(itc,"SPAN");
									Row row = sheet.getRow(rowindex);
									if(row==null)row = sheet.createRow((short)rowindex);
									row.createCell((short)cellindex);
									// 单元格合并
									// 四个参数分别是：起始行，结束行，起始列，结束列
									if(sheet.getNumMergedRegions()==regions)sheet.addMergedRegion(new CellRangeAddress(rowindex,((height/80)+rowindex),cellindex,lastcellindex));
									HSSFCell cell = (HSSFCell)row.getCell((short)cellindex);
									
									if(!"".equals(content)){
										// Each SPAN gets a new font and a new style, not ones
										// taken from the caches.
										HSSFFont font = wb.createFont();
										HSSFCellStyle cellStyle = wb.createCellStyle();
										// valign comes from the text element's verticalAlign. Any
										// value other than top, middle or bottom leaves the
										// default.
										if("top".equalsIgnoreCase(valign)){cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);}else if("middle".equalsIgnoreCase(valign)){cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);}else if("bottom".equalsIgnoreCase(valign)){cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);}
										// Only center and right are set; left or a null align
										// keeps the default.
										if ("center".equalsIgnoreCase(align)){cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);}else if("right".equalsIgnoreCase(align)){cellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);}
										String fontStyle = t.attributeValue("STYLE");
										// The STYLE is read as "prop:value" pairs separated by
										// ';'. A pair without ':' has no temp[1], and the
										// resulting exception is logged and thrown below.
										if(fontStyle!=null && !"".equals(fontStyle)&& !"null".equals(fontStyle)){
											String preStyle[] = fontStyle.split(";");
											// Names are compared untrimmed, so in "color:#000000;
											// font-size:12" the second name is " font-size" and is
											// ignored.
											for(int i=0;i<preStyle.length;i++){
												String [] temp = preStyle[i].split(":");
												if("font-family".equalsIgnoreCase(temp[0])){
													font.setFontName(temp[1]);
												}else if("font-style".equalsIgnoreCase(temp[0])){
													font.setItalic("italic".equalsIgnoreCase(temp[1]));
												}else if("font-weight".equalsIgnoreCase(temp[0])){
													font.setBoldweight("bold".equalsIgnoreCase(temp[1])?HSSFFont.BOLDWEIGHT_BOLD:HSSFFont.BOLDWEIGHT_NORMAL);
												}else if("font-size".equalsIgnoreCase(temp[0])){
													// Sizes must be plain numbers: "14" gives 14 points,
													// "12.5" gives 12, and "12px" throws.
													font.setFontHeightInPoints((short)Double.valueOf(temp[1]).intValue());
												}else if("color".equalsIgnoreCase(temp[0])){
													HSSFPalette customPalette = wb.getCustomPalette();
													// The colour must be "#RRGGBB", and the nearest
													// palette entry is used rather than the exact
													// colour.
													HSSFColor hssfColor = customPalette.findSimilarColor(
															(byte)Integer.parseInt(temp[1].substring(1,3),16),
															(byte)Integer.parseInt(temp[1].substring(3,5),16),
															(byte)Integer.parseInt(temp[1].substring(5,7),16));
													short dIndex = hssfColor.getIndex();
													font.setColor(dIndex);
												}else if("text-decoration".equalsIgnoreCase(temp[0])){
													font.setUnderline("underline".equalsIgnoreCase(temp[1])?HSSFFont.U_SINGLE:HSSFFont.U_NONE);
												}
											}
										}
										cellStyle.setFont(font);
										cell.setCellStyle(cellStyle);
										cell.setCellValue(content);
									}
								}
							}else{
								// A paragraph with no SPAN adds its own direct text and gets only
								// the vertical alignment. This path adds no merged region.
								Row row = sheet.getRow(rowindex);
								if(row==null)row = sheet.createRow((short)rowindex);
								row.createCell((short)cellindex);
								HSSFCell cell = (HSSFCell)row.getCell((short)cellindex);
								HSSFCellStyle cellStyle = wb.createCellStyle();
								if("top".equalsIgnoreCase(valign)){cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);}else if("middle".equalsIgnoreCase(valign)){cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);}else if("bottom".equalsIgnoreCase(valign)){cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_BOTTOM);}
								content = content + e.getText();
								cell.setCellStyle(cellStyle);
								cell.setCellValue(content);
							}
						}
					}
				}
		} catch (Exception e) {
			// Failures are logged here and rethrown; export logs them again and wraps them in an
			// IOException.
			logger.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * Fills the style with the palette colour nearest to color. color must be "#RRGGBB", or
	 * substring and parseInt throw.
	 */
	public void colorStyle(HSSFCellStyle style,HSSFPalette palette,String color){
		HSSFColor hssfColor = palette.findSimilarColor(
				(byte)Integer.parseInt(color.substring(1,3),16),
				(byte)Integer.parseInt(color.substring(3,5),16),
				(byte)Integer.parseInt(color.substring(5,7),16));
		short dIndex = hssfColor.getIndex();		             	
		// The nearest palette colour becomes the foreground fill, and the solid pattern is needed
		// for it to be drawn.
		style.setFillForegroundColor(dIndex);
		style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
	}
	
	/**
	 * Joins, depth first, the direct text of each element from ita and of its same-named
	 * descendants. Children with other names are skipped, and an empty iterator gives "". For FONT
	 * a containing FONT b, which contains FONT c, the call on a's children gives "bc".
	 */
	public String lookFor(Iterator<Element> ita,String element){
		String content="";
		while(ita.hasNext()){
			Element t = ita.next();
			String text = t.getText();
			content = content + text;
			Iterator<Element> itb = t.elementIterator(element);
			content = content + lookFor(itb,element);
		}
		return content;
	}
	
	/**
	 * Builds a table below the previous one. Its first column is x/110+1, and its first row is
	 * lastRow plus the pixel gap from lastY counted in 80-pixel rows. With lastY 400, lastRow 10,
	 * x 220 and y 560, the table starts at row 12, column 3. Rows are created only when missing,
	 * and times counts those new rows so that lastRow moves past this table.
	 */
	public void createTable(Element table, HSSFWorkbook wb,HSSFSheet sheet,int curnum,HSSFPalette palette) throws Exception{
		int curY;
		int curX;
		int times=0;//本表格新建的行数
		curX = (int)Double.valueOf(table.attributeValue("x")).doubleValue()/110+1;
		curY = ((int)Double.valueOf(table.attributeValue("y")).doubleValue()-lastY)/80+lastRow;
		lastHeight = (int)Double.valueOf(table.attributeValue("height")).doubleValue();
		Iterator<Element> ittr = table.elementIterator("tr");
		while(ittr.hasNext()){
			Element tr = ittr.next();
			Iterator<Element> ittd = tr.elementIterator("td");
			while(ittd.hasNext()){
				Element td = ittd.next();
				String tdStr = td.getText();
				String tdHeight =  td.attributeValue("height");
				String rowIndex = td.attributeValue("rowIndex");
				String colIndex = td.attributeValue("colIndex");
				String fillColor = td.attributeValue("fillColor");
				String textAlign = td.attributeValue("textAlign");
				int height = (int)Double.valueOf(tdHeight).doubleValue();
				String fontFamily = td.attributeValue("fontFamily");
				int rowNo = (int)Double.valueOf(rowIndex).doubleValue();
				int colNo = (int)Double.valueOf(colIndex).doubleValue();
				String verticalAlign = td.attributeValue("verticalAlign");
				Row row = sheet.getRow(rowNo+curY);
				// The first td to create a row sets its height to six times the td height, in
				// twips, with a floor of 300. A height of 40 gives 300, and a height of 80 gives
				// 480.
				if(row==null){
					row = sheet.createRow(rowNo+curY);
					if(height*6>300){
						row.setHeight((short)(height*6));}else{row.setHeight((short)300);}
					times++;
				}
				row.createCell((short)colNo+curX).setCellValue(tdStr);
				HSSFCell cell = (HSSFCell)row.getCell((short)colNo+curX);
				// A cell with both spans is merged once, as one block, by the rowSpan branch.
				if(td.attributeValue("colSpan")!=null&&td.attributeValue("rowSpan")==null){
		            // A colSpan of 3 gives colspan 2, so the region covers colNo through colNo+2.
		            int colspan = Double.valueOf(td.attributeValue("colSpan")).intValue()-1;
		            sheet.addMergedRegion(new CellRangeAddress(rowNo+curY, rowNo+curY, colNo+curX, colNo+colspan+curX));
		            // The border region is the merged region itself.
		            CellRangeAddress  cra=new CellRangeAddress(rowNo+curY, rowNo+curY, colNo+curX, colNo+colspan+curX);
		            // Borders are set on the region's cells so that the outline of the merged
		            // block is drawn.
		            HSSFRegionUtil.setBorderBottom(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
                	HSSFRegionUtil.setBorderTop(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
                	HSSFRegionUtil.setBorderLeft(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
                	HSSFRegionUtil.setBorderRight(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
		        }
				if(td.attributeValue("rowSpan")!=null){
					int rowspan = Double.valueOf(td.attributeValue("rowSpan")).intValue()-1;
					int colspan = td.attributeValue("colSpan")==null?0:Double.valueOf(td.attributeValue("colSpan")).intValue()-1;
					// The rows the span reaches are made and counted here, as the borders below would
					// otherwise make them uncounted and with no height.
					for(int r=1;r<=rowspan;r++)if(sheet.getRow(rowNo+r+curY)==null){sheet.createRow(rowNo+r+curY).setHeight((short)300);times++;}
		            sheet.addMergedRegion(new CellRangeAddress(rowNo+curY, rowNo+rowspan+curY, colNo+curX, colNo+colspan+curX));
		            CellRangeAddress  cra=new CellRangeAddress(rowNo+curY, rowNo+rowspan+curY, colNo+curX, colNo+colspan+curX);
		            HSSFRegionUtil.setBorderBottom(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
                	HSSFRegionUtil.setBorderTop(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
                	HSSFRegionUtil.setBorderLeft(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
                	HSSFRegionUtil.setBorderRight(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
		        }
				// The font key holds the fontFamily and fontSize values; a missing attribute adds
				// null as a key.
				Map<String,String> fontp = new HashMap<String,String>();
				fontp.put(fontFamily, fontFamily);
				fontp.put(td.attributeValue("fontSize"), td.attributeValue("fontSize"));
				Map<String,String> stylep = new HashMap<String,String>();
				stylep.put(textAlign, textAlign);
				stylep.put(verticalAlign, verticalAlign);
				stylep.put(fillColor, fillColor);
				// The font key joins the style key, so a cached style already carries this cell's
				// font and setFont on it changes no other cell.
				stylep.putAll(fontp);
				// There are four cases: the style is cached or new, and the font is cached or new.
				// A new style gets thin borders on all sides, plus center, middle and fill only
				// when they are given. A new font is black, with the given size and family.
				if(styleMap.containsKey(stylep)){
					if(fontMap.containsKey(fontp)){
						styleMap.get(stylep).setFont(fontMap.get(fontp));
						cell.setCellStyle(styleMap.get(stylep));
						cell.setCellValue(tdStr);
					}else{
						HSSFFont font = wb.createFont();
						// fontSize is truncated to whole points, so "12.5" gives 12.
						if(td.attributeValue("fontSize")!=null)font.setFontHeightInPoints((short)Double.valueOf(td.attributeValue("fontSize")).intValue());
						if(fontFamily!=null)font.setFontName(fontFamily);
						font.setColor(HSSFColor.BLACK.index);
						styleMap.get(stylep).setFont(font);
						cell.setCellStyle(styleMap.get(stylep));
						cell.setCellValue(tdStr);
						fontMap.put(fontp, font);
					}
				}else{
					HSSFCellStyle cellStyle = wb.createCellStyle();
					// Only center and middle are read; other values keep the default.
					if(textAlign!=null && "center".equalsIgnoreCase(textAlign))cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
					if(verticalAlign!=null && "middle".equalsIgnoreCase(verticalAlign))cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); 		             	
					if(fillColor!=null)colorStyle(cellStyle,palette,fillColor);
					cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		        	cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		        	cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		        	cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		        	styleMap.put(stylep,cellStyle);
					if(fontMap.containsKey(fontp)){
						cellStyle.setFont(fontMap.get(fontp));
						cell.setCellStyle(cellStyle);
						cell.setCellValue(tdStr);
					}else{
						HSSFFont font = wb.createFont();
						if(td.attributeValue("fontSize")!=null)font.setFontHeightInPoints((short)Double.valueOf(td.attributeValue("fontSize")).intValue());
						if(fontFamily!=null)font.setFontName(fontFamily);
						font.setColor(HSSFColor.BLACK.index);
						cellStyle.setFont(font);
						cell.setCellStyle(cellStyle);
						cell.setCellValue(tdStr);
						fontMap.put(fontp, font);
					}
				}
			}
		}
		// Rows that were already present are not counted. Example: starting at row 12 with three
		// new rows, lastRow becomes 15.
		lastRow = curY + times;
		// lastY becomes this table's bottom edge in pixels.
		lastY = (int)Double.valueOf(table.attributeValue("y")).doubleValue() + lastHeight;
		// Stored in this table's sorted slot for configText to read.
		tableRowV[curnum] = lastRow;
	}
	
	/**
	 * Builds the topmost table as a full grid first: maxRow+1 rows and maxCol+1 cells, starting at
	 * row y/80+2 and column x/110+1. So x 220 and y 160 start the grid at row 4, column 3. It then
	 * writes each td into its pre-made cell, merges spans, and sets tableX, tableY, lastY, lastRow
	 * and tableRowV[0] for the later steps.
	 */
	public void createFirstTable(Element table, HSSFWorkbook wb,HSSFSheet sheet,HSSFPalette palette) throws Exception{
		if(tableMap.containsKey(0)){
			int curY;
			int curX;
			curX = (int)Double.valueOf(table.attributeValue("x")).doubleValue()/110+1;
			curY = (int)Double.valueOf(table.attributeValue("y")).doubleValue()/80+2;
			tableX = (int)Double.valueOf(table.attributeValue("x")).doubleValue();
			tableY = (int)Double.valueOf(table.attributeValue("y")).doubleValue();
			lastHeight = (int)Double.valueOf(table.attributeValue("height")).doubleValue();
			for(int h=0;h<=maxRow;h++){
				Row row = sheet.createRow((short)(h+curY));
	            // Row height follows the shortest td height in the row, with the same 300-twip
	            // floor as createTable.
	            if(tableRow[h]*6>300)
	            {row.setHeight((short)(tableRow[h]*6));}else{row.setHeight((short)300);}
	            for(int k=0;k<=maxCol;k++){
					// Column width is the narrowest td width times 40, in units of 1/256 of a
					// character, so a width of 100 gives 4000.
					sheet.setColumnWidth((short)k+curX,(short)(tableCol[k]*40)); 
					row.createCell((short)(k+curX)); 
				}
			}
			// lastRow is the row just past the grid: with curY 4 and maxRow 2 it is 7.
			lastRow = maxRow + curY + 1;
			lastY = tableY + lastHeight;
			tableRowV[0] = lastRow;
			Iterator<Element> ittr = table.elementIterator("tr");
			while(ittr.hasNext()){
				Element tr = ittr.next();
				Iterator<Element> ittd = tr.elementIterator("td");
				while(ittd.hasNext()){
					Element td = ittd.next();
					String tdStr = td.getText();
					String rowIndex = td.attributeValue("rowIndex");
					String colIndex = td.attributeValue("colIndex");
					String fillColor = td.attributeValue("fillColor");
					String textAlign = td.attributeValue("textAlign");
					String fontFamily = td.attributeValue("fontFamily");
					String verticalAlign = td.attributeValue("verticalAlign");
					int rowNo = (int)Double.valueOf(rowIndex).doubleValue();
					int colNo = (int)Double.valueOf(colIndex).doubleValue();
					Row row = sheet.getRow(rowNo+curY);
					// The row and cell always exist here, because the grid covers every rowIndex
					// and colIndex of this same table.
					row.getCell((short)colNo+curX).setCellValue(tdStr);
					HSSFCell fcell = (HSSFCell)row.getCell((short)colNo+curX);
					if(td.attributeValue("colSpan")!=null&&td.attributeValue("rowSpan")==null){
			            int colspan = Double.valueOf(td.attributeValue("colSpan")).intValue()-1;
						sheet.addMergedRegion(new CellRangeAddress(rowNo+curY, rowNo+curY, colNo+curX, colNo+colspan+curX));
						// The border region is rebuilt from tableY and tableX. Since curY is
						// tableY/80+2 and curX is tableX/110+1, it equals the merged region.
						CellRangeAddress  cra=new CellRangeAddress((tableY/80)+2+rowNo,(tableY/80)+2+rowNo,(tableX/110)+1+colNo,(tableX/110)+1+colNo+colspan);
			            HSSFRegionUtil.setBorderBottom(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
	                	HSSFRegionUtil.setBorderTop(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
	                	HSSFRegionUtil.setBorderLeft(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
	                	HSSFRegionUtil.setBorderRight(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
			        }
					if(td.attributeValue("rowSpan")!=null){
						int rowspan = Double.valueOf(td.attributeValue("rowSpan")).intValue()-1;
						int colspan = td.attributeValue("colSpan")==null?0:Double.valueOf(td.attributeValue("colSpan")).intValue()-1;
			            sheet.addMergedRegion(new CellRangeAddress(rowNo+curY, rowNo+rowspan+curY, colNo+curX, colNo+colspan+curX));
			            CellRangeAddress  cra=new CellRangeAddress((tableY/80)+2+rowNo,(tableY/80)+2+rowNo+rowspan,(tableX/110)+1+colNo,(tableX/110)+1+colNo+colspan);
			            HSSFRegionUtil.setBorderBottom(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
	                	HSSFRegionUtil.setBorderTop(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
	                	HSSFRegionUtil.setBorderLeft(HSSFCellStyle.BORDER_THIN, cra, sheet,wb);
	                	HSSFRegionUtil.setBorderRight(HSSFCellStyle.BORDER_THIN,cra, sheet,wb);
			        }
					// Fonts and styles are looked up and created the same way as in createTable.
					Map<String,String> fontp = new HashMap<String,String>();
					fontp.put(fontFamily, fontFamily);
					fontp.put(td.attributeValue("fontSize"), td.attributeValue("fontSize"));
					Map<String,String> stylep = new HashMap<String,String>();
					stylep.put(textAlign, textAlign);
					stylep.put(verticalAlign, verticalAlign);
					stylep.put(fillColor, fillColor);
					stylep.putAll(fontp);
					if(styleMap.containsKey(stylep)){
						if(fontMap.containsKey(fontp)){
							styleMap.get(stylep).setFont(fontMap.get(fontp));
							fcell.setCellStyle(styleMap.get(stylep));
							fcell.setCellValue(tdStr);
						}else{
							HSSFFont font = wb.createFont();
							if(td.attributeValue("fontSize")!=null)font.setFontHeightInPoints((short)Double.valueOf(td.attributeValue("fontSize")).intValue());
							if(fontFamily!=null)font.setFontName(fontFamily);
							font.setColor(HSSFColor.BLACK.index);
							styleMap.get(stylep).setFont(font);
							fcell.setCellStyle(styleMap.get(stylep));
							fcell.setCellValue(tdStr);
							fontMap.put(fontp, font);
						}
					}else{
						HSSFCellStyle cellStyle = wb.createCellStyle();
						if(textAlign!=null && "center".equalsIgnoreCase(textAlign))cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
						if(verticalAlign!=null && "middle".equalsIgnoreCase(verticalAlign))cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER); 		             	
						if(fillColor!=null)colorStyle(cellStyle,palette,fillColor);
						cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			        	cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			        	cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			        	cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			        	styleMap.put(stylep,cellStyle);
						if(fontMap.containsKey(fontp)){
							cellStyle.setFont(fontMap.get(fontp));
							fcell.setCellStyle(cellStyle);
							fcell.setCellValue(tdStr);
						}else{
							HSSFFont font = wb.createFont();
							if(td.attributeValue("fontSize")!=null)font.setFontHeightInPoints((short)Double.valueOf(td.attributeValue("fontSize")).intValue());
							if(fontFamily!=null)font.setFontName(fontFamily);
							font.setColor(HSSFColor.BLACK.index);
							cellStyle.setFont(font);
							fcell.setCellStyle(cellStyle);
							fcell.setCellValue(tdStr);
							fontMap.put(fontp, font);
						}
					}
				}
			}
		}
	}
	/**
	 * Places every text box. tableColW turns the first table's widths into right edges, measured
	 * from the table's left side and indexed by sheet column. A box's left and right edges then
	 * pick its first and last columns. Inside the table they round at half a column; beyond its
	 * right edge they round at 55 of each 110 pixels. The box's y picks a row by comparing it with
	 * the sorted tables, and each box then goes to createText.
	 */
	public void configText(HSSFWorkbook wb, HSSFSheet sheet,Iterator<Element> itt) throws Exception{
		tableColW = new int[maxCol+tableX/110+10];
		for(int k=0;k<maxCol+1;k++){
			// Example: tableX 220 and widths 100 and 80 give tableColW[3] = 100 and tableColW[4] =
			// 180. tableColW[2] stays 0 and serves as the left edge of the first column.
			if(k==0){tableColW[k+tableX/110+1] = tableCol[k];}else{
			tableColW[k+tableX/110+1] = tableCol[k]+tableColW[k+tableX/110];}
		}
		while(itt.hasNext()){
			int cellindex = 0;
			int lastcellindex = 0;
			int rowindex = 0;
			int lastrowindex = 0;
			Element tt = itt.next();
			int corX = (int)Double.valueOf(tt.attributeValue("x")).doubleValue();
			int corY = (int)Double.valueOf(tt.attributeValue("y")).doubleValue();
			String width = tt.attributeValue("width");
			String height = tt.attributeValue("height");
			int wid = (int)Double.valueOf(width).doubleValue();
			int hei = (int)Double.valueOf(height).doubleValue();
			String verticalAlign = tt.attributeValue("verticalAlign");
			String text = tt.getText();
			
			// For the left edge: at or left of the table, the box takes the table's first column.
			// Inside the table, it takes column a when it lies less than halfway into it, and a+1
			// otherwise. With the widths above, corX 260 is 40 into column 3 and gives 3, while
			// corX 300 is 80 in and gives 4.
			for(int a=tableX/110+1;a<tableColW.length;a++){
				if(corX-tableX<=0){cellindex=a;break;}
				if(corX-tableX>tableColW[a]){
					// Past the table's right edge, columns count as 110 pixels wide from that
					// edge, rounded at 55. With the edge at pixel 400 and maxCol 1, corX 520 is
					// 120 past it and gives column 5.
					if(corX<=(tableX+tableColW[maxCol+tableX/110+1])){continue;}else{
						if((corX-(tableX+tableColW[maxCol+tableX/110+1]))%110>=(110/2)){
							cellindex = ((corX-(tableX+tableColW[maxCol+tableX/110+1]))/110)+maxCol+tableX/110+2;
						}else{
							cellindex = ((corX-(tableX+tableColW[maxCol+tableX/110+1]))/110)+maxCol+tableX/110+1;
						}
						break;
					}
				}
				if(corX-tableX<=tableColW[a]){
					if(corX-tableX-tableColW[a-1]<((tableColW[a]-tableColW[a-1])/2)){
						if(a>=(maxCol+tableX/110+1)){
							cellindex = tableX/110+1+maxCol;
						}else if(a<=tableX/110+1){
							cellindex = tableX/110+1;
						}else{
							cellindex = a;
						}
					}else{
						cellindex = a+1;
					}
					break;}
			}
			// The right edge corX+wid is matched in the same way. Inside the table it ends on
			// column a-1 when it lies less than halfway into column a, and on a otherwise. Past
			// the table it rounds per 110 pixels, one column lower than the left-edge rule.
			for(int a=tableX/110+1;a<tableColW.length;a++){
				if(corX-tableX+wid-tableColW[a]<0){
					if((corX-tableX+wid-tableColW[a-1])<((tableColW[a]-tableColW[a-1])/2)){
						lastcellindex = a-1;
					}else{
						lastcellindex = a;
					}
					break;
				}else{
					if(corX+wid<=(tableX+tableColW[maxCol+tableX/110+1])){
						lastcellindex = (corX+wid)/110+1;
					}else{
						if((corX+wid-(tableX+tableColW[maxCol+tableX/110+1]))%110>=(110/2)){
							lastcellindex = ((corX+wid-(tableX+tableColW[maxCol+tableX/110+1]))/110)+maxCol+tableX/110+1;
						}else{
							lastcellindex = ((corX+wid-(tableX+tableColW[maxCol+tableX/110+1]))/110)+maxCol+tableX/110;
						}break;
					}
				}
			}
			
			// Rows count at 50 pixels each (times 6 over 300) from the nearest table. A box
			// between two tables counts down from the upper table in the upper half of the gap,
			// and otherwise back from the lower table. A box below the last table counts down from
			// it, and a box above the first counts up from it. With no tables, the row counts from
			// the sheet top.
			if(tableHeightV.length>0){
				for(int i=0;i<tableHeightV.length;i++){
					if(tableYV[i]>corY&&i>0){
						if(((tableYV[i]-tableYV[i-1]-tableHeightV[i-1])/2)>(corY-tableYV[i-1]-tableHeightV[i-1])){//文本框在上半部的特殊处理
							// Example: the upper table's bottom is at 300 with tableRowV 10, and
							// the lower table is at 500. A box at y 340 is 40 into a 200-pixel
							// gap, under half, and gets row 10.
							rowindex = tableRowV[i-1]+((corY-tableYV[i-1]-tableHeightV[i-1])*6/300);
							// The last row adds one row per 80 pixels of the box's width.
							lastrowindex = rowindex + wid/80;
						}else{//一般情况
							// It counts back from the row above the lower table's first row.
							rowindex = tableRowV[i-1]+((tableYV[i]-tableYV[i-1]-tableHeightV[i-1])/80)-1-((tableYV[i]-corY)*6/300);
							lastrowindex = rowindex + wid/80;
						}break;
					}else if((tableYV.length==1)&&(corY>tableYV[i])){
						rowindex = tableRowV[i]+((corY-tableYV[i]-tableHeightV[i])*6/300);
						lastrowindex = rowindex + wid/80;
						break;
					}else if((i==0)&&(corY<tableYV[i])){
						// With the box above the first table, the box counts up from that
						// table's top row.
						rowindex = (tableYV[i]/80)+1-((tableYV[i]-corY)*6/300);
						lastrowindex = rowindex + wid/80;
						break;
					}else{
						// For a box below table i, this row is provisional and is replaced on the
						// next pass; after the last table it stays.
						rowindex = tableRowV[i]+((corY-tableYV[i]-tableHeightV[i])*6/300);
						lastrowindex = rowindex + wid/80;
					}
				}
			}else{
				// Example: y 260 gives row 5.
				rowindex = corY*6/300;
				lastrowindex = rowindex + wid/80;
			}
			while(cellindex>lastcellindex)lastcellindex++;//如果前者大于后者，则令后者大于等于前者
			// A box far above the first table can count up past row 0, so the row is clamped to 0.
			if(rowindex<0)rowindex = 0;
			createText(wb, sheet,wid,hei,text,cellindex,lastcellindex,rowindex,lastrowindex,verticalAlign);
		}
	}
	
	/**
	 * Styles a TEXTFORMAT cell. The font cache key is FACE, SIZE and the bold, italic or underline
	 * flag, and the style cache key is the alignment with the font key.
	 */
	public void textStyle(Element t,HSSFCell cell,HSSFWorkbook wb,String style,String align) throws Exception{
		Map<String,String> fontp = new HashMap<String,String>();
		fontp.put(t.attributeValue("FACE"), t.attributeValue("FACE"));
		fontp.put(t.attributeValue("SIZE"), t.attributeValue("SIZE"));
		fontp.put(style, style);
		Map<String,String> stylep = new HashMap<String,String>();
		stylep.put(align, align);
		stylep.putAll(fontp);
		// These are the same four cases as for table cells. The flag in the font key keeps plain,
		// bold, italic and underlined fonts apart, and a new style honours only CENTER.
		if(styleMap.containsKey(stylep)){
			if(fontMap.containsKey(fontp)){
				styleMap.get(stylep).setFont(fontMap.get(fontp));
				cell.setCellStyle(styleMap.get(stylep));
			}else{
				HSSFFont font = wb.createFont();
				if(t.attributeValue("FACE")!=null)font.setFontName(t.attributeValue("FACE"));
				if(t.attributeValue("SIZE")!=null)font.setFontHeightInPoints((short)Double.valueOf(t.attributeValue("SIZE")).intValue());
				if("B".equalsIgnoreCase(style))font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
				if("I".equalsIgnoreCase(style))font.setItalic(true);
				if("U".equalsIgnoreCase(style))font.setUnderline(HSSFFont.U_SINGLE);
				font.setColor(HSSFColor.BLACK.index);
				styleMap.get(stylep).setFont(font);
				cell.setCellStyle(styleMap.get(stylep));
				fontMap.put(fontp, font);
			}
		}else{
			HSSFCellStyle cellStyle = wb.createCellStyle();
			if(align!=null && "CENTER".equalsIgnoreCase(align))cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			styleMap.put(stylep,cellStyle);
			if(fontMap.containsKey(fontp)){
				cellStyle.setFont(fontMap.get(fontp));
				cell.setCellStyle(cellStyle);
			}else{
				HSSFFont font = wb.createFont();
				if(t.attributeValue("FACE")!=null)font.setFontName(t.attributeValue("FACE"));
				if(t.attributeValue("SIZE")!=null)font.setFontHeightInPoints((short)Double.valueOf(t.attributeValue("SIZE")).intValue());
				font.setColor(HSSFColor.BLACK.index);
				if("B".equalsIgnoreCase(style))font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
				if("I".equalsIgnoreCase(style))font.setItalic(true);
				if("U".equalsIgnoreCase(style))font.setUnderline(HSSFFont.U_SINGLE);
				styleMap.get(stylep).setFont(font);
				cell.setCellStyle(styleMap.get(stylep));
				fontMap.put(fontp, font);
			}
		}
	}
}
