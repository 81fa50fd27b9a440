/*
 * Holds a list of DataObjectInfo entries and converts it to and from XML: a versioned
 * dataobjectcollection root with one dataobject element per entry, carrying id and ns attributes
 * and a label child. ToXmlFile opens a private app file and passes it to ToXml, which builds a DOM
 * and writes it with a default Transformer. FromXml parses a stream into a DOM, and
 * GetDataObjectInfos walks it, filling defaults for missing fields and reading each label through
 * getSingleElementValue and getTextValue.
 */
package at.ralravex.constructiondiary;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataObjectInfoCollection {
	/**
	 * getItems returns this same list object, so callers share it; FromXml replaces it with a
	 * freshly built list.
	 */
	private ArrayList<DataObjectInfo> myItems;

	/**
	 * These names are used both when writing and when reading, so output from ToXml can be read
	 * back by FromXml only while both sides use the same values.
	 */
	public static String DATAOBJECTCOLLECTION = "dataobjectcollection";
	public static String DATAOBJECT = "dataobject";
	public static String ID = "id";
	public static String NAMESPACE = "ns";
	public static String LABEL = "label";
	public static String VERSION = "version";

	public ArrayList<DataObjectInfo> getItems() {
		return myItems;
	}

	public DataObjectInfoCollection() {
		myItems = new ArrayList<>();
	}

	public DataObjectInfo get(int index) {
		return myItems.get(index);
	}

	public void ToXmlFile(Context context, String filename) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException {
		// openFileOutput in MODE_PRIVATE replaces any existing file of that name, and
		// try-with-resources closes the stream even if the transform throws.
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			ToXml(new StreamResult(out));
		}
	}

	public void ToXml(StreamResult result) throws ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException {
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();

			// root element
			Element rootElement = document.createElement(DATAOBJECTCOLLECTION);
			document.appendChild(rootElement);
			// The version attribute is written here but not checked by FromXml.
			rootElement.setAttribute(VERSION, "1");

			for (DataObjectInfo dataObjectInfo : myItems) {
				// Null entries are skipped, so the output can hold fewer dataobject elements than
				// myItems has entries.
				if (dataObjectInfo != null) {
					Element objectElement = document.createElement(DATAOBJECT);
					rootElement.appendChild(objectElement);
					objectElement.setAttribute(ID, String.valueOf(dataObjectInfo.getID()));
					objectElement.setAttribute(NAMESPACE, dataObjectInfo.getNamespace());

					Element labelElement = document.createElement(LABEL);
					objectElement.appendChild(labelElement);
					labelElement.setTextContent(dataObjectInfo.getLabel());
				}
			}

			//transform the DOM Object to XML
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource domSource = new DOMSource(document);

			transformer.transform(domSource, result);
	}

	public static DataObjectInfoCollection FromXml(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities where the parser supports it
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			//Prepare source
			Document doc = dBuilder.parse(inputStream);
			// normalize merges adjacent text nodes, so the first text child found by getTextValue
			// holds the whole label text.
			doc.getDocumentElement().normalize();

			DataObjectInfoCollection result = new DataObjectInfoCollection();
			result.myItems = GetDataObjectInfos(doc);

			return result;
	}

	public static ArrayList<DataObjectInfo> GetDataObjectInfos(Document doc) {
		ArrayList<DataObjectInfo> result = new ArrayList<DataObjectInfo>();
		// This matches "dataobject" elements at any depth, in document order.
		NodeList itemsList = doc.getElementsByTagName(DATAOBJECT);
		for (int i = 0; i < itemsList.getLength(); i++) {
			// An exception for one node drops only that entry and logs it; the loop continues with
			// the next node.
			try {
				DataObjectInfo dataobjectinfo = new DataObjectInfo();
				Element itemElement = (Element) itemsList.item(i);
				if (itemElement != null) {
					String id = itemElement.getAttribute(ID);
					// getAttribute returns "" for a missing attribute, which leaves the ID at the
					// DataObjectInfo default; a value such as "12a" fails to parse, is logged and
					// becomes 0.
					if (id != null && id.length() > 0) {
						try {
							dataobjectinfo.setID(Long.parseLong(id));
						} catch (Exception ex) {
							Log.i("RalraVex", "Failed parsing ID: " + ex.getMessage());
							dataobjectinfo.setID(0);
						}
					}
					String namespace = itemElement.getAttribute(NAMESPACE);
					dataobjectinfo.setNamespace(namespace);
					if (namespace == null || namespace.length() == 0) {
						dataobjectinfo.setNamespace("DataObject.NET.DataObject");
					}

					String label = getSingleElementValue(itemElement, LABEL);
					dataobjectinfo.setLabel(label);
				}
				result.add(dataobjectinfo);
			} catch (Exception ex) {
				Log.e("RalraVex", "Failed parsing dataobject-node: " + ex.getMessage());
			}
		}
		return result;
	}

	public static String getSingleElementValue(Element element, String tagName) {
		// The search covers all descendants, not only direct children, and the first match in
		// document order wins; with no match the result is "".
		NodeList children = element.getElementsByTagName(tagName);
		if (children.getLength() > 0) {
			return getTextValue(children.item(0));
		}
		return "";
	}

	private static String getTextValue(Node node) {
		if (node != null) {
			if (node.hasChildNodes()) {
				Node child = node.getFirstChild();
				while (child != null) {
					// Only the first text child is returned; for <label><b>x</b>y</label> the
					// element b is skipped and "y" comes back, while an empty label yields "".
					if (child.getNodeType() == Node.TEXT_NODE) {
						return child.getNodeValue();
					}
					child = child.getNextSibling();
				}
			}
		}
		return "";
	}
}
