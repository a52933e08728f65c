/*
 * Wraps one DOM element as an IMemento: string values are stored as attributes of the element and
 * child mementos as child elements, so the typed getters and putters all pass through getString
 * and putString. Every memento of one tree holds the same owning Document, which creates and
 * imports nodes and is what saveMemento writes out. loadMemento parses a file and createWriteRoot
 * starts an empty document, and both get their parser from newBuilder. Child wrappers are created
 * fresh on each lookup but point at the live elements, so changes made through them change the
 * shared tree.
 */
package com.ibm.cftools.branding.internal.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An IMemento kept as an element of an XML document: the memento's values are the element's
 * attributes and its children are child elements.
 */
public class XMLMemento implements IMemento {

	/**
	 * Owning document of element, shared by all mementos of the tree; nodes must be created or
	 * imported through it before they can be appended here.
	 */
	private final Document factory;

	private final Element element;

	public XMLMemento(Document document, Element element) {
		this.factory = document;
		this.element = element;
	}

	/**
	 * Reads the memento of the file; a file that is not XML throws an IOException.
	 */
	public static IMemento loadMemento(String filename) throws IOException {
		try {
			// A missing or unreadable file fails here with the parser's own IOException, passed on
			// unchanged; only XML errors are wrapped below.
			Document document = newBuilder().parse(new File(filename));
			return new XMLMemento(document, document.getDocumentElement());
		} catch (SAXException e) {
			throw new IOException("Cannot parse " + filename, e); //$NON-NLS-1$
		}
	}

	public static XMLMemento createWriteRoot(String type) {
		try {
			Document document = newBuilder().newDocument();
			Element element = document.createElement(type);
			document.appendChild(element);
			return new XMLMemento(document, element);
		} catch (IOException e) {
			// The only failure newBuilder reports is a parser configuration problem, so it is
			// rethrown unchecked and this method needs no throws clause.
			throw new IllegalStateException(e);
		}
	}

	private static DocumentBuilder newBuilder() throws IOException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// parse errors are thrown, not printed
			builder.setErrorHandler(new DefaultHandler());
			return builder;
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	public static void saveMemento(String filename, XMLMemento memento) throws IOException {
		try (OutputStream out = new FileOutputStream(filename)) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			// Writes the whole owning document, not only this memento's element, so saving a child
			// memento still writes the full tree; FileOutputStream replaces any existing file
			// content.
			transformer.transform(new DOMSource(memento.factory), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Removes the module element of that id from the server element of that id, or the whole
	 * server element when the module id is null.
	 */
	public void removeNodeByID(String serverID, String moduleID) {
		// getChildren returns an array snapshot, so removing elements inside the loop does not
		// disturb the iteration; serverID must not be null because equals is called on it.
		for (IMemento server : getChildren("server")) { //$NON-NLS-1$
			if (serverID.equals(server.getString("id"))) { //$NON-NLS-1$
				if (moduleID == null) {
					element.removeChild(((XMLMemento) server).element);
				} else {
					for (IMemento module : server.getChildren("module")) { //$NON-NLS-1$
						if (moduleID.equals(module.getString("id"))) { //$NON-NLS-1$
							((XMLMemento) server).element.removeChild(((XMLMemento) module).element);
						}
					}
				}
			}
		}
	}

	public IMemento createChild(String type) {
		Element child = factory.createElement(type);
		element.appendChild(child);
		return new XMLMemento(factory, child);
	}

	public IMemento createChild(String type, String id) {
		IMemento child = createChild(type);
		child.putString(TAG_ID, id);
		return child;
	}

	public IMemento getChild(String type) {
		IMemento[] children = getChildren(type);
		return children.length == 0 ? null : children[0];
	}

	public IMemento[] getChildren(String type) {
		List<IMemento> list = new ArrayList<IMemento>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct child elements with exactly this node name count; text and whitespace
			// nodes between elements are skipped.
			if (node instanceof Element && node.getNodeName().equals(type)) {
				list.add(new XMLMemento(factory, (Element) node));
			}
		}
		return list.toArray(new IMemento[list.size()]);
	}

	public Float getFloat(String key) {
		String value = getString(key);
		try {
			// A missing attribute gives null and an unparsable one also gives null, e.g. "1.5"
			// reads as 1.5 but "abc" reads as null.
			return value == null ? null : Float.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getId() {
		return getString(TAG_ID);
	}

	public String getName() {
		return element.getNodeName();
	}

	public Integer getInteger(String key) {
		String value = getString(key);
		try {
			return value == null ? null : Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getString(String key) {
		// getAttributeNode is used so an absent attribute yields null rather than the empty string
		// that getAttribute would return.
		Attr attr = element.getAttributeNode(key);
		return attr == null ? null : attr.getValue();
	}

	public Boolean getBoolean(String key) {
		String value = getString(key);
		// Boolean.valueOf is true only for "true" in any letter case, so a stored "yes" reads as
		// false.
		return value == null ? null : Boolean.valueOf(value);
	}

	public List getNames() {
		List<String> names = new ArrayList<String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			names.add(attributes.item(i).getNodeName());
		}
		return names;
	}

	public void putFloat(String key, float value) {
		putString(key, String.valueOf(value));
	}

	public void putInteger(String key, int value) {
		putString(key, String.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		putString(key, String.valueOf(value));
	}

	/**
	 * Copies the other memento's values and children into this one.
	 */
	public void putMemento(IMemento memento) {
		// The argument must be an XMLMemento; its attributes overwrite ours of the same name, and
		// importNode with deep set copies each child subtree into our document, leaving the other
		// tree unchanged.
		Element other = ((XMLMemento) memento).element;
		NamedNodeMap attributes = other.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			element.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		NodeList nodes = other.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			element.appendChild(factory.importNode(nodes.item(i), true));
		}
	}

	public void putString(String key, String value) {
		element.setAttribute(key, value);
	}
}
