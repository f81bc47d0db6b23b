package de.fenvonia.callabikecore;

/**
 * Reports uncaught exceptions to analytics, then passes them on to the previously installed
 * default handler.
 */
public class GAExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler rootHandler;

    public GAExceptionHandler() {

    	this.rootHandler = Thread.getDefaultUncaughtExceptionHandler();

        // we want every exception to be reported via us

    	Thread.setDefaultUncaughtExceptionHandler(this);
    }

    // implement the interface method

    public void uncaughtException (Thread thread, Throwable ex) {

        // Reports before delegating, since the root handler may end the process.
        AnalyticsApplication.getCurrent().sendException(ex);
        // we use the actual exception handler
        rootHandler.uncaughtException(thread, ex);
    }
}
