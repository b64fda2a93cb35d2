/*
 * Describes one image found on the device, with name, path, extension and display-ready size fixed
 * at construction, plus a selection flag that can be toggled.
 */
package objects;

//A class representation of an image stored on the device
public class ImageFile{
	
	//Instance variables
	private String imageName;
	private String imagePath;
	/**
	 * Formatted text, not a byte count; 524288 bytes arrives as "512 Kb".
	 */
	private String imageSize;  
	private boolean selected;
	private String extension;
	
	//Constructor
	public ImageFile(String imageName, String imagePath, String extension, String size){
		
		this.imageName = imageName;
		this.imagePath = imagePath;
		this.imageSize = size;
		this.extension = extension;
		// Every new image starts unselected until setSelected changes it.
		this.selected = false;
		
	}
	
	//Getters
	public String getImageName(){
		
		return imageName;
		
	}
	
	public String getImagePath(){
		
		return imagePath;
		
	}
	
	public String getImageSize(){
		
		return imageSize;
		
	}
	
	public boolean isSelected(){
		
		return selected;
		
	}
	
	//Setters
	public void setSelected(boolean selected){
		
		this.selected = selected;
		
	}
	
}
