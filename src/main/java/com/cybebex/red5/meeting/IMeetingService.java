/*
 * Declares two lookups that return a map of available FLV files, one taking a directory.
 */
package com.cybebex.red5.meeting;

import java.util.Map;

public interface IMeetingService {
    public Map getListOfAvailableFLVs(String dir);
    public Map getListOfAvailableFLVs();
}
