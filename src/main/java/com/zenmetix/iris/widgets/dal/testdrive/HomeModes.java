package com.zenmetix.iris.widgets.dal.testdrive;

/**
 * Home modes ("profile" values) that the test drive switches between.
 */
public enum HomeModes
{
	HOME, AWAY, NIGHT, VACATION
}
