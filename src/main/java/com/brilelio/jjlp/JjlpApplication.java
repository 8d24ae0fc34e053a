/*
 * Sets up process-wide services when the app process starts: a default uncaught-exception handler
 * that writes crash details through ErrorLogManager and then passes the crash on to whatever
 * handler was installed before it, analytics, an ID cache prewarm, consent-gated analytics
 * initialization, an upload of pending crash reports and a check for a killed recording. A static
 * flag shared by all threads keeps a crash raised while logging from being logged again.
 */
package com.brilelio.jjlp;

import android.app.Application;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.common.AndroidIdCache;
import com.brilelio.jjlp.crash.CrashReporter;
import com.brilelio.jjlp.record.RecordingKillWatch;

import java.io.PrintWriter;
import java.io.StringWriter;

public class JjlpApplication extends Application {

    /**
     * Set while the handler is writing a crash; a crash that arrives while it is set skips logging
     * and is only forwarded, so a failure inside ErrorLogManager cannot recurse into logging.
     */
    private static boolean loggingCrash = false;

    /**
     * The handler this instance installed, compared against the current default so it is never
     * wrapped around itself.
     */
    private Thread.UncaughtExceptionHandler appCrashHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the other startup calls so that a throw from any of them reaches the
        // crash log.
        installCrashHandler();
        AnalyticsClient.install(this);
        AndroidIdCache.prewarmOnInit(this);
        // 仅在用户已同意隐私政策后初始化统计
        if (AnalyticsConsentManager.hasConsent(this)) {
            AnalyticsConsentManager.initialize(this);
        }
        CrashReporter.reportPendingAsync(this);
        RecordingKillWatch.reportIfKilled(this);
    }

    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        // When the default is already this instance's handler, installing again would chain it to
        // itself, so return; on the first call the field is null and this never returns early.
        if (appCrashHandler != null && previousUncaughtExceptionHandler == appCrashHandler) {
            return;
        }
        appCrashHandler = (thread, throwable) -> {
            // Captured once so the finally block resets the flag only when this invocation set it;
            // a nested crash leaves the outer invocation's flag alone.
            boolean reentrant = loggingCrash;
            if (!reentrant) {
                loggingCrash = true;
                try {
                    ErrorLogManager errorLogManager = new ErrorLogManager(this);
                    String crashMessage = throwable.getClass().getSimpleName()
                            + ": " + throwable.getMessage()
                            + " (线程 " + thread.getName() + ")";
                    // Out-of-memory errors take the lite path with only the message, skipping
                    // stackTraceToString and the writer buffers it allocates.
                    if (throwable instanceof OutOfMemoryError) {
                        errorLogManager.logCrashLite("CRASH", crashMessage,
                                "OutOfMemoryError: " + throwable.getMessage());
                    } else {
                        errorLogManager.logCrash("CRASH", crashMessage,
                                stackTraceToString(throwable));
                    }
                } catch (Throwable ignored) {
                }
            }

            // Forwarding runs whether or not logging ran or threw, so the previous handler still
            // sees every crash; the identity check keeps the handler from calling itself.
            try {
                if (previousUncaughtExceptionHandler != null
                        && previousUncaughtExceptionHandler != appCrashHandler) {
                    previousUncaughtExceptionHandler.uncaughtException(thread, throwable);
                }
            } finally {
                if (!reentrant) {
                    loggingCrash = false;
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(appCrashHandler);
    }

    /**
     * printStackTrace writes the full trace, including causes, into an in-memory writer that is
     * returned as text.
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }
}
