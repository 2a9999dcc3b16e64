/*
 * Immutable id and name pair; the constructor takes the id first, then the name.
 */
package uk.co.galdanor.alertme.dal.dao;

public class AbstractEntity implements IAbstractEntity {

	private final String name;
	private final String id;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return id;
	}

	public AbstractEntity(final String id, final String name) {
		this.name = name;
		this.id = id;
	}

}
