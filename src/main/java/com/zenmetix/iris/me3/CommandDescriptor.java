package com.zenmetix.iris.me3;

/**
 * The command part of a Me3 reply: what to do (SET, GET, INCREASE or DECREASE), to which
 * attribute, and with which value.
 */
public class CommandDescriptor {

	private final String commandType;
	private final String attribute;
	private final String value;

	public CommandDescriptor(String commandType, String attribute, String value){
		this.commandType = commandType;
		this.attribute = attribute;
		this.value = value;
	}

	public String getCommandType() { return commandType; }

	public String getAttribute() { return attribute; }

	public String getValue() { return value; }
}
