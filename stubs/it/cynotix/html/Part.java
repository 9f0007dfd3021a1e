/*
 * Replacement for the maker's HTML library, which cannot be had: a piece of an HTML tree.
 * The HTML tree and its parsing and writing hand on to jsoup.
 */
package it.cynotix.html;

import java.util.List;

import org.jsoup.nodes.Node;

/**
 * An element, a text or a fragment, which can be put in an element or in a fragment.
 */
public abstract class Part {

	/**
	 * The nodes this part puts in a parent.
	 */
	abstract List<Node> nodes();

	public Part addTo(Elem parent) {
		parent.add(this);
		return this;
	}

	public Part addTo(Fragment parent) {
		parent.add(this);
		return this;
	}
}
