/*
 * Eclipse plug-in activator that builds IDE adapter instances from the "ideAdapters" extension
 * point and keeps two integer selections in a PersistState bean. On start, unless scripting mode
 * is on, it swaps in a state loaded with XMLDecoder from the plug-in state location and registers
 * itself with IDEAdapterManager. On stop it writes the state back with XMLEncoder.
 * PersistState.getFileName goes through the shared instance, so load and save only work while that
 * static field is set.
 */
package com.ti.dvt.ideadapter.activator;

import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IIDEAdapter;
import com.ti.dvt.ideadapter.IIDEAdapterList;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin implements IIDEAdapterList {

    // The shared instance
    private static Activator plugin;
	/**
	 * Starts as a fresh state with both selections at -1; start may replace it with the loaded
	 * one, so values set before start can be lost.
	 */
	private PersistState m_state;
	/**
	 * Written in start and read in stop, so stop skips saving exactly when start skipped loading.
	 */
	private boolean m_bScript;
    
	/**
	 * The constructor
	 */
	public Activator() {
		plugin = this;
		m_state = new PersistState();
	}

	/**
	 * Get the list of available IDE Adapters
	 * @return The list of available IDE Adapters
	 */
	public IIDEAdapter[] getIDEAdapterList() {
		// Get all IDEs.
		ArrayList<IIDEAdapter> aIDETypeList = new ArrayList<IIDEAdapter>();

     	IExtensionRegistry pluginRegistry = Platform.getExtensionRegistry();
   		IExtensionPoint extensionPoint = pluginRegistry.getExtensionPoint("com.ti.dvt.ideadapter", "ideAdapters");
	    IExtension[] extensions = extensionPoint.getExtensions();

	    // createExecutableExtension builds a new object on every call, so each call to this method
	    // returns fresh adapter instances.
	    for (int i = 0; i < extensions.length; i++) {
	            IExtension currentExtension = extensions[i];
	            IConfigurationElement [] configElements = currentExtension.getConfigurationElements();
	            for (int j = 0; j < configElements.length; j++)
	            {
		            IConfigurationElement currentConfigElement = configElements[j];
		            try {
		                Object object = currentConfigElement.createExecutableExtension("class");
		                // Objects that are not IIDEAdapter are dropped without notice. A failed
		                // creation is only logged and the loop goes on, so one broken contribution
		                // does not hide the others.
		                if (object instanceof IIDEAdapter) {
		                	IIDEAdapter ideAdapter = (IIDEAdapter)object;
		                	aIDETypeList.add(ideAdapter);
		                }
		            }  catch (CoreException ce) {
		            	getLog().log(ce.getStatus());
	            }
	        }
	    }
	    
	    // Convert array list to IDE Type array.
		return aIDETypeList.toArray(new IIDEAdapter[0]);
	}
	
	public int getIDESelection() {
		return m_state.getIDESelection();
	}
	
	public void setIDESelection(int nIDESelection) {
		m_state.setIDESelection(nIDESelection);
	}
	
	public int getIDEBoardSelection() {
		return m_state.getIDEBoardSelection();
	}
	
	public void setIDEBoardSelection(int nIDEBoardSelection) {
		m_state.setIDEBoardSelection(nIDEBoardSelection);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Boolean.valueOf gives false for a missing property, so only a value of "true" (any case)
		// skips loading and registration, and saving in stop.
		m_bScript = Boolean.valueOf(System.getProperty("scripting"));
		if (!m_bScript) {
			// load returns null when the file is missing or unreadable, and the default state with
			// -1 selections is then kept.
			PersistState state = PersistState.load();
			if (null != state) {
				m_state = state;
			}
			IDEAdapterManager.setIDEAdapterManagerList(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		if (!m_bScript) {
			m_state.save();
		}
		// Cleared only after the save, because saving resolves the file path through getDefault.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public static class PersistState implements ExceptionListener {
		private boolean rwOK = true;
		/**
		 * -1 is the value before any selection has been set or loaded.
		 */
		private int m_nIDESelection = -1;
		private int m_nIDEBoardSelection = -1;

	    public static String getFileName() {
	    	return Activator.getDefault().getStateLocation().toOSString() + File.separator + "IDEAdapterMgr.xml";	    	
	    }
	    
		public int getIDESelection() {
			return m_nIDESelection;
		}
		
		public void setIDESelection(int nIDESelection) {
			this.m_nIDESelection = nIDESelection;
		}
		
		public int getIDEBoardSelection() {
			return m_nIDEBoardSelection;
		}
		
		public void setIDEBoardSelection(int nIDEBoardSelection) {
			this.m_nIDEBoardSelection = nIDEBoardSelection;
		}
		
	    /**
	     * XMLEncoder reports write errors here instead of throwing, so the failure is recorded and
	     * save can check it afterwards.
	     */
	    public void exceptionThrown(Exception e) {
			rwOK = false;
		}

		public boolean save() {
			// Reset so that a failure from an earlier save does not mark this one as failed.
			rwOK = true;
			String filePath = PersistState.getFileName();
			File file = new File(filePath);
			// If file doesn't exist, then create it.
			if (!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException ioe) {
					return false;
				}
			}

	    	OutputStream sout = null;
	        try {
	        	sout = new BufferedOutputStream(new FileOutputStream(file));
	        	XMLEncoder e = new XMLEncoder(sout);
	        	e.setExceptionListener(this);
	        	// XMLEncoder writes only bean properties whose values differ from a newly
	        	// constructed instance. With both selections at -1, no properties are written.
	        	// rwOK has no getter, so it is never stored.
	        	e.writeObject(this);
	        	e.close();
	        } catch (FileNotFoundException fnfe) {
	        	throw new RuntimeException();
	        }
			if (!rwOK) {
				System.gc();
				// A failed write is deleted so that the next load finds no file and falls back to
				// the defaults.
				file.delete();
				return false;
			}
			return true;
	    }

	    public static PersistState load() {
			String filePath = PersistState.getFileName();
			File file = new File(filePath);
	        Object robj;
	        try (InputStream sin = new BufferedInputStream(new FileInputStream(file));
	        	XMLDecoder d = new XMLDecoder(sin)) {
	            robj = d.readObject();
	            // Any root object other than a PersistState is rejected, and the caller then keeps
	            // its current state.
	            if ((robj == null) || !(robj instanceof PersistState)) {
	                return null;
	            }
	            return (PersistState) robj;
	        }
	        catch (FileNotFoundException fnfe) {
	            return null;
	        }
	        catch (Exception e) {
	        	// Stale file.
	        	file.delete();
	        	return null;
	        }
	    }
	}
	
}
