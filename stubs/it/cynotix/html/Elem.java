/*
 * Replacement for the maker's HTML library, which cannot be had: an HTML element.
 * The HTML tree and its parsing and writing hand on to jsoup.
 */
package it.cynotix.html;

import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class Elem extends Part {
	final Element element;

	Elem(Element element) {
		this.element = element;
	}

	@Override
	List<Node> nodes() {
		return List.of(element);
	}

	public Elem add(Part part) {
		for (Node n : part.nodes()) {
			element.appendChild(n);
		}
		return this;
	}

	/**
	 * The string is text, escaped on output.
	 */
	public Elem add(String text) {
		element.appendText(text);
		return this;
	}

	/**
	 * Replaces the content with the part.
	 */
	public Elem set(Part part) {
		element.empty();
		return add(part);
	}

	public Elem set(String text) {
		return setText(text);
	}

	public Elem setText(String text) {
		element.text(text);
		return this;
	}
}
