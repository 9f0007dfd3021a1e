/*
 * Replacement for the maker's HTML library, which cannot be had: builds elements.
 * The HTML tree and its parsing and writing hand on to jsoup.
 */
package it.cynotix.html;

import org.jsoup.nodes.Element;

public class Create {

	public static Elem p() {
		return new Elem(new Element("p"));
	}

	public static Elem li() {
		return new Elem(new Element("li"));
	}

	public static Elem br() {
		return new Elem(new Element("br"));
	}

	/**
	 * A heading of the level, h(1) is h1.
	 */
	public static Elem h(int level) {
		return new Elem(new Element("h" + level));
	}

	public static Elem a(String href, Part content) {
		return new Elem(new Element("a").attr("href", href)).add(content);
	}
}
