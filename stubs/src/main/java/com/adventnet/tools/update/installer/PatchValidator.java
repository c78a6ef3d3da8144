package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

/**
 * Stand-in for the update manager's patch validator plug-in type: false stops the patch.
 */
public interface PatchValidator {

	boolean allowPatchUpgrade(XmlData patchData);
}
