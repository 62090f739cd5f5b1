/*
 * Converts a dom4j layout tree into an RTF document through iText's RtfWriter2, placing positioned
 * blocks one after another down the page. The root's children carry pixel x, y, width and height
 * attributes: "text" children hold an XML string of P paragraphs with font, b, i and u markup, and
 * "table" children hold tr and td rows. export sorts the children by y, sets margins, opens the
 * iText Document and calls createWord, which builds a Paragraph or Table per block and then writes
 * them with blank lines sized from the vertical gaps. The instance fields word, chinaFont, elmList
 * and paragraphList are set by export and read by createWord, so createWord only works after
 * export has prepared them.
 */
package ime.export.tool;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.rtf.RtfWriter2;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class WordExporter {
	private static Logger logger = Logger.getLogger(WordExporter.class.getName());
	private static float MM_RATIO = (float) (25.4 / 96.0); // 像素转成mm的比率
	/**
	 * Points per pixel at 96 pixels per inch, 0.75; dividing a point value by it gives pixels,
	 * e.g. a 36 pt margin is 48 px.
	 */
	private static float POINTS_RATIO = (float) (72.0 / 96.0);
	/**
	 * One text line taken as 5 mm, expressed in pixels: 5 / (25.4 / 96) is about 18.9 px.
	 */
	private static float LINE_HEIGHT = 5.0f / MM_RATIO;
	/**
	 * Page width in pixels that x positions and table widths are measured against in getAlignment
	 * and the table width ratio.
	 */
	private float wordWidth = 800;
	/**
	 * The root's child elements in ascending y order, filled by export and walked by createWord.
	 */
	private List<Object> elmList = null;
	/**
	 * The iText document being built; created and opened in export and closed by createWord.
	 */
	private Document word = null;
	/**
	 * Holds the source element for each block at the same index in createWord's block list; text
	 * elements merged into an earlier line are not added, so both lists stay the same length.
	 */
	private List<Element> paragraphList = new ArrayList<Element>(); // 生成word形如：段落／表格／段落／表格……顺序
	/**
	 * The CJK base font created in export; every Font built here starts from it, so it must be set
	 * before any block is converted.
	 */
	private BaseFont chinaFont = null;

	/**
	 * 生成文本位置
	 * 
	 * @param textElm
	 * @throws Exception
	 */
	private Paragraph getParagraphText(Element textElm) throws Exception {
		// Parses the text element's body as its own XML document, with external entities and
		// external DTD loading switched off, and puts the chunks of every P into one Paragraph.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.dom4j.Document d1 = reader.read(new StringReader(textElm.getText()));
		Element rootElm = d1.getRootElement();
		Paragraph text = new Paragraph();

		int i = 0;
		// Each P adds its chunks to the same Paragraph, so several P elements become one run of
		// text.
		for (Iterator it = rootElm.elementIterator("P"); it.hasNext();) {
			Element tmpElm = (Element) it.next();
			createChunkText(tmpElm.elementIterator(), text, null);

			// Only the first P sets the alignment; i is 1 from the second P on, so later P
			// elements only add chunks.
			if (i != 0) {
				continue;
			}

			String paragraphAlign = tmpElm.attributeValue("ALIGN");
			if (null != paragraphAlign) {
				if ("center".equalsIgnoreCase(paragraphAlign)) {
					// Passes the attribute text to iText's string form of setAlignment, which
					// takes alignment names such as "center".
					text.setAlignment(tmpElm.attributeValue("ALIGN"));
				} else {
					// Any ALIGN other than center is ignored and the alignment is derived from the
					// block's x, the same as when ALIGN is missing.
					text.setAlignment(getAlignment(this.wordWidth, Float.valueOf(textElm
							.attributeValue("x")).floatValue()));
				}
			} else {
				float left = Float.valueOf(textElm.attributeValue("x")).floatValue();
				text.setAlignment(getAlignment(this.wordWidth, left));
			}

			i++;
		}

		return text;
	}

	/**
	 * 封装文本
	 * 
	 * @param tmpIterator
	 * @param text
	 * @throws Exception
	 */
	private void createChunkText(Iterator<?> tmpIterator, Paragraph text, Chunk tmpVo)
			throws Exception {
		// Chunk made or reused at the current level; it is passed down as the enclosing chunk when
		// the element's children are walked, and an element with another name keeps the previous
		// sibling's value.
		Chunk tmpVo1 = null;

		while (tmpIterator.hasNext()) {
			Element tmpElm = (Element) tmpIterator.next();

			// font starts a new chunk from its own direct text only; nested b, i and u elements
			// add their text through the recursive walk below.
			if ("font".equalsIgnoreCase(tmpElm.getName())) {
				tmpVo1 = new Chunk(tmpElm.getText());
				tmpVo = tmpVo1;
				tmpVo.setFont(getFont(tmpElm));
				text.add(tmpVo);
			} else if ("b".equalsIgnoreCase(tmpElm.getName())) {
				// b takes the whole text under it, including nested elements, and uses the nearest
				// font ancestor's font with bold added.
				tmpVo1 = new Chunk(tmpElm.getStringValue());
				tmpVo = tmpVo1;

				Element parentElm = getParentElm(tmpElm);
				Font tmpFont = getFont(parentElm);
				tmpFont.setStyle(tmpFont.getStyle() | Font.BOLD);
				tmpVo.setFont(tmpFont);
				text.add(tmpVo);
			} else if ("i".equalsIgnoreCase(tmpElm.getName())) {
				Element parentElm = getParentElm(tmpElm);
				// Directly under font, i starts its own chunk; under b, i or u, an enclosing chunk
				// is passed in, so italic is added to that chunk and the direct text is appended
				// to it.
				if ("font".equalsIgnoreCase(tmpElm.getParent().getName())) {
					tmpVo = null;
				}

				if (null == tmpVo) {
					Font tmpFont = getFont(parentElm);
					tmpFont.setStyle(tmpFont.getStyle() | Font.ITALIC);
					tmpVo = new Chunk(tmpElm.getStringValue(), tmpFont);
					text.add(tmpVo);
				}

				// Every Font returned by getFont is new, so adding a style bit here changes only
				// this chunk.
				Font tmpFont = tmpVo.getFont();
				tmpFont.setStyle(tmpFont.getStyle() | Font.ITALIC);
				tmpVo.setFont(tmpFont);
				tmpVo.append(tmpElm.getText());
				tmpVo1 = tmpVo;
			} else if ("u".equalsIgnoreCase(tmpElm.getName())) {
				Element parentElm = getParentElm(tmpElm);

				if ("font".equalsIgnoreCase(tmpElm.getParent().getName())) {
					tmpVo = null;
				}

				if (null == tmpVo) {
					Font tmpFont = getFont(parentElm);
					tmpFont.setStyle(tmpFont.getStyle() | Font.UNDERLINE);
					tmpVo = new Chunk(tmpElm.getStringValue(), tmpFont);
					text.add(tmpVo);
				}

				Font tmpFont = tmpVo.getFont();
				tmpFont.setStyle(tmpFont.getStyle() | Font.UNDERLINE);
				tmpVo.setFont(tmpFont);
				tmpVo.append(tmpElm.getText());
				tmpVo1 = tmpVo;
			}

			// Walks the children with the chunk from this level, so markup nested under b, i or u
			// adds its style to that same chunk.
			createChunkText(tmpElm.elementIterator(), text, tmpVo1);
		}
	}

	/**
	 * Returns the nearest ancestor named font, in any letter case; the element must have one,
	 * since the loop has no other exit.
	 */
	private Element getParentElm(Element elm) throws Exception {
		Element chi = elm;
		Element parent = null;

		while (true) {
			parent = chi.getParent();
			if ("font".equalsIgnoreCase(parent.getName())) {
				return parent;
			}
			chi = parent;
		}
	}

	/**
	 * 获得字体
	 * 
	 * @param elm
	 * @return
	 */
	private Font getFont(Element elm) throws Exception {
		// font
		Font tmpFont = new Font(this.chinaFont, 12f, Font.NORMAL);

		// family
		if (elm.attributeValue("FACE") != null) {
			// Starts from chinaFont at 12 pt and applies only the FACE, SIZE and COLOR attributes
			// that are present; SIZE is divided by 1.2, so SIZE 18 gives 15 pt.
			tmpFont.setFamily(elm.attributeValue("FACE"));
		}

		// size
		if (elm.attributeValue("SIZE") != null) {
			tmpFont.setSize(Float.valueOf(elm.attributeValue("SIZE")) / 1.2f);
		}

		// color
		if (elm.attributeValue("COLOR") != null) {
			// COLOR is read as a hex string after its first character, so "#FF0000" becomes
			// Color(0xFF0000), red.
			Color tmpColor = new Color(Integer
					.valueOf(elm.attributeValue("COLOR").substring(1), 16).intValue());
			tmpFont.setColor(tmpColor);
		}

		return tmpFont;
	}

	/**
	 * Called from createWord's finally block, so the document is ended even when building a block
	 * fails.
	 */
	private void close() {
		if (this.word != null) {
			word.close();
		}
	}

	/**
	 * Maps an x position in pixels to left, center or right by which eighth of the usable width it
	 * falls into; word must already exist because its margins are read.
	 */
	private int getAlignment(float maxWidth, float left) {
		int align = com.lowagie.text.Element.ALIGN_LEFT;

		if (left <= 0) {
			return align;
		}

		// Both margins are turned from points to pixels; with 36 pt margins and width 800 the
		// usable width is 800 - 96 = 704 px, so one eighth is 88 px.
		float maxTmpWidth = maxWidth - (word.leftMargin() + word.rightMargin()) / POINTS_RATIO;
		float tmpLeft = left - word.leftMargin() / POINTS_RATIO;
		float wideSize = maxTmpWidth / 8;
		// With those numbers x 100 gives 52 (left), x 200 gives 152 (center) and x 500 gives 452
		// (right, at 352 or more).
		if (tmpLeft < wideSize) {
			align = com.lowagie.text.Element.ALIGN_LEFT;
		} else if (tmpLeft > wideSize && tmpLeft < (wideSize * 4)) {
			align = com.lowagie.text.Element.ALIGN_CENTER;
		} else if (tmpLeft >= (wideSize * 4)) {
			align = com.lowagie.text.Element.ALIGN_RIGHT;
		} else {
			// Reached only when tmpLeft equals one eighth exactly, which is treated as center.
			align = com.lowagie.text.Element.ALIGN_CENTER;
		}

		return align;
	}

	/**
	 * 生成
	 * 
	 */
	public void createWord() throws Exception {
		// Blocks in output order, Paragraph or Table; paragraphList holds the matching source
		// elements.
		List<Object> tmpList = new ArrayList<Object>();
		try {
			int startY = 0;
			Paragraph tmpPtg = null;
			Element parentElm = null;
			// Text whose y is within 5 px of the y where the current line started is appended to
			// that line's Paragraph instead of starting a new block.
			for (Element tmpElm : (List<Element>) (List) elmList) {
				// 文本节点
				if ("text".equals(tmpElm.getName())) {
					// 合并字符位置变化小的段落
					if (tmpPtg != null && Math.abs(startY - Integer.valueOf(tmpElm.attributeValue("y"))) < 5) {
						// Padding is measured from the x of the text that started the line and
						// against the width of every chunk already in it, earlier padding
						// included.
						int startX = Integer.valueOf(parentElm.attributeValue("x"));
						float curX = Float.valueOf(tmpElm.attributeValue("x"));

						float len = 0;
						for (Chunk tmpCk : (ArrayList<Chunk>) tmpPtg.getChunks()) {
							len += tmpCk.getWidthPoint();
						}

						// 计算需要增加字符数
						float num = curX - startX - len / POINTS_RATIO;
						// 计算一个字符
						Chunk tmpCk = new Chunk(" ", tmpPtg.getFont());
						// Both are pixels. For example, a 100 px gap with a 3 pt space width gives
						// 100 / 4 = 25 spaces. A negative gap gives zero spaces.
						int blankNum = (int) (num / (tmpCk.getWidthPoint() / POINTS_RATIO));

						// 字符填补空位置
						for (int i = 0; i < blankNum; i++) {
							tmpPtg.add(new Chunk(" ", tmpPtg.getFont()));
						}

						// The merged text keeps its own chunks and fonts, but only the first
						// Paragraph's alignment applies to the line.
						Paragraph textVo = getParagraphText(tmpElm);
						for (Chunk tmpCk1 : (ArrayList<Chunk>) textVo.getChunks()) {
							tmpPtg.add(tmpCk1);
						}
						// Skipping the list updates means a merged element never gets its own
						// blank-line gap.
						continue;
					}

					startY = Integer.valueOf(tmpElm.attributeValue("y"));
					Paragraph textVo = getParagraphText(tmpElm);
					tmpPtg = textVo;
					parentElm = tmpElm;
					tmpList.add(textVo);
					paragraphList.add(tmpElm);
				} else if ("table".equals(tmpElm.getName())) {
					// 表格节点
					float width = Float.valueOf(tmpElm.attributeValue("width"));
					float left = Float.valueOf(tmpElm.attributeValue("x"));
					// Column count is the widest row, where a td with colSpan counts as that many
					// columns; a row of one td with colSpan 2 plus one plain td gives 3.
					int cols = 0;

					for (Iterator it1 = tmpElm.elementIterator("tr"); it1.hasNext();) {
						Element tmpRow = (Element) it1.next();

						int cols1 = 0;
						Element tmpCol;
						for (Iterator it2 = tmpRow.elementIterator("td"); it2.hasNext();) {
							tmpCol = (Element) it2.next();
							String colNum = tmpCol.attributeValue("colSpan");

							if (null != colNum) {
								cols1 += Integer.valueOf(colNum);
							} else {
								cols1 += 1;
							}
						}
						if (cols1 > cols) {
							cols = cols1;
						}
					}

					// The comma-separated widths of one row; the check at the end of each row also
					// removes its trailing comma, so the split below has no empty last entry.
					StringBuilder colWidth = new StringBuilder();
					for (Iterator it1 = tmpElm.elementIterator("tr"); it1.hasNext();) {
						Element tmpRow = (Element) it1.next();
						colWidth.setLength(0);

						for (Iterator it2 = tmpRow.elementIterator("td"); it2.hasNext();) {
							Element tmpCol = (Element) it2.next();
							float cellWidth = Float.valueOf(tmpCol.attributeValue("width"));
							String colSpan = tmpCol.attributeValue("colSpan");
							if (colSpan == null) {
								colWidth.append(cellWidth).append(",");
							} else {
								if (Integer.valueOf(colSpan) == 1)
									colWidth.append(cellWidth).append(",");
								else
									for (int k = 0; k < Integer.valueOf(colSpan); k++)
										colWidth.append(cellWidth / Integer.valueOf(colSpan)).append(",");
							}
						}
						// A td spanning columns shares its width among them. Stops at the first
						// row with no such td, so that row's widths become the column widths.
						// Otherwise the last row's widths are used.
						if (colWidth.lastIndexOf(",") != -1
								&& colWidth.deleteCharAt(colWidth.lastIndexOf(",")).toString()
										.split(",").length == tmpRow.elements().size()) {
							break;
						}
					}
					// With three plain tds of widths 100, 200 and 300, the first such row gives
					// "100.0,200.0,300.0" and the widths 100, 200 and 300.
					String[] colWidths = colWidth.toString().split(",");
					float[] floatWidths = new float[colWidths.length];
					for (int ki = 0; ki < colWidths.length; ki++) {
						floatWidths[ki] = Float.valueOf(colWidths[ki]);
					}

					// A Table is built and added even when later rows are shorter;
					// setAutoFillEmptyCells lets iText fill cells a row leaves empty.
					Table table = new Table(cols);
					// 设置表格
					table.setWidths(floatWidths);
					table.setAutoFillEmptyCells(true);
					int align = getAlignment(this.wordWidth, left);
					table.setAlignment(align);
					float tmpTotalWidth = this.wordWidth
							- (word.leftMargin() + word.rightMargin()) / POINTS_RATIO;
					// Block width as a share of the usable width; 352 px out of 704 gives 50%, and
					// anything above 0.9 is set to the full 100%.
					float rs = width / tmpTotalWidth;
					table.setWidth(rs > 0.9 ? 100 : rs * 100);
					 table.setBorderWidth(1);
					table.setPadding(0);
					table.setSpacing(0);

					// 遍历行
					for (Iterator row = tmpElm.elementIterator("tr"); row.hasNext();) {
						Element rowElm = (Element) row.next();
						int tdnum = 0;
						// The td with the longest direct text in bytes, in the platform charset,
						// gets the vertical padding below; on a tie the earlier td keeps it.
						int maxLenTdIndex = 0;
						int tmpMaxLen = 0;

						// 查找单元格内长度最多
						for (Iterator col = rowElm.elementIterator("td"); col.hasNext();) {
							Element tmpColElm = (Element) col.next();

							// 查找长度最大td索引
							if (tmpMaxLen == 0) {
								tmpMaxLen = tmpColElm.getText().getBytes().length;
								maxLenTdIndex = tdnum;
							} else if (tmpColElm.getText().getBytes().length > tmpMaxLen) {
								tmpMaxLen = tmpColElm.getText().getBytes().length;
								maxLenTdIndex = tdnum;
							}

							tdnum++;
						}

						tdnum = 0;
						// 遍历td
						for (Iterator td = rowElm.elementIterator("td"); td.hasNext();) {
							Element tmpTdElm = (Element) td.next();

							Font tmpFont = new Font(this.chinaFont, 12f, Font.NORMAL);
							String fontSize = tmpTdElm.attributeValue("fontSize");
							if (null != fontSize) {
								// Same scaling as SIZE in getFont: fontSize 12 gives 10 pt.
								tmpFont.setSize(Float.valueOf(fontSize) / 1.2f);
							}

							String textDecoration = tmpTdElm.attributeValue("textDecoration");
							if (null != textDecoration && "underline".equals(textDecoration)) {
								tmpFont.setStyle(tmpFont.getStyle() | Font.UNDERLINE);
							}

							String fontStyle = tmpTdElm.attributeValue("fontStyle");
							if (null != fontStyle && "italic".equals(fontStyle)) {
								tmpFont.setStyle(tmpFont.getStyle() | Font.ITALIC);
							}

							String fontFamily = tmpTdElm.attributeValue("fontFamily");
							if (null != fontFamily) {
								tmpFont.setFamily(fontFamily);
							}

							String fontWeight = tmpTdElm.attributeValue("fontWeight");
							if (null != fontWeight && "bold".equals(fontWeight)) {
								tmpFont.setStyle(tmpFont.getStyle() | Font.BOLD);
							}

							String content = tmpTdElm.getText();
							String rowSpan = tmpTdElm.attributeValue("rowSpan");
							// Only the longest td, and only when it does not span rows, is padded
							// with newlines, so its cell grows toward the td's height.
							if (maxLenTdIndex == tdnum && (null == rowSpan || "1".equals(rowSpan))) {
								// 长度最长单元格处理 是否填补空换行
								Chunk checkCk = new Chunk(content, tmpFont);
								float lenSize = checkCk.getWidthPoint() / POINTS_RATIO;
								content = checkCk.getContent();
								// Text width in pixels divided by the td width gives the lines the
								// text wraps to, rounded down; 300 px of text in a 200 px td gives
								// 1.
								int wrapLines = (int) (lenSize / Float.valueOf(tmpTdElm
										.attributeValue("width")));
								
								// The cast applies to the division only; for a 100 px tall td at
								// 12 pt, a line is 1.2 * 18.9, about 22.7 px, so 100 / 22.7 gives
								// 4, less 1 wrapped line, 3.
								int blankNum = (int) (Integer.valueOf(tmpTdElm
										.attributeValue("height"))
										/ (tmpFont.getSize() / 10 * LINE_HEIGHT)) - wrapLines;

								String valign = tmpTdElm.attributeValue("verticalAlign");
								if (null != valign) {
									if ("center".equalsIgnoreCase(valign) || "middle".equalsIgnoreCase(valign)){ // 垂直居中
										
										// An odd count is reduced by one, so 3 becomes 2 and the
										// text gets one newline before and one after; a negative
										// count adds none.
										for (int line = 0; line < (blankNum%2==0 ? blankNum : blankNum-1); line++) {
											if(line%2==0){
												content = "\n" + content;
											}else{
												content = content + "\n";
											}											
										}
									} else { // 其它垂直对齐：空行补在文本之后
										for (int line = 0; line < (blankNum%2==0 ? blankNum : blankNum-1); line++) {
											content = content + "\n";
										}
									}
								}else{
									for (int line = 0; line < (blankNum%2==0 ? blankNum : blankNum-1); line++) {
										if(line%2==0){
											content = "\n" + content;
										}else{
											content = content + "\n";
										}											
									}								
								}


							}

							// Counted after the check so tdnum matches the index from the search
							// loop for the same td.
							tdnum++;
							// 创建单元格
							Cell cel = new Cell(new Chunk(content, tmpFont));

							// 设置单元格属性
							String colSpan = tmpTdElm.attributeValue("colSpan");
							// colSpan and rowSpan pass straight to the cell; iText uses them to
							// place the next cells in the row.
							if (null != colSpan) {
								cel.setColspan(Integer.valueOf(colSpan));
							}

							String rowSpan1 = tmpTdElm.attributeValue("rowSpan");
							if (null != rowSpan1) {
								cel.setRowspan(Integer.valueOf(rowSpan1));
							}

							// textAlign and verticalAlign are passed as names to iText's string
							// setters; with no verticalAlign the cell is centred vertically.
							String textAlign = tmpTdElm.attributeValue("textAlign");
							if (null != textAlign) {
								cel.setHorizontalAlignment(textAlign);
							}

							String valign = tmpTdElm.attributeValue("verticalAlign");
							if (null != valign) {
								cel.setVerticalAlignment(valign);
							} else {
								cel.setVerticalAlignment(com.lowagie.text.Element.ALIGN_MIDDLE);
							}

							// Same hex form as COLOR in getFont: the first character is dropped
							// and the rest parsed as hex.
							String fillColor = tmpTdElm.attributeValue("fillColor");
							if (null != fillColor) {
								Color tmpColor = new Color(Integer.valueOf(
										fillColor.substring(1), 16).intValue());
								cel.setBackgroundColor(tmpColor);
							}

							table.addCell(cel);
						}
					}

					tmpList.add(table);

					paragraphList.add(tmpElm);
				}
			}

			// 计算段落间空行
			int listSize = tmpList.size();
			// Each block after the first is preceded by one newline per LINE_HEIGHT of gap between
			// the bottom of the block before it and its own top.
			for (int i = 0; i < listSize; i++) {
				if (i != 0) {
					Element startElm = paragraphList.get(i - 1);
					Element endElm = paragraphList.get(i);

					// For a merged line the height is that of the text that started it; y 100 and
					// height 40 followed by y 200 gives a 60 px gap.
					float gap = Integer.valueOf(endElm.attributeValue("y"))
							- Integer.valueOf(startElm.attributeValue("y"))
							- Integer.valueOf(startElm.attributeValue("height"));
					// 60 / 18.9 gives 3 newlines; overlapping or touching blocks get 1.
					int blankNum = (int) (gap / LINE_HEIGHT);

					if (blankNum < 0 || blankNum == 0) {
						blankNum = 1;
					}

					for (int m = 0; m < blankNum; m++) {
						word.add(new Chunk("\n"));
					}
				}

				word.add((com.lowagie.text.Element) tmpList.get(i));
			}
		} finally {
			close();
		}
	}

	public void export(org.dom4j.Document doc, OutputStream out) throws IOException {
		try {		
			Element docElm = doc.getRootElement();
			List tmpList = docElm.elements();
			// Resets the state left by an earlier call, so one exporter can export again.
			elmList = new ArrayList<Object>();
			paragraphList.clear();
			for (Iterator it = tmpList.iterator(); it.hasNext();) {
				elmList.add(it.next());
			}

			// Sorting by x first finds the leftmost x; because Collections.sort is stable, the y
			// sort below keeps blocks of equal y in x order.
			Collections.sort(elmList, new Comparator<Object>() {
				public int compare(Object obj1, Object obj2) {
					Element tmp1 = (Element) obj1;
					Element tmp2 = (Element) obj2;
					return (Integer.valueOf(tmp1.attributeValue("x")))
							.compareTo(Integer.valueOf(tmp2.attributeValue("x")));
				}
			});

			// 保存左侧x坐标
			float tmpLeft = Float.valueOf(((Element) elmList.get(0)).attributeValue("x"));

			Collections.sort(elmList, new Comparator<Object>() {
				public int compare(Object obj1, Object obj2) {
					Element tmp1 = (Element) obj1;
					Element tmp2 = (Element) obj2;
					return (Integer.valueOf(tmp1.attributeValue("y")))
							.compareTo(Integer.valueOf(tmp2.attributeValue("y")));
				}
			});

			// iText gives a Document built from a page size 36 pt margins on every side; they are
			// kept when paddingLeft is missing.
			word = new Document(PageSize.A4);
			// STSongStd-Light with UniGB-UCS2-H is an iText Asian font pair for Chinese text, used
			// as the base of every font here.
			chinaFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);

			String margins = docElm.attributeValue("paddingLeft");
			if (null != margins) {
				if ((Float.valueOf(margins)) < 36f){
					// With paddingLeft 20 and leftmost x 80 px, 80 is above 48 px, so the left
					// margin becomes 60 pt; with x 40 the defaults stay.
					if (tmpLeft > (36f / POINTS_RATIO)) {
						word.setMargins(tmpLeft * POINTS_RATIO, 36f,
								36f, 36f);
					}
				}
				else {
					
					word.setMargins(Float.valueOf(margins) * POINTS_RATIO, 36f,
							36f, 36f);
		
				}
			}
			// The writer must be attached before open, and createWord must run after open because
			// it adds blocks and closes the document.
			RtfWriter2.getInstance(word, out);
			word.open();
			createWord();
		} catch (Exception e) {
			// Errors are logged and thrown, so callers can tell a failed export from a successful
			// one.
			logger.error(e.getMessage(), e);
			throw new IOException(e.getMessage(), e);
		}
	}
}
