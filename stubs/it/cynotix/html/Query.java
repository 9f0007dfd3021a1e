/*
 * Replacement for the maker's HTML library, which cannot be had: selects elements of a fragment.
 * The HTML tree and its parsing and writing hand on to jsoup.
 */
package it.cynotix.html;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jsoup.nodes.Element;

/**
 * A selection of elements; each filter gives a new Query over the matching descendants.
 */
public class Query {
	private final List<Element> elems;

	public Query(Fragment fragment) {
		this(List.of(fragment.doc));
	}

	private Query(List<Element> elems) {
		this.elems = elems;
	}

	public Query filterName(String tag) {
		return filter(e -> e.normalName().equals(tag));
	}

	public Query filterId(String id) {
		return filter(e -> id.equals(e.id()));
	}

	private Query filter(Predicate<Element> test) {
		List<Element> res = new ArrayList<>();
		for (Element root : elems) {
			for (Element e : root.getAllElements()) {
				if (e != root && test.test(e) && !res.contains(e)) {
					res.add(e);
				}
			}
		}
		return new Query(res);
	}

	/**
	 * The first element, null when none matched.
	 */
	public Elem elem() {
		return elems.isEmpty() ? null : new Elem(elems.get(0));
	}
}
