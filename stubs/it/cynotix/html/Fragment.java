/*
 * Replacement for the maker's HTML library, which cannot be had: a sequence of nodes, or a whole document.
 * The HTML tree and its parsing and writing hand on to jsoup.
 */
package it.cynotix.html;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

/**
 * Nodes side by side; a parsed whole document keeps its doctype and head.
 */
public class Fragment extends Part {
	final Document doc;

	Fragment(Document doc) {
		doc.outputSettings().prettyPrint(false);
		this.doc = doc;
	}

	public static Fragment create() {
		return new Fragment(new Document(""));
	}

	@Override
	List<Node> nodes() {
		return new ArrayList<>(doc.childNodes());
	}

	/**
	 * A deep copy.
	 */
	public Part partClone() {
		return new Fragment(doc.clone());
	}

	public Fragment add(Part part) {
		for (Node n : part.nodes()) {
			doc.appendChild(n);
		}
		return this;
	}

	public String writeToString() {
		return doc.outerHtml();
	}
}
