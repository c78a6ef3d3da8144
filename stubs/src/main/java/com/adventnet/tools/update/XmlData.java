package com.adventnet.tools.update;

/**
 * Stand-in for the update manager's patch description, handed to a PatchValidator. The plug-ins
 * read nothing from it.
 */
public class XmlData {
}
