/*
 * Orders entities by name with String.compareTo, so the order is case-sensitive.
 */
package uk.co.galdanor.alertme.dal.dao;

import java.util.Comparator;

public class AbstractDeviceComparator implements Comparator<IAbstractEntity> {

	@Override
	public int compare(IAbstractEntity lhs, IAbstractEntity rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}

}
