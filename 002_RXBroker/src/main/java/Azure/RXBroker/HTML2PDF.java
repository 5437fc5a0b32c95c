/*
 * Converts an HTML file to a PDF. JTidy parses the HTML into a DOM, and the text of its style
 * elements goes to CSSParser. Each class reference that matches a parsed class is then inlined
 * into that element's style attribute. The DOM is transformed by conf/xhtml2fo.xsl into XSL-FO,
 * written to a temporary .fo file, and rendered by FOP into the input name plus ".pdf". Shared
 * static state ties the steps together: process sets fopFactory, which convertFO2PDF reads, and
 * deReferenceStyle fills change, which makeChanges then rewrites and which is kept across calls.
 */
package Azure.RXBroker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.apps.PageSequenceResults;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;
import org.xml.sax.SAXException;

public class HTML2PDF {

	/**
	 * Built in process from lib/fop/fop/conf/fop.xconf and read by convertFO2PDF, so it is null
	 * until process has run at least once.
	 */
	private static FopFactory fopFactory;

	public static void process(String htmlFileName)  {

		FileInputStream input = null;
		try {
			// Rebuilt on each call, replacing the factory from any earlier call.
			fopFactory = FopFactory.newInstance(new File("lib/fop/fop/conf/fop.xconf"));
			input = new FileInputStream(htmlFileName);

			Tidy tidy = new Tidy();

			tidy.setDropProprietaryAttributes(true);
			tidy.setMakeBare(true);
			tidy.setMakeClean(true);

			Document xmlDoc = tidy.parseDOM(input, null);
			input.close();

			StringBuilder styleMaster = new StringBuilder();

			NodeList sTags = xmlDoc.getElementsByTagName("style");

			// Concatenates the text of every style element in document order, so rules from all
			// blocks reach CSSParser as one stylesheet.
			for (int i = 0; i < sTags.getLength(); i++) {
				String styleBody = sTags.item(i).getFirstChild().getNodeValue();
				styleMaster.append(styleBody);
			}

			// Keys are class selectors with a leading '.', and values are their declarations,
			// which is the form makeChanges expects.
			HashMap<String, String> styles = CSSParser.getStyles(styleMaster.toString());

			NodeList allTags = xmlDoc.getChildNodes();

			// All matching elements are collected first and rewritten afterwards, so the walk sees
			// every class attribute before any is removed.
			deReferenceStyle(allTags, styles);
			makeChanges(styles);

			// The temp-file prefix is the text after the last backslash, so "C:\docs\a.htm" gives
			// "a.htm" and a name without a backslash is used whole. File.createTempFile rejects a
			// prefix shorter than three characters.
			File tempHTML = File.createTempFile(htmlFileName.substring(htmlFileName.lastIndexOf("\\") + 1), ".xml");
			FileOutputStream xmlOut = new FileOutputStream(tempHTML);
			tidy.pprint(xmlDoc, xmlOut);
			xmlOut.close();
			
			// The stylesheet stream stays open until xml2FO has built its transformer and
			// finished.
			FileInputStream xsl = new FileInputStream(new File("conf/xhtml2fo.xsl"));
			xml2FO(htmlFileName, xmlDoc, xsl);
			xsl.close();
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException and is caught first, so this
			// message names the HTML file even when the missing file is the stylesheet.
			System.out.println("File not found: " + htmlFileName);
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Elements queued by deReferenceStyle for makeChanges. Duplicates are kept out by a linear
	 * contains check.
	 */
	public static ArrayList<Node> change = new ArrayList<Node>();

	/**
	 * Collect all element nodes whose class attribute refers to a known style
	 * class.
	 */
	public static void deReferenceStyle(NodeList nodes, HashMap<String, String> styles) {

		// Children are visited before the element's own class is checked, so descendants are
		// queued ahead of their ancestors.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node cn = nodes.item(i);
			if (cn.getNodeType() == Node.ELEMENT_NODE) {
				if (cn.hasChildNodes()) {
					deReferenceStyle(cn.getChildNodes(), styles);
				}
				NamedNodeMap na = cn.getAttributes();
				Node an = na.getNamedItem("class");
				if (an != null) {
					// Only a class value that matches one key exactly counts, so class="a b" looks
					// up ".a b" and is skipped.
					String className = "." + an.getNodeValue();
					if (styles.containsKey(className) && !change.contains(cn)) {
						change.add(cn);
					}
				}
			}
		}
	}

	/**
	 * Expand all references to specific styles class and insert in node's style
	 * attribute.
	 * 
	 * @param styles
	 *            The key is the class name, with a prepended '.'. The value is
	 *            the style(s) belonging to the class, e.g. font-weight:bold ...
	 */
	public static void makeChanges(HashMap<String, String> styles) {

		for (int i = 0; i < change.size(); i++) {
			Node cn = change.get(i);

			NamedNodeMap na = cn.getAttributes();
			Node styleNode = na.getNamedItem("style");
			Node an = na.getNamedItem("class");
			// Elements left in the list from an earlier call have already lost their class
			// attribute, so this check skips them.
			if (an != null) {
				String className = "." + an.getNodeValue();

				// Existing inline style comes first, and the class styles are appended after a ';'
				// unless it already ends in one: "color:red" + "font-weight:bold" gives
				// "color:red;font-weight:bold".
				if (styleNode == null) {
					((Element) cn).setAttribute("style", styles.get(className));
				} else {
					((Element) cn).setAttribute("style", 
							styleNode.getNodeValue() + (styleNode.getNodeValue().trim().endsWith(";") ? "" : ";")
								+ styles.get(className));
				}
				((Element) cn).removeAttribute("class");
			}
		}
	}

	/**
	 * Runs the XSLT on the tidied DOM and writes the indented FO result to a temp .fo file, which
	 * convertFO2PDF renders. Returns the FO document, or null if the transformer cannot be built
	 * or the transform fails.
	 */
	private static Document xml2FO(String fileName, Document xml, InputStream styleSheet) {

		DOMSource xmlDomSource = new DOMSource(xml);
		DOMResult domResult = new DOMResult();

		Transformer transformer = getTransformer(styleSheet);

		if (transformer == null) {
			System.out.println("Error creating transformer for " + styleSheet);
			return null;
		}

		try {
			transformer.transform(xmlDomSource, domResult);

			Properties xmlProps = OutputPropertiesFactory.getDefaultMethodProperties("xml");
			xmlProps.setProperty("indent", "yes");
			xmlProps.setProperty("standalone", "no");
			Serializer serializer = SerializerFactory.getSerializer(xmlProps);

			File tempFo = File.createTempFile(fileName.substring(fileName.lastIndexOf("\\") + 1), ".fo");

			FileOutputStream foOut = new FileOutputStream(tempFo);
			serializer.setOutputStream(foOut);
			serializer.asDOMSerializer().serialize(domResult.getNode());
			foOut.close();

			// The PDF is placed beside the input with ".pdf" appended, so "test.HTM" gives
			// "test.HTM.pdf".
			File pdffile = new File(fileName + ".pdf");
			try {
				convertFO2PDF(tempFo, pdffile);
			} catch (FOPException e) {
				e.printStackTrace();
			}

		} catch (TransformerException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The FO node is still returned when writing the .fo file or rendering failed with an
		// IOException.
		return (Document) domResult.getNode();
	}

	/**
	 * Parses the stylesheet namespace-aware, since XSLT instructions are recognised by their
	 * namespace. Any parse or compile error yields null, which xml2FO reports.
	 */
	private static Transformer getTransformer(InputStream styleSheet) {
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			dFactory.setNamespaceAware(true);

			DocumentBuilder dBuilder = dFactory.newDocumentBuilder();
			Document xslDoc = dBuilder.parse(styleSheet);
			DOMSource xslDomSource = new DOMSource(xslDoc);

			return tFactory.newTransformer(xslDomSource);
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Streams the FO file through an identity transform into FOP's SAX handler, which lays out the
	 * pages and writes the PDF. It then prints page counts per page sequence and in total.
	 */
	public static void convertFO2PDF(File fo, File pdf) throws IOException, FOPException {
		OutputStream out = null;

		try {
			// configure foUserAgent as desired
			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

			// Setup output
			out = new FileOutputStream(pdf);
			// Reassigning out means the finally block closes the buffer, which flushes it into the
			// file stream and closes that too.
			out = new BufferedOutputStream(out);

			// Construct fop with desired output format
			Fop fop = fopFactory.newFop("application/pdf", foUserAgent, out);

			// Setup JAXP using identity transformer
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer(); // identity transformer

			// Setup input stream
			Source src = new StreamSource(fo);

			// Resulting SAX events (the generated FO) must be piped through to
			// FOP
			Result res = new SAXResult(fop.getDefaultHandler());

			// Start XSLT transformation and FOP processing
			// That's where the XML is first transformed to XSL-FO and then
			// PDF is created
			transformer.transform(src, res);

			// Result processing
			FormattingResults foResults = fop.getResults();
			@SuppressWarnings("unchecked")
			List<PageSequenceResults> pageSequences = foResults.getPageSequences();
			for (Iterator<PageSequenceResults> it = pageSequences.iterator(); it.hasNext();) {
				PageSequenceResults pageSequenceResults = it.next();
				// A page sequence with an empty ID is printed as "<no id>".
				System.out.println("PageSequence "
						+ (String.valueOf(pageSequenceResults.getID()).length() > 0 ? 
						pageSequenceResults.getID()	: "<no id>")
						+ " generated " + pageSequenceResults.getPageCount() + " pages.");
			}
			System.out.println("Generated " + foResults.getPageCount() + " pages in total.");

		} catch (Exception e) {
			e.printStackTrace(System.err);
			// Any failure in setup, transformation or layout stops the JVM with status -1 instead
			// of reaching the caller.
			System.exit(-1);
		} finally {
			out.close();
		}
	}

	public static void main(String args[]) {
		// Converts one fixed input file, writing test.HTM.pdf next to it.
		process("/iesdb/iesnet/bridge/test.HTM");
	}
}
