/*
 * Holds what is known about one installed app, keyed by a package name fixed at construction. The
 * other fields start as empty strings, zero, null or false and are filled through setters.
 */
package objects;

import android.graphics.drawable.Drawable;

//A class representation of an app installed on the device
public class AppInfo{
	
	//Instance variables
	private String name;
	private String packageName;
	private String version;
	private Drawable icon;
	private String apkPath;
	/**
	 * Size as display text, kept apart from the numeric size held in appLongSize.
	 */
	private String apkSize;
	private long appLongSize;
	private boolean selected;
	
	//Constructor
	public AppInfo(String packageName){
		
		// Empty-string defaults mean the text getters return "" rather than null before a setter
		// runs; getIcon still returns null until setIcon is called.
		this.name = "";
		this.packageName = packageName;
		this.version = "";
		this.icon = null;
		this.apkPath = "";
		this.apkSize = "";
		this.appLongSize = 0;
		this.selected = false;
		
	}
	
	//Getters
	public String getName(){
		
		return name;
		
	}
	
	public String getPackageName(){
		
		return packageName;
		
	}
	
	public String getVersion(){
		
		return version;
		
	}
	
	public Drawable getIcon(){
		
		return icon;
		
	}
	
	public String getApkPath(){
		
		return apkPath;
		
	}
	
	public String getApkSize(){
		
		return apkSize;
		
	}
	
	//Setters
	public void setName(String name){
		
		this.name = name;
		
	}
	
	public void setVersion(String version){
		
		this.version = version;
		
	}
	
	public void setIcon(Drawable icon){
		
		this.icon = icon;
		
	}
	
	public void setApkPath(String path){
		
		this.apkPath = path;
		
	}
	
	public void setApkSize(String size){
		
		this.apkSize = size;
		
	}
	
public void setAppLongSize(long appLongSize){
		
		this.appLongSize = appLongSize;
		
	}
	
}
