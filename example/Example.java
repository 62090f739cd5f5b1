import ime.export.tool.ExcelExporter;
import ime.export.tool.WordExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.log4j.BasicConfigurator;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Reads a positioned XML page and writes it as an .xls sheet and an .rtf document.
 * Usage: java Example page.xml out, which writes out.xls and out.rtf.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// Errors the exporters log show on the console.
		BasicConfigurator.configure();
		// args[0] is the page file and args[1] the output path without its extension.
		Document page = new SAXReader().read(new File(args[0]));
		OutputStream xls = new FileOutputStream(args[1] + ".xls");
		try {
			new ExcelExporter().export(page, xls);
		} finally {
			xls.close();
		}
		// Opened only after the .xls export returns, so a failed sheet leaves no .rtf file behind.
		OutputStream rtf = new FileOutputStream(args[1] + ".rtf");
		try {
			new WordExporter().export(page, rtf);
		} finally {
			rtf.close();
		}
		System.out.println("wrote " + args[1] + ".xls and " + args[1] + ".rtf");
	}
}
