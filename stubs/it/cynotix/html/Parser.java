/*
 * Replacement for the maker's HTML library, which cannot be had: reads HTML text.
 * The HTML tree and its parsing and writing hand on to jsoup.
 */
package it.cynotix.html;

import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

public class Parser {

	/**
	 * A text starting with a doctype or an html tag is a whole document; any other is a fragment
	 * of body content.
	 */
	public static Fragment parseHtml(String html) {
		String start = html.stripLeading().toLowerCase(Locale.ROOT);
		if (start.startsWith("<!doctype") || start.startsWith("<html")) {
			return new Fragment(Jsoup.parse(html));
		}
		Fragment res = Fragment.create();
		for (Node n : new ArrayList<>(Jsoup.parseBodyFragment(html).body().childNodes())) {
			res.doc.appendChild(n);
		}
		return res;
	}
}
