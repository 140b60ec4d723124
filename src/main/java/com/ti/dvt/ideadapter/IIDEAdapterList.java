package com.ti.dvt.ideadapter;

/**
 * The IDE adapters on offer, with the IDE and board selections
 */
public interface IIDEAdapterList {

	IIDEAdapter[] getIDEAdapterList();

	int getIDESelection();

	void setIDESelection(int nIDESelection);

	int getIDEBoardSelection();

	void setIDEBoardSelection(int nIDEBoardSelection);
}
