package com.ti.dvt.ideadapter;

/**
 * An IDE adapter, contributed to the extension point com.ti.dvt.ideadapter.ideAdapters
 */
public interface IIDEAdapter {
}
