/*
 * Holds constant lists of mount-point prefixes and storage directory names for matching against
 * paths; Arrays.asList makes them fixed-size, so entries cannot be added or removed.
 */
package app.storage;

import java.util.Arrays;
import java.util.List;

public class StoragePaths {

    public static final List<String> mountMarkers = Arrays.asList("/removable/", "/storage/", "/data/", "/mnt/");

    public static final List<String> externalSdNames = Arrays.asList(
            "external_sd", "ext_sd", "external", "extSdCard","sdcard0", "sdcard1", "sdcard2", "microsd",
            "emmc", "sdCard", "sdcard");

    public static final List<String> externalSdCardNames = Arrays.asList(
            "external_sdcard", "externalSdCard", "external_sd", "sdcard1");
}
