/*
 * Stand-in for the RootShell library, which no registry serves: only the root check that this app
 * calls. Root counts as available when an executable "su" lies in a folder of PATH.
 */
package com.stericson.RootShell;

import java.io.File;

public class RootShell {

    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        if (path == null)
            return false;
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute())
                return true;
        }
        return false;
    }
}
