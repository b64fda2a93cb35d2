package app.scan;

import android.os.Environment;

import app.storage.StoragePaths;
import objects.ImageFile;
import objects.VideoFile;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

// Static utility class that walks the external storage looking for images and videos which meet predefined extensions and size criteria
public class MediaScanner {

	//Methods
	
	public static ArrayList<ImageFile> searchLowResImages() {

		// Results come root by root, then in listFiles order, which is unsorted.
		ArrayList<ImageFile> imageList = new ArrayList<ImageFile>();
		
		// Roots are deduplicated only by exact path, so a root nested inside another would be
		// walked twice.
		for(String currentRoot : getSearchRoots()){
			
			collectImages(new File(currentRoot), imageList);
			
		}
		
		return imageList;

	}
	
	public static ArrayList<VideoFile> searchLowResVideos() {

		ArrayList<VideoFile> videoList = new ArrayList<VideoFile>();

		for(String currentRoot : getSearchRoots()){
			
			collectVideos(new File(currentRoot), videoList);
		
		}

		return videoList;

	}
	
	//A recursive method which populate the ImageFile list
	private static void collectImages(File root, ArrayList<ImageFile> imageList){
		
		// A failure at this level drops the remaining entries of this directory. Entries already
		// added stay in the list.
		try {
			
			// listFiles returns null for an unreadable directory or a non-directory.
			File[] fileList = root.listFiles();
			
			if(fileList != null) {
				
				//For each directory or file in the directory or file list
				for(File f : fileList) {
					
					if(f!=null){
				
						if(f.isDirectory()) {
	
							collectImages(f, imageList);
	
						}else {
	
							addImageIfLowRes(f, imageList);
	
						}
						
					}
					
				}

			}
			
		}catch(Throwable t){
			
			//nothing as this error could occur due to lack of adequate permissions
			
		}
		
	}
	
	//A recursive method which populate the VideoFile list
	private static void collectVideos(File root, ArrayList<VideoFile> videoList){
		
		try {
			
			File[] fileList = root.listFiles();
			
			if(fileList != null) {
				
				//For each directory or file in the directory or file list
				for(File f : fileList) {
					
					if(f!=null){
				
						if(f.isDirectory()) {
	
							collectVideos(f, videoList);
	
						}else {
	
							addVideoIfLowRes(f, videoList);
	
						}
						
					}
					
				}

			}
			
		}catch(Throwable t){
			
			//nothing as this error could occur due to lack of adequate permissions
			
		}
		
	}
	
	//Determines if the ImageFile meets 'suitability' criteria and if so it converts to an ImageFile object and adds it to the ImageFile list
	private static void addImageIfLowRes(File file, ArrayList<ImageFile> imageList){
		
		// The extension is lower-cased, so "PHOTO.JPG" matches "jpg".
		String extension = getExtension(file.getName());

		// The size test below divides by 1024 in integer arithmetic before comparing, so files up
		// to 1,049,599 bytes (1024 × 1024 + 1023) pass. A length of 0, which File also reports for
		// a missing file, passes too.
		if(extension.equals("jpeg") || extension.equals("jpg") || extension.equals("png") || extension.equals("bmp") || extension.equals("gif")) {

			//A low resolution image must be no more than 1024Kb
			if(((file.length()/1024) <= 1024)) {

				String fileSize = formatSize(file.length());
				String filePath = file.getAbsolutePath();
				String fileName = file.getName();

				ImageFile image = new ImageFile(fileName, filePath, extension, fileSize);

				imageList.add(image);

			}

		}
		
	}
	
	//Determines if the VideoFile meets 'suitability' criteria and if so it converts to a VideoFile object and adds it to the VideoFile list
	private static void addVideoIfLowRes(File file, ArrayList<VideoFile> videoList){
		
		String extension = getExtension(file.getName());

		// Integer division again, so files up to 10,486,783 bytes (10240 × 1024 + 1023) pass, and
		// so does a length of 0.
		if(extension.equals("3gp") || extension.equals("mp4") || extension.equals("webm") || extension.equals("mkv")) {

			//A low resolution video must be no more than 10240Kb  
			if(((file.length()/1024) <= 10240)){

				String fileSize = formatSize(file.length());
				String filePath = file.getAbsolutePath();
				String fileName = file.getName();

				VideoFile video = new VideoFile(fileName, filePath, extension, fileSize);

				videoList.add(video);

			}

		}
		
	}

	//Returns the file extension by analysing the name of the file (the whole lower-cased name when it has no '.')
	private static String getExtension(String fileName) {

		try{
			
			// A name ending in '.' yields "", and ".nomedia" yields "nomedia".
			return fileName.substring(fileName.lastIndexOf(".")+1,fileName.length()).toLowerCase();
			
		}catch(Throwable t){
			
			// Any failure, such as a null name, gives "", which matches no accepted extension.
			return "";
			
		}

	}

