/*
 * Describes one video found on the device, with name, path, extension and formatted size set once,
 * plus a toggleable selection flag.
 */
package objects;

//A class representation of a video stored on the device
public class VideoFile{
	
	//Instance variables
	private String videoName;
	private String videoPath;
	/**
	 * Display text rather than bytes; 5242880 bytes arrives as "5 Mb".
	 */
	private String videoSize;  
	private boolean selected;
	private String extension;
	
	//Constructor
	public VideoFile(String videoName, String videoPath, String extension, String size){
		
		this.videoName = videoName;
		this.videoPath = videoPath;
		this.videoSize = size;
		this.extension = extension;
		// Each video starts unselected; only setSelected changes this flag.
		this.selected = false;
		
	}
	
	//Getters
	public String getVideoName(){
		
		return videoName;
		
	}
	
	public String getVideoPath(){
		
		return videoPath;
		
	}
	
	public String getVideoSize(){
		
		return videoSize;
		
	}
	
	public boolean isSelected(){
		
		return selected;
		
	}
	
	//Setters
	public void setSelected(boolean selected){
		
		this.selected = selected;
		
	}
	
}
