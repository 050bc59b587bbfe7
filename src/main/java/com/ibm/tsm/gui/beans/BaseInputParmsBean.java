package com.ibm.tsm.gui.beans;

import java.io.Serializable;

/**
 * The input of a UI form: it checks itself and gives the commands that carry it out.
 */
public abstract class BaseInputParmsBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract String[] getCommands();

	public abstract boolean validate();

	public abstract String getValidationResults();
}
