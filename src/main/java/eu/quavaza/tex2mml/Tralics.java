/*
 * Runs the external Tralics binary on a .tex file and returns the XML it writes. run builds the
 * command from processorLocation, processorName and the space-separated processorParams, starts it
 * in processorLocation, waits for it to exit and reads name.xml from a fresh random directory
 * under the system temp folder. Afterwards it logs anything on the error stream and deletes that
 * directory recursively. The location and name default to empty strings, so their setters must be
 * called before run.
 */
package eu.quavaza.tex2mml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tralics {
	  
    protected 
    String processorLocation    = ""; // Directory containing the tralics binary; also used as the working directory
    private String processorName        = ""; // The name of the tralics binary
    /**
     * Split on single spaces in run, so no option may contain a space and consecutive spaces yield
     * empty arguments. The relative -config and -confdir values are read by the process, whose
     * working directory is processorLocation.
     */
    private String processorParams      = "-verbose "
            											+"-utf8 "
            											+"-oe8 "
            											+"-type=quavaza "
            											+"-leftquote=2018 "
            											+"-rightquote=2019 "
            											+"-usequotes "
            											+"-notrivialmath "
            											+"-config=quavaza-v1.0/eudricsrc "
            											+"-confdir=quavaza-v1.0/ "
            											+"-entnames=no";

    /**
     * Supplies the nine-digit suffix of each working directory name.
     */
    private Random rand                 = new Random();
    
    private final static Logger log = LoggerFactory.getLogger(Tralics.class);
    
    public String run(File inputFile) throws Exception {
        
        String inputAbsPath = null;
        String name = null;
        String result = null;

        // A null input yields a null result rather than an exception.
        if (inputFile == null) {
            log.warn("No input document was given.  Exiting.");
            return result;
        }
        inputAbsPath = inputFile.getAbsolutePath();
        name = inputFile.getName();
        // Drops the extension to find the output name, e.g. "123.tex" gives "123.xml"; a name with
        // no dot makes substring throw.
        name = name.substring(0, name.lastIndexOf("."));
        String outputFileName = name + ".xml";
        String workingPath = getTempDirectory();
        
        List<String> args = new ArrayList<String>();

        // Location and name are concatenated directly, so a non-empty location needs a trailing
        // separator.
        args.add(processorLocation+processorName);
             
        args.addAll(Arrays.asList(processorParams.split(" ")));

        args.add("-output_dir");
        args.add(workingPath);
        args.add(inputAbsPath);           
        
        
        try {
            ProcessBuilder procBuilder = new ProcessBuilder(args);
            procBuilder = procBuilder.directory(new File(processorLocation));

            // Nothing reads the standard output, so it must not fill a pipe and stall the process.
            procBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = procBuilder.start();
            // Blocks until the process exits; the output file is only complete after that.
            process.waitFor();
           
            // If Tralics wrote no output file, reading throws IOException and the finally block
            // still removes the working directory.
            result = getOutputContent(workingPath, outputFileName);
            
            try {
                // Error text is read only after exit and only when bytes are already available;
                // each line is logged as a warning.
                if (process.getErrorStream().available() > 0) {

                    BufferedReader errorBufReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                    String errorLine;

                    while((errorLine = errorBufReader.readLine()) != null) {
                        log.warn(errorLine);
                    }
                }
                process.getErrorStream().close();
                process.getOutputStream().close();
            } catch (IOException ex) {
                log.warn("exception on closing output streams of the external process");
            }
            process.destroy();
            
        } finally {
            // Runs on both success and failure, so no working directory stays behind.
            cleanupTempDirectory(workingPath);
        }

        return result;
    }
    
    private String getTempDirectory() throws IOException {
    	String tempName = String.format("%09d", rand.nextInt(999999999));
        File tempDir = new File(System.getProperty("java.io.tmpdir") + File.separator + "quavaza." + tempName);
        // mkdirs returns false if the directory already exists or cannot be made, so a name
        // collision also fails here.
        if (!tempDir.mkdirs())
            throw new IOException("Cannot create temporal directory.");
        return tempDir.getAbsolutePath();
    }
    
    private String getOutputContent(String workingPath, String fileName) throws IOException{
        File resultFile = new File(workingPath + File.separator + fileName);
        return FileUtils.readFileToString(resultFile, "UTF-8");
    }
    
    private void cleanupTempDirectory(String workingPath){
        File workingFile = new File(workingPath);
        // Depth-first: contents are removed before their directory, because File.delete only
        // removes empty directories.
        if (workingFile.isDirectory())
            for (File f : workingFile.listFiles()) {
                cleanupTempDirectory(f.getAbsolutePath());
            }
        workingFile.delete();
    }
    
    public String getProcessorLocation() {
        return processorLocation;
    }
    
    public void setProcessorLocation(String processorLocation) {
        this.processorLocation = processorLocation;
    }
    
    public String getProcessorName() {
        return processorName;
    }

    public void setProcessorName(String processorName) {
        this.processorName = processorName;
    }
  
    public String getProcessorParams() {
        return processorParams;
    }
    
    public void setProcessorParams(String processorParams) {
        this.processorParams = processorParams;
    }
   
}
