package com.adventnet.tools.update;

import java.util.Properties;

/**
 * Stand-in for the update manager's pre/post processor plug-in type (the update manager is an
 * outside program of the maker). install answers 1 to go on; any other value stops the patch.
 */
public interface PrePostProcessInterface {

	int install(Properties patchProp);

	int revert(Properties patchProp);

	String getErrorMsg();

	Object[] getFilesToModify();

	boolean isFilesToBeBackedUp();
}
