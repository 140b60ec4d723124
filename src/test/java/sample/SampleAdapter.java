package sample;

import com.ti.dvt.ideadapter.IIDEAdapter;

/**
 * The sample client plug-in's IDE adapter
 */
public class SampleAdapter implements IIDEAdapter {
}
