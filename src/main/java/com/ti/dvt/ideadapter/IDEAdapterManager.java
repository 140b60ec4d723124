package com.ti.dvt.ideadapter;

/**
 * Hands the IDE adapter list of the running plug-in on to other plug-ins
 */
public class IDEAdapterManager {

	private static IIDEAdapterList m_list;

	public static IIDEAdapterList getIDEAdapterManagerList() {
		return m_list;
	}

	public static void setIDEAdapterManagerList(IIDEAdapterList list) {
		m_list = list;
	}
}
