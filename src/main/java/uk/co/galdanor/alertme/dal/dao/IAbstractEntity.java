/*
 * Contract for named entities, each exposing a name and an id.
 */
package uk.co.galdanor.alertme.dal.dao;

public interface IAbstractEntity {
	String getName();
	String getId();
}
