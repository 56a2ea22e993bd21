/*
 * Extracts a zip archive into a directory, optionally swapping a leading path prefix on entry
 * names and reporting percent progress. The shorter unzip overloads pass null for the prefix pair
 * and the listener and end in the five-argument version. Each entry's target path is checked
 * against the canonical target directory before anything is written. Files go through extractFile,
 * which replaces an existing file and creates missing parent folders.
 */
package marko.android.flightmap.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Decompress { 
	private static final int BUFFER_SIZE = 4096; 
	 
	    public interface ProgressListener { 
             public void onProgress(int progress);
	    }
	    
	    public void unzip(String from, String to) throws IOException { 
	    	unzip(from, to, null);
	    }
	    
	    public void unzip(String zipFile, String location, ProgressListener progressListener) throws IOException {
	    	unzip(zipFile, location, null, null, progressListener);
	    }
	    
	    public void unzip(String zipFile, String location, String replacePrefixFrom, String replacePrefixTo, ProgressListener progressListener) throws IOException {
	    	File fileOut=new File(location);
	    	
	    	if (!fileOut.exists()){
	    		fileOut.mkdir();
	    	}
	    	
	    	File baseDir=new File(location + File.separator);
	    	
	    	int numOfFiles=0;
	    	int curProgress=0;
	    	
	    	// Opens the archive once only to count entries; if that fails the count stays 0, so no
	    	// progress is reported, but extraction still runs.
	    	try{
	    		ZipFile zf= new ZipFile(zipFile);
	    		numOfFiles=zf.size();
	    		zf.close();
	    	}catch (Exception e) {
			}
	    	
	        // The archive is closed however the loop ends, a rejected entry or a failed read included.
	        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
	            ZipEntry ze = null; 
	            while ((ze = zin.getNextEntry()) != null) { 
	                String path = location + File.separator + ze.getName();
	                	
	                // The prefix is swapped only when both values are given and the name starts
	                // with it: data/maps/a.png with data/ to tiles/ lands at
	                // location/tiles/maps/a.png.
	                if (replacePrefixFrom!=null && replacePrefixTo!=null){
	                    if (ze.getName().startsWith(replacePrefixFrom)){
	                    	String relative=ze.getName().substring(replacePrefixFrom.length());
	                    	relative=replacePrefixTo+relative;
	                    	path  = location + File.separator + relative;
	                    }
	                }

	                // A rejected entry stops the whole run with an IOException, and entries
	                // already extracted stay on disk.
	                if (!isInsideDir(baseDir, new File(path))){
	                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
	                }

	                if (ze.isDirectory()){
	                    File unzipFile = new File(path);
	                    unzipFile.mkdir();
	                }else{
	                    extractFile(zin, path); 
	                }
	                    
	                zin.closeEntry(); 
	                curProgress++;
	                // Directories count as entries too, and the percent is integer division, so 3
	                // of 8 reports 37.
	                if (progressListener!=null && numOfFiles>0){
	                    progressListener.onProgress(curProgress*100/numOfFiles);
	                }
	            } 
	        }
	    }
	    
	    /**
	     * Compares canonical paths, which resolve .. and links; the separator is appended so a
	     * sibling such as /x/maps2 does not pass for base /x/maps.
	     */
	    private static boolean isInsideDir(File baseDir, File target) throws IOException {
	        String basePath = baseDir.getCanonicalPath();
	        String targetPath = target.getCanonicalPath();
	        if (targetPath.equals(basePath)) {
	            return true;
	        }
	        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	        return targetPath.startsWith(prefix);
	    }
	    
	    private void extractFile(ZipInputStream in, String outFilename) throws IOException { 
	        File outputFile = new File(outFilename);
	        
	        //remove old
        	if (outputFile.exists()){
        		outputFile.delete();
        	}
	        
			// The parent folder is cut at the last separator of the absolute path and created with
			// any missing ancestors.
			String outPutFolder=outputFile.getAbsolutePath().substring(0, outputFile.getAbsolutePath().lastIndexOf(File.separator));					
			new File(outPutFolder).mkdirs();
	        
			
	        byte[] buffer = new byte[BUFFER_SIZE]; 
	        int read = 0; 
	        // Only the output is closed, also when a read or write fails. The zip stream stays open
	        // for the next entry.
	        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFilename))) { 
	            // On a ZipInputStream, -1 marks the end of the current entry, not of the whole
	            // archive.
	            while ((read = in.read(buffer)) != -1) { 
	                bos.write(buffer, 0, read); 
	            } 
	        }
	    } 
	}
