/*
 * Immutable pair of an id and a name, both set once by the constructor.
 */
package app.ui;

public final class IdNamePair {
	private final String id;
	private final String name;

	public IdNamePair(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public final String getId() {
		return this.id;
	}

	public final String getName() {
		return this.name;
	}
}
