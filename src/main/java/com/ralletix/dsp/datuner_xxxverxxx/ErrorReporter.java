/*
 * Turns uncaught exceptions and explicit error reports into text crash reports, stores them as
 * private ".stacktrace" files and can later bundle them into a share intent. The usual flow is
 * getInstance, then install, which makes this object the default uncaught-exception handler, keeps
 * the previous handler and captures build and package details plus the context. Crashes pass
 * through reportCrash, which joins buildInfo with the stack traces, saves the text with
 * saveStackTrace and hands the exception on to the previous handler. The pending-report methods
 * work on the directory held in filePath, which only collectDeviceInfo sets.
 */
package com.ralletix.dsp.datuner_xxxverxxx;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Random;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Starts out empty so that saveStackTrace writes nothing until install stores a real context;
	 * being weak, the reference does not keep that context alive, and reports are silently dropped
	 * once it has been collected.
	 */
	private WeakReference<Context> contextRef=new WeakReference<Context>(null);
	
    // Members
        
    private Thread.UncaughtExceptionHandler defaultHandler;
     
    // Constructor
    
    public ErrorReporter() {
    	
    }
        
	String versionName ;
	String packageName;
	String filePath ; 
    String phoneModel ; 
    String androidVersion; 
	String board; 
	String brand; 
	String device; 
	String display; 
	String fingerprint; 
	String host; 
	String buildId; 
	String model; 
	String product; 
	String tags; 
	long time; 
	String type; 
	String user;
    String tag="NoTag";
    String message="NoMsg";

	// Constants

	private static final String STACKTRACE_FILES_EXTENSION=".stacktrace";
	
	// Methods
    
    /*
     * Setup - call this on start up.
     */
	
    public void install(final Context context) 
    {
            try
        	{
        		// Skipping the swap when this object is already installed keeps a second install
        		// from storing itself as defaultHandler, which would make reportCrash call itself
        		// without end.
        		Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
	            if (  currentHandler != this)
	            {
	            	//Install this handler as the default one and keep the previous one to chain to it.
	            	Thread.setDefaultUncaughtExceptionHandler(this);
	        		defaultHandler = currentHandler;
	            }
	    
	            collectDeviceInfo(context);
	            contextRef=new WeakReference<Context> (context);
        	}
        catch (final Exception e) 
        {
        	e.printStackTrace();
        }
        
    }

        
    /**
     * tag and message are stored in fields that buildInfo prints, so they also appear in later
     * reports, including ones from uncaughtException, until the next call here; with bError false
     * reportCrash returns at once and nothing is saved.
     */
    public void report(String sTag, String sMessage, Throwable exception, boolean bError) 
    {
        try 
        {
        	tag=sTag;
        	message=sMessage;
            reportCrash(Thread.currentThread(),exception,bError);
        }
       catch (final Exception e) 
        {
        	e.printStackTrace();
        }

    	
    }
    
    
    /**
     * Created lazily on first use; synchronized so that threads calling at the same time get one
     * shared instance.
     */
    public static synchronized ErrorReporter getInstance() {
            if (ErrorReporter.instance == null)
            	ErrorReporter.instance = new ErrorReporter();
            return ErrorReporter.instance;
    }

    /**
     * Every assignment follows getPackageInfo inside the same try, so if the package lookup
     * throws, all of these fields, filePath included, keep their previous values (null on first
     * use).
     */
    void collectDeviceInfo(Context c) 
    {
        PackageManager pm = c.getPackageManager();
        try 
        {
                PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
                versionName = pi.versionName;
                packageName=pi.packageName;
                filePath = c.getFilesDir().getAbsolutePath(); 

                phoneModel = android.os.Build.MODEL;
                androidVersion = android.os.Build.VERSION.RELEASE; 
                board=android.os.Build.BOARD; 
                brand=android.os.Build.BRAND; 
                device=android.os.Build.DEVICE; 
                display=android.os.Build.DISPLAY; 
                fingerprint=android.os.Build.FINGERPRINT; 
                host=android.os.Build.HOST; 
                buildId=android.os.Build.ID; 
                model=android.os.Build.MODEL; 
                product=android.os.Build.PRODUCT; 
                tags=android.os.Build.TAGS; 
                time=android.os.Build.TIME; 
                type=android.os.Build.TYPE; 
                user=android.os.Build.USER; 
        }
     catch(final android.content.pm.PackageManager.NameNotFoundException e)
        {
        	e.printStackTrace();
        }
    }
        
    
        /**
         * Free bytes are free blocks times block size, computed as a long, e.g. 1000 blocks of
         * 4096 bytes gives 4096000.
         */
        public long getAvailableInternalMemory() {
            final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }

        /**
         * Same product as above, using the total block count instead of the free one.
         */
        public long getTotalInternalMemory() {
            final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            final long blockSize = stat.getBlockSize();
            final long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }
        
        
    /**
     * The report is built in a fixed order: date header, device information, the exception's
     * stack, each cause's stack and an end marker.
     */
    public void reportCrash(Thread t, Throwable e,boolean bError) 
    {
    	if (!bError) return;  // we do not save warnings
    	
        StringBuffer ReportList = new StringBuffer("");
       
        try 
        {                                                                            
            // File, stack trace
                                    
            final StringWriter result = new StringWriter();                
            final PrintWriter printWriter = new PrintWriter(result);  
            final Date cDate = new Date();
            
            if (bError)
            	ReportList.append("\nError Report collected on : "+cDate.toString() + "\n");
            else
            	ReportList.append("\nWarning Report collected on : "+cDate.toString() + "\n");
            
                                
            ReportList.append("\n\nInformation :\n");
            ReportList.append("==============\n");
            ReportList.append("\n");
            ReportList.append(this.buildInfo() );

            
           ReportList.append("\n\nStack : \n");
           ReportList.append("======= \n");
           // printStackTrace writes into the StringWriter through printWriter, so
           // result.toString() holds the whole trace text.
           e.printStackTrace(printWriter);            

           ReportList.append(result.toString());     

           // Append the stack traces of the causes
           ReportList.append("\nCause : \n");
           ReportList.append("======= \n");
                                    
           // Walks the cause chain until getCause returns null and adds each cause's trace in
           // turn.
           Throwable cause = e.getCause();
           while (cause != null)           
           {                        
               // The writer's buffer is emptied first, so each cause is appended once.
               result.getBuffer().setLength(0);
               cause.printStackTrace(printWriter);                  
               ReportList.append(result.toString());                   
            
               cause = cause.getCause();                    
            }                    
           printWriter.close();   
           
            ReportList.append("\n****  End of current Report ***\n");                
        
            // The file is written before control passes to the previous handler.
            saveStackTrace(ReportList.toString());
    
            if (bError) defaultHandler.uncaughtException(t, e);
            
        } 
        
        catch (Exception ex) 
        { 
            // Even when building or saving the report fails, the exception is still passed to the
            // previous handler so the crash is not swallowed.
            if (bError) defaultHandler.uncaughtException(t, e);
   
        }

        
    }

    /**
     * The memory figures are read when the report is built, while the other values are the ones
     * captured by install.
     */
    public String buildInfo()
    {
        String ret="";
        ret += "Tag : " + tag + "\n"+
        "Message: " + message+"\n"+
        "Version : " + versionName+"\n"+
        "Package : " + packageName+"\n"+
        "FilePath : " + filePath+"\n"+
        "Phone Model" + phoneModel+"\n"+
        "Android Version : " + androidVersion+"\n"+
        "Board : " + board+"\n"+
        "Brand : " + brand+"\n"+
        "Device : " + device+"\n"+
        "Display : " + display+"\n"+
        "Finger Print : " + fingerprint+"\n"+
        "Host : " + host+"\n"+
        "ID : " + buildId+"\n"+
        "Model : " + model+"\n"+
        "Product : " + product+"\n"+
        "Tags : " + tags+"\n"+
        "Time : " + time+"\n"+
        "Type : " + type+"\n"+
        "User : " + user+"\n"+
        "Total Internal memory : " + getTotalInternalMemory()+"\n"+
        "Available Internal memory : " + getAvailableInternalMemory()+"\n";

        return ret;
    }
    
    /**
     * The suffix is a random number from 0 to 99998; a name that repeats replaces the earlier
     * file, because openFileOutput in MODE_PRIVATE overwrites it. Files go into the app's files
     * directory, the same one that collectDeviceInfo stores in filePath. Write failures are
     * ignored.
     */
    private void saveStackTrace(String stacktrace) 
    {
        try 
        {
        	// Figure out a random number to put into the file name to avoid clash
        	int filenameappend=new Random().nextInt(99999);
        	String filename = "stack-" + filenameappend + STACKTRACE_FILES_EXTENSION;
        	Context context = contextRef.get();
        	
        	if (context != null)
        	{
        		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        		try
        		{
        			out.write(stacktrace.getBytes());
        		}
        		finally
        		{
        			out.close();
        		}
        	}
        }
        catch (final IOException e) 
        {
                
        }
        
    }
	
    /**
     * Returns bare file names, not paths, so callers prefix filePath; the result is null when the
     * directory cannot be listed or an exception is caught.
     */
    private String [] listStackTraces()
    {
    	String[] list=null;
    	
    	try
    	{
            File dir = new File(filePath+"/");
            dir.mkdir();  
            
            FilenameFilter filter = new FilenameFilter() 
            { 
                    @Override
                    public boolean accept(File dir, String name)     
                    { 
                            return name.endsWith(STACKTRACE_FILES_EXTENSION); 
                    } 
            }; 
           
            list = dir.list(filter);
            
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	return list;
    }
    
    private boolean hasStackTraces() 
    {
    	String[] list=listStackTraces();
    	// A null list makes this line throw; each public caller catches the exception, so
    	// hasPendingReports then returns false.
    	if (list.length > 0)
    		return true;
    	else
    		return false;

    }
    
    /**
     * Wraps an ACTION_SEND intent of type message/rfc822 in a chooser; FLAG_ACTIVITY_NEW_TASK lets
     * it start from a context that is not an Activity, and any failure to launch it is ignored.
     */
    private void sendReport(Context c, String report)
    {
        String errorReport =
                "Dear developer, I am attaching information about a crash in your application.\n\n" 
                + report+"\n\n"; 

        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "bugreport@mail.example" });
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorReport); 
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "DaTuner Problem!"); 
        sendIntent.setType("message/rfc822"); 

        try
        {
        	Intent chooserIntent=Intent.createChooser(sendIntent, "Crash Report:");
        	chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	c.startActivity(chooserIntent);
        }
        catch(Throwable t)
        {

        }               
    }
    
    public void sendPendingReports(Context context)
    {
    	try
    	{
        	if (hasStackTraces() )
        	{
        		StringBuffer sb = new StringBuffer("");
        		
        		String[] list=listStackTraces();
        		
        		int i=0;
        		for (String file: list)
        		{
        			// With the post-increment, i is checked as 0 to 5 on the first six passes and
        			// the seventh pass breaks, so at most six files go into one report.
        			if (i++ > 5) break;
        			
        			sb.append("New Trace collected :\n");
        			sb.append("=====================\n ");                               

                    String path = filePath + "/"+file;
                    

                    BufferedReader reader = new BufferedReader( new FileReader (path));
                    String line = "";

                    while( ( line = reader.readLine() ) != null)
                    {
                    	sb.append(line + "\n");
                    }
                    reader.close();

        		}
            	// All collected traces go out together in a single chooser.
            	sendReport(context,sb.toString());
                

        	}

        	// Deletes every ".stacktrace" file, including any beyond the six that were read, so
        	// the same traces are not offered again.
        	if (hasStackTraces() )
        	{
        		String [] list=listStackTraces();
        		for (String file: list)
        		{
        			File f = new File(filePath + "/"+file);
        			f.delete();
        		}
        	}

    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    }
    
    /**
     * Returns false whenever listing fails, not only when the directory is empty.
     */
    public boolean hasPendingReports()
    {
    	
    	boolean ret=false;
    	
    	try
    	{
        	if (hasStackTraces())
        		ret=true;

    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	return ret;

    }

    /**
     * Works like the deleting half of sendPendingReports, without sending anything.
     */
    public void deleteStackTraces()
    {
    	try
    	{
        	if (hasStackTraces() )
        	{
        		String [] list=listStackTraces();
        		for (String file: list)
        		{
        			File f = new File(filePath + "/"+file);
        			f.delete();
        		}
        	}

    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}

    	
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) 
    {
       // Always passes true, so each uncaught exception is saved and then handed on to the
       // previous handler.
       reportCrash(t, e,true);
    }


        /**
         * Holds the shared instance created by getInstance.
         */
        private static ErrorReporter instance;
    }
