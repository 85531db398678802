/*
 * Callback that FileManagement.iterateOnExistingDirs applies to each absolute path; returning
 * false marks the whole pass as failed.
 */
package net.renranix.callrecorder.lib;

public abstract class DirFunctor 
{
    public abstract boolean work(String dirAbsPath);
}
