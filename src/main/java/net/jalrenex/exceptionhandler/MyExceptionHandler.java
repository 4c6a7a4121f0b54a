/*
 * Logs any uncaught exception as a report with the stack traces of the exception and its direct
 * cause. It then hands the exception on to the wrapped default handler if one was given, and
 * always ends the process.
 */
package net.jalrenex.exceptionhandler;

import android.os.Process;

import net.jalrenex.util.LogService;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Set on first entry. A second call while it is true returns at once, though the finally block
	 * still kills the process.
	 */
	private volatile boolean m_crashing = false;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public MyExceptionHandler() {}
    public MyExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler)
    {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            if(m_crashing) return;
            m_crashing = true;

            String title = e.getMessage();

            StackTraceElement[] arr = e.getStackTrace();
            
            String report = e.toString()+"\n\n";
            report += "--------- Stack trace ---------\n\n";
            for (int i=0; i<arr.length; i++) {
                    report += "    "+arr[i].toString()+"\n";
            }
            report += "-------------------------------\n\n";
            
            report += "--------- Cause ---------\n\n";
            Throwable cause = e.getCause();
            if(cause != null) {
                    report += cause.toString() + "\n\n";
                    arr = cause.getStackTrace();
                    for (int i = 0; i < arr.length; i++) {
                            report += "    " + arr[i].toString() + "\n";
                    }
            }
            report += "-------------------------------\n\n";
            
            LogService.err("GLOBAL ERROR", title + " --- " + report, e);
            // The default handler runs before the finally block, so it sees the exception before
            // the process is killed.
            if(defaultExceptionHandler != null) {
            	defaultExceptionHandler.uncaughtException(thread, e);	
            }
        } catch (Throwable t) {
        	try{
        		LogService.err("MyExceptionHandler", "Unexpected error in MyExceptionHandler!", t);
        	}catch(Throwable ignore){
        		
        	}
        }finally{
        	// Runs after success, after the early return and after any error in logging, so the
        	// process always ends here.
        	Process.killProcess(Process.myPid());
        	System.exit(1);
        }
    }
}
