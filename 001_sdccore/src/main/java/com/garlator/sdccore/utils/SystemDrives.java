package com.garlator.sdccore.utils;

import com.garlator.sdccore.utils.helpers.FileDrive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives of this machine. Removable drives are the folders under /media/{user} and
 * /run/media/{user}, where Linux desktops mount USB disks; fixed drives are the file system roots.
 */
public class SystemDrives {

	public static List<FileDrive> getAvailableDrives(boolean removableOnly) {
		List<FileDrive> drives = new ArrayList<>();
		if (!removableOnly) {
			for (File root : File.listRoots()) {
				drives.add(new FileDrive(root.getPath(), root.getAbsolutePath(), !root.canWrite(), false));
			}
		}
		String user = System.getProperty("user.name");
		for (String mountDir : new String[] {"/media/" + user, "/run/media/" + user}) {
			File[] folders = new File(mountDir).listFiles(File::isDirectory);
			if (folders != null) {
				for (File folder : folders) {
					drives.add(new FileDrive(folder.getName(), folder.getAbsolutePath(), !folder.canWrite(), true));
				}
			}
		}
		return drives;
	}

	public static boolean isRemovableDrivePresent() {
		return !getAvailableDrives(true).isEmpty();
	}
}