	//Returns the file formatted file size
	private static String formatSize(long v) {

		String formattedSize;

		// Zero and negative sizes print "0" with no unit.
		if (v <= 0) {
			formattedSize = "0";
		}else{

			final String[] units = new String[] { "B", "Kb", "Mb", "Gb", "Tb", "Pb" };
			// For 1,536 bytes the log ratio is about 1.06, so group 1, 1536/1024 = 1.5, giving
			// "1.5 Kb". For 500 bytes, group 0 gives "500 B". The format keeps at most one decimal
			// and uses the default locale's symbols.
			int digitGroups = (int) (Math.log10(v)/Math.log10(1024));
			DecimalFormat roundedValue = new DecimalFormat("#,##0.#");
			formattedSize = roundedValue.format(v/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
			
		}

		return formattedSize;

	}
	
	//Generates a list of directories from which media files should be sourced (e.g. the SD card, a USB flash driver and any other external mounted drive)
	private static ArrayList<String> getSearchRoots(){
		
		// Primary storage is always the first root and the reference every other candidate is
		// compared against.
		File primaryDirectory = Environment.getExternalStorageDirectory();
		ArrayList<String> searchRoots = new ArrayList<String>();
		
		searchRoots.add(primaryDirectory.getAbsolutePath());
		
		//For each known mount marker
		for(int markerIndex = 0; markerIndex < StoragePaths.mountMarkers.size(); markerIndex++){
			
			//For each known external SD card name
			for(int sdNameIndex = 0; sdNameIndex < StoragePaths.externalSdNames.size(); sdNameIndex++){
			
				//For each known sub-folder
				for(int folderIndex = 0; folderIndex < StoragePaths.externalSdCardNames.size(); folderIndex++){
					
					// Marker and SD name are joined by plain concatenation, so the marker must end
					// in '/' for them to form separate path segments.
					File file;
					
					//Combine the marker with the external SD card names and sub folders to form a list of paths which might be viable terminus for scanning
					file = new File(StoragePaths.mountMarkers.get(markerIndex) + StoragePaths.externalSdNames.get(sdNameIndex), StoragePaths.externalSdCardNames.get(folderIndex));
					
					if(isNotInList(file.getAbsolutePath(), searchRoots)){
					
						//If it exists, that it is viable and that it is not the same as the primary storage
						if(canUseDirectory(file.getAbsolutePath()) && hasDifferentContents(primaryDirectory.listFiles(), file.listFiles())){

							searchRoots.add(file.getAbsolutePath());

						}
						
					}
					
				}
				
				// This block runs inside the SD name loop, so the /storage/ scan repeats for every
				// SD name; isNotInList keeps the repeats out of the list.
				if(StoragePaths.mountMarkers.get(markerIndex).equals("/storage/")){
					
					//A special case because external SD cards may be mounted by UUID and here we are actively trying to determine if they exist and if so what those UUIDs are
					File[] filesInDirectory  = new File(StoragePaths.mountMarkers.get(markerIndex)).listFiles();
					
					if(filesInDirectory != null){
					
						for(File file : filesInDirectory){

							// Any entry with '-' in its name passes the name test, UUID or not.
							if(isNotInList(file.getAbsolutePath(), searchRoots)){
								
								//If we find a directory that we can use and it contains a '-' character (as a UUID does) then add it to our list
								if(canUseDirectory(file.getAbsolutePath()) && file.getName().contains("-") && hasDifferentContents(primaryDirectory.listFiles(), file.listFiles())){
	
									searchRoots.add(file.getAbsolutePath());
	
								}
								
							}
							
						}
					
					}
					
				}else{
					
					//Combine the marker with the external SD card name to form a path which might be useful for scanning
					File file = new File(StoragePaths.mountMarkers.get(markerIndex), StoragePaths.externalSdNames.get(sdNameIndex));
					
					// Here the two parts are joined by File(parent, child), which supplies the
					// separator.
					if(isNotInList(file.getAbsolutePath(), searchRoots)){
						
						//If it exists, that it is viable and that it is not the same as the primary storage
						if(canUseDirectory(file.getAbsolutePath()) && hasDifferentContents(primaryDirectory.listFiles(), file.listFiles())){

							searchRoots.add(file.getAbsolutePath());

						}
						
					}
					
				}
				
			}
			
		}
		
		return searchRoots;
		
	}
	
	//A utility function used by getSearchRoots to determine whether a path is in a list of paths
	private static boolean isNotInList(String target, ArrayList<String> potentials){
		
		boolean isInList = false;
		int index = 0;
		
		while(index < potentials.size() && !isInList){
			
			// Exact string equality with no normalisation, so two spellings of one location both
			// pass.
			if(target.equals(potentials.get(index))){
				isInList = true;
			}else{
				index++;
			}
		}
		
		return !isInList;
		
	}
	
	//A utility function used by getSearchRoots to confirm that two lists of files have different contents and is not therefore pointing to a common storage location
	private static boolean hasDifferentContents(File[] targetFiles, File[] potentialFiles){

		boolean isSameContent = false;

		// A null listing on either side counts as the same location, so a path that cannot be
		// listed is never added, including a plain file or one canUseDirectory just created and
		// removed.
		if(targetFiles == null || potentialFiles == null){
			isSameContent = true;
		}else {
			
			// Listings are compared by name, position by position, so the same entries in another
			// order count as different, and listings of different length always differ.
			if(targetFiles.length == potentialFiles.length){
			
				isSameContent = true;
				int index = 0;
	
				while(index < targetFiles.length && isSameContent) {
	
					if (!targetFiles[index].getName().equals(potentialFiles[index].getName())) {
						isSameContent = false;
					}else {
						index++;
					}
	
				}
			
			}
			
		}

		return !isSameContent;

	}
	
	//A utility function used by getSearchRoots to see if a path can be used for searching for files (it exists or it can be created)
	private static boolean canUseDirectory(String path){
		
		try{

			File file = new File(path);
			final boolean parentExisted = file.getParentFile().exists();
			
			// A missing path is created and then removed, so probing writes to storage.
			if(file.exists()){

				return true;

			}else if(file.mkdirs()){
				
				//if it can be created we must clean up after ourselves
				file.delete();
				// Only the leaf and, when mkdirs created it, its immediate parent are removed; any
				// higher directories mkdirs created remain.
				if(!parentExisted){
					file.getParentFile().delete();
				}

				return true;

			}else return false;

		}catch(Throwable t){

			return false;

		}

	}
	
}
