package com.zenmetix.iris.widgets.dal.testdrive;

/**
 * Thermostat control values understood by TestDriveUtil.setThermostatControl.
 */
public enum Thermostat_Control
{
	SCHEDULE, MANUAL, PRESENCE
}
