/*
 * Always allows the patch upgrade, and its only effect is to set the server.home system property
 * to the JVM's working directory.
 */
package com.adventnet.migration;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.PatchValidator;

public class PPMValidator implements PatchValidator {
    
    @Override
    public boolean allowPatchUpgrade(XmlData genpatchData) {
        
        String serverHome = System.getProperty("user.dir");
        System.setProperty("server.home", serverHome);
        return true;
    }
}
