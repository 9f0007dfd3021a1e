/*
 * Replacement for the maker's HTML library, which cannot be had: a text node.
 * The HTML tree and its parsing and writing hand on to jsoup.
 */
package it.cynotix.html;

import java.util.List;

import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Text, escaped on output.
 */
public class Text extends Part {
	private final TextNode node;

	private Text(TextNode node) {
		this.node = node;
	}

	public static Text creaText(String text) {
		return new Text(new TextNode(text));
	}

	@Override
	List<Node> nodes() {
		return List.of(node);
	}
}
