/*
 * Sets up process-wide services when the app process starts: crash reporting, a launch counter
 * kept in shared preferences, the file helper, logging to both a file and logcat, the ads flag,
 * the overflow-menu override and the image loader defaults. FileHelper.init runs before logging is
 * configured, and configureLogbackDirectly takes the log file path from FileHelper. The launch
 * counter stored here is read by EMakerMainActivity under the same preference name and key to
 * decide when to show a full-screen ad. The ads flag starts false and is later set by the main
 * activity from the stored or purchased premium state.
 */
package com.galrivia.emojidommaker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewConfiguration;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.galrivia.emojidommaker.helpers.FileHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMakerApplication extends Application {

    final Logger logger = LoggerFactory.getLogger(EMakerApplication.class);

    /**
     * The main activity reads the counter with these same two strings, so both pairs must stay
     * identical.
     */
    private static final String PREFS_APP_LAUNCH_COUNT_NAME = "prefs_app_launch_count_name";
    private static final String PREFS_APP_LAUNCH_COUNT_KEY = "prefs_app_launch_count_key";

    /**
     * True when ads should be off; written inside a lock on the application object.
     */
    private boolean mNoAds;

    @Override
    public void onCreate() {
		super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Application.onCreate runs before any activity is created, so the count an activity reads
        // already includes this launch; the first launch sees 1.
        calculateAppLaunchCount();

        FileHelper.init(this);

		// Logback
        configureLogbackDirectly(this);

        // Ads default to on; EMakerMainActivity overwrites the flag after it reads or queries the
        // premium state.
        setNoAds(false);

		// This is for devices with MENU button:
		// pretend there is no permanent menu key so the overflow menu is shown
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection on a private framework field; any exception, such as the field not
			// existing on a device, is swallowed by the empty catch and leaves the menu behaviour
			// as it was.
			Field menuKeyField =
				ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e) {
		}

		// Loaded images are cached on disc, and the stub drawable is shown until an image is
		// ready.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.showStubImage(R.drawable.ic_action_picture)
				.build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .build();

        ImageLoader.getInstance().init(config);

		// Two empty lines mark the start of a new session in the log file, which is appended
		// across launches.
		logger.info("");
		logger.info("");
		logger.info("Application started");
    }

    public void setNoAds(boolean noAds) {
        synchronized (this) {
            mNoAds = noAds;
        }
    }

    public boolean getNoAds() {
        return mNoAds;
    }

    /**
     * Rebuilds Logback by hand: it trims an oversized log file, resets the logger context, then
     * attaches a file appender and a logcat appender to the root logger. Each encoder is started
     * before its appender is started, and both appenders are added to the root only after they
     * have started.
     */
    private void configureLogbackDirectly(Context context) {

		// Remove the old log file if it gets bigger than 1024000 bytes
		File logFile = new File(FileHelper.getLogFilePath());
		if (logFile.exists() && logFile.length() > 1024000) {
			logFile.delete();
		}

        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting stops and detaches any appenders from earlier configuration, so only the two
        // added below receive events.
        lc.reset();

		// setup FileAppender; an existing log file is appended to
		PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
		fileEncoder.setContext(lc);
        // Logger names are abbreviated to at most 36 characters, and the level is left-aligned in
        // five columns so that "INFO" and "ERROR" line up.
        fileEncoder.setPattern("%d{MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");

		fileEncoder.start();

		FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
		fileAppender.setContext(lc);
		fileAppender.setFile(FileHelper.getLogFilePath());
        fileAppender.setEncoder(fileEncoder);

		fileAppender.start();

            // setup LogcatAppender
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(lc);
        // The logcat output leaves out the date and level because logcat records its own time and
        // priority for each line.
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(fileAppender);
        root.addAppender(logcatAppender);

    }

    /**
     * Reads the stored count (0 when it is absent), adds one and saves it with commit, which
     * writes synchronously; after three launches the stored value is 3.
     */
    public void calculateAppLaunchCount() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_APP_LAUNCH_COUNT_NAME, Context.MODE_PRIVATE);
        int appLaunchCount = sharedPreferences.getInt(PREFS_APP_LAUNCH_COUNT_KEY, 0);
        appLaunchCount++;
        sharedPreferences.edit().putInt(PREFS_APP_LAUNCH_COUNT_KEY, appLaunchCount).commit();
    }

}
